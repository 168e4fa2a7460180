/*
 * Shows one wedding vendor, either as a catalog entry or as a copy saved to the current event's
 * favourites, and lets the user save, remove or contact it. onCreate binds the views, reads the
 * event number and user id from the "profile" preferences, then starts a Firestore snapshot
 * listener whose snapshots go through showVendor to render the image, text, tabs and contact row.
 * The favourite button swaps the listener between the catalog document and the event's copy, or
 * deletes that copy, which makes the listener close the screen. Contact choices and favourite
 * changes are reported through the addVendorAction callable function by logVendorAction.
 */
package com.mivedor.wedding.planner.organizer.Vendors;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class VendorView extends AppCompatActivity {
    String tag = "VendorView";
    CommonUtils utils = new CommonUtils();
    ImageButton backButton;
    ImageView mainImage;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    CardView favouriteLayout;
    ImageButton favouriteButton;
    TextView titleView;
    TextView descriptionView;
    Button moreButton;

    RecyclerView listView;

    TextView contactLabel;
    Button contactButton;
    VendorTabsAdapter adapter;
    SharedPreferences profilePrefs;
    FirebaseFirestore firestore;
    private FirebaseFunctions functions;
    private FirebaseAnalytics analytics;
    String eventNumber;
    int userId;
    /**
     * Current vendor data. It first comes from the intent and is then replaced by each snapshot,
     * so handlers must read it at click time rather than capture it early.
     */
    HashMap<String, Object> vendorMap;
    /**
     * Chooses which Firestore path listenForVendor watches and which branch the heart button
     * takes; it flips to true once the vendor is added to the event.
     */
    Boolean isFavourite;
    /**
     * Tab keys handed to VendorTabsAdapter; showVendor rebuilds the list on every snapshot.
     */
    List<String> tabs;
    /**
     * Handle for the single active snapshot listener; it is removed before a new one is attached
     * and in onDestroy.
     */
    ListenerRegistration vendorListener;
    final ArrayList<Target> pendingTargets = new ArrayList<>();

    /**
     * Calls the addVendorAction function with the catalog id and an action name, and does nothing
     * when "initialId" is missing or empty. Catalog snapshots store that id, and it carries into a
     * favourite copy because the copy is made from the whole map, so favourites can log too.
     */
    public void logVendorAction(String action){
        if(vendorMap.get("initialId") != null && vendorMap.get("initialId").toString().length() > 0) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("vendorId", vendorMap.get("initialId"));
            params.put("action", action);
            functions.getHttpsCallable("addVendorAction")
                    .call(params)
                    .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                        @Override
                        public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                            // If the call failed, getResult throws here, which fails the continued
                            // task, so the failure reaches the onComplete check below instead of
                            // crashing.
                            return (HashMap<String, Object>) task.getResult().getData();
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                        @Override
                        public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                            // Failures are only logged; no retry is made and nothing is shown to
                            // the user.
                            if (!task.isSuccessful()) {
                                DebugLog.logInfo(tag, "!task: " + task.getException());
                            }
                        }
                    });
        }
    }

    /**
     * Attaches a snapshot listener to the vendor document, which is the event's favourites copy
     * under events/event<eventNumber>/vendors or the catalog entry under vendors/items/list. Its
     * first snapshot draws the screen, and later changes redraw it. Needs firestore, eventNumber
     * and vendorMap's "id" to be set first.
     */
    public void listenForVendor(){
        if(isFavourite){
            // The result is kept so the listener can be removed when the vendor switches from
            // catalog to favourite, or when the activity is destroyed.
            vendorListener = firestore.collection("events").document("event" + eventNumber).collection("vendors")
                    .document(vendorMap.get("id").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logWarning(tag, "Listen failed.", e);
                                return;
                            }
                            if(snapshot != null && snapshot.getData() != null){
                                // Snapshot data does not include the document id, so it is put
                                // back under "id" for the delete and re-listen paths that use it.
                                vendorMap = (HashMap<String, Object>) snapshot.getData();
                                vendorMap.put("id", snapshot.getId());
                                showVendor();
                            }else{
                                // A document with no data has been deleted, for example through
                                // the heart button's delete option, so the screen closes rather
                                // than show stale data.
                                finish();
                            }
                        }
                    });
        }else{
            vendorListener = firestore.collection("vendors").document("items").collection("list")
                    .document(vendorMap.get("id").toString())
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                            if (e != null) {
                                DebugLog.logWarning(tag, "Listen failed.", e);
                                return;
                            }
                            if(snapshot != null && snapshot.getData() != null){
                                vendorMap = (HashMap<String, Object>) snapshot.getData();
                                // For catalog entries the document id is stored as "initialId",
                                // the vendor id that logVendorAction sends.
                                vendorMap.put("initialId", snapshot.getId());
                                showVendor();
                            }else {
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * The first call creates the adapter and attaches it. Later calls keep the same adapter and
     * post the new tab list to the RecyclerView's message queue so the change lands outside any
     * running layout pass.
     */
    public void updateAdapter(){
        if(adapter == null) {
            adapter = new VendorTabsAdapter(this, tabs);
            try {
                // Adapter setup errors are printed and swallowed, so the screen still opens with
                // an empty tab list.
                listView.setAdapter(adapter);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            listView.post(new Runnable() {
                public void run() {
                    adapter.setItems(tabs);
                }
            });
        }
    }

    /**
     * Redraws the whole screen from vendorMap and isFavourite. It runs on every snapshot, so each
     * step resets the view state before setting it again.
     */
    public void showVendor(){
        if(isFavourite) {
            favouriteButton.setImageResource(R.drawable.heartfilled);
        }else {
            favouriteButton.setImageResource(R.drawable.heart);
        }
        // Picasso delivers the bitmap asynchronously to this target. On success or failure it
        // removes itself from pendingTargets so the list does not keep growing across repeated
        // snapshots.
        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On load failure the bundled "emptymainimage" drawable is looked up by name and
                // shown instead.
                int resourceId = getResources().getIdentifier("emptymainimage", "drawable", getPackageName());
                try {
                    Resources resources = getResources();
                    Drawable drawable = resources.getDrawable(resourceId);
                    mainImage.setImageDrawable(drawable);
                }catch (OutOfMemoryError err){
                    DebugLog.logInfo(tag, "bitmap failed e:" + err);
                }
                if(pendingTargets != null) {
                    pendingTargets.remove(this);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                mainImage.setImageDrawable(d);
                if(pendingTargets != null) {
                    pendingTargets.remove(this);
                }
            }
        };
        // Keep a strong reference so Picasso's weakly held target is not collected
        if(pendingTargets != null) {
            pendingTargets.add(target);
        }
        // "image" must be present in every snapshot; the URL is loaded afresh on each redraw.
        Picasso.get().load(vendorMap.get("image").toString()).into(target);
        titleView.setText(utils.getLocalizedText(vendorMap.get("title"), getBaseContext()));
        // Stored descriptions mark line breaks with " <n> ", so for example "Hall <n> Garden" is
        // shown on two lines as "Hall" and "Garden".
        descriptionView.setText(utils.getLocalizedText(vendorMap.get("description"), getBaseContext()).replace(" <n> ","\n"));
        // Tabs are rebuilt from empty, so catalog vendors show no list and favourites show a
        // single "details" tab.
        tabs = new ArrayList<>();
        listView.setVisibility(View.GONE);
        if(isFavourite){
            tabs.add("details");
            listView.setVisibility(View.VISIBLE);
            updateAdapter();
        }
        // The more button starts hidden on every redraw and is shown only by the posted check
        // below.
        moreButton.setVisibility(View.GONE);
        // The contact row and its shadow are hidden together when the vendor has no "contacts"
        // entry.
        int contactVisibility = vendorMap.get("contacts") == null ? View.GONE : View.VISIBLE;
        findViewById(R.id.contactLayout).setVisibility(contactVisibility);
        findViewById(R.id.contactShadow).setVisibility(contactVisibility);
        // Posted because the text layout and ellipsis counts exist only after the view has been
        // measured.
        descriptionView.post(new Runnable() {
            @Override
            public void run() {
                Layout l = descriptionView.getLayout();
                if (l != null) {
                    int lines = l.getLineCount();
                    if (lines > 0){
                        // Shows "Read more" only while the text is collapsed to 5 lines and either
                        // the last visible line is cut off or the text holds a line break.
                        if (l.getEllipsisCount(lines - 1) > 0 || descriptionView.getText().toString().contains("\n")) {
                            if (descriptionView.getText().length() > 0 && descriptionView.getMaxLines() == 5){
                                if(moreButton.getVisibility() != View.VISIBLE){
                                    moreButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds every view and click handler and reads the intent extras. onCreate calls it right
     * after setContentView and before the Firestore objects exist, so the handlers read firestore,
     * eventNumber and userId only when clicked.
     */
    public void initViews(){
        vendorMap = (HashMap<String, Object>) getIntent().getSerializableExtra("vendorMap");
        // Without the extra the vendor is treated as a catalog entry.
        isFavourite = getIntent().getBooleanExtra("isFavourite",false);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mainImage = findViewById(R.id.imageView);
        favouriteButton = findViewById(R.id.favouriteButton);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a favourite, the heart offers deletion of the event copy. This happens only
                // when userId is 3 and the copy's id is known; other users get no reaction.
                if(isFavourite){
                    if(userId == 3 && vendorMap.get("id") != null) {
                        ArrayList<String> favouriteOptions = new ArrayList<>();
                        favouriteOptions.add(getString(R.string.Delete));
                        String favouriteDeleteDescription = getString(R.string.Delete) + "\n\n" +
                                getString(R.string.When_you_delete_the_vendor__all_related_tasks_and_payments_will_be_deleted_) + "\n" +
                                getString(R.string.Are_you_sure_you_want_to_delete_);
                        new ActionSheet(VendorView.this, favouriteOptions)
                                .setTitle(favouriteDeleteDescription)
                                .setCancelText(getString(R.string.Cancel))
                                .setTitleColor(Color.argb(255,170,170,170))
                                .setCancelColor(Color.argb(255,21,125,249))
                                .setItemColor(Color.argb(255, 251, 0, 73))
                                .setTitleFont(R.font.regular)
                                .setItemFont(R.font.regular)
                                .setCancelFont(R.font.demi)
                                .show(new OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(String favouriteOption, int index) {
                                        // The sheet holds a single option, so index 0 is the
                                        // delete choice.
                                        if (index == 0) {
                                            // Deleting the document triggers the active snapshot
                                            // listener with no data, which finishes the activity.
                                            // The success handler only logs the action.
                                            firestore.collection("events").document("event" + eventNumber).collection("vendors")
                                                    .document(vendorMap.get("id").toString())
                                                    .delete()
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void unused) {
                                                            logVendorAction("-favourite");
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                                            DebugLog.logWarning(tag, "Error deleting document", e);
                                                        }
                                                    });
                                        }
                                    }
                                });
                    }
                }else {
                    // Adding a favourite is allowed only for userId 2 or 3.
                    if (userId == 2 || userId == 3) {
                        // The event copy is a shallow copy of the catalog data, including
                        // "initialId", with empty notes and a category run through
                        // normalizeCategory. Firestore assigns a new document id.
                        HashMap<String, Object> dataMap = new HashMap<>(vendorMap);
                        dataMap.put("notes", "");
                        utils.normalizeCategory(dataMap);
                        firestore.collection("events").document("event" + eventNumber).collection("vendors")
                                .add(dataMap)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        // After the add succeeds, the screen switches to the new
                                        // event document: the new id is stored, the catalog
                                        // listener is dropped and a favourite listener is
                                        // attached. Its first snapshot redraws with the filled
                                        // heart and the details tab.
                                        isFavourite = true;
                                        vendorMap.put("id", documentReference.getId());
                                        if(vendorListener != null) {
                                            vendorListener.remove();
                                        }
                                        listenForVendor();
                                        logVendorAction("favourite");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        DebugLog.logWarning(tag, "Error updating document", e);
                                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                });
                    }
                }
            }
        });
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);
        moreButton = findViewById(R.id.moreButton);
        // Toggles the description between 5 lines and an effectively unlimited 300. The value 5 is
        // also the collapsed state that showVendor's check looks for.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descriptionView.getMaxLines() == 5) {
                    moreButton.setText(getString(R.string.Minimize));
                    descriptionView.setMaxLines(300);
                } else {
                    moreButton.setText(getString(R.string.Read_more));
                    descriptionView.setMaxLines(5);
                }
            }
        });
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);
        ImageView contactShadow = findViewById(R.id.contactShadow);
        RelativeLayout contactLayout = findViewById(R.id.contactLayout);
        contactLabel = findViewById(R.id.contactLabel);
        contactButton = findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds one sheet option per contact, in list order, so the index chosen in the
                // sheet indexes the same entry in contacts.
                ArrayList<String> contactOptions = new ArrayList<>();
                ArrayList<Object> contacts = (ArrayList<Object>) vendorMap.get("contacts");
                if (contacts == null) {
                    return;
                }
                for (int index = 0; index < contacts.size(); index++) {
                    String contactOption = ((HashMap<String, Object>) contacts.get(index)).get("contact").toString();
                    String contactData = ((HashMap<String, Object>) contacts.get(index)).get("contact").toString();
                    // Phone entries are labelled "person - number" when a person name is present,
                    // and "Call number" otherwise, with the number passed through
                    // addCountryCodePrefix. Website, Instagram and Facebook get fixed labels; any
                    // other type, such as mail or address, shows its raw contact value.
                    if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("phone")) {
                        contactData = utils.addCountryCodePrefix(contactData);
                        if(((HashMap<String, Object>) contacts.get(index)).get("person") != null
                                && ((HashMap<String, Object>) contacts.get(index)).get("person").toString().length() > 0){
                            contactOption = ((HashMap<String, Object>) contacts.get(index)).get("person").toString() + " - " + contactData;
                        }else {
                            contactOption = getResources().getString(R.string.Call) + " " + contactData;
                        }
                    }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("website")) {
                        contactOption = getResources().getString(R.string.Website);
                    }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("instagram")) {
                        contactOption = "Instagram";
                    }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("facebook")) {
                        contactOption = "Facebook";
                    }
                    contactOptions.add(contactOption);
                }
                new ActionSheet(VendorView.this, contactOptions)
                        .setTitle(getString(R.string.Contact_the_vendor))
                        .setCancelText(getString(R.string.Cancel))
                        .setTitleColor(Color.argb(255,170,170,170))
                        .setCancelColor(Color.argb(255,21,125,249))
                        .setItemColor(Color.argb(255,21,125,249))
                        .setTitleFont(R.font.regular)
                        .setItemFont(R.font.regular)
                        .setCancelFont(R.font.demi)
                        .show(new OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(String contactOption, int index) {
                                // The analytics event fires for any choice, before the
                                // type-specific action.
                                utils.logEvent("vendors_contact",  analytics, getBaseContext());
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                String contact = "";
                                // A phone number opens the dialer with a tel: URI built from the
                                // prefixed number, so nothing is called until the user confirms.
                                if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("phone")) {
                                    sendIntent = new Intent(Intent.ACTION_DIAL);
                                    contact = "tel:" + utils.addCountryCodePrefix(((HashMap<String, Object>) contacts.get(index)).get("contact").toString());
                                    logVendorAction("phone");
                                }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("mail")) {
                                    // Mail goes through a chooser with a mailto: URI and returns
                                    // early, skipping the shared launch at the end.
                                    sendIntent = new Intent(Intent.ACTION_SENDTO);
                                    contact = "mailto:" + ((HashMap<String, Object>) contacts.get(index)).get("contact").toString();
                                    logVendorAction("mail");
                                    sendIntent.setData(Uri.parse(contact));
                                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.E_mail)));
                                    return;
                                }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("website")){
                                    sendIntent = new Intent(Intent.ACTION_VIEW);
                                    contact = ((HashMap<String, Object>) contacts.get(index)).get("contact").toString();
                                    if (!contact.contains("http")) {
                                        contact = "https://" + contact;
                                    }
                                    logVendorAction("website");
                                }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("instagram")){
                                    // Instagram and Facebook are opened through CommonUtils
                                    // helpers and return before the shared launch.
                                    utils.openInstagram(((HashMap<String, Object>) contacts.get(index)).get("contact").toString(), getBaseContext());
                                    logVendorAction("instagram");
                                    return;
                                }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("facebook")){
                                    utils.openFacebook(((HashMap<String, Object>) contacts.get(index)).get("contact").toString(), getBaseContext());
                                    logVendorAction("facebook");
                                    return;
                                }else if (((HashMap<String, Object>) contacts.get(index)).get("type").toString().equals("address")){
                                    sendIntent = new Intent(Intent.ACTION_VIEW);
                                    // An address becomes a google.navigation:q= URI, which starts
                                    // turn-by-turn navigation to that place.
                                    contact = "google.navigation:q=" + ((HashMap<String, Object>) contacts.get(index)).get("contact").toString();
                                    logVendorAction("address");
                                }
                                // Phone, website and address all end here, launching the intent
                                // with the URI built above.
                                sendIntent.setData(Uri.parse(contact));
                                startActivity(sendIntent);
                            }
                        });
            }
        });
        favouriteLayout = findViewById(R.id.favouriteLayout);
        utils.setFont(titleView, "demi", getBaseContext());
        utils.setFont(descriptionView, "regular", getBaseContext());
        utils.setFont(moreButton, "demi", getBaseContext());
        utils.setFont(contactLabel, "regular", getBaseContext());
        utils.setFont(contactButton, "demi", getBaseContext());
        // Rounds the contact button's corners with the value 15, passed to setRoundedButton.
        utils.setRoundedButton(contactButton, 15);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up every view by id.
        setContentView(R.layout.vendor_view);
        initViews();

        // The event number and user id are read before listenForVendor, because the favourite path
        // and the button checks depend on them. Missing values fall back to an empty string and 0.
        profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = profilePrefs.getString("eventNumber","");
        userId = profilePrefs.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        // Attaches the first listener; its first snapshot calls showVendor, so the screen is
        // filled only once that snapshot arrives.
        listenForVendor();

        utils.setImmersiveUi(getWindow());
        // Whether the favourite control is shown is decided by CommonUtils.
        utils.setImageButtonVisibilityForUser(favouriteLayout, getBaseContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        utils.logScreenOpen("VendorView", analytics, getBaseContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the snapshot listener so that no callback redraws or finishes this activity
        // after it is destroyed.
        if(vendorListener != null) {
            vendorListener.remove();
        }
    }
}
