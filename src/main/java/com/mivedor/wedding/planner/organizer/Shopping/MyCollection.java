/*
 * Shows a live list of the event's saved items for one collection type, taken from the Intent's
 * "type" extra, read from Firestore at events/event<eventNumber>/<type> with the newest added
 * first. onCreate first calls initViews, which reads the type, then loads profile preferences, the
 * number format and currency data, and finally attaches a snapshot listener. Each snapshot
 * rebuilds items, appends an empty map, and pushes the list to MyCollectionAdapter, or closes the
 * screen when no documents remain. For "shopping" it also cancels notifications for items marked
 * purchased. Any other type is titled as a wishlist. The listener is removed in onDestroy.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MyCollection Activity for the Shopping Section of the Wedding
 * Planner.
 */

public class MyCollection extends androidx.appcompat.app.AppCompatActivity {

    // Vars
    String tag = "MyCollection";
    /**
     * Shared helper for notifications, fonts, navigation styling and event-scoped stored values.
     */
    CommonUtils helper = new CommonUtils();

    // Item Type
    String type;
    /**
     * After a successful snapshot this holds the documents followed by one empty map; after a
     * failed one it is empty.
     */
    List<Map<String, Object>> items = new ArrayList<>();

    // Firebase
    FirebaseFirestore firestore;
    FirebaseAnalytics analytics;

    // Firestore Listener
    ListenerRegistration listenerRegistration;

    // Adapter
    MyCollectionAdapter adapter;
    RecyclerView listView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    SharedPreferences preferences;

    // Navigation
    LinearLayout navigation;
    ImageButton backButton, addButton;
    TextView navigationTitle;

    // Prices
    String currencyCode = "";
    String currencySymbol = "";
    /**
     * Maps currency codes to rates; the "USD" entry is the divisor in convertPrice.
     */
    HashMap<String, Object> currencyRates;

    // NumberFormat
    NumberFormat numberFormat;

    // Event Number
    String  eventNumber;

    // Cancel Notifications Of Purchased Items
    public void removePurchasedKeys() {

        // Loop
        for (int i = 0; i < items.size(); i++) {
            // Only a "purchased" field equal to the string "purchased" counts; items without the
            // field are skipped.
            if (items.get(i).get("purchased") != null && items.get(i).get("purchased").toString().equals("purchased")) {
                // The notification key is "shopping" plus the document id, e.g. "shoppingabc123";
                // the trailing empty map gives "shoppingnull" and has no "purchased" field, so it
                // never reaches this call.
                helper.cancelNotification("shopping" + items.get(i).get("id"), getBaseContext());
            }
        }

    }

    // Convert Price Function
    public double convertPrice(Map<String, Object> item) {

        // Prices
        double price = 0;
        // Items with no price give 0.
        if (item.get("price") != null) {
            // The price is parsed from its string form, so both numeric and text values work if
            // they hold a number.
            price = Double.parseDouble(item.get("price").toString());
            // The conversion runs only when the event's currency has a rate: price × rate(code) /
            // rate("USD"). For example, 100 with EUR at 0.9 and USD at 1 gives 90. Without a rate
            // the raw price is returned.
            if (currencyRates.containsKey(currencyCode)) {
                price *= (Double.parseDouble(currencyRates.get(currencyCode).toString())
                        / Double.parseDouble(currencyRates.get("USD").toString()));
            }
        }

        return price;

    }

    // Update Adapter
    public void updateAdapter() {

        // Check If Adapter Exists Already
        if (adapter == null) {
            // The first snapshot creates the adapter; later snapshots reuse it.
            adapter = new MyCollectionAdapter(MyCollection.this, items);
            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Later swaps are posted to the list view's message queue, so setItems runs as a
            // separate UI step rather than inside the listener call.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(items);
                }
            });
        }

    }

    // Initializes UI Views
    public void initViews() {

        // Item Type
        type = getIntent().getStringExtra("type");

        // Navigation
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);

        // Back Button
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Add Button
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ItemAdd receives a new map whose only key is this screen's type.
                Intent intent = new Intent(getBaseContext(), ItemAdd.class);
                HashMap<String, Object> itemMap = new HashMap<String, Object>();
                itemMap.put("type", type);
                intent.putExtra("itemMap", itemMap);
                startActivity(intent);

            }
        });

        // Scroll View
        NestedScrollView scrollView = findViewById(R.id.scrollView);

        // RecyclerView
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        // Keeps up to ten off-screen rows bound for quicker scrolling back.
        listView.setItemViewCacheSize(10);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listView.setLayoutManager(layoutManager);

    }

    // Override onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_my_collection);

        // Initialize Views
        initViews();

        // Preferences
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // The stored event number forms the Firestore document id "event" plus the number, e.g.
        // "event7".
        eventNumber = preferences.getString("eventNumber", "");
        preferences.getInt("userId", 0);

        // Number Formatter
        numberFormat = NumberFormat.getNumberInstance(new Locale(helper.getLanguage(getBaseContext())));
        numberFormat.setMinimumFractionDigits(0);
        // Locale comes from the app language and fractions are dropped, e.g. 1234.6 formats as
        // "1,235" in English.
        numberFormat.setMaximumFractionDigits(0);

        // Get Currency
        currencySymbol = helper.getEventString("currencySymbol", getBaseContext());
        currencyCode = helper.getEventString("currencyCode", getBaseContext());
        // Symbol, code and rates are read from event-scoped storage and feed convertPrice.
        currencyRates = helper.getEventMap("currenciesRates", getBaseContext());

        // Firestore
        firestore = FirebaseFirestore.getInstance();

        // Analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Firestore Loader
        listenerRegistration = firestore.collection("events")
                .document("event" + eventNumber)
                .collection(type)
                .orderBy("addedDate", Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                        // A new list is built for each snapshot, so the adapter keeps its old
                        // reference until updateAdapter hands over this one.
                        items = new ArrayList<>();
                        if (e == null && value != null) {
                            for (QueryDocumentSnapshot queryDocumentSnapshot: value) {
                                HashMap<String, Object> map = (HashMap<String, Object>) queryDocumentSnapshot.getData();
                                // The document id is stored under "id", which removePurchasedKeys
                                // uses to build notification keys.
                                map.put("id", queryDocumentSnapshot.getId());
                                items.add(map);
                            }

                            HashMap<String, Object> map = new HashMap<>();
                            // The trailing empty map is added after the documents, so N documents
                            // give N+1 entries.
                            items.add(map);

                        } else {
                            // On failure items stays empty, so the size check below closes the
                            // screen.
                            DebugLog.logWarning(tag,"Listen failed.", e);
                        }

                        // Check Data Existance
                        if (items.size() > 1) {
                            updateAdapter();
                            // Notifications are cancelled only for shopping lists, on every
                            // snapshot, so an item marked purchased later is handled as well.
                            if (type.equals("shopping")) {
                                // Go Through Items Removing The Notifications
                                removePurchasedKeys();
                            }
                        } else {
                            finish();
                        }
                    }
                });

        // Set Add Button Visibility
        helper.setImageButtonVisibilityForUser(addButton, getBaseContext());

        // Set Navigation
        helper.setupNavBar(navigation, navigationTitle, backButton, addButton,
                null, "edit", getBaseContext());

        // Navigation Title
        if (type.equals("shopping")) {
            // Any type other than "shopping" is titled as the wishlist.
            navigationTitle.setText(R.string.My_shopping_list);
        } else {
            navigationTitle.setText(R.string.My_wishlist);
        }

        // Set Immersive UI
        helper.setImmersiveUi(getWindow());
        // Keeps the soft keyboard hidden whenever this window gets focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Analytics Event - Log Screen
        helper.logScreenOpen(type + "MyCollection", analytics, getBaseContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove Listener
        if (listenerRegistration != null) {
            // Detaches the Firestore listener so no snapshot callbacks arrive after the activity
            // is destroyed.
            listenerRegistration.remove();
        }

    }

}
