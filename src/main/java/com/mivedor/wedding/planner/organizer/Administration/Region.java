/*
 * Lets the user view and change the event's country, language and currency. loadLists turns two
 * asset JSON arrays into "code;a:b" entry strings plus parallel display lists, and a Firestore
 * snapshot listener on the event's profile document fills profileData and calls showSelection to
 * render it. Tapping a value sets selectedField and opens showPicker, whose choice is written into
 * profileData, marks the screen dirty and re-renders. Save stores the language in the "common"
 * preferences and writes only country and currency back to the profile document. bindViews must
 * follow setContentView, and the listener is removed in onDestroy.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region extends AppCompatActivity
{
    String logTag = "Region";
    CommonUtils helper = new CommonUtils();
    LinearLayout navigationLayout; TextView navigationTitle;
    ImageButton backButton;
    TextView countryValue, countryTitle;
    TextView languageValue, languageTitle;
    TextView currencyValue, currencyTitle;
    Button saveButton; ProgressBar saveProgress; TextView saveTitle;
    ListenerRegistration profileListener;
    FirebaseFirestore firestore;
    SharedPreferences profilePrefs;
    /**
     * Read from the profile preferences and used to build the document id "event" + eventNumber,
     * so an empty value addresses the document "event".
     */
    String eventNumber;
    String language;
    /**
     * Replaced on every snapshot event; the picker writes chosen entries into it and Save reads
     * its "country" and "currency" values.
     */
    HashMap<String, Object> profileData;
    /**
     * Parallel lists: index i of countryNames is the display text of index i of countryEntries,
     * and likewise for currencies; showPicker relies on this to map a tapped index back to an
     * entry.
     */
    ArrayList<String> countryEntries, currencyEntries, countryNames, languageNames, currencyNames;
    /**
     * Shared by the three value click handlers and showPicker; it selects both the list to show
     * and the profileData key to write.
     */
    String selectedField;

    /**
     * Each entry is a two-letter code, ';', a prefix, ':' and the language name; the code is read
     * with substring(0, 2) and matched as language + ";".
     */
    List<String> languageEntries = Arrays.asList("en;\uD83C\uDDFA\uD83C\uDDF8:English", "es;\uD83C\uDDEA\uD83C\uDDF8:Español", "de;\uD83C\uDDE9\uD83C\uDDEA:Deutsch", "fr;\uD83C\uDDEB\uD83C\uDDF7:Français", "ru;\uD83C\uDDF7\uD83C\uDDFA:Русский", "it;\uD83C\uDDEE\uD83C\uDDF9:Italiano", "pt;\uD83C\uDDE7\uD83C\uDDF7:Português brasileiro", "tr;\uD83C\uDDF9\uD83C\uDDF7:Türkçe", "pl;\uD83C\uDDF5\uD83C\uDDF1:Polski", "ar;\uD83C\uDDEA\uD83C\uDDEC:العربية", "hi;\uD83C\uDDEE\uD83C\uDDF3:हिंदी", "zh;\uD83C\uDDE8\uD83C\uDDF3:中文", "ko;\uD83C\uDDF0\uD83C\uDDF7:한국어", "ja;\uD83C\uDDEF\uD83C\uDDF5:日本語");
    /**
     * dirty marks unsaved picker changes and drives the exit dialog and Save; languageChanged
     * swaps the normal save toasts for the restart notice.
     */
    Boolean dirty = false, languageChanged = false;

    /**
     * Reads countries.json and currencies.json from the assets, builds the entry strings, then
     * derives the display lists from the part after ';'.
     */
    public void loadLists()
    {
        String countryList = null, currencyList = null;
        try {
            InputStream is = getAssets().open("countries.json");

            // The whole asset is read with a single read call into a buffer sized by available().
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            countryList = new String(buffer, "UTF-8");
            is = getAssets().open("currencies.json");

            size = is.available();

            buffer = new byte[size];

            is.read(buffer);

            is.close();

            currencyList = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            countryEntries = new ArrayList<String>();
            JSONArray countriesJson = new JSONArray(countryList);

            for (int i = 0; i < countriesJson.length(); i++) {
                JSONObject country = countriesJson.getJSONObject(i);
                // Country entries take the form code;emoji:name, for example "XX;e:Name".
                String json = country.get("code").toString() + ";" + country.get("emoji") + ":" + country.get("name").toString();
                countryEntries.add(json);
            }

            currencyEntries = new ArrayList<String>();
            JSONArray currenciesJson = new JSONArray(currencyList);

            for (int i = 0; i < currenciesJson.length(); i++) {
                JSONObject currency = currenciesJson.getJSONObject(i);
                // Currency entries take the form code;symbol:symbol_native.
                String json = currency.get("code").toString() + ";" + currency.get("symbol") + ":" + currency.get("symbol_native").toString();
                currencyEntries.add(json);
            }

            DebugLog.logInfo(logTag, "countries:" + countryEntries + " currencies:" + currencyEntries);

            countryNames = new ArrayList<>();
            for (int i = 0; i<countryEntries.size(); i++)
            {
                // The text after ';' has its ':' turned into a space, so "XX;e:Name" is shown as
                // "e Name".
                countryNames.add(countryEntries.get(i).split("\\;")[1].replace(":", " "));
            }
            languageNames = new ArrayList<>();
            for (int i = 0; i<languageEntries.size(); i++)
            {
                languageNames.add(languageEntries.get(i).split("\\;")[1].replace(":", " "));
            }
            currencyNames = new ArrayList<>();
            for (int i = 0; i<currencyEntries.size(); i++)
            {
                // When symbol and native symbol are equal, only one is shown: "ABC;x:x" gives "x",
                // while "ABC;x:y" gives "x y".
                if (currencyEntries.get(i).split("\\;")[1].split(":")[0].equals(currencyEntries.get(i).split("\\;")[1].split(":")[1])) currencyNames.add(currencyEntries.get(i).split("\\;")[1].split(":")[0]);
                else currencyNames.add(currencyEntries.get(i).split("\\;")[1].replace(":", " "));
            }
        } catch (JSONException ex) {
            DebugLog.logInfo(logTag, "json exc:" + ex);
        }
    }

    /**
     * Renders the current choices and does nothing until a snapshot has set profileData. The
     * "country" and "currency" values are expected in the code;a:b shape.
     */
    public void showSelection()
    {
        DebugLog.logInfo(logTag, "language:" + language);
        if (profileData != null)
        {
            countryValue.setText(profileData.get("country").toString().split("\\;")[1].replace(":", " "));
            for (int i = 0; i<languageEntries.size(); i++)
            {
                // Matches the code plus ';', so "de" finds the entry starting "de;". If no entry
                // matches, the language field keeps its text.
                if (languageEntries.get(i).contains(language + ";"))
                {
                    languageValue.setText(languageEntries.get(i).split("\\;")[1].replace(":", " "));
                    break;
                }
            }
            // Shows the symbol first. When the native symbol differs, the text becomes native then
            // symbol, so "ABC;x:y" reads "y x".
            currencyValue.setText(profileData.get("currency").toString().split("\\;")[1].split("\\:")[0]);
            if (!profileData.get("currency").toString().split("\\;")[1].split("\\:")[0].equals(profileData.get("currency").toString().split("\\;")[1].split("\\:")[1]))
            {
                currencyValue.setText(profileData.get("currency").toString().split("\\;")[1].split("\\:")[1] + " " + profileData.get("currency").toString().split("\\;")[1].split("\\:")[0]);
            }
        }
    }

    /**
     * Looks up the views of the region layout, wires their clicks and applies fonts; it needs the
     * layout set by setContentView.
     */
    public void bindViews()
    {
        navigationLayout = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With unsaved picker changes, leaving goes through helper.showExitDialog instead
                // of closing at once.
                if (dirty) helper.showExitDialog(Region.this);
                else finish();
            }
        });

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        countryValue = (TextView) findViewById(R.id.countryTextView);
        countryValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three value fields open the same picker; only selectedField differs between
                // them.
                selectedField = "country";
                showPicker();
            }
        });
        countryTitle = (TextView) findViewById(R.id.countryTitle);

        languageValue = (TextView) findViewById(R.id.languageTextView);
        languageValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedField = "language";
                showPicker();
            }
        });
        languageTitle = (TextView) findViewById(R.id.languageTitle);

        currencyValue = (TextView) findViewById(R.id.currencyTextView);
        currencyValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedField = "currency";
                showPicker();
            }
        });
        currencyTitle = (TextView) findViewById(R.id.currencyTitle);

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save does work only after a picker change; otherwise it just shows the success
                // toast.
                if (dirty)
                {
                    // The language is stored under both "selectedLanguage" and "language" before
                    // helper.initLanguage runs; it is not part of the Firestore update below.
                    SharedPreferences sp = getSharedPreferences("common", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("selectedLanguage", language);
                    editor.putString("language", language);
                    editor.apply();

                    helper.initLanguage(getBaseContext());
                    helper.showLoadingButton(saveButton, saveProgress, 255, 255, 255);
                    // Only country and currency are written to the event's profile document; the
                    // snapshot listener then receives the updated document.
                    firestore.collection("events").document("event" + eventNumber)
                            .collection("details").document("profile")
                            .update("country", profileData.get("country"),
                                    "currency", profileData.get("currency"))
                            .addOnSuccessListener(new OnSuccessListener<Void>()
                            {
                                @Override
                                public void onSuccess(Void aVoid)
                                {
                                    // dirty is cleared only on success, so after a failed write
                                    // the exit dialog still appears.
                                    dirty = false;
                                    helper.hideLoadingButton(saveButton, saveProgress, 255, 255, 255);
                                    // When the language changed, the restart notice below is shown
                                    // in place of this toast.
                                    if (!languageChanged) helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
                                    languageChanged = false;
                                }
                            })
                            .addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e)
                                {
                                    DebugLog.logWarning(logTag, "Error updating document", e);
                                    if (!languageChanged) helper.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    languageChanged = false;
                                }
                            });
                    // Runs right after the update is queued, without waiting for its result.
                    if (languageChanged)
                    {
                        helper.showAlertToast(getString(R.string.Restart_the_App_to_change_the_language), getBaseContext());
                        helper.updateCountdownWidget(getApplicationContext(), getBaseContext());
                    }
                }
                else helper.showSuccessToast(getString(R.string.Successfully), getBaseContext());
            }
        });
        saveProgress = (ProgressBar) findViewById(R.id.savePB);
        saveTitle = (TextView) findViewById(R.id.saveTitle);

        helper.setFont(countryValue, "regular", getBaseContext());
        helper.setFont(countryTitle, "regular", getBaseContext());
        helper.setFont(languageValue, "regular", getBaseContext());
        helper.setFont(languageTitle, "regular", getBaseContext());
        helper.setFont(currencyValue, "regular", getBaseContext());
        helper.setFont(currencyTitle, "regular", getBaseContext());

        helper.setFont(saveButton, "demi", getBaseContext());
        helper.setFont(saveTitle, "regular", getBaseContext());

        helper.setRoundedButton(saveButton, 15);
    }

    /**
     * Builds a list dialog from the display list for selectedField; a tap stores the matching full
     * entry in profileData and re-renders.
     */
    public void showPicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.alert_dialog_textview);
        if (selectedField.equals("country")) arrayAdapter.addAll(countryNames);
        else if (selectedField.equals("language")) arrayAdapter.addAll(languageNames);
        else if (selectedField.equals("currency")) arrayAdapter.addAll(currencyNames);

        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Picks made before any profile data exists are ignored.
                if (profileData == null || profileData.isEmpty()) return;
                if (selectedField.equals("country"))
                {
                    // which indexes the adapter, and the adapter holds the names in the same order
                    // as the entries, so get(which) is the matching entry.
                    profileData.put("country", countryEntries.get(which));
                }
                else if (selectedField.equals("language"))
                {
                    // Picking the current language leaves languageChanged as it was; the flag is
                    // reset only in the save callbacks.
                    if (!language.equals(languageEntries.get(which).substring(0, 2)))
                    {
                        languageChanged = true;
                    }
                    language = languageEntries.get(which).substring(0, 2);
                    // Also kept in profileData, though Save sends only country and currency to
                    // Firestore.
                    profileData.put("language", language);
                }
                else if (selectedField.equals("currency"))
                {
                    profileData.put("currency", currencyEntries.get(which));
                }
                dirty = true;
                showSelection();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.region);

        // bind views
        bindViews();

        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Empty when no event number has been stored yet.
        eventNumber = profilePrefs.getString("eventNumber", "");
        language = helper.getLanguage(getBaseContext());

        firestore = FirebaseFirestore.getInstance();

        // Lists are filled before the listener is registered, so the picker's lists exist before
        // any profile data can arrive.
        loadLists();

        // this listens also to the currency
        profileListener = firestore.collection("events")
                .document("event" + eventNumber)
                .collection("details")
                .document("profile")
                .addSnapshotListener(new EventListener<DocumentSnapshot>()
                {
                    @Override
                    public void onEvent(DocumentSnapshot nvalue, FirebaseFirestoreException e)
                    {
                        // profileData is reset on every event, so after an error it is empty
                        // rather than null. That leaves the fields unchanged, and a picker choice
                        // made afterwards is ignored until a snapshot arrives.
                        profileData = new HashMap<>();
                        if (e != null)
                        {
                            DebugLog.logWarning(logTag, "Listen failed.", e);
                            return;
                        }
                        // A missing document gives null data, which leaves profileData empty and
                        // the fields untouched.
                        if (nvalue != null && nvalue.getData() != null)
                        {
                            profileData = (HashMap<String, Object>) nvalue.getData();
                            showSelection();
                        }
                    }
                });

        helper.setupNavBar(navigationLayout, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Language_and_region);
        helper.setImmersiveUi(getWindow());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removing the registration stops snapshot callbacks from touching views after the
        // activity is gone.
        profileListener.remove();
    }
}
