// Stand-in for the geocoding service behind android.location.Geocoder (a Google server, not reachable
// here; Robolectric's own shadow answers only lookups set beforehand): a Robolectric shadow that answers
// the app's blocking name lookups, getFromLocationName(name, max), from the short list of places in
// stubs/geocoding/places.json (countries and a few cities: name, country code, latitude, longitude).
// Names match case-insensitively; an unknown name answers an empty list. Registered for every run in
// src/test/resources/robolectric.properties (shadows=).
package geocoding;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlacesGeocoder {

    /** One place of places.json. */
    static class Place {
        String name;
        String country;
        double latitude;
        double longitude;
    }

    private static Place[] places;

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Place place : places()) {
            // Only a whole-name match of the trimmed query counts, ignoring case, whereas the real
            // service also resolves partial names and addresses.
            if (found.size() < maxResults && place.name.equalsIgnoreCase(locationName.trim())) {
                // Only the name, country code and coordinates are filled, unlike real results,
                // which carry address lines.
                Address address = new Address(Locale.getDefault());
                address.setFeatureName(place.name);
                address.setCountryCode(place.country);
                address.setLatitude(place.latitude);
                address.setLongitude(place.longitude);
                found.add(address);
            }
        }
        return found;
    }

    private static synchronized Place[] places() {
        if (places == null) {
            try (Reader in = new InputStreamReader(PlacesGeocoder.class.getResourceAsStream("/geocoding/places.json"), StandardCharsets.UTF_8)) {
                places = new Gson().fromJson(in, Place[].class);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read /geocoding/places.json", e);
            }
        }
        return places;
    }
}
