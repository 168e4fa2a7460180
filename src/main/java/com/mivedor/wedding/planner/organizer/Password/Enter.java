/*
 * Lets a user join an event by password. The Enter button reads the password, picks a role from
 * its last character, and sends the role, the password and, for owners, the event name to the
 * callable cloud function "login". A successful reply with no "error" key refreshes the Firebase
 * ID token, stores eventNumber, userId and sometimes eventTitle in the "profile" preferences, and
 * opens Tabs. Error replies show a message and may replace the anonymous Firebase account. Failed
 * attempts are counted in the "wrongPasswords" preference; once the count reaches four, the button
 * shows a delay dialog whose wait grows ten seconds at each lockout.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

import java.util.HashMap;

public class Enter extends AppCompatActivity {
    String logTag = "Enter";
    TextView mainTitle;
    TextView mainLabel;
    TextView errorLabel;
    EditText passwordField;
    EditText eventNameField;
    ImageView backgroundImage;
    Button backButton;
    ProgressBar progressBar;
    private FirebaseFunctions functions;
    AnimationDrawable gradientAnimation;
    Dialog timerDialog;
    Button enterButton;
    CommonUtils screenHelper = new CommonUtils();
    String eventNumber;
    /**
     * Server-assigned user id parsed from the login reply; 0 means none yet, which is the same
     * default FirstView checks.
     */
    int userId = 0;
    /**
     * Holds the 15-second no-connection toast posted by attemptLogin; only the branch where the
     * reply arrives clears it.
     */
    Handler timeoutHandler;
    /**
     * Copy of the "wrongPasswords" preference, reloaded on each Enter click; hideTimer lowers it
     * by one and writes it back.
     */
    int wrongPasswordCount;
    private FirebaseAuth auth;
    SharedPreferences prefs;
    String eventTitle;
    /**
     * Number of lockouts so far, kept in the "wrongLevel" preference; each lockout waits this many
     * times ten seconds, and nothing in this file lowers it.
     */
    int wrongLevel;
    private FirebaseAnalytics analytics;


    /**
     * Runs when the lockout delay ends. Lowering the stored count by one brings it back under the
     * limit of four, so one more attempt is allowed: count 4 becomes 3, a wrong try writes 4
     * again, and the next click locks out with a longer wait.
     */
    public void hideTimer() {
        DebugLog.logInfo(logTag, "hideTimer");
        wrongPasswordCount = wrongPasswordCount - 1;
        prefs.edit().putInt("wrongPasswords", wrongPasswordCount).apply();
        timerDialog.dismiss();
        screenHelper.unblockTouches(getWindow());
    }

    /**
     * Sends the request built by the Enter button; data always holds "role" and "password", plus
     * "eventTitle" for owners. The button shows a spinner until one of the outcome branches
     * restores it, and a no-connection toast is scheduled 15 seconds ahead.
     */
    public void attemptLogin(HashMap<String, String> data) {
        screenHelper.showLoadingButton(enterButton, progressBar, 255, 255, 255);
        errorLabel.setText("");
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                screenHelper.showAlertToast(getString(R.string.No_connection__Try_using_VPN_), getBaseContext());
            }
        }, 15000); // 15000ms = 15 seconds

        DebugLog.logDebug(logTag, "login start");
        functions
                .getHttpsCallable("login")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        DebugLog.logDebug(logTag, "login data:" + result);
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        // A failed call lands here, including a getResult or cast failure inside
                        // the continuation above.
                        if (!task.isSuccessful()) {
                            DebugLog.logInfo(logTag, "!task: " + task.getException());
                            Exception e = task.getException();
                            showError(getString(R.string.Error__try_again));
                            // Only errors raised by the Functions SDK count as a wrong attempt,
                            // written as the click-time count plus one.
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                DebugLog.logInfo(logTag, "login exc: " + details + " code: " + code);
                                prefs.edit().putInt("wrongPasswords", wrongPasswordCount + 1).apply();

                                // An INTERNAL code starts a fresh anonymous sign-in so the next
                                // try runs under a new session.
                                if (code == FirebaseFunctionsException.Code.INTERNAL) {
                                    signInAnonymously();
                                }
                            }
                            screenHelper.hideLoadingButton(enterButton, progressBar, 240, 158, 176);

                        } else {
                            // The reply arrived, so the pending no-connection toast is cancelled.
                            if (timeoutHandler != null){
                                timeoutHandler.removeCallbacksAndMessages(null);
                            }

                            DebugLog.logInfo(logTag, "success: " + String.valueOf(task.getResult()));
                            // The server reports refusals as an "error" string inside a normal
                            // reply, not as an exception. "wrong" only shows a message, "user"
                            // signs in anonymously again, and the three other known values replace
                            // the current account through deleteAccountAndSignInAgain.
                            if (task.getResult().get("error") != null) {
                                if (task.getResult().get("error").equals("wrong")) {
                                    showError(getString(R.string.Invalid_password));

                                } else if (task.getResult().get("error").equals("user")) {
                                    signInAnonymously();
                                    showError(getString(R.string.Error__try_again));
                                } else if (task.getResult().get("error").equals("reUser")) {
                                    deleteAccountAndSignInAgain();
                                    showError(getString(R.string.Error__try_again));
                                } else if (task.getResult().get("error").equals("eventTitle wrong")) {
                                    deleteAccountAndSignInAgain();
                                    showError(getString(R.string.Invalid_password_or_event_name));
                                } else if (task.getResult().get("error").equals("eventTitle null")) {
                                    deleteAccountAndSignInAgain();
                                    showError(getString(R.string.This_event_has_no_name__Contact_the_event_creator_));
                                }
                                // Every error reply counts as one more wrong attempt, whether or
                                // not its value matched a branch above.
                                prefs.edit().putInt("wrongPasswords", wrongPasswordCount + 1).apply();
                                screenHelper.hideLoadingButton(enterButton, progressBar, 240, 158, 176);
                            } else {

                                // Passing true to getIdToken fetches a new ID token from Firebase
                                // instead of a cached one, so the token whose claims are logged
                                // reflects the account after the login call.
                                auth.getCurrentUser().getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                    @Override
                                    public void onSuccess(GetTokenResult result) {
                                        DebugLog.logInfo(logTag, "claims: " + result.getClaims() + " task:" + String.valueOf(task.getResult()));
                                        // A completed login resets the wrong-attempt count to
                                        // zero; wrongLevel is left unchanged.
                                        prefs.edit().putInt("wrongPasswords", 0).apply();
                                        // eventNumber and userId are saved for FirstView, which
                                        // opens Tabs directly on later launches when both are set.
                                        eventNumber = task.getResult().get("eventNumber").toString();
                                        prefs.edit().putString("eventNumber", eventNumber).apply();
                                        userId = Integer.parseInt(task.getResult().get("userId").toString());
                                        prefs.edit().putInt("userId", userId).apply();

                                        // data comes from bindViews and always carries a role, so
                                        // this block runs on every success.
                                        if (data.get("role") != null) {
                                            if (data.get("role").toString().equals("owner")) {
                                                eventTitle = task.getResult().get("eventTitle").toString();
                                                prefs.edit().putString("eventTitle", eventTitle).apply();
                                            }
                                            // The userTypeRegistered flag limits the analytics
                                            // user properties to being set once per preferences
                                            // file.
                                            if (prefs.getInt("userTypeRegistered", 0) == 0) {
                                                prefs.edit().putInt("userTypeRegistered", 1).apply();
                                                analytics.setUserProperty("userType", data.get("role"));
                                                // The "event" property is eventNumber without its
                                                // last 15 characters. For a 20-character value,
                                                // newLength is 5 and the first 5 characters are
                                                // kept; values of 16 characters or fewer set no
                                                // property.
                                                if (eventNumber != null && eventNumber.length() > 16) {
                                                    int newLength = eventNumber.length() - 15;
                                                    String eventPassword = eventNumber.substring(0, newLength);
                                                    analytics.setUserProperty("event", eventPassword);
                                                }
                                            }

                                            analytics.logEvent("Enter_success", null);
                                        }

                                        openTabs();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // A failed token refresh is treated as a failed login: the
                                        // account is replaced, the attempt is counted and the
                                        // button is restored.
                                        DebugLog.logInfo(logTag, "refreshToken error:" + e);
                                        deleteAccountAndSignInAgain();
                                        prefs.edit().putInt("wrongPasswords", wrongPasswordCount + 1).apply();
                                        screenHelper.hideLoadingButton(enterButton, progressBar, 240, 158, 176);
                                        showError(getString(R.string.Error__try_again));
                                    }
                                });
                            }
                        }
                    }
                });
    }


    /**
     * Clears the fields so nothing is left showing if the user returns, because this activity
     * doesn't call finish() and stays on the back stack.
     */
    public void openTabs() {
        passwordField.setText("");
        eventNameField.setText("");
        errorLabel.setText("");

        Intent intent = new Intent(this, Tabs.class);
        startActivity(intent);

        screenHelper.hideLoadingButton(enterButton, progressBar, 240, 158, 176);
    }

    /**
     * onCreate calls this before prefs and the Firebase objects are assigned. That order works
     * because the listeners only read those fields when clicked.
     */
    public void bindViews() {
        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mainTitle = (TextView) findViewById(R.id.mainTitle);
        mainLabel = (TextView) findViewById(R.id.mainLabel);
        errorLabel = (TextView) findViewById(R.id.errorLabel);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setHint(getString(R.string.Password).toUpperCase());
        eventNameField = (EditText) findViewById(R.id.eventTitle);
        eventNameField.setHint(getString(R.string.Event_name).toUpperCase());
        backgroundImage = (ImageView) findViewById(R.id.enterButtonBackground);
        enterButton = (Button) findViewById(R.id.enterButton);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the persisted count on every click, so attempts made before a restart
                // still count.
                wrongPasswordCount = prefs.getInt("wrongPasswords", 0);
                // Counts 0 to 3 let the attempt go through; from 4 on, the click only shows the
                // delay dialog.
                if (wrongPasswordCount < 4) {


                    // Passwords shorter than six characters are rejected locally, without a server
                    // call.
                    if (passwordField.getText().toString().length() >= 6) {

                        // The last character of the password selects the role
                        char lastPassCharacter = passwordField.getText().toString().charAt(passwordField.getText().length() - 1);

                        // An uppercase last character means owner, who must also give the event
                        // name; for example, "abcdeF" is an owner password.
                        if (Character.isUpperCase(lastPassCharacter)) {

                            // On the first owner try, the hidden event-name field is shown and
                            // focused; names under five characters never reach the server.
                            if (eventNameField.getText().toString().length() < 5) {
                                if (eventNameField.getVisibility() == View.GONE) {
                                    eventNameField.setVisibility(View.VISIBLE);
                                }
                                eventNameField.requestFocus();
                                errorLabel.setTextColor(getResources().getColor(R.color.darkText));
                                errorLabel.setText(R.string.Enter_the_event_name);

                            } else {

                                HashMap<String, String> data = new HashMap<String, String>();
                                data.put("role", "owner");
                                data.put("password", passwordField.getText().toString());
                                data.put("eventTitle", eventNameField.getText().toString());
                                attemptLogin(data);
                            }
                        } else {
                            // Non-owners need no event name, so the keyboard and the event-name
                            // field are hidden.
                            CommonUtils.hideKeyboard(Enter.this);
                            eventNameField.setVisibility(View.GONE);

                            // A lowercase last character gives assistant; digits and any other
                            // character, such as "!", stay viewer.
                            String role = "viewer";
                            if (Character.isLowerCase(lastPassCharacter)) {
                                role = "assistant";
                            } else if (Character.isDigit(lastPassCharacter)) {
                                role = "viewer";
                            }
                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("role", role);
                            data.put("password", passwordField.getText().toString());
                            attemptLogin(data);
                        }
                    } else {
                        passwordField.requestFocus();
                        errorLabel.setTextColor(getResources().getColor(R.color.darkText));
                        errorLabel.setText(R.string.Enter_a_password);
                    }
                } else {
                    showDelayDialog();
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.enterPB);

        screenHelper.setFont(backButton, "demi", getBaseContext());
        screenHelper.setFont(mainTitle, "recoleta-m", getBaseContext());
        screenHelper.setFont(mainLabel, "regular", getBaseContext());
        screenHelper.setFont(errorLabel, "demi", getBaseContext());
        screenHelper.setFont(passwordField, "demi", getBaseContext());
        screenHelper.setFont(eventNameField, "demi", getBaseContext());
        screenHelper.setFont(enterButton, "demi", getBaseContext());

        screenHelper.setRoundedButton(enterButton, 15);
    }

    /**
     * Errors use the pink colour, while the prompts set in bindViews use darkText.
     */
    public void showError(String msg) {
        errorLabel.setTextColor(getResources().getColor(R.color.pinkColor));
        errorLabel.setText(msg);
    }

    /**
     * Each lockout raises wrongLevel and waits wrongLevel × 10 seconds. At the third lockout the
     * wait is 30,000 ms, and the label shows wrongLevel followed by "0", giving "30". Touches stay
     * blocked until hideTimer runs.
     */
    public void showDelayDialog() {
        errorLabel.setVisibility(View.INVISIBLE);
        wrongLevel = prefs.getInt("wrongLevel", 0);
        wrongLevel = wrongLevel + 1;
        prefs.edit().putInt("wrongLevel", wrongLevel).apply();
        timerDialog = new Dialog(this);
        screenHelper.blockTouches(getWindow());
        screenHelper.showLoadingDialog(getString(R.string.Try_again_in_) + wrongLevel + "0" + getString(R.string._seconds), timerDialog, getBaseContext());

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideTimer();
            }
        }, (wrongLevel * 10 * 1000));
        DebugLog.logInfo(logTag, "delay: " + wrongLevel * 10);
    }

    /**
     * Starts a new anonymous Firebase session; a failure is only logged and sent to Crashlytics,
     * with no message to the user.
     */
    public void signInAnonymously() {

        auth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser newUser = auth.getCurrentUser();
                            DebugLog.logDebug(logTag, "userid: " + newUser.getUid());
                        } else {
                            DebugLog.logWarning(logTag, "signInAnonymously:failure", task.getException());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
    }

    /**
     * Replaces the current Firebase user. The user is captured before signOut because
     * getCurrentUser() returns null afterwards; it is then deleted, and a new anonymous sign-in
     * follows whether or not the delete succeeded.
     */
    public void deleteAccountAndSignInAgain() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        auth.signOut();

        user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    DebugLog.logDebug(logTag, "User account deleted.");
                } else {
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                }

                // Runs inside the delete callback, so the new session starts only after the delete
                // has finished.
                auth.signInAnonymously()
                        .addOnCompleteListener(Enter.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    FirebaseUser newUser = auth.getCurrentUser();
                                    DebugLog.logDebug(logTag, "userid: " + newUser.getUid());

                                } else {
                                    DebugLog.logWarning(logTag, "signInAnonymously:failure", task.getException());
                                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                                }
                            }
                        });
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter);
        bindViews();

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        wrongPasswordCount = prefs.getInt("wrongPasswords", 0);
        // Caps a stored count above three at three, so after a restart a locked-out user gets one
        // attempt before the next lockout.
        if (wrongPasswordCount > 3) {
            prefs.edit().putInt("wrongPasswords", 3).apply();
        }

        auth = FirebaseAuth.getInstance();

        FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        screenHelper.setImmersiveUi(getWindow());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // The forced keyboard call is wrapped in a catch because getSystemService may return
            // null.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (NullPointerException e) {
            DebugLog.logInfo(logTag, "keyboard exc:" + e);
        }
        analytics.logEvent("Enter_open", null);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Four gradient frames of 2000 ms each loop endlessly because setOneShot is false, giving
        // an 8-second cycle with 2000 ms fades out of each frame.
        gradientAnimation = new AnimationDrawable();
        gradientAnimation.addFrame(getResources().getDrawable(R.drawable.paywallgradient1), 2000);
        gradientAnimation.addFrame(getResources().getDrawable(R.drawable.paywallgradient2), 2000);
        gradientAnimation.addFrame(getResources().getDrawable(R.drawable.paywallgradient3), 2000);
        gradientAnimation.addFrame(getResources().getDrawable(R.drawable.paywallgradient4), 2000);
        gradientAnimation.setExitFadeDuration(2000);
        gradientAnimation.setEnterFadeDuration(100);
        gradientAnimation.setOneShot(false);
        backgroundImage.setImageDrawable(gradientAnimation);


    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the gradient each time the activity comes to the front; setVisible(true, true)
        // rewinds it to the first frame between stop and start.
        runOnUiThread(new Runnable() {
            public void run() {
                gradientAnimation.stop();
                gradientAnimation.setVisible(true, true);
                gradientAnimation.start();
            }
        });
    }
}
