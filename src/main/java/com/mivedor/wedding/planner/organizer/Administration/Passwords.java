/*
 * Shows the three role passwords for the current event and lets the user share one of them as an
 * invitation through the Android share sheet. One user id may also rename the event through a
 * callable cloud function. onCreate builds the views and reads the event number, title and user id
 * from the "profile" preferences. It then starts the asynchronous "getPasswords" call and at once
 * shows whatever passwords are cached in CommonUtils event storage; when the call returns, that
 * storage and the title are refreshed and showPasswords redraws. The subscription flag decides
 * both which password rows are visible and which roles the share sheet offers.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;

import static com.mivedor.wedding.planner.organizer.DebugLog.logInfo;
import dialog.action.sheet.ActionSheet;
import dialog.action.sheet.listener.OnItemSelectedListener;

public class Passwords extends AppCompatActivity {

    CardView assistantPlusCardView, viewerPlusCardView;
    SharedPreferences pref;
    LinearLayout navigation;
    EditText eventTitle;
    ProgressBar savePb;
    Button sendButton, saveButton;
    CommonUtils util = new CommonUtils();
    ImageButton backButton;
    /**
     * Set to true when the title field's editor action fires and back to false after a successful
     * save; while true, the back button shows an exit dialog instead of finishing.
     */
    Boolean isEditing = false;
    /**
     * eventNumber is the payload of both cloud calls and is an empty string when preferences hold
     * none; title starts from preferences and is replaced by each server result.
     */
    String eventNumber, title;
    TextView navigationTitle, ownerRole, ownerPasswordLabel, ownerPassword, ownerPasswordCaption, assistantRole, assistantPasswordLabel, assistantPassword,
            assistantPasswordCaption, viewerRole, viewerPasswordLabel, viewerPassword, viewerPasswordCaption, eventTitleLabel, saveTitle, headerTitle;
    String logTag = "Passwords";
    /**
     * Defaults to 0 when no id is stored; only the value 3 keeps the title editor visible.
     */
    int userId = 0;
    /**
     * Stays false until updateSubscriptionViews runs at the end of onCreate; the share button
     * reads it at click time to build its role list.
     */
    boolean subscriptionIsActive = false;

    private FirebaseFunctions functions;
    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * A stored nonzero "subscriptionIsActive" counts as active, and so does any user whose
     * "newUserForSubscription" is not exactly 1. For example, values 0 and 0 give active, while 0
     * and 1 give inactive.
     */
    public void updateSubscriptionViews(){
        subscriptionIsActive = (util.getEventInt("subscriptionIsActive", getBaseContext())!=0);
        if (util.getEventInt("newUserForSubscription", getBaseContext())!=1){ //old user
            subscriptionIsActive = true;
        }

        // INVISIBLE keeps each hidden view's layout space, so switching between the locked card
        // and the password text does not move the other rows.
        if (subscriptionIsActive){
            assistantPlusCardView.setVisibility(View.INVISIBLE);
            assistantPassword.setVisibility(View.VISIBLE);

            viewerPlusCardView.setVisibility(View.INVISIBLE);
            viewerPassword.setVisibility(View.VISIBLE);

        }else{
            assistantPlusCardView.setVisibility(View.VISIBLE);
            assistantPassword.setVisibility(View.INVISIBLE);

            viewerPlusCardView.setVisibility(View.VISIBLE);
            viewerPassword.setVisibility(View.INVISIBLE);



        }

    }


    /**
     * Sends eventNumber to the "getPasswords" function; the continuation turns the callable result
     * into a map, and the listener stores it and redraws.
     */
    public void fetchPasswords(){

        functions.getHttpsCallable("getPasswords")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        // A failed call is only logged, so the screen keeps showing the cached
                        // passwords or the Loading text.
                        if (!task.isSuccessful()) {
                            logInfo(logTag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();

                                logInfo(logTag, "login exc: " + details);

                            }
                        }else {
                            // The server can report an error inside a successful response through
                            // an "errorCode" or "error" key; if either is present, nothing is
                            // stored.
                            if ((task.getResult().get("errorCode") != null) || (task.getResult().get("error") != null)) {
                                logInfo(logTag, "error: " + String.valueOf(task.getResult()));

                            } else {
                                logInfo(logTag, "result: " + String.valueOf(task.getResult()));

                                // Every one of the four values below is read with toString, so the
                                // response must contain all four keys.
                                util.putEventString("ownerPassword",task.getResult().get("ownerPassword").toString(), getBaseContext());
                                util.putEventString("assistantPassword",task.getResult().get("assistantPassword").toString(), getBaseContext());
                                util.putEventString("viewerPassword",task.getResult().get("viewerPassword").toString(), getBaseContext());

                                title = task.getResult().get("eventTitle").toString();
                                // The title is kept in the "profile" preferences, so the next
                                // onCreate can show it before this call returns.
                                pref.edit().putString("eventTitle", title).apply();

                                // showPasswords reads back from event storage rather than from
                                // this map, so the screen always matches what was stored.
                                showPasswords();

                            }
                        }


                    }
                });
    }

    public void showPasswords(){
        ownerPassword.setText(util.getEventString("ownerPassword", getBaseContext()));
        assistantPassword.setText(util.getEventString("assistantPassword", getBaseContext()));
        viewerPassword.setText(util.getEventString("viewerPassword", getBaseContext()));

        // Only the owner text is tested; when it is empty, as before the first successful fetch,
        // all three fields show the Loading string until fetchPasswords redraws them.
        if(ownerPassword.getText().length()==0){
            ownerPassword.setText(R.string.Loading);
            assistantPassword.setText(R.string.Loading);
            viewerPassword.setText(R.string.Loading);
        }


        // In onCreate this runs after title has been loaded from preferences; after a fetch it
        // shows the server's title.
        eventTitle.setText(title);

    }

    /**
     * Must run after setContentView and before any other code touches these views, which is the
     * order onCreate uses. The click handlers set up here read pref, functions, mFirebaseAnalytics
     * and eventNumber, which onCreate assigns afterwards; that works because the handlers run only
     * on user taps.
     */
    public void initViews(){

        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEditing){
                    util.showExitDialog(Passwords.this);
                }else {
                    finish();
                }
            }
        });
        NestedScrollView scrollView = findViewById(R.id.scrollView);


        headerTitle = findViewById(R.id.headerTitle);

        ownerRole = findViewById(R.id.partnerTitle);
        ownerPasswordLabel = findViewById(R.id.partnerPasswordTitle);
        ownerPassword = findViewById(R.id.partnerPassword);
        ownerPasswordCaption = findViewById(R.id.partnerPasswordLabel);

        assistantRole = findViewById(R.id.assistantTitle);
        assistantPasswordLabel = findViewById(R.id.assistantPasswordTitle);
        assistantPassword = findViewById(R.id.assistantPassword);
        assistantPasswordCaption = findViewById(R.id.assistantPasswordLabel);

        assistantPlusCardView = findViewById(R.id.assistantPlusCardView);
        assistantPlusCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaywall();
            }
        });

        viewerRole = findViewById(R.id.viewerTitle);
        viewerPasswordLabel = findViewById(R.id.viewerPasswordTitle);
        viewerPassword = findViewById(R.id.viewerPassword);
        viewerPasswordCaption = findViewById(R.id.viewerPasswordLabel);

        viewerPlusCardView = findViewById(R.id.viewerPlusCardView);
        viewerPlusCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaywall();
            }
        });


        // All three rows share one label: the Password_ string in lower case.
        ownerPasswordLabel.setText(getString(R.string.Password_).toLowerCase());
        assistantPasswordLabel.setText(getString(R.string.Password_).toLowerCase());
        viewerPasswordLabel.setText(getString(R.string.Password_).toLowerCase());

        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list order fixes the meaning of the selected position below: 0 is Partner, 1
                // is Assistant and 2 is Observer.
                ArrayList<String> list = new ArrayList<>();
                list.add(getString(R.string.Partner));
                // Without a subscription only Partner is offered, so position 0 is the only
                // possible choice.
                if(subscriptionIsActive){
                    list.add(getString(R.string.Assistant));
                    list.add(getString(R.string.Observer));
                }

                ActionSheet alertDialog = new ActionSheet(Passwords.this, list);
                alertDialog.setTitle(getString(R.string.Choose_what_role_you_want_to_assign_to_the_invited_user));
                alertDialog.setCancelText(getString(R.string.Cancel));
                alertDialog.setTitleColor(Color.argb(255, 170, 170, 170));
                alertDialog.setCancelColor(Color.argb(255, 21, 125, 249));
                alertDialog.setItemColor(Color.argb(255, 21, 125, 249));
                alertDialog.setTitleFont(R.font.regular);
                alertDialog.setItemFont(R.font.regular);
                alertDialog.setCancelFont(R.font.demi);
                alertDialog.show(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(String item, int position) {

                        // Starts with the viewer password and "viewer" as the defaults for
                        // position 2; positions 0 and 1 replace both values. The event name
                        // becomes part of the analytics event, as in "invite_owner".
                        String password = util.getEventString("viewerPassword", getBaseContext());
                        String event = "viewer";
                        if (position == 0){
                            event = "owner";
                            password = util.getEventString("ownerPassword", getBaseContext());
                        }else if (position == 1){
                            event = "assistant";
                            password = util.getEventString("assistantPassword", getBaseContext());

                        }

                        // If building or starting the share intent throws, the stack trace is
                        // printed and an email error toast is shown; the analytics and "invited"
                        // steps below are then skipped.
                        try {

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The text is the first message resource, then the password, then the
                            // second resource, then the link, joined with no separators; any
                            // spacing must come from the string resources.
                            sendIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    getString(R.string.invitation_message_1)
                                            +
                                    password
                                            +
                                    getString(R.string.invitation_message_2)
                                            +
                                    "https://invite.example");
                            sendIntent.setType("text/plain");
                            // The chooser is given an empty title, so the system decides what
                            // header, if any, to show.
                            startActivity(Intent.createChooser(sendIntent, ""));

                            // These three steps run as soon as the chooser starts, whether or not
                            // the user actually sends the message.
                            mFirebaseAnalytics.logEvent("invite_" + event, null);
                            mFirebaseAnalytics.setUserProperty("invited", "Yes");
                            util.putEventInt("invited", 1, getBaseContext());

                        }catch (Exception e){
                            e.printStackTrace();
                            util.showEmailError(getBaseContext());
                        }

                    }
                });
            }
        });

        eventTitle = findViewById(R.id.eventTitle);
        eventTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit resets the label to gray, which clears the error color that a rejected
                // save applies.
                util.setGrayColor(eventTitleLabel);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        eventTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only an editor action marks the title as being edited; typing alone does
                    // not. Returning false leaves the system's default handling of the action in
                    // place.
                    isEditing = true;
                return false;
            }
        });
        eventTitleLabel = findViewById(R.id.eventTitleLabel);

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts titles of 6 to 24 characters; for example "Wedding" (7) is sent, while a
                // 30-character title is rejected with the too-long toast.
                if ((eventTitle.getText().length() > 5) && (eventTitle.getText().length() < 25)) {
                    // The spinner stays on the button until the completion listener hides it,
                    // which it does first on every path, success or failure.
                    util.showLoadingButton(saveButton, savePb, 255, 255, 255);
                    // The double-brace initializer builds the payload map with the event number
                    // and the typed title.
                    HashMap<String, Object> data = new HashMap<String, Object>() {{
                        put("eventNumber", eventNumber);
                        put("eventTitle", eventTitle.getText().toString());
                    }};

                    functions.getHttpsCallable("saveEventTitle")
                            .call(data)
                            .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                @Override
                                public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                                    // This continuation runs on either success or failure, but if the task
                                    // has failed then getResult() will throw an Exception which will be
                                    // propagated down.
                                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                                    return result;
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                @Override
                                public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                    util.hideLoadingButton(saveButton, savePb, 255, 255, 255);

                                    if (!task.isSuccessful()) {
                                        logInfo(logTag, "!task: " + task.getException());
                                        Exception e = task.getException();
                                        if (e instanceof FirebaseFunctionsException) {
                                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                            FirebaseFunctionsException.Code code = ffe.getCode();
                                            Object details = ffe.getDetails();

                                            logInfo(logTag, "exc: " + details);

                                        }
                                    } else {
                                        logInfo(logTag, "task: " + String.valueOf(task.getResult()));
                                        // Both conditions must hold: the "error" key is present
                                        // and the result's text contains "error". In that case
                                        // isEditing stays true, so back still asks before leaving.
                                        if ((task.getResult().get("error") != null) && task.getResult().toString().contains("error")){
                                            util.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());

                                        }else {

                                            // The title the server returns is stored and kept, not
                                            // the text typed in the field.
                                            title = task.getResult().get("eventTitle").toString();
                                            pref.edit().putString("eventTitle", title).apply();
                                            isEditing = false;

                                            util.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                                        }

                                    }
                                }
                            });
                } else {
                    // In the rejected branch the toast depends on the length, and then the field
                    // takes focus and the label turns to the error color until the next edit.
                    if (eventTitle.getText().length() < 5) {
                        util.showAlertToast(getString(R.string.The_event_name_must_consist_of_at_least_5_characters), getBaseContext());

                    }else if (eventTitle.getText().length() >= 25) {
                        util.showAlertToast(getString(R.string.The_event_name_must_not_be_longer_than_25_characters), getBaseContext());

                    }
                    eventTitle.requestFocus();
                    util.setErrorColor(eventTitleLabel);
                }

            }
        });
        // The save handler above reads savePb only when it is clicked, so assigning it here, after
        // the handler is set up, is enough.
        savePb = findViewById(R.id.savePB);
        saveTitle = findViewById(R.id.saveTitle);

        util.setFont(headerTitle, "regular", getBaseContext());

        util.setFont(ownerRole, "regular", getBaseContext());
        util.setFont(ownerPasswordLabel, "regular", getBaseContext());
        util.setFont(ownerPassword, "demi", getBaseContext());
        util.setFont(ownerPasswordCaption, "regular", getBaseContext());

        util.setFont(assistantRole, "regular", getBaseContext());
        util.setFont(assistantPasswordLabel, "regular", getBaseContext());
        util.setFont(assistantPassword, "demi", getBaseContext());
        util.setFont(assistantPasswordCaption, "regular", getBaseContext());

        util.setFont(viewerRole, "regular", getBaseContext());
        util.setFont(viewerPasswordLabel, "regular", getBaseContext());
        util.setFont(viewerPassword, "demi", getBaseContext());
        util.setFont(viewerPasswordCaption, "regular", getBaseContext());

        util.setFont(sendButton, "demi", getBaseContext());
        util.setFont(eventTitle, "demi", getBaseContext());
        util.setFont(eventTitleLabel, "regular", getBaseContext());
        util.setFont(saveButton, "demi", getBaseContext());
        util.setFont(saveTitle, "regular", getBaseContext());

        util.setRoundedButton(sendButton, 15);
        util.setRoundedButton(saveButton, 15);

    }

    /**
     * Both locked cards, for the assistant and viewer rows, open the paywall through this one
     * method.
     */
    public void openPaywall(){
        util.openActivityByName("Password", "Paywall", this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passwords);
        initViews();


        // Read after initViews because the visibility check below needs eventTitle,
        // eventTitleLabel and saveButton to exist.
        pref = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = pref.getString("eventNumber", "");
        title = pref.getString("eventTitle", "");
        userId = pref.getInt("userId", 0);

        // Only users with id 3 may edit the event title
        if (userId!=3){
            eventTitle.setVisibility(View.GONE);
            eventTitleLabel.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }


        functions = FirebaseFunctions.getInstance();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // fetchPasswords returns before the server answers, so showPasswords right after it shows
        // the cached values or Loading; the fetch listener calls showPasswords again when the
        // result arrives.
        fetchPasswords();
        showPasswords();

        util.setupNavBar(navigation, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Invite);
        util.setImmersiveUi(getWindow());

        // Runs after the views exist. Until it runs, subscriptionIsActive is still false.
        updateSubscriptionViews();


        // The keyboard starts hidden even when the title field is visible for editing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
