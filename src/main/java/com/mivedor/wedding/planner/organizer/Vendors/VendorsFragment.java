/*
 * Shows the current event's vendors as a list grouped under category titles, fed by two live
 * Firestore listeners on the event's "vendors" and "categories" subcollections. Each listener
 * callback replaces its own list and then calls refreshList, which rebuilds a flat item list (a
 * header entry, then each category's title entry followed by its vendors) and hands it to one
 * VendorsAdapter created on first use. The listeners are attached once, from onResume, after the
 * stored event value "init" equals 1, and are removed in onDestroy. filterVendors builds a
 * narrowed list from the same data for text search, and addVendor refuses to open the editor at
 * 100 vendors.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VendorsFragment extends Fragment
{

    /**
     * Tag passed to DebugLog when a listener reports an error.
     */
    String logTag = "Vendors";
    CommonUtils helper = new CommonUtils();
    RecyclerView listView;
    /**
     * Category documents from Firestore, each map carrying its document id under "id"; the
     * categories listener replaces this list on every snapshot.
     */
    List<Map<String, Object>> categories = new ArrayList<>();
    /**
     * Vendor documents in title order, each with its document id under "id"; refreshList and
     * filterVendors also write "icon" and "color" into these maps.
     */
    List<Map<String, Object>> vendors = new ArrayList<>();
    /**
     * The list last given to the adapter; its first element is always a map whose "type" is
     * "header".
     */
    List<HashMap<String, Object>> items = new ArrayList<>();
    VendorsAdapter adapter;
    SharedPreferences preferences;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton deleteButton ,addButton;
    ProgressBar loadingProgressBar;
    /**
     * deleteMode is flipped by the delete button; initialized makes onResume subscribe only once
     * per fragment instance.
     */
    Boolean deleteMode = false, initialized = false;
    int userId = 0;
    /**
     * Read from the "profile" preferences; it forms the Firestore document id "event" +
     * eventNumber.
     */
    String eventNumber;
    ListenerRegistration categoriesListener, vendorsListener;
    FirebaseFirestore firestore;
    private FirebaseAnalytics analytics;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    TextView emptyLabel;
    RelativeLayout searchVendorsLayout;
    Button searchVendorsButton;
    ProgressBar searchVendorsProgressBar;
    ImageView emptyImageView;
    Button emptyButton;
    List<String> allowedLanguages, allowedCountries;
    /**
     * country holds the language code from helper.getLanguage and is checked against
     * allowedLanguages, while marketCountry is checked against allowedCountries.
     */
    String country = "", marketCountry = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Missing preference values fall back to an empty eventNumber and a userId of 0.
        preferences = getActivity().getSharedPreferences("profile", Activity.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);

        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.vendors, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        navigation = view.findViewById(R.id.navigation);
        navigationTitle = view.findViewById(R.id.navigationTitle);

        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Toggles the mode, then refreshList sends the items to the adapter again; the
                // adapter was built with a reference to this fragment.
                if (!deleteMode)
                {
                    deleteMode = true;
                } else
                {
                    deleteMode = false;
                }
                refreshList();
            }
        });

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                addVendor();
            }
        });

        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);

        loadingProgressBar = view.findViewById(R.id.loadingPB);
        // Tints the spinner with opaque red 255, green 45, blue 85 using MULTIPLY blending.
        loadingProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 255, 45, 85), PorterDuff.Mode.MULTIPLY);
        loadingProgressBar.setVisibility(View.VISIBLE);

        searchVendorsLayout = view.findViewById(R.id.searchVendorsLayout);
        searchVendorsButton = view.findViewById(R.id.searchVendorsButton);
        searchVendorsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // A stored latitude and longitude that are both 0 count as no location, so the
                // location screen opens first with "goToSearch" set; otherwise the search screen
                // opens directly.
                if (helper.getEventFloat("latitude", getContext()) == 0 && helper.getEventFloat("longitude", getContext()) == 0)
                {
                    // The button shows a spinner while the location screen opens. It is hidden
                    // again in onResume when this fragment resumes.
                    helper.showLoadingButton(searchVendorsButton, searchVendorsProgressBar, 255, 255, 255);

                    Intent locationIntent = new Intent(getContext(), LocationClass.class);
                    locationIntent.putExtra("goToSearch", true);
                    getContext().startActivity(locationIntent);
                } else
                {
                    helper.openActivityByName("Vendors", "VendorsSearch", getContext());
                }
            }
        });
        // Assigned after the click listener is set, which works because the listener reads this
        // field only when clicked.
        searchVendorsProgressBar = view.findViewById(R.id.searchVendorsPB);

        emptyImageView = view.findViewById(R.id.emptyImageView);
        emptyLabel = view.findViewById(R.id.emptyLabel);
        emptyButton = view.findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                addVendor();
            }
        });

        helper.setFont(searchVendorsButton, "demi", getContext());
        helper.setRoundedButton(searchVendorsButton, 15);

        helper.setupNavBar(navigation, navigationTitle, deleteButton, addButton, null, "edit", getActivity());
        navigationTitle.setText(R.string.Vendors);
    }

    /**
     * A vendor matches when its title contains the text, ignoring case; otherwise its "contacts"
     * list is scanned, and the first contact whose "person" or "contact" contains the text adds
     * the vendor. For example, "ann" matches a title "Annabel Flowers" or a contact person
     * "Joanna". Matches get their category's icon and color, a header is put first, and the result
     * goes to the adapter.
     */
    public void filterVendors(String text)
    {
        ArrayList<HashMap<String, Object>> filteredVendors = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < vendors.size(); i++)
        {
            // Calls toString on "title", so each vendor map is expected to have one.
            if (vendors.get(i).get("title").toString().toLowerCase().contains(text.toLowerCase()))
            {
                filteredVendors.add((HashMap<String, Object>) vendors.get(i));
            } else if (vendors.get(i).get("contacts") != null)
            {
                ArrayList<HashMap<String, Object>> filteredContacts = (ArrayList<HashMap<String, Object>>) vendors.get(i).get("contacts");

                if (filteredContacts != null)
                {
                    for (int j = 0; j < filteredContacts.size(); j++)
                    {
                        // The contains check keeps a vendor from being added twice, and break
                        // stops scanning its contacts after the first hit.
                        if (filteredContacts.get(j).get("person") != null && filteredContacts.get(j).get("person").toString().toLowerCase().contains(text.toLowerCase()) && !filteredVendors.contains(vendors.get(i)))
                        {
                            filteredVendors.add((HashMap<String, Object>) vendors.get(i));
                            break;
                        } else if (filteredContacts.get(j).get("contact").toString().toLowerCase().contains(text.toLowerCase()) && !filteredVendors.contains(vendors.get(i)))
                        {
                            filteredVendors.add((HashMap<String, Object>) vendors.get(i));
                            break;
                        }
                    }
                }
            }
        }

        // With no matches the adapter keeps its current items and only a toast is shown.
        if (filteredVendors.size() > 0)
        {
            for (int i = 0; i < filteredVendors.size(); i++)
            {
                for (int j = 0; j < categories.size(); j++)
                {
                    // Category and vendor ids are compared as strings, so the icon and color come
                    // from the category whose id equals the vendor's categoryId.
                    if (categories.get(j).get("id").toString().equals(filteredVendors.get(i).get("categoryId").toString()))
                    {
                        HashMap<String, Object> filteredVendor = (HashMap<String, Object>) filteredVendors.get(i);
                        filteredVendor.put("icon", categories.get(j).get("icon"));
                        filteredVendor.put("color", categories.get(j).get("color"));
                        filteredVendors.remove(i);
                        filteredVendors.add(filteredVendor);
                    }
                }
            }

            HashMap<String, Object> header = new HashMap<String, Object>();
            header.put("type", "header");

            // The header goes at index 0, matching the layout refreshList produces.
            filteredVendors.add(0, header);

            // items now points at the filtered list; the next refreshList, from a button or a
            // snapshot, replaces it with the full grouped list.
            items = filteredVendors;

            if (adapter == null)
            {
                adapter = new VendorsAdapter(this, getContext(), items);
                try
                {
                    listView.setAdapter(adapter);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } else
            {
                adapter.setItems(filteredVendors);
            }
        } else
        {
            helper.showAlertToast(getContext().getString(R.string.No_results), getContext());
        }
    }

    /**
     * Firestore calls each listener once with the current data and again after every change, so
     * both callbacks run repeatedly and in no fixed order relative to each other.
     */
    public void subscribeToVendorData()
    {
        vendorsListener = firestore.collection("events").document("event" + eventNumber).collection("vendors").orderBy("title").addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e)
            {

                // A fresh list on every event, so on an error the vendor list stays empty rather
                // than keeping the old snapshot.
                vendors = new ArrayList<Map<String, Object>>();

                if (e != null)
                {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Vendors", 0, null, getActivity());
                } else
                {

                    for (QueryDocumentSnapshot document : snapshots)
                    {

                        Map<String, Object> task = document.getData();
                        // The document id is stored in the map so that vendors can be matched to
                        // categories and rows identified by id.
                        task.put("id", document.getId());
                        vendors.add(task);
                    }

                    // The count is stored for the event and sent as an analytics user property on
                    // every successful snapshot.
                    helper.putEventInt("vendorsCount", vendors.size(), getActivity());
                    analytics.setUserProperty("vendors", String.valueOf(vendors.size()));
                }

                // Called even after an error; vendors are grouped only when both lists are
                // non-empty, so until both listeners have delivered data the list shows just the
                // header.
                refreshList();


            }
        });

        // No ordering here because refreshList sorts the categories by their localized title.
        categoriesListener = firestore.collection("events").document("event" + eventNumber).collection("categories").addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e)
            {

                categories = new ArrayList<Map<String, Object>>();

                if (e != null)
                {
                    DebugLog.logWarning(logTag, "Listen failed.", e);
                    helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Vendors", 0, null, getActivity());
                } else
                {

                    for (QueryDocumentSnapshot document : snapshots)
                    {

                        Map<String, Object> task = document.getData();
                        task.put("id", document.getId());
                        categories.add(task);
                    }

                }

                refreshList();


            }
        });

        // Add and delete buttons are shown or hidden by the helper according to the current user.
        helper.setAdminVisibility(addButton, getActivity());
        helper.setImageButtonVisibilityForUser(deleteButton, getActivity());


        country = helper.getLanguage(getActivity());
        marketCountry = helper.getEventString("marketCountry", getActivity());
        allowedLanguages = Arrays.asList("en", "es", "pt");
        allowedCountries = Arrays.asList("AR", "BR", "CO", "MX", "US", "VE");

        // Vendor search is only offered for supported languages and markets
        searchVendorsLayout.setVisibility(View.GONE);
        // Both checks must pass, e.g. language "es" with market "MX" shows search, while "es" with
        // a market not in the list hides it.
        if (allowedLanguages.contains(country) && allowedCountries.contains(marketCountry))
        {
            searchVendorsLayout.setVisibility(View.VISIBLE);
        }


        helper.logScreenOpen("Vendors", analytics, getActivity());
    }


    /**
     * Grouping needs at least one vendor and one category. Categories are sorted by localized
     * title, ignoring case, and each category's vendors are appended after its title row in the
     * query's title order. Categories with no vendors get no title row, and vendors whose
     * categoryId matches no category do not appear. For example, categories "Catering" and "Music"
     * with vendors only in Music give: header, "Music" title, then the Music vendors.
     */
    public void refreshList()
    {

        if (vendors.size() > 0 && categories.size() > 0)
        {


            helper.hideEmptyState(emptyImageView, emptyLabel, emptyButton);

            deleteButton.setVisibility(View.VISIBLE);

            ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> header = new HashMap<String, Object>();
            header.put("type", "header");
            newItems.add(header);

            // Sorts the shared categories list in place, so its order persists until the next
            // categories snapshot.
            Collections.sort(categories, new Comparator<Map<String, Object>>()
            {
                @Override
                public int compare(Map<String, Object> lhs, Map<String, Object> rhs)
                {
                    return helper.getLocalizedText(lhs.get("title"), getContext()).compareToIgnoreCase(helper.getLocalizedText(rhs.get("title"), getContext()));
                }
            });

            for (int i = 0; i < categories.size(); i++)
            {
                ArrayList<HashMap<String, Object>> categoryVendors = new ArrayList<HashMap<String, Object>>();

                for (int j = 0; j < vendors.size(); j++)
                {
                    if (vendors.get(j).get("categoryId").toString().equals(categories.get(i).get("id").toString()))
                    {
                        HashMap<String, Object> vendor = (HashMap<String, Object>) vendors.get(j);
                        // getCategoryStyle searches the categories again by this id, and the icon
                        // and color are written straight into the shared vendor map.
                        Map<String, Object> style = getCategoryStyle(vendor.get("categoryId").toString());
                        vendor.put("icon", style.get("icon"));
                        vendor.put("color", style.get("color"));
                        categoryVendors.add(vendor);
                    }
                }

                if (categoryVendors.size() > 0)
                {
                    HashMap<String, Object> newVendorTitle = new HashMap<String, Object>();
                    newVendorTitle.put("type", "categoryTitle");
                    newVendorTitle.put("title", helper.getLocalizedText(categories.get(i).get("title"), getContext()));
                    newVendorTitle.put("id", categories.get(i).get("id"));
                    newItems.add(newVendorTitle);
                    newItems.addAll(categoryVendors);
                }
            }

            // The spinner is hidden only here, or in the empty-state branch below.
            loadingProgressBar.setVisibility(View.GONE);

            items = newItems;
        } else
        {
            ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> header = new HashMap<String, Object>();
            header.put("type", "header");
            newItems.add(header);

            // The empty state appears only after the adapter exists and there are no vendors; with
            // vendors but no categories, only the header shows and the spinner stays visible.
            if (adapter != null && vendors != null && categories != null && vendors.size() == 0)
            {
                loadingProgressBar.setVisibility(View.GONE);
                helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Vendors", 0, null, getContext());
            }

            // INVISIBLE keeps the button's space in the navigation bar while hiding it.
            deleteButton.setVisibility(View.INVISIBLE);

            items = newItems;
        }

        // The adapter is created on the first refresh and reused afterwards, with only its items
        // replaced.
        if (adapter == null)
        {
            adapter = new VendorsAdapter(this, getContext(), items);
            try
            {
                listView.setAdapter(adapter);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        } else
        {
            adapter.setItems(items);
        }
    }

    /**
     * Starts from the default icon "other" and color "93A1FF" and overwrites both with the first
     * category whose "id" equals categoryId, so an unknown id or a null list returns the defaults.
     * Unlike refreshList, this compares the raw id object rather than its string.
     */
    public Map<String, Object> getCategoryStyle(String categoryId)
    {
        Map<String, Object> style = new HashMap<String, Object>();
        style.put("icon", "other");
        style.put("color", "93A1FF");
        if (categories != null)
        {
            for (int i = 0; i < categories.size(); i++)
            {
                if (categories.get(i).get("id").equals(categoryId))
                {
                    style.put("icon", categories.get(i).get("icon"));
                    style.put("color", categories.get(i).get("color"));
                    break;
                }
            }
        }
        return style;
    }

    public void addVendor()
    {
        // Uses the count from the latest snapshot: with 99 vendors the editor opens, and with 100
        // or more a toast asks the user to delete old ones.
        if (vendors != null && vendors.size() < 100)
        {
            helper.openActivityByName("Vendors", "Vendor", getActivity());
        } else
        {
            helper.showAlertToast(getActivity().getString(R.string.You_have_too_many_vendors_) + "\n" + getActivity().getString(R.string.Delete_the_old_ones_to_add_the_new_ones_vendors), getActivity());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on every resume until the event's "init" value is 1, then the listeners are
        // attached once for this fragment instance.
        if (!initialized && helper.getEventInt("init", getActivity()) == 1)
        {
            initialized = true;

            subscribeToVendorData();
        }

        // Casts the host activity to Tabs, so this fragment must be shown inside that activity.
        helper.styleBottomNav(((Tabs) getActivity()).bottomNavigation, getContext());

        helper.hideLoadingButton(searchVendorsButton, searchVendorsProgressBar, 255, 255, 255);

        // Turns Firestore network access back on at each resume; the completion callback does
        // nothing.
        firestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Listeners are removed here rather than in onPause, so snapshots keep updating the lists
        // while the fragment is paused.
        super.onDestroy();

        if (categoriesListener != null)
        {
            categoriesListener.remove();
        }
        if (vendorsListener != null)
        {
            vendorsListener.remove();
        }
    }
}
