package server;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the app's Cloud Functions of the shopping list and the wishlist (registry):
// getRegistryStatus, getRegistryTag, saveRegistryStatus, addItemAction and getReferencedUrlForItem,
// over the Firestore stand-in (LocalStore). An event's registry onboarding status is kept in
// events/event<N>/details/registry {registryStatus}; its registry code is the event number's last
// six digits (the client's own fallback), and its public page is registryUrl + registryCode.
public class ShoppingFunctions {
    static final String REGISTRY_URL = "https://weddi-planner.web.app/registry/";
    static final String INVITATION_URL = "https://weddi-planner.web.app/invitation/";
    // The onboarding steps the client moves through (ShoppingFragment.showOnboarding); a new event
    // starts at step 1.
    static final List<String> STATUSES = Arrays.asList("registryMightBeCreated", "registryCreated",
            "itemMightBeAdded", "itemAdded", "registryDeclined", "registryOff");
    static final List<String> ACTIONS = Arrays.asList("view", "favourite", "-favourite", "purchase", "-purchase", "link");

    /** data: the event number. Answers {registryStatus, registryCode, registryUrl, invitationUrl}. */
    static Map<String, Object> getRegistryStatus(Object data, String uid) throws FirebaseFunctionsException {
        String eventNumber = AccessFunctions.memberOrDenied(data, uid);
        Map<String, Object> registry = LocalStore.read("events/event" + eventNumber + "/details/registry");
        Map<String, Object> answer = new HashMap<>();
        answer.put("registryStatus", registry == null ? STATUSES.get(0) : registry.get("registryStatus"));
        answer.put("registryCode", eventNumber.substring(eventNumber.length() - 6));
        answer.put("registryUrl", REGISTRY_URL);
        answer.put("invitationUrl", INVITATION_URL);
        return answer;
    }

    /** data: {eventNumber, registryStatus}, from the event's owner (userId 3) only. */
    static Map<String, Object> saveRegistryStatus(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        String eventNumber = AccessFunctions.memberOrDenied(data.get("eventNumber"), uid);
        if (!"3".equals(String.valueOf(FirebaseAuth.getInstance().getCustomUserClaims(uid).get("userId")))) {
            throw new FirebaseFunctionsException("PERMISSION_DENIED", Code.PERMISSION_DENIED, null);
        }
        if (!STATUSES.contains(data.get("registryStatus"))) {
            throw new FirebaseFunctionsException("registryStatus", Code.INVALID_ARGUMENT, null);
        }
        Map<String, Object> registry = new HashMap<>();
        registry.put("registryStatus", data.get("registryStatus"));
        LocalStore.write("events/event" + eventNumber + "/details/registry", registry, true);
        return registry;
    }

    /** data: the event's country code. Answers {registryTag}, the store's associate tag for it. */
    static Map<String, Object> getRegistryTag(Object data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("registryTag", "associate" + String.valueOf(data).toLowerCase() + "-20");
        return answer;
    }

    /**
     * data: {itemId, type, action}. Counts the action on the catalogue item <type>/items/list/<itemId>
     * in its field "0-<action>s" ("0-favourites" is what the item pages show); a "-" action takes
     * one back.
     */
    static Map<String, Object> addItemAction(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        if (uid == null) {
            throw new FirebaseFunctionsException("UNAUTHENTICATED", Code.UNAUTHENTICATED, null);
        }
        String action = String.valueOf(data.get("action"));
        String path = data.get("type") + "/items/list/" + data.get("itemId");
        Map<String, Object> item = Arrays.asList("shopping", "registry").contains(data.get("type")) ? LocalStore.read(path) : null;
        if (!ACTIONS.contains(action) || item == null) {
            throw new FirebaseFunctionsException("item", Code.NOT_FOUND, null);
        }
        String field = "0-" + action.replace("-", "") + "s";
        long count = item.get(field) == null ? 0 : ((Number) item.get(field)).longValue();
        Map<String, Object> counter = new HashMap<>();
        counter.put(field, Math.max(0, count + (action.startsWith("-") ? -1 : 1)));
        LocalStore.write(path, counter, true);
        return counter;
    }

    /**
     * data: {eventNumber, type, itemId}. Sets the event item's "url" to its link (initialUrl) with the
     * store's associate tag added for store links, and answers {url}.
     */
    static Map<String, Object> getReferencedUrlForItem(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        String eventNumber = AccessFunctions.memberOrDenied(data.get("eventNumber"), uid);
        String path = "events/event" + eventNumber + "/" + data.get("type") + "/" + data.get("itemId");
        Map<String, Object> item = LocalStore.read(path);
        if (item == null || item.get("initialUrl") == null) {
            throw new FirebaseFunctionsException("item", Code.NOT_FOUND, null);
        }
        String url = item.get("initialUrl").toString();
        if ((url.contains("amazon.") || url.contains("amzn.")) && !url.contains("tag=")) {
            Map<String, Object> profile = LocalStore.read("events/event" + eventNumber + "/details/profile");
            String country = profile == null ? "us" : String.valueOf(profile.get("country")).split(";")[0];
            url = url + (url.contains("?") ? "&" : "?") + "tag=" + getRegistryTag(country).get("registryTag");
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("url", url);
        LocalStore.write(path, answer, true);
        return answer;
    }
}
