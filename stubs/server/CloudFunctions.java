package server;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

// Stand-in for the app's Cloud Functions (the server is not served here): one static method per
// callable, over the Firestore stand-in (LocalStore) and the Auth stand-in's custom claims.
// data arrives as JSON would (HashMap, ArrayList, Integer/Long/Double, String, Boolean); uid is
// the signed-in caller or null.
public class CloudFunctions {

    public static Object call(String name, Object data, String uid) throws FirebaseFunctionsException {
        switch (name) {
            case "createProfile":
                return createProfile((Map<String, Object>) data, uid);
            case "getWeatherForecast":
                return DayFunctions.getWeatherForecast((Map<String, Object>) data, uid);
            case "getRegistryStatus":
                return ShoppingFunctions.getRegistryStatus(data, uid);
            case "getRegistryTag":
                return ShoppingFunctions.getRegistryTag(data);
            case "saveRegistryStatus":
                return ShoppingFunctions.saveRegistryStatus((Map<String, Object>) data, uid);
            case "addItemAction":
                return ShoppingFunctions.addItemAction((Map<String, Object>) data, uid);
            case "getReferencedUrlForItem":
                return ShoppingFunctions.getReferencedUrlForItem((Map<String, Object>) data, uid);
            case "login":
                return AccessFunctions.login((Map<String, Object>) data, uid);
            case "getPasswords":
                return AccessFunctions.getPasswords(data, uid);
            case "saveEventTitle":
                return AccessFunctions.saveEventTitle((Map<String, Object>) data, uid);
            case "addSubscriptionInfo":
                return AccessFunctions.addSubscriptionInfo((Map<String, Object>) data, uid);
            case "addVendorAction":
                return VendorFunctions.addVendorAction((Map<String, Object>) data, uid);
            case "turnOffAds":
                return HomeFunctions.turnOffAds(data, uid);
            case "updateGuestList":
                return GuestFunctions.updateGuestList(data, uid);
            case "exportDataNew":
                return ExportFunctions.exportDataNew((Map<String, Object>) data, uid);
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", Code.NOT_FOUND, null);
        }
    }

    /**
     * Firestore trigger on deletes: a vendor (events/<e>/vendors/<id>) takes the event's tasks and
     * payments whose vendorId is id with it, a category (events/<e>/categories/<id>) its tasks,
     * payments and vendors whose categoryId is id.
     */
    public static void documentDeleted(String path) {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[0].equals("events") || !(parts[2].equals("vendors") || parts[2].equals("categories"))) {
            return;
        }
        String field = parts[2].equals("vendors") ? "vendorId" : "categoryId";
        String[] related = parts[2].equals("vendors") ? new String[]{"tasks", "payments"} : new String[]{"tasks", "payments", "vendors"};
        for (String collection : related) {
            String collectionPath = "events/" + parts[1] + "/" + collection;
            for (String id : LocalStore.list(collectionPath)) {
                Map<String, Object> document = LocalStore.read(collectionPath + "/" + id);
                if (document != null && parts[3].equals(String.valueOf(document.get(field)))) {
                    LocalStore.delete(collectionPath + "/" + id);
                }
            }
        }
    }

    /**
     * Creates a new event for the caller: takes the next event number, writes
     * events/event<N>/details/profile, the default categories and the starting tasks and payments,
     * and makes the caller its owner
     * (claims {eventNumber, userId: 3}). Answers {eventNumber, userId, eventTitle}, or {error: "user"}
     * when nobody is signed in.
     */
    static Map<String, Object> createProfile(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        Map<String, Object> answer = new HashMap<>();
        if (uid == null) {
            answer.put("error", "user");
            return answer;
        }
        // The client sends its local time as "yyyy-MM-dd-HH:mm" and its UTC offset in seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = new Date(format.parse(data.get("date").toString()).getTime()
                    - Math.round(((Number) data.get("timezone")).doubleValue() * 1000));
        } catch (ParseException | RuntimeException e) {
            throw new FirebaseFunctionsException("date", Code.INVALID_ARGUMENT, null);
        }

        // The event number is the counter (8 digits) followed by 15 random digits.
        Map<String, Object> counter = LocalStore.read("counters/events");
        long next = (counter == null ? 0 : ((Number) counter.get("count")).longValue()) + 1;
        Map<String, Object> count = new HashMap<>();
        count.put("count", next);
        LocalStore.write("counters/events", count, false);
        String eventNumber = String.format(Locale.ENGLISH, "%08d%015d", next,
                ThreadLocalRandom.current().nextLong(1000000000000000L));
        String event = "events/event" + eventNumber;

        Map<String, Object> profile = new HashMap<>();
        profile.put("date", new Timestamp(date));
        profile.put("budget", ((Number) data.get("budget")).doubleValue());
        profile.put("guests", ((Number) data.get("guests")).doubleValue());
        profile.put("country", data.get("country"));
        profile.put("currency", data.get("currency"));
        profile.put("language", data.get("language"));
        LocalStore.write(event + "/details/profile", profile, false);

        // Default categories: id, English title, icon (a Category icon name), colour (hex, no '#').
        String[][] categories = {
                {"venue", "Venue", "venue", "ffabce"},
                {"catering", "Catering", "catering", "f7b267"},
                {"photographer", "Photographer", "photographer", "7fc8a9"},
                {"music", "Music", "music", "a78bfa"},
                {"guests", "Guests", "guests", "5eb1ff"},
                {"other", "other", "other", "93A1FF"}};
        for (String[] category : categories) {
            Map<String, Object> title = new HashMap<>();
            title.put("en", category[1]);
            Map<String, Object> fields = new HashMap<>();
            fields.put("title", title);
            fields.put("icon", category[2]);
            fields.put("color", category[3]);
            LocalStore.write(event + "/categories/" + category[0], fields, false);
        }

        // Starting tasks and payments (the seed's starting/tasks and starting/payments), dated
        // daysBefore the wedding; some name suggestions (the global suggestions collection).
        for (String kind : new String[]{"tasks", "payments"}) {
            for (Map<String, Object> item : (List<Map<String, Object>>) LocalStore.read("starting/" + kind).get("list")) {
                Timestamp due = new Timestamp(new Date(date.getTime() - TimeUnit.DAYS.toMillis(((Number) item.remove("daysBefore")).longValue())));
                item.put("date", due);
                item.put("vendorId", "none");
                item.put("referencedShoppingItem", "");
                item.put("notes", "");
                if (kind.equals("tasks")) {
                    item.put("status", "undone");
                } else {
                    item.put("completed", due);
                    item.put("paid", 0);
                    item.put("wasPaid", false);
                }
                LocalStore.write(event + "/" + kind + "/" + UUID.randomUUID().toString().replace("-", "").substring(0, 20), item, false);
            }
        }

        Map<String, Object> claims = new HashMap<>();
        claims.put("eventNumber", eventNumber);
        claims.put("userId", 3);
        FirebaseAuth.getInstance().setCustomUserClaims(uid, claims);

        answer.put("eventNumber", eventNumber);
        answer.put("userId", 3);
        answer.put("eventTitle", "");
        return answer;
    }
}
