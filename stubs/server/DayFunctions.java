package server;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctionsException.Code;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the app's getWeatherForecast Cloud Function. The real one asks a weather service for
// the wedding day's forecast at the event's location; no weather can be had here, so this plain
// stand-in writes one fixed forecast (partly cloudy, 21 °C, 15-24 °C) of the shape Timeline reads.
public class DayFunctions {

    /**
     * Writes events/event<N>/timeline/forecast {details: {latitude, longitude (the place forecast),
     * weddingDate, date (when forecast), temperature, temperatureMin, temperatureMax (Celsius),
     * conditionsCode, conditions}}, merged into the details the client saved (event location and
     * its change count), and answers the same forecast with both dates as milliseconds. Only a
     * member of the event may ask.
     */
    static Map<String, Object> getWeatherForecast(Map<String, Object> data, String uid) throws FirebaseFunctionsException {
        if (uid == null || data == null || data.get("eventNumber") == null || data.get("milliseconds") == null
                || data.get("latitude") == null || data.get("longitude") == null) {
            throw new FirebaseFunctionsException("arguments", Code.INVALID_ARGUMENT, null);
        }
        AccessFunctions.memberOrDenied(data.get("eventNumber"), uid);
        Map<String, Object> forecast = new HashMap<>();
        forecast.put("latitude", data.get("latitude"));
        forecast.put("longitude", data.get("longitude"));
        forecast.put("temperature", 21.0);
        forecast.put("temperatureMin", 15.0);
        forecast.put("temperatureMax", 24.0);
        forecast.put("conditionsCode", "PartlyCloudy");
        forecast.put("conditions", "Partly cloudy");

        Map<String, Object> details = new HashMap<>(forecast);
        long weddingDate = ((Number) data.get("milliseconds")).longValue();
        Date now = new Date();
        details.put("weddingDate", new Timestamp(new Date(weddingDate)));
        details.put("date", new Timestamp(now));
        Map<String, Object> document = new HashMap<>();
        document.put("details", details);
        LocalStore.write("events/event" + data.get("eventNumber") + "/timeline/forecast", document, true);

        forecast.put("weddingDate", weddingDate);
        forecast.put("date", now.getTime());
        return forecast;
    }
}
