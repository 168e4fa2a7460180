/*
 * Smoke test of a first run: the start screen shows its subtitle, createEvent reaches Tabs with
 * Home selected, and the event number saved in the profile preferences points to an existing
 * profile document.
 */
package com.mivedor.wedding.planner.organizer;

import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.wedding.planner.organizer.Password.Password;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTest {

    @Test
    public void startScreenStartCreatesAnEventAndOpensTheHomeTab() {
        Password password = launch();
        assertEquals(password.getString(R.string.Organize_a_wedding_with_beloved_ones),
                ((TextView) password.findViewById(R.id.weddiSubtitle)).getText().toString());

        Tabs tabs = createEvent();

        String eventNumber = tabs.getSharedPreferences("profile", 0).getString("eventNumber", null);
        assertNotNull(eventNumber);
        // The profile is looked up under events/event plus the saved number, so a number with no
        // matching document fails here.
        Map<String, Object> profile = LocalStore.read("events/event" + eventNumber + "/details/profile");
        assertNotNull(profile);
        assertEquals(R.id.home, ((BottomNavigationView) tabs.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }
}
