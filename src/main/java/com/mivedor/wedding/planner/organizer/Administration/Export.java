/*
 * Shows the current event's generated export files and lets the user request new ones or delete
 * old ones. onCreate binds the views, reads the event number from the "profile" preferences and
 * attaches a Firestore snapshot listener on events/event<number>/export/list. Each snapshot
 * replaces exports, sorts it newest first and calls refreshList, which builds the
 * header-plus-entries rows for ExportAdapter. showFormatChooser leads to requestExport, which
 * calls the exportDataNew cloud function, while deleteExport rewrites the list document and then
 * removes the stored file. Neither of those two calls refreshList; the screen redraws only when
 * the listener fires, and onDestroy removes that listener.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class Export extends AppCompatActivity
{
    String logTag = "Export";

    CommonUtils ui = new CommonUtils();
    int userId = 0;

    //UI
    SharedPreferences preferences;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;

    RecyclerView listView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
    ProgressBar loadingBar;
    ImageView emptyImage;
    TextView emptyLabel;
    Button emptyButton;

    /**
     * Read in onCreate from the "profile" preferences with "" as the default, and used to build
     * the document id "event" + eventNumber in both Firestore paths.
     */
    String eventNumber;

    FirebaseFirestore firestore;
    private FirebaseFunctions functions;
    FirebaseStorage storage;
    StorageReference storageReference;
    public FirebaseAnalytics analytics;
    ListenerRegistration listenerRegistration;

    Dialog loadingDialog;

    SimpleDateFormat dateFormat;
    Calendar calendar;

    /**
     * Raw entries from the list document's "list" array, each a map with at least "file", "date"
     * and usually "type". It is replaced wholesale on every snapshot, and deleteExport removes
     * from it and writes the whole array back.
     */
    List<Map<String,Object>> exports = new ArrayList<Map<String,Object>>();

    /**
     * Rows handed to the adapter: index 0 is always a map whose "type" is "header", followed by
     * the export entries in the order of exports.
     */
    List<Map<String,Object>> rows = new ArrayList<>();

    ExportAdapter adapter;

    /**
     * Offers two formats in an action sheet; the parameter is passed on as the export type, not a
     * file name, so a call with "guests" and the first item ends in requestExport("guests",
     * "xlsx").
     */
    public void showFormatChooser(final String fileName)
    {
        ArrayList<String> items = new ArrayList<>();
        items.add("Excel (xlsx)");
        items.add("Word (docx)");

        new ActionSheet(Export.this, items)
                .setTitle(getString(R.string.Export) + "\n\n" + getString(R.string.Choose_export_format))
                .setCancelText(getString(R.string.Cancel))
                .setTitleColor(Color.argb(255, 170, 170, 170))
                .setCancelColor(Color.argb(255, 21, 125, 249))
                .setItemColor(Color.argb(255, 21, 125, 249))
                .setTitleFont(R.font.regular)
                .setItemFont(R.font.regular)
                .setCancelFont(R.font.demi)
                .show(new OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(String text, int index)
                    {
                        // Index follows the order of items above: 0 is xlsx and 1 is docx; any
                        // other index starts no request.
                        if (index == 0)
                        {
                            requestExport(fileName, "xlsx");
                        }
                        else if (index == 1)
                        {
                            requestExport(fileName, "docx");
                        }
                    }
                });
    }

    /**
     * Removes the entry whose "file" equals fileUrl, saves the shortened array, and only after
     * that save succeeds deletes the file from Storage. Every entry must have a non-null "file",
     * or toString() throws.
     */
    public void deleteExport(final String fileUrl)
    {
        for (int i=0; i<exports.size(); i++)
        {
            String file = exports.get(i).get("file").toString();
            if (file.equals(fileUrl))
            {
                exports.remove(i);
                // Only the first matching entry is removed; if none matches, the unchanged list is
                // still written back.
                break;
            }
        }

        Map<String,Object> data = new HashMap<>();
        // The whole remaining array is written as the "list" field; merge keeps other fields of
        // the document, but the array itself is replaced, not merged item by item.
        data.put("list", exports);

        DocumentReference documentRef = firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("export")
                .document("list");
        documentRef.set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The regex "/?GoogleAccessId" makes the slash optional, so part 0 is the
                        // URL up to the first "GoogleAccessId". The second split takes what
                        // follows "/export/" as the path under export/ in the default bucket. A
                        // URL without "/export/" makes parts2.get(1) throw.
                        List<String> parts = Arrays.asList(fileUrl.split("/?GoogleAccessId"));
                        List<String> parts2 = Arrays.asList(parts.get(0).split("/export/"));

                        //Delete File
                        StorageReference fileRef = storageReference.child("export/" + parts2.get(1));

                        DebugLog.logInfo(logTag, "delete ref:" + fileRef);
                        // The outcome of the Storage delete is only logged; the list entry is
                        // already gone by now either way.
                        fileRef.delete()
                                .addOnSuccessListener(new OnSuccessListener<Void>()
                                {
                                    @Override
                                    public void onSuccess(Void aVoid)
                                    {
                                        DebugLog.logInfo(logTag,"file deleted");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure(Exception exception)
                                    {
                                        DebugLog.logInfo(logTag,"file deletion error:" + exception.getLocalizedMessage());
                                    }
                                });

                        // Shown once the Firestore write succeeds, without waiting for the Storage
                        // delete to finish.
                        ui.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        DebugLog.logError(logTag, "Error updating document", e);
                        ui.showErrorToast(getString(R.string.An_error_has_occurred),
                                getBaseContext());
                    }
                });
    }

    //My request - one time request
    public void requestExport(String type, String format)
    {
        // A new dialog is created per call and kept in the field so the completion callback can
        // dismiss it. Touches stay blocked until that callback runs, which prevents a second
        // request while one is pending.
        loadingDialog = new Dialog(this);
        ui.showLoadingDialog(getResources().getString(R.string.Loading), loadingDialog, getBaseContext());
        ui.blockTouches(getWindow());

        // Create the arguments to the callable function.
        HashMap<String, Object> params = new HashMap<>();
        params.put("type",type);
        params.put("format", format);
        params.put("eventNumber",eventNumber);
        params.put("language",ui.getLanguage(getBaseContext()));
        // Current time in epoch milliseconds, sent as a double because it is stored in that type
        // before being put into the map.
        double milliseconds = (new Date()).getTime();
        DebugLog.logInfo(logTag,"milliseconds:" + milliseconds);
        params.put("milliseconds",milliseconds);
        // Same key and value as above, so the map still holds five parameters: type, format,
        // eventNumber, language and milliseconds.
        params.put("language",ui.getLanguage(getBaseContext()));

        functions
                .getHttpsCallable("exportDataNew")
                .call(params)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>()
                {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task)
                    {
                        // getResult() throws if the callable failed, which makes the continued
                        // task fail, so onComplete sees !isSuccessful(). The cast assumes the
                        // function returns a JSON object.
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>()
                {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task)
                    {
                        // Runs first on both paths so the loading dialog and touch blocking never
                        // outlive the request.
                        loadingDialog.dismiss();
                        ui.unblockTouches(getWindow());

                        if (!task.isSuccessful())
                        {
                            ui.showErrorToast(getString(R.string.An_error_has_occurred),
                                    getBaseContext());
                            DebugLog.logInfo(logTag, "!task: " + task.getException());

                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();

                                DebugLog.logInfo(logTag, "exc: " + details);
                            }
                        }
                        else
                        {
                            DebugLog.logInfo(logTag,"task: " + task.getResult());
                            // A result counts as an error if it has a non-null "error" key or its
                            // string form contains "error" anywhere. For example, a map like
                            // {status=ok} shows success, while any returned value containing that
                            // word shows the error toast.
                            if ((task.getResult() != null) && ((task.getResult().get("error") != null) || (task.getResult().toString().contains("error"))))
                            {
                                ui.showErrorToast(getString(R.string.An_error_has_occurred),
                                        getBaseContext());
                            }
                            else
                            {
                                ui.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                            }
                        }
                    }
                });
    }

    public void refreshList()
    {
        // Hides the spinner that bindViews made visible; the first snapshot callback is what
        // reaches here.
        loadingBar.setVisibility(View.GONE);
        if ((exports != null) && (exports.size() > 0))
        {
            ui.hideEmptyState(emptyImage, emptyLabel, emptyButton);

            List<Map<String,Object>> list = new ArrayList<>();

            Map<String,Object> header = new HashMap<>();
            header.put("type","header");

            list.add(header);

            for (int i=0; i<exports.size(); i++)
            {
                // Entries are updated in place, so the "icon" and "title" keys added here also
                // appear in exports. The cast relies on Firestore handing back each array element
                // as a HashMap.
                Map<String,Object> item = (HashMap<String,Object>)exports.get(i);

                if ((item.get("type") != null) && (item.get("type").toString().equals("guests")))
                {
                    item.put("icon","guestsexport");
                    item.put("title",getString(R.string.Guests));
                }
                else if ((item.get("type") != null) && (item.get("type").toString().equals("tables")))
                {
                    item.put("icon","seatingexport");
                    item.put("title",getString(R.string.Seating_plan));
                }
                else if ((item.get("type") != null) && (item.get("type").toString().equals("timeline")))
                {
                    item.put("icon", "timelineexport");
                    item.put("title", getString(R.string.Timeline));
                }
                else if ((item.get("type") != null) && (item.get("type").toString().equals("playlist")))
                {
                    item.put("icon", "playlistexport");
                    item.put("title", getString(R.string.Playlist));
                }
                // Entries with a missing or unknown "type" are still listed, just without "icon"
                // or "title".
                list.add(item);
            }
            rows = list;
        }
        else
        {
            // Hidden first and then shown, so the empty-state views are reset before
            // showEmptyState fills them. The rows still contain the header alone.
            ui.hideEmptyState(emptyImage, emptyLabel, emptyButton);
            ui.showEmptyState(emptyImage, emptyLabel, emptyButton, "Export", 0, null, getBaseContext());

            List<Map<String,Object>> list = new ArrayList<>();

            Map<String,Object> header = new HashMap<>();
            header.put("type","header");

            list.add(header);
            rows = list;
        }

        // The adapter is created on the first refresh only; later refreshes hand the new rows to
        // the existing adapter through setItems.
        if (adapter == null)
        {
            adapter = new ExportAdapter(this, rows);
            try
            {
                listView.setAdapter(adapter);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            adapter.setItems(rows);
        }
    }

    public void bindViews()
    {
        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        // Fixed size tells RecyclerView that item changes do not resize the list itself.
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);

        loadingBar = findViewById(R.id.loadingPB);
        // Tints the indeterminate spinner by multiplying its drawable with opaque pink-red (255,
        // 45, 85).
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255,255,45,85), android.graphics.PorterDuff.Mode.MULTIPLY);
        loadingBar.setVisibility(View.VISIBLE);

        emptyImage = findViewById(R.id.emptyImageView);
        emptyLabel = findViewById(R.id.emptyLabel);
        emptyButton = findViewById(R.id.emptyButton);

        //Format
        ui.setupNavBar(navigationBar, navigationTitle, backButton, null, null, "edit", getBaseContext());

        // Set after setupNavBar so this title is the one that remains.
        navigationTitle.setText(getString(R.string.Export));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export);

        // Runs before the listener is attached, because refreshList uses loadingBar, the
        // empty-state views and listView.
        bindViews();

        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // This must be read before documentRef is built below, since the path includes it.
        eventNumber = preferences.getString("eventNumber","");
        userId = preferences.getInt("userId",0);

        // Month names and formatting follow the app's language code rather than the device locale.
        dateFormat = new SimpleDateFormat("HH:mm, d MMMM yyyy", new Locale(ui.getLanguage(getBaseContext())));
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        //Connect database
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();
        analytics = FirebaseAnalytics.getInstance(this);

        //Listen to document updates
        exports = new ArrayList<>();
        DocumentReference documentRef = firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("export")
                .document("list");
        // Fires once with the current state and again after every change to the list document,
        // including the changes made by deleteExport and any written by the export function. The
        // registration is kept so onDestroy can stop it.
        listenerRegistration = documentRef.addSnapshotListener(new EventListener<DocumentSnapshot>()
        {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e)
            {
                // Reset first so an error or a missing document leaves an empty list rather than
                // the previous contents.
                exports = new ArrayList<Map<String, Object>>();
                if (e != null)
                {
                    DebugLog.logError(logTag, "Listen failed.", e);

                    // refreshList still runs afterwards with the empty list, so the empty state
                    // ends up shown again through its else branch.
                    ui.showEmptyState(emptyImage, emptyLabel, emptyButton, "Export", 0, null, getBaseContext());
                }
                else if ((snapshot != null) && (snapshot.getData() != null) && (snapshot.get("list") != null))
                {
                    exports = (List<Map<String,Object>>)snapshot.get("list");

                    // Sorts the list obtained from the snapshot in place before it is displayed or
                    // written back by deleteExport.
                    Collections.sort(exports, new Comparator<Map<String, Object>>()
                    {
                        @Override
                        public int compare(Map<String, Object> arg0, Map<String, Object> arg1)
                        {
                            Timestamp val0 = (Timestamp)arg0.get("date");
                            Timestamp val1 = (Timestamp)arg1.get("date");
                            Date date0 = val0.toDate();
                            Date date1 = val1.toDate();

                            // Sorts newest first by the "date" Timestamp. Every entry must have a
                            // non-null Timestamp under "date", or the cast or toDate() throws
                            // inside the listener. Equal times compare as 0.
                            return Long.compare(date1.getTime(), date0.getTime()); //up to down
                        }
                    });

                    // Records the number of exports as a user property, such as "3" for three
                    // entries.
                    analytics.setUserProperty("export", String.valueOf(exports.size()));
                }
                else
                {
                    // Reached when the document or its "list" field does not exist; e is null
                    // here, so only the message is logged.
                    DebugLog.logError(logTag, "Listen failed.", e);
                }
                DebugLog.logInfo(logTag,"listener:" + exports);

                // Called on every path, so each snapshot, even a failed one, redraws the screen.
                refreshList();
            }
        });

        ui.setImmersiveUi(getWindow());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ui.logScreenOpen("Export",Export.this.analytics,getBaseContext());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Null only if onCreate did not get as far as attaching the listener; removing it stops
        // callbacks that would touch this activity's views after it is destroyed.
        if (listenerRegistration != null)
            listenerRegistration.remove();
    }
}
