package server;

import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the app's Cloud Function turnOffAds (the home dashboard's "Turn off ads" purchase),
// over the Firestore stand-in (LocalStore): marks the event's profile ad-free, which every
// device of the event then reads from events/event<N>/details/profile {adsOff: true}.
public class HomeFunctions {

    /** data: the event number, from a member of that event (its claims name it). Answers {adsOff: true}. */
    static Map<String, Object> turnOffAds(Object data, String uid) throws FirebaseFunctionsException {
        if (AccessFunctions.member(data, uid) == null) {
            throw new FirebaseFunctionsException("PERMISSION_DENIED", Code.PERMISSION_DENIED, null);
        }
        Map<String, Object> profile = new HashMap<>();
        profile.put("adsOff", true);
        LocalStore.write("events/event" + data + "/details/profile", profile, true);
        return profile;
    }
}
