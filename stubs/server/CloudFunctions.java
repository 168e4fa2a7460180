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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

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
     * Creates a new event for the caller: takes the next event number, writes
     * events/event<N>/details/profile and the default categories, and makes the caller its owner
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
