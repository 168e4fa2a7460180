package server;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the app's Cloud Functions of access to an event: login, getPasswords,
// saveEventTitle and addSubscriptionInfo, over the Firestore stand-in (LocalStore) and the Auth
// stand-in's custom claims. An event's three passwords and its name are server-only, in
// access/event<N> {owner, assistant, viewer, eventTitle}; getPasswords makes them on its first call.
// A password's last character tells its role, as Enter reads it: an uppercase letter the owner
// (userId 3, who also gives the event name), a lowercase letter the assistant (2), a digit the viewer (1).
public class AccessFunctions {
    static final String BODY = "abcdefghijkmnpqrstuvwxyz23456789";
    static final String[] ROLES = {"viewer", "assistant", "owner"};
    static final String[] LAST = {"23456789", "abcdefghijkmnpqrstuvwxyz", "ABCDEFGHJKLMNPQRSTUVWXYZ"};
    private static final SecureRandom random = new SecureRandom();

    static Map<String, Object> error(String error) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("error", error);
        return answer;
    }

    /** The caller's event number when it belongs to the event named, else null. */
    static String member(Object eventNumber, String uid) {
        if (uid == null || eventNumber == null
                || !eventNumber.toString().equals(FirebaseAuth.getInstance().getCustomUserClaims(uid).get("eventNumber"))) {
            return null;
        }
        return eventNumber.toString();
    }

    /** The event number, when the caller belongs to that event; else PERMISSION_DENIED. */
    static String memberOrDenied(Object eventNumber, String uid) throws FirebaseFunctionsException {
        String member = member(eventNumber, uid);
        if (member == null) {
            throw new FirebaseFunctionsException("PERMISSION_DENIED", Code.PERMISSION_DENIED, null);
        }
        return member;
    }

    /** data: {role, password[, eventTitle]}. Makes the caller a member of the password's event. */
    static Map<String, Object> login(Map<String, Object> data, String uid) {
        if (uid == null) {
            return error("user");
        }
        for (String event : LocalStore.list("access")) {
            Map<String, Object> access = LocalStore.read("access/" + event);
            for (int userId = 1; userId <= 3; userId++) {
                String role = ROLES[userId - 1];
                if (!String.valueOf(data.get("password")).equals(access.get(role))) {
                    continue;
                }
                if (!role.equals(data.get("role"))) {
                    return error("wrong");
                }
                String title = (String) access.get("eventTitle");
                if (userId == 3 && (title == null || title.isEmpty())) {
                    return error("eventTitle null");
                }
                if (userId == 3 && !title.trim().equalsIgnoreCase(String.valueOf(data.get("eventTitle")).trim())) {
                    return error("eventTitle wrong");
                }
                String eventNumber = event.substring("event".length());
                Map<String, Object> claims = new HashMap<>();
                claims.put("eventNumber", eventNumber);
                claims.put("userId", userId);
                FirebaseAuth.getInstance().setCustomUserClaims(uid, claims);
                Map<String, Object> answer = new HashMap<>();
                answer.put("eventNumber", eventNumber);
                answer.put("userId", userId);
                answer.put("eventTitle", title == null ? "" : title);
                return answer;
            }
        }
        return error("wrong");
    }

    /** data: the event number. Answers {ownerPassword, assistantPassword, viewerPassword, eventTitle}. */
    static Map<String, Object> getPasswords(Object data, String uid) {
        String eventNumber = member(data, uid);
        if (eventNumber == null) {
            return error("user");
        }
        Map<String, Object> access = LocalStore.read("access/event" + eventNumber);
        if (access == null || access.get("owner") == null) {
            access = access == null ? new HashMap<>() : access;
            for (int i = 0; i < 3; i++) {
                access.put(ROLES[i], newPassword(LAST[i]));
            }
            LocalStore.write("access/event" + eventNumber, access, false);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("ownerPassword", access.get("owner"));
        answer.put("assistantPassword", access.get("assistant"));
        answer.put("viewerPassword", access.get("viewer"));
        answer.put("eventTitle", access.get("eventTitle") == null ? "" : access.get("eventTitle"));
        return answer;
    }

    /** data: {eventNumber, eventTitle}, from the event's owner only; the name has 6 to 24 characters. */
    static Map<String, Object> saveEventTitle(Map<String, Object> data, String uid) {
        String eventNumber = member(data.get("eventNumber"), uid);
        if (eventNumber == null || !"3".equals(String.valueOf(FirebaseAuth.getInstance().getCustomUserClaims(uid).get("userId")))) {
            return error("user");
        }
        String title = String.valueOf(data.get("eventTitle")).trim();
        if (title.length() < 6 || title.length() > 24) {
            return error("eventTitle length");
        }
        Map<String, Object> access = new HashMap<>();
        access.put("eventTitle", title);
        LocalStore.write("access/event" + eventNumber, access, true);
        return access;
    }

    /**
     * data: {eventNumber, expireDate (ms), isTrial[, confirmation]}. Records the subscription in
     * events/event<N>/details/profile {subscriptionExpire, isTrial, confirmation}, where Home reads it.
     */
    static Map<String, Object> addSubscriptionInfo(Map<String, Object> data, String uid) {
        String eventNumber = member(data.get("eventNumber"), uid);
        if (eventNumber == null) {
            return error("user");
        }
        Map<String, Object> subscription = new HashMap<>();
        subscription.put("subscriptionExpire", new Timestamp(new Date(((Number) data.get("expireDate")).longValue())));
        subscription.put("isTrial", data.get("isTrial"));
        if (data.get("confirmation") != null) {
            subscription.put("confirmation", data.get("confirmation"));
        }
        LocalStore.write("events/event" + eventNumber + "/details/profile", subscription, true);
        Map<String, Object> answer = new HashMap<>();
        answer.put("expireDate", data.get("expireDate"));
        return answer;
    }

    /** Six characters and one of last, unused by any event. */
    static String newPassword(String last) {
        while (true) {
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                password.append(BODY.charAt(random.nextInt(BODY.length())));
            }
            password.append(last.charAt(random.nextInt(last.length())));
            if (!taken(password.toString())) {
                return password.toString();
            }
        }
    }

    static boolean taken(String password) {
        for (String event : LocalStore.list("access")) {
            if (LocalStore.read("access/" + event).containsValue(password)) {
                return true;
            }
        }
        return false;
    }
}
