/*
 * Shows a two-column grid of shopping items for one group, which the launching intent passes as a
 * serialized "groupMap". onCreate reads event settings, builds four price thresholds and listens
 * to the event's member documents for the group. It then turns Firestore networking on or off,
 * depending on whether the group changed since the last server download, and calls
 * loadItemsFromServer. That call fills items and displayItems and turns networking back on.
 * Sorting and filtering rebuild displayItems, always with a header map at index 0, then push it
 * through refreshAdapter.
 */
package com.mivedor.wedding.planner.organizer.Shopping;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Target;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupCollection extends androidx.appcompat.app.AppCompatActivity {

    String logTag = "GroupCollection";
    CommonUtils commonUtils = new CommonUtils();
    GroupCollectionAdapter shoppingAdapter;
    FirebaseFirestore firestore;
    private FirebaseFunctions functions;
    FirebaseAnalytics analytics;
    /**
     * Two spans per row; setupViews gives view types 1 and 2 both spans and every other type one
     * span.
     */
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
    LinearLayoutManager itemLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager filterLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    RecyclerView listView;
    ProgressBar loadingProgress;
    final ArrayList<Target> picassoTargets = new ArrayList<Target>();
    int userId;
    String eventNumber;
    ListenerRegistration listenerRegistration;
    SharedPreferences profilePrefs;
    /**
     * Stays 1.0 unless groupMap carries a "ratio" value, which setupViews parses as a double.
     */
    double ratio = 1.0;
    SimpleDateFormat dateFormat;
    String currencyCode = "";
    String currencySymbol = "";
    /**
     * Four thresholds in the event currency, built in onCreate only when groupMap has "prices";
     * formatPriceRange and applyFilters index into it and expect it to be non-null.
     */
    List<Integer> priceSteps;
    List<String> colors;
    List<String> selectedColors = new ArrayList<String>();
    /**
     * Indexes into priceSteps, not prices; applyFilters turns each index into a USD lower and
     * upper bound.
     */
    List<Integer> selectedPriceRanges = new ArrayList<Integer>();
    /**
     * Overwritten in onCreate by the event setting of the same name.
     */
    int popularChoice = 10;
    Boolean filtersApplied = false;
    /**
     * Filled by the snapshot listener together with memberIds, so the same index in both lists
     * refers to the same member document.
     */
    List<String> initialIds;
    List<String> memberIds;
    HashMap<String, Object> groupMap;
    /**
     * Unfiltered items in query order (popularity descending); displayItems holds the same map
     * objects behind a header row, so an edit to one map shows in both lists.
     */
    List<Map<String, Object>> items;
    List<Map<String, Object>> displayItems;
    /**
     * Persisted under "<type>RequestsList"; loadItemsFromServer appends one id and date entry per
     * read that came from the server.
     */
    List<Map<String, Object>> requestsList;
    String marketCountry;
    String amazonCountry;
    HashMap<String,Object> currenciesRates;
    HashMap<String,Object> colorsParameters;
    /**
     * Maps a group id to a timestamp in milliseconds; onCreate compares it with the stored last
     * download time.
     */
    HashMap<String,Object> groupUpdates;
    NumberFormat priceFormat;
    PriceFilterAdapter callback;
    ColorFilterAdapter itemListener;
    Resources resources;


    /**
     * Sends itemId, the group type and the action to the "addItemAction" callable function and
     * neither updates the list nor returns a result.
     */
    public void performItemAction(String itemId, String action) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("itemId", itemId);
        data.put("type", groupMap.get("type"));
        data.put("action", action);
        functions.getHttpsCallable("addItemAction")
                .call(data)
                .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(com.google.android.gms.tasks.Task<HttpsCallableResult> task) throws Exception {
                        // If the call failed, getResult throws here, so the task passed to the
                        // completion listener below fails as well.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<HashMap<String, Object>> task) {
                        // A failure is only logged; the caller gets no signal either way.
                        if (!task.isSuccessful()) {
                            DebugLog.logInfo(logTag, "!task: " + task.getException());

                        }
                    }
                });
    }


    /**
     * The order of the three choices matters: sortItems treats index 0 as price ascending, 1 as
     * price descending and 2 as popularity descending.
     */
    public void showSortDialog() {
        ArrayList<String> choices = new ArrayList<String>();
        choices.add(getResources().getString(R.string.Price__Low_to_High));
        choices.add(getResources().getString(R.string.Price__High_to_Low));
        choices.add(getResources().getString(R.string.Popularity__High_to_Low));
        String title = getResources().getString(R.string.Sorting) + "\n\n" + getResources().getString(R.string.Choose_sorting_type);
        new ActionSheet(this, choices)
                .setTitle(title)
                .setCancelText(getString(R.string.Cancel))
                .setTitleColor(Color.argb(255, 170, 170, 170))
                .setCancelColor(Color.argb(255, 21, 125, 249))
                .setItemColor(Color.argb(255, 21, 125, 249))
                .setTitleFont(R.font.regular)
                .setItemFont(R.font.regular)
                .setCancelFont(R.font.demi)
                .show(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(String text, int index) {
                        sortItems(index);
                    }
                });
    }


    /**
     * Reads the group's items from <type>/items/list, keeps only this group's id and the markets
     * amazonCountry, marketCountry or "ww", and orders them by popularity, highest first.
     */
    public void loadItemsFromServer() {
        firestore.collection(groupMap.get("type").toString())
                .document("items")
                .collection("list")
                .whereEqualTo("group", groupMap.get("id"))
                .whereIn("market", Arrays.asList(amazonCountry, marketCountry, "ww"))
                .orderBy("popularity", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                        // Both lists are rebuilt even when the query fails, so a failed read
                        // leaves only the header row on screen.
                        items = new ArrayList<Map<String, Object>>();
                        displayItems = new ArrayList<Map<String, Object>>();
                        HashMap<String, Object> headerMap = new HashMap<>();
                        headerMap.put("type", "header");
                        displayItems.add(headerMap);
                        if (!task.isSuccessful()) {
                            DebugLog.logWarning(logTag, "Listen failed.", task.getException());
                        } else {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                HashMap<String, Object> item = (HashMap<String, Object>) document.getData();
                                // The document id is copied into the map so later actions such as
                                // performItemAction can name the item.
                                item.put("id", document.getId());
                                items.add(item);
                                displayItems.add(item);
                            }
                        }

                        // Only a read that came from the server is logged and updates the download
                        // time; a read served from the cache after onCreate disabled the network
                        // leaves both untouched.
                        if (task.isSuccessful() && !task.getResult().getMetadata().isFromCache()) {
                            DebugLog.logInfo(logTag, "from server");
                            Map<String, Object> logMap = new HashMap<>();
                            logMap.put("id", groupMap.get("id").toString());
                            logMap.put("date", dateFormat.format(new Date()));
                            requestsList.add(logMap);
                            commonUtils.saveMapList(groupMap.get("type").toString() + "RequestsList", requestsList, getBaseContext());
                            // Stored as a millisecond string under "group<id>Download"; onCreate
                            // parses it back with Long.parseLong to decide whether the next open
                            // should go to the server.
                            profilePrefs.edit().putString("group" + groupMap.get("id") + "Download", Long.toString(new Date().getTime())).apply();
                        } else {
                            DebugLog.logInfo(logTag, "from cache");
                        }
                        // Turns networking back on after each load, so the disableNetwork call
                        // made in onCreate for cached reads does not stay in effect on the shared
                        // Firestore instance.
                        enableNetwork();
                        loadingProgress.setVisibility(View.GONE);
                        refreshAdapter();
                    }
                });
    }


    public void enableNetwork() {
        firestore.enableNetwork()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                    }
                });
    }


    /**
     * Treats the stored price as USD and converts it with the ratio of the two rates, for example
     * price 100 with rate 0.9 for the event currency and 1.0 for USD gives 90. A missing price
     * gives 0.0, and a currency absent from the rates leaves the price unconverted.
     */
    public double computePrice(Map<String, Object> rawItem) {
        double itemPrice = 0.0;
        if (rawItem.get("price") != null) {
            itemPrice = Double.parseDouble(rawItem.get("price").toString());
            if (currenciesRates.containsKey(currencyCode)) {
                itemPrice = itemPrice * ((Double.parseDouble(currenciesRates.get(currencyCode).toString())) / (Double.parseDouble(currenciesRates.get("USD").toString())));
            }
        }
        return itemPrice;
    }


    /**
     * With priceSteps [0, 50, 100, 150] and symbol "$", index 1 gives "$50 - $100" and index 3,
     * the last one, gives "$150+". priceFormat drops all fraction digits.
     */
    public String formatPriceRange(int index) {
        String priceRangeLabel;
        if (index >= (priceSteps.size() - 1)) {
            priceRangeLabel = currencySymbol + priceFormat.format(Double.parseDouble(priceSteps.get(index).toString())) + "+";
        } else {
            priceRangeLabel = currencySymbol + priceFormat.format(Double.parseDouble(priceSteps.get(index).toString())) + " - " + currencySymbol + priceFormat.format(Double.parseDouble(priceSteps.get(index + 1).toString()));
        }
        return priceRangeLabel;
    }


    /**
     * The first call creates the adapter around the current displayItems; later calls hand over
     * the new list through a post on the RecyclerView, so the change runs on the UI thread after
     * the current layout work.
     */
    public void refreshAdapter() {
        if (shoppingAdapter == null) {
            shoppingAdapter = new GroupCollectionAdapter(this, displayItems);
            try {
                listView.setAdapter(shoppingAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    shoppingAdapter.setItems(displayItems);
                }
            });
        }
    }


    /**
     * Always starts from items, not displayItems, so the result returns to popularity order and
     * drops any earlier sort.
     */
    public void applyFilters() {
        Boolean priceFilter = false;
        List<Double> priceRanges = new ArrayList<Double>();
        List<Double> priceRangesUp = new ArrayList<Double>();
        if (selectedPriceRanges.size() > 0) {
            priceFilter = true;
            for (int i = 0; i < selectedPriceRanges.size(); i++) {
                Map<String, Object> priceMap = (Map<String, Object>) groupMap.get("prices");
                // Bounds come from the group's USD step times the range index, and they are
                // compared with the raw item price without currency conversion. With a USD step of
                // 50 and selected ranges [1, 3] of four steps, the bounds are [50, 100] and [150,
                // 10000000000].
                priceRanges.add(Double.parseDouble(priceMap.get("USD").toString()) * selectedPriceRanges.get(i));
                if (selectedPriceRanges.get(i) < (priceSteps.size() - 1)) {
                    priceRangesUp.add(Double.parseDouble(priceMap.get("USD").toString()) * (selectedPriceRanges.get(i) + 1));
                }else{
                    // The last range has no upper bound
                    priceRangesUp.add(10000000000.0);
                }
            }
        }
        Boolean colorFilter = false;
        if (selectedColors.size() > 0) {
            colorFilter = true;
        }
        DebugLog.logInfo(logTag, "colorfilter:" + colorFilter.toString());
        List<Map<String, Object>> tempItems = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < items.size(); i++) {
            if(priceFilter){
                for (int j = 0; j < priceRanges.size(); j++) {
                    // Both bounds are inclusive, so a price of exactly 100 falls in two adjacent
                    // ranges; the break below stops after the first match, so the item is added
                    // once.
                    if(items.get(i).get("price")!=null && Double.parseDouble(items.get(i).get("price").toString()) >= priceRanges.get(j) && Double.parseDouble(items.get(i).get("price").toString()) <= priceRangesUp.get(j)){
                        DebugLog.logInfo(logTag, "colors:" + items.get(i).toString());
                        if (colorFilter) {
                            // With a color filter active, an item without a "colors" list is
                            // dropped, and an item with several colors is kept if any one of them
                            // is selected.
                            if (items.get(i).get("colors") != null) {
                                List<String> colorsList = new ArrayList<String>();
                                colorsList.addAll((List<String>) items.get(i).get("colors"));
                                for (int k = 0; k < colorsList.size(); k++) {
                                    if (selectedColors.contains(colorsList.get(k))) {
                                        tempItems.add(items.get(i));
                                        break;
                                    }
                                }
                            }
                        } else {
                            tempItems.add(items.get(i));
                        }
                        // Leaves the range loop after the first matching range even when the color
                        // test rejected the item, since later ranges cannot change the color
                        // result.
                        break;
                    }
                }
            }else{
                if (colorFilter) {
                    if (items.get(i).get("colors") != null) {
                        List<String> colorsList = new ArrayList<String>();
                        colorsList.addAll((List<String>) items.get(i).get("colors"));
                        for (int k = 0; k < colorsList.size(); k++) {
                            if (selectedColors.contains(colorsList.get(k))) {
                                tempItems.add(items.get(i));
                                break;
                            }
                        }
                    }
                } else {
                    // With no price or color selection every item passes, so clearing all filters
                    // restores the full list.
                    tempItems.add(items.get(i));
                }
            }
        }
        filtersApplied = false;
        HashMap<String, Object> headerMap = new HashMap<>();
        headerMap.put("type", "header");
        tempItems.add(0, headerMap);
        // Only the header is present, so an "empty" row is added for the adapter to show in place
        // of the grid.
        if (tempItems.size() == 1) {
            HashMap<String, Object> emptyMap = new HashMap<String, Object>();
            emptyMap.put("type", "empty");
            tempItems.add(emptyMap);
        }
        displayItems = tempItems;
        refreshAdapter();
    }


    /**
     * Adds spacing per view type: full-width type 2 rows get half the offset below, and type 3
     * grid cells get half the offset on one side.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int offset;

        public SpacingItemDecoration(int offset) {
            this.offset = offset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int type = parent.getAdapter().getItemViewType(position);
            if (type == 2) {
                // With an offset of 40 px, type 2 rows get 20 px below them.
                outRect.bottom = (offset / 2);
            } else if (type == 3) {
                // Skip the header so the two grid columns alternate correctly
                position--;
                // With offset 40, adapter position 1 becomes 0 and gets 20 px on the left, and
                // position 2 becomes 1 and gets 20 px on the right.
                if (position % 2 != 0) {
                    outRect.right = (offset / 2);
                } else {
                    outRect.left = (offset / 2);
                }
            }
        }
    }


    /**
     * Reads groupMap from the intent and prepares the list. If groupMap is missing the activity
     * finishes and onCreate returns early because it checks groupMap again.
     */
    public void setupViews() {
        groupMap = (HashMap<String, Object>) getIntent().getSerializableExtra("groupMap");
        if (groupMap == null) {
            finish();
            return;
        }
        if (groupMap.get("ratio") != null) {
            // Parsed with toString and parseDouble, so both numeric and string values are
            // accepted.
            ratio = Double.parseDouble(groupMap.get("ratio").toString());
        }
        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupCollection.this.finish();
            }
        });
        loadingProgress = (ProgressBar) findViewById(R.id.loadingPB);
        // MULTIPLY tints the spinner's indeterminate drawable with the given color.
        loadingProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 237, 129, 158), PorterDuff.Mode.MULTIPLY);

        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setItemViewCacheSize(20);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listView.setVerticalScrollBarEnabled(false);

        // 15 dp converted to pixels and rounded, because ItemDecoration offsets are whole pixels.
        listView.addItemDecoration(new SpacingItemDecoration(Math.round(commonUtils.dpToPx(15f, getBaseContext()))));

        DebugLog.logInfo(logTag,"offset:"+commonUtils.dpToPx(15f, getBaseContext())+" int:"+Math.round(commonUtils.dpToPx(15f, getBaseContext())));
        // View types 1 and 2 span the whole row, the rest take one column
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // Asks the adapter for the row type; this lookup runs only during layout, which
                // cannot happen before refreshAdapter has set an adapter.
                int type = shoppingAdapter.getItemViewType(position);
                if ((type == 1) || (type == 2)) {
                    return 2;
                }
                return 1;
            }
        });

        listView.setLayoutManager(gridLayoutManager);
        groupMap.get("type").toString().equals("registry");
    }


    /**
     * Sorts a copy of displayItems without its header row, then puts a fresh header back at index
     * 0, so the currently filtered set is reordered rather than the full item list.
     */
    public void sortItems(final int sortIndex) {
        List<Map<String, Object>> tempItems = new ArrayList<Map<String, Object>>();
        tempItems.addAll(displayItems);
        // Assumes the header sits at index 0, as loadItemsFromServer, applyFilters and this method
        // always arrange.
        tempItems.remove(0);
        if (sortIndex != 2) {
            Collections.sort(tempItems, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> item1, Map<String, Object> item2) {
                    double price1 = 0;
                    double price2 = 0;
                    // A missing price counts as 0, so with prices 30, none and 10 the ascending
                    // order is none, 10, 30. Collections.sort is stable, so ties keep their
                    // current order.
                    if (item1.get("price") != null) {
                        price1 = Double.parseDouble(item1.get("price").toString());
                    }
                    if (item2.get("price") != null) {
                        price2 = Double.parseDouble(item2.get("price").toString());
                    }
                    if (sortIndex == 0) {
                        return Double.compare(price1, price2);
                    } else {
                        return Double.compare(price2, price1);
                    }
                }
            });
        } else {
            Collections.sort(tempItems, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> item1, Map<String, Object> item2) {
                    double price1 = 0;
                    double price2 = 0;
                    // Missing popularity also counts as 0 and sorts last in this descending order.
                    if (item1.get("popularity") != null) {
                        price1 = Double.parseDouble(item1.get("popularity").toString());
                    }
                    if (item2.get("popularity") != null) {
                        price2 = Double.parseDouble(item2.get("popularity").toString());
                    }
                    return Double.compare(price2, price1);
                }
            });
        }
        HashMap<String, Object> headerMap = new HashMap<>();
        headerMap.put("type", "header");
        tempItems.add(0, headerMap);
        displayItems = tempItems;
        refreshAdapter();
    }


    /**
     * Runs setupViews first, then loads event settings and price steps, starts the member listener
     * and finally decides how loadItemsFromServer should read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_collection);

        setupViews();
        if (groupMap == null) {
            return;
        }

        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = profilePrefs.getString("eventNumber", "");
        userId = profilePrefs.getInt("userId", 0);
        requestsList = commonUtils.getMapList(groupMap.get("type") + "RequestsList", getBaseContext());
        // A missing or empty stored list becomes a new list, so loadItemsFromServer can always
        // append to it.
        if ((requestsList == null) || (requestsList.size() == 0)) {
            requestsList = new ArrayList<Map<String, Object>>();
        }
        // An English locale keeps the logged dates in Latin digits whatever the device language
        // is.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm", new Locale("en"));
        // Prices are formatted in the app's language with no fraction digits, so 1234.6 shows as
        // 1,235 in English.
        priceFormat = NumberFormat.getNumberInstance(new Locale(commonUtils.getLanguage(getBaseContext())));
        priceFormat.setMinimumFractionDigits(0);
        priceFormat.setMaximumFractionDigits(0);

        currencySymbol = commonUtils.getEventString("currencySymbol", getBaseContext());
        currencyCode = commonUtils.getEventString("currencyCode", getBaseContext());
        currenciesRates = commonUtils.getEventMap("currenciesRates", getBaseContext());
        colorsParameters=commonUtils.getEventMap("colorsParameters", getBaseContext());
        groupUpdates=commonUtils.getEventMap("groupUpdates", getBaseContext());
        popularChoice=commonUtils.getEventInt("popularChoice", getBaseContext());

        if (groupMap.get("prices") != null) {
            priceSteps = new ArrayList<Integer>();

            // Four price thresholds in the local currency, converted from USD when no local price is given
            HashMap<String, Object> priceMap = (HashMap<String, Object>) groupMap.get("prices");
            // Builds thresholds 0, p, 2p and 3p. p is the group's price in the event currency when
            // given, otherwise the USD price converted by rate ratio and rounded, for example USD
            // 50 at rate 0.9 gives 0, 45, 90 and 135, and otherwise the USD price itself.
            for (int i = 0; i < 4; i++) {
                if (priceMap.get(currencyCode) != null) {
                    priceSteps.add(Integer.parseInt(priceMap.get(currencyCode).toString()) * i);
                } else {
                    if (currenciesRates.containsKey(currencyCode)) {
                        priceSteps.add((int) Math.round(i * Double.parseDouble(priceMap.get("USD").toString()) * ((Double.parseDouble(currenciesRates.get(currencyCode).toString())) / (Double.parseDouble(currenciesRates.get("USD").toString())))));
                    } else {
                        priceSteps.add(Integer.parseInt(priceMap.get("USD").toString()) * i);
                    }
                }
            }
        }
        if (groupMap.get("colors") != null) {
            colors = new ArrayList<String>();
            colors.addAll((List<String>) groupMap.get("colors"));
        }
        resources = getResources();
        loadingProgress.setVisibility(View.VISIBLE);
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        amazonCountry = commonUtils.getEventString("amazonCountry", getBaseContext());
        // Lowercased before it goes into the market filter of the items query; amazonCountry is
        // used as stored.
        marketCountry = commonUtils.getEventString("marketCountry", getBaseContext()).toLowerCase();

        // Listens to events/event<eventNumber>/<type> for documents of this group, collecting each
        // one's "initialId" field and document id. The registration is kept so onDestroy can
        // remove it.
        listenerRegistration = firestore.collection("events")
                .document("event" + eventNumber)
                .collection(groupMap.get("type").toString())
                .whereEqualTo("group", groupMap.get("id"))
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                        // Both lists are replaced on every event, so an error leaves them empty
                        // rather than holding the previous snapshot.
                        initialIds = new ArrayList<String>();
                        memberIds = new ArrayList<String>();
                        if (e == null && value != null) {
                            DocumentSnapshot snapshot;
                            for (QueryDocumentSnapshot document : value) {
                                snapshot = document;
                                initialIds.add(snapshot.get("initialId").toString());
                                memberIds.add(snapshot.getId());
                            }
                        } else {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                        }
                        // Refreshes on each event, which can happen before loadItemsFromServer has
                        // finished.
                        refreshAdapter();
                    }
                });

        commonUtils.setupNavBar(navigationBar, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Best_ideas);
        commonUtils.setImmersiveUi(getWindow());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Logs two screen names, one per group type and one per group id and type.
        commonUtils.logScreenOpen(groupMap.get("type").toString() + "GroupCollection", analytics, getBaseContext());
        commonUtils.logScreenOpen(groupMap.get("id").toString() + "-" + groupMap.get("type").toString() + "GroupCollection", analytics, getBaseContext());

        // When the group's update time is newer than the last server download, the network is
        // enabled so the query reaches the server. Otherwise the network is disabled so get() is
        // answered from the local cache. For example, an update at 2000 ms and a download at 1500
        // ms fetches from the server, and the saved download time then makes the next open use the
        // cache.
        if (groupUpdates != null && groupUpdates.get(groupMap.get("id").toString()) != null) {
            DebugLog.logInfo(logTag, "groupUpdates:" + groupUpdates);
            Date groupUpdate = new Date(Long.parseLong(groupUpdates.get(groupMap.get("id").toString()).toString()));
            // With no stored download time the default "0" parses to 0, so any positive update
            // time leads to a server fetch.
            Date lastDownload = new Date(Long.parseLong(profilePrefs.getString("group" + groupMap.get("id").toString() + "Download", "0")));
            DebugLog.logInfo(logTag, "update:" + groupUpdate + " lastDownload:" + lastDownload);
            if (groupUpdate.getTime() > lastDownload.getTime()) {
                DebugLog.logInfo(logTag, "enable");
                firestore.enableNetwork()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                loadItemsFromServer();
                            }
                        });
            } else {
                firestore.disableNetwork()
                        .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                                loadItemsFromServer();
                            }
                        });
            }
        } else {
            // With no update time known for this group, items are always requested with the
            // network enabled.
            firestore.enableNetwork()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            loadItemsFromServer();
                        }
                    });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the registration stops member snapshots from reaching this activity after it is
        // destroyed.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
    }
}
