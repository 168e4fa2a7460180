/*
 * Decides where the app starts. It reads the "profile" preferences that Enter writes after a
 * login, sets up Firebase with the Play Integrity App Check provider, and applies the saved
 * language. It then opens Tabs when both a userId and an eventNumber are stored, or the Password
 * screen otherwise, and finishes itself in either case.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

public class FirstView extends AppCompatActivity {
    SharedPreferences prefs;
    CommonUtils screenHelper = new CommonUtils();
    String eventNumber;
    int userId = 0;

    /**
     * finish() removes this screen from the back stack, so pressing back from Tabs doesn't return
     * here.
     */
    public void openTabs() {
        Intent intent = new Intent(FirstView.this, Tabs.class);
        startActivity(intent);
        finish();
    }

    public void openPasswordScreen() {
        Intent intent = new Intent(FirstView.this, Password.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        prefs.getString("eventTitle", "");
        userId = prefs.getInt("userId", 0);



        FirebaseApp.initializeApp(this);
        FirebaseAppCheck appCheck = FirebaseAppCheck.getInstance();
        appCheck.installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());


        screenHelper.initLanguage(getBaseContext());

        // A nonzero userId alone is not enough: with userId 12 and an empty eventNumber, the
        // password screen opens.
        if (userId != 0) {
            if (eventNumber.length() > 0) {
                openTabs();
            } else {
                openPasswordScreen();
            }
        } else {
            openPasswordScreen();
        }

        setContentView(R.layout.password);

    }
}
