package server;

import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctionsException;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the app's Cloud Function turnOffAds (the home dashboard's "Turn off ads" purchase),
// over the Firestore stand-in (LocalStore): marks the event's profile ad-free, which every
// device of the event then reads from events/event<N>/details/profile {adsOff: true}.
public class HomeFunctions {

    /** data: the event number, from a member of that event (its claims name it). Answers {adsOff: true}. */
    static Map<String, Object> turnOffAds(Object data, String uid) throws FirebaseFunctionsException {
        AccessFunctions.memberOrDenied(data, uid);
        Map<String, Object> profile = new HashMap<>();
        profile.put("adsOff", true);
        LocalStore.write("events/event" + data + "/details/profile", profile, true);
        return profile;
    }
}
