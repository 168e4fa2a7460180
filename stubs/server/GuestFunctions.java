package server;

import com.google.firebase.firestore.LocalStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the app's Cloud Function updateGuestList, over the Firestore stand-in (LocalStore).
// Older versions kept one document per guest in events/event<N>/guests/<id> {name, status, guests,
// kids, table, kidsSameTable}; the app now reads every guest from the "list" array of the single
// document events/event<N>/guests/list (beside guests/tables, which holds the seating tables).
public class GuestFunctions {

    /**
     * data: the event number. Moves each per-guest document into guests/list (its document id
     * becomes the guest's "id", a guest already in the list is not added twice) and deletes it.
     * Answers {guests: the list's size}, or {error: "user"} when the caller is not in the event.
     */
    static Map<String, Object> updateGuestList(Object data, String uid) {
        String eventNumber = AccessFunctions.member(data, uid);
        if (eventNumber == null) {
            return AccessFunctions.error("user");
        }
        String guests = "events/event" + eventNumber + "/guests";
        Map<String, Object> holder = LocalStore.read(guests + "/list");
        List<Map<String, Object>> list = holder == null || holder.get("list") == null
                ? new ArrayList<>() : (List<Map<String, Object>>) holder.get("list");
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> guest : list) {
            ids.add(String.valueOf(guest.get("id")));
        }
        List<String> old = LocalStore.list(guests);
        old.remove("list");
        old.remove("tables");
        for (String id : old) {
            Map<String, Object> guest = LocalStore.read(guests + "/" + id);
            if (!ids.contains(id)) {
                guest.put("id", id);
                list.add(guest);
                ids.add(id);
            }
        }
        Map<String, Object> fields = new HashMap<>();
        fields.put("list", list);
        LocalStore.write(guests + "/list", fields, true);
        for (String id : old) {
            LocalStore.delete(guests + "/" + id);
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("guests", list.size());
        return answer;
    }
}
