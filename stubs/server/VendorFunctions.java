package server;

import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the app's Cloud Function of the vendor catalogue: addVendorAction, over the Firestore
// stand-in (LocalStore). Each action a user takes on a catalogue vendor (vendors/items/list/<id>) is
// counted, server-only, in vendors/actions/list/<id> {<action>: count}; "-favourite" takes a
// favourite back. The vendor's own document stays as it is (favourites copy it whole).
public class VendorFunctions {
    // What VendorsSearch and VendorView send: a page view, a favourite added or removed, a contact used.
    static final List<String> ACTIONS = Arrays.asList("view", "favourite", "-favourite",
            "phone", "mail", "website", "instagram", "facebook", "address");

    /** data: {vendorId, action}, from a signed-in user. Answers the updated counter {<action>: n}. */
    static Map<String, Object> addVendorAction(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        if (uid == null) {
            throw new FirebaseFunctionsException("UNAUTHENTICATED", Code.UNAUTHENTICATED, null);
        }
        String action = String.valueOf(data.get("action"));
        if (!ACTIONS.contains(action) || LocalStore.read("vendors/items/list/" + data.get("vendorId")) == null) {
            throw new FirebaseFunctionsException("vendor", Code.NOT_FOUND, null);
        }
        String path = "vendors/actions/list/" + data.get("vendorId");
        Map<String, Object> counts = LocalStore.read(path);
        String field = action.replace("-", "");
        long count = counts == null || counts.get(field) == null ? 0 : ((Number) counts.get(field)).longValue();
        Map<String, Object> counter = new HashMap<>();
        counter.put(field, Math.max(0, count + (action.startsWith("-") ? -1 : 1)));
        LocalStore.write(path, counter, true);
        return counter;
    }
}
