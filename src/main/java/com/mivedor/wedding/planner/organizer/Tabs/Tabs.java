/*
 * Hosts five screens in one container under a bottom navigation bar. All five fragments are added
 * when the activity is created, four of them hidden, and each tab tap hides the fragment held in
 * currentFragment and shows the chosen one. When the activity is recreated from saved state, the
 * fragments the manager restored under the same tags are removed first, so only the new set stays
 * attached. Choosing the vendors tab can open a location screen for a vendor search, at most once
 * per activity instance, and ads load only when three stored values allow it.
 */
package com.mivedor.wedding.planner.organizer.Tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Payments.PaymentsFragment;
import com.mivedor.wedding.planner.organizer.Shopping.ShoppingFragment;
import com.mivedor.wedding.planner.organizer.Tasks.TaskListFragment;
import com.mivedor.wedding.planner.organizer.Vendors.LocationClass;
import com.mivedor.wedding.planner.organizer.Vendors.VendorsFragment;
import com.mivedor.wedding.planner.organizer.home.HomeFragment;

import java.util.Arrays;
import java.util.List;

public class Tabs extends AppCompatActivity {

    public BottomNavigationView bottomNavigation;

    String logTag = "Tabs";

    private FrameLayout adContainer;
    /**
     * Each fragment is created once with the activity and kept for its whole life; the navigation
     * listener shows and hides these same instances instead of creating new ones.
     */
    final androidx.fragment.app.Fragment homeFragment = new HomeFragment();
    final androidx.fragment.app.Fragment tasksFragment = new TaskListFragment();
    final androidx.fragment.app.Fragment paymentsFragment = new PaymentsFragment();
    final androidx.fragment.app.Fragment vendorsFragment = new VendorsFragment();
    final androidx.fragment.app.Fragment shoppingFragment = new ShoppingFragment();
    final FragmentManager fragmentManager = getSupportFragmentManager();
    CommonUtils helper = new CommonUtils();
    /**
     * Starts as home because home is the only fragment added without a hide; every tab branch
     * hides this one before showing its own.
     */
    androidx.fragment.app.Fragment currentFragment = homeFragment;
    /**
     * Holds 0 until the vendor search has been offered and 1 afterwards; it lives only in memory,
     * so a recreated activity starts at 0 again.
     */
    int vendorsPrompted = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo(logTag, "onActivityResult");
        // Results are passed on only to the home fragment, so the other tabs never receive them
        // through this method.
        homeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.tabs);
        helper.setImmersiveUi(getWindow());

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // Removing the view's window-insets listener and clearing its padding keeps system-inset
        // padding off the bar.
        bottomNavigation.setOnApplyWindowInsetsListener(null);
        bottomNavigation.setPadding(0, 0, 0, 0);

        FragmentTransaction transaction;
        if (bundle != null) {
            // Fragments restored with the saved state are dropped so only the new set is attached.
            transaction = fragmentManager.beginTransaction();
            for (String tag : Arrays.asList("Payments", "Tasks", "Vendors", "Shopping", "Home")) {
                Fragment restored = fragmentManager.findFragmentByTag(tag);
                if (restored != null) {
                    transaction.remove(restored);
                }
            }
            transaction.commit();
        }
        // Each fragment gets its own add transaction; the tags used here match the removal loop
        // above, which is how a recreated activity finds and drops the old copies.
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, paymentsFragment, "Payments");
        transaction.hide(paymentsFragment);
        transaction.commit();

        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, tasksFragment, "Tasks");
        transaction.hide(tasksFragment);
        transaction.commit();

        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, vendorsFragment, "Vendors");
        transaction.hide(vendorsFragment);
        transaction.commit();

        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, shoppingFragment, "Shopping");
        transaction.hide(shoppingFragment);
        transaction.commit();

        // Home is added last and left visible, which matches the starting value of
        // currentFragment.
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment_container, homeFragment, "Home");
        transaction.commit();


        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Stores init as 1 on every tab tap, before the switch runs.
                helper.putEventInt("init", 1, getBaseContext());

                switch (item.getItemId()) {
                    case R.id.home:
                        FragmentTransaction transaction;
                        transaction = fragmentManager.beginTransaction();
                        transaction.hide(currentFragment);
                        transaction.show(homeFragment);
                        transaction.commit();
                        currentFragment = homeFragment;
                        // Showing a hidden fragment does not run its lifecycle callbacks, so
                        // onResume is called directly to let the fragment refresh its data; the
                        // other tabs do the same.
                        homeFragment.onResume();
                        break;
                    case R.id.tasks:
                        transaction = fragmentManager.beginTransaction();
                        transaction.hide(currentFragment);
                        transaction.show(tasksFragment);
                        transaction.commit();
                        currentFragment = tasksFragment;
                        tasksFragment.onResume();
                        break;
                    case R.id.payments:
                        transaction = fragmentManager.beginTransaction();
                        transaction.hide(currentFragment);
                        transaction.show(paymentsFragment);
                        transaction.commit();
                        currentFragment = paymentsFragment;
                        paymentsFragment.onResume();
                        break;
                    case R.id.shoppinglist:
                        transaction = fragmentManager.beginTransaction();
                        transaction.hide(currentFragment);
                        transaction.show(shoppingFragment);
                        transaction.commit();
                        currentFragment = shoppingFragment;
                        shoppingFragment.onResume();
                        break;
                    case R.id.vendors:
                        transaction = fragmentManager.beginTransaction();
                        transaction.hide(currentFragment);
                        transaction.show(vendorsFragment);
                        transaction.commit();
                        currentFragment = vendorsFragment;
                        vendorsFragment.onResume();

                        // Offer the vendor search once, only for supported languages and countries
                        // and only while no location and no vendors are stored yet
                        String lang = helper.getLanguage(getBaseContext());
                        // Together with the language, this country decides whether the vendor
                        // search is offered; both values must appear in the lists below.
                        String country = helper.getEventString("marketCountry", getBaseContext());

                        List<String> supportedLanguages = Arrays.asList("en", "es", "pt");
                        List<String> supportedCountries = Arrays.asList("AR", "BR", "CO", "MX", "US", "VE");

                        // All six conditions must hold: for example, language "es", country "MX",
                        // stored latitude and longitude both exactly 0, vendorsCount 0 and
                        // vendorsPrompted 0 opens the search; a later tap finds vendorsPrompted at
                        // 1 and skips it.
                        if (vendorsPrompted == 0
                                && helper.getEventFloat("latitude", getBaseContext()) == 0
                                && helper.getEventFloat("longitude", getBaseContext()) == 0
                                && helper.getEventInt("vendorsCount", getBaseContext()) == 0
                                && supportedLanguages.contains(lang)
                                && supportedCountries.contains(country)) {
                            // The flag is set before the launch, so a launch that throws still
                            // counts as the one offer.
                            vendorsPrompted = 1;
                            try {
                                Intent browserIntent = new Intent(Tabs.this, LocationClass.class);
                                browserIntent.putExtra("goToSearch", true);
                                startActivity(browserIntent);
                            } catch (Exception e) {
                                // The failure is only logged; the vendors tab has already been
                                // shown and stays shown.
                                DebugLog.logInfo(logTag, "show vendors:" + e);
                            }
                        }
                        break;
                }
                // Returning true makes the bar mark the tapped item as selected for every item.
                return true;
            }
        });
        helper.setImmersiveUi(getWindow());

        adContainer = findViewById(R.id.adViewLayout);
        // The ad area stays hidden unless something later makes it visible.
        adContainer.setVisibility(View.GONE);

        DebugLog.logInfo(logTag, "ads:" + helper.getEventInt("adsOff", getBaseContext()) + " sess:" + helper.getEventInt("Analytics_sessions", getBaseContext()) + " cons:" + helper.getEventInt("consentAsked", getBaseContext()));
        // Ads load only when adsOff is not 1, at least 12 sessions are stored and consentAsked is
        // 1; for example, 11 sessions means no load.
        if (helper.getEventInt("adsOff", getBaseContext()) != 1
                && helper.getEventInt("Analytics_sessions", getBaseContext()) >= 12
                && helper.getEventInt("consentAsked", getBaseContext()) == 1) {
            loadAds();
        }
    }

    public void loadAds() {
    }
}
