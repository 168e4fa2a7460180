/*
 * Settings screen where the user picks a notification time, turns notifications and tips on or
 * off, previews the countdown widget and opens an email chooser for support. onCreate inflates the
 * layout, then initViews binds views and listeners and builds timeFormat, then
 * loadNotificationSettings copies stored values into the fields and button styles, and
 * updateCountdown fills the widget preview; the later two dereference what initViews sets, so that
 * order must hold. Taps change only the fields notificationsTime, notificationsEnabled and
 * suggestionsEnabled and raise settingsChanged. Save writes the three fields through
 * utils.putEventString and clears the flag, which the back button checks before leaving.
 */
package com.mivedor.wedding.planner.organizer.Administration;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivedor.wedding.planner.organizer.CommonUtils;
import com.mivedor.wedding.planner.organizer.DebugLog;
import com.mivedor.wedding.planner.organizer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Preferences extends AppCompatActivity {

    FirebaseAnalytics analytics;

    String logTag = "Preferences";
    SharedPreferences profilePreferences;

    CommonUtils utils = new CommonUtils();

    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;

    TextView timeTextView;
    TextView timeTitle;
    Button notificationsButton;
    TextView notificationsTitle;

    Button suggestionsButton;
    TextView suggestionsTitle;

    Button saveButton;

    TextView saveTitle;

    TextView widgetTitle, widgetLabel;
    ImageView widgetImage;
    CardView widgetBackground;
    TextView widgetText, widgetDescription;

    Button supportButton;

    TimePickerDialog timePickerDialog;
    SimpleDateFormat timeFormat;

    /**
     * Held as hour, colon, minute; this default stays when nothing non-empty is stored, and the
     * time picker splits it on the colon to get its starting values.
     */
    String notificationsTime = "10:00";
    Boolean notificationsEnabled = true;
    Boolean suggestionsEnabled = true;

    /**
     * Set by every toggle or time pick and cleared only by Save; the back button shows an exit
     * dialog instead of closing while it is true.
     */
    Boolean settingsChanged = false;

    /**
     * Called from onCreate after initViews, because it writes to views and formats with
     * timeFormat, both of which initViews creates.
     */
    public void loadNotificationSettings() {
        Calendar calendar = Calendar.getInstance();

        // An empty stored string keeps the "10:00" field default instead of replacing it.
        if (utils.getEventString("notificationsTime", getBaseContext()).length() > 0) {
            notificationsTime = utils.getEventString("notificationsTime", this.getBaseContext());
        }

        // A value such as "9:05" splits into 9 and 5, and timeFormat then shows it as "09:05".
        if (notificationsTime.contains(":")) {
            String timeVars[] = notificationsTime.split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeVars[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(timeVars[1]));
        }
        else {
            // Without a colon the hour is read from the first two characters and the minute from
            // characters three and four, so the stored string must be at least five characters
            // long.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(notificationsTime.substring(0, 2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(notificationsTime.substring(3, 5)));
        }

        timeTextView.setText(timeFormat.format(calendar.getTime()));

        // Enabled is the starting state; only the exact stored string "disabled" turns it off, so
        // an empty or unknown value counts as enabled.
        notificationsButton.setText(R.string.Notifications_enabled);
        notificationsButton.setTextColor(getResources().getColor(R.color.green));
        timeTextView.setTextColor(getResources().getColor(R.color.green));
        notificationsEnabled = true;

        if (utils.getEventString("notificationsEnabled", this.getBaseContext()).equals("disabled")) {
            // Not enabled
            notificationsButton.setText(R.string.Notifications_disabled);
            notificationsButton.setTextColor(getResources().getColor(R.color.lightGray));
            timeTextView.setTextColor(getResources().getColor(R.color.lightGray));
            notificationsEnabled = false;
        }

        // Placed after the stored-value check so that on API 23 and later a missing
        // battery-optimization permission shows notifications as disabled even when the stored
        // value says enabled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logDebug(logTag, "Permission denied");
                notificationsButton.setText(R.string.Notifications_disabled);
                notificationsButton.setTextColor(getResources().getColor(R.color.lightGray));
                timeTextView.setTextColor(getResources().getColor(R.color.lightGray));
                notificationsEnabled = false;
            }
        }

        // Same pattern as notifications: shown by default and hidden only when the stored value
        // equals "disabled".
        suggestionsButton.setText(R.string.Tips_and_suggestions_are_shown);
        suggestionsButton.setTextColor(getResources().getColor(R.color.green));
        suggestionsEnabled = true;

        if (utils.getEventString("suggestionsEnabled", this.getBaseContext()).equals("disabled")) {
            // Not enabled
            suggestionsButton.setText(R.string.Tips_and_suggestions_are_not_shown);
            suggestionsButton.setTextColor(getResources().getColor(R.color.lightGray));
            suggestionsEnabled = false;
        }
    }

    /**
     * Fills the widget preview with days left, picture and colors, so the screen shows roughly
     * what the home-screen widget would look like.
     */
    public void updateCountdown() {
        // The wedding date is kept as epoch milliseconds in a string; an empty value falls through
        // to the placeholder text at the end.
        if (utils.getEventString("weddingDate", this.getBaseContext()).toString().length() > 0) {
            // Set up date
            Date weddingDate = new Date(Long.parseLong(utils.getEventString("weddingDate", this.getBaseContext())));
            java.util.Date dateNow = new java.util.Date();
            // Calculate difference
            Long diff = weddingDate.getTime() - dateNow.getTime();
            // toDays truncates toward zero, so 36 hours ahead gives 1 and 12 hours in the past
            // gives 0, and both reach the calendar-day check below rather than the "more than one
            // day" or past branches.
            final int numOfDays = (int) TimeUnit.MILLISECONDS.toDays(diff);

            // Example: a date 5 days and 3 hours away gives 5 and shows "5 days".
            if (numOfDays > 1) {
                widgetText.setText(numOfDays + " " + getResources().getString(R.string.Days).toLowerCase());
            } else if (numOfDays >= 0) {
                // Check if wedding is today or tomorrow
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal1.setTime(weddingDate);
                cal2.setTime(dateNow);

                // Only the day-of-year numbers are compared, so an event later on the current
                // calendar day reads "Today" and one on the next calendar day reads "Tomorrow"
                // even when less than 24 hours separate them.
                if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                    widgetText.setText(getResources().getString(R.string.Today));
                } else if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) + 1) {
                    widgetText.setText(getResources().getString(R.string.Tomorrow));
                } else {
                    widgetText.setText(numOfDays + " " + getResources().getString(R.string.Days).toLowerCase());
                }
            } else if (numOfDays < 0) {
                // Reached only once the date is a full day or more in the past.
                widgetText.setText("Wedding");
            }
        } else {
            // Default value
            widgetText.setText("300 " + getResources().getString(R.string.Days).toLowerCase());
        }

        // Long strings such as a translated "Tomorrow" or a large day count are shrunk to 14sp so
        // they fit the preview card.
        if (widgetText.getText().length() > 11)
            widgetText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        utils.loadImageWithCallback(utils.getEventString("mainImage", this.getBaseContext()), "emptywidget", widgetImage, null, true, this.getBaseContext());

        // getColorSetting is expected to return a hex code without the leading hash;
        // Color.parseColor throws IllegalArgumentException if the combined string is not a valid
        // color.
        widgetText.setTextColor(Color.parseColor("#" + utils.getColorSetting("countdownTextColor", this.getBaseContext())));

        widgetBackground.setCardBackgroundColor(Color.parseColor("#" + utils.getColorSetting("countdownBackgroundColor", this.getBaseContext())));
    }

    /**
     * Binds every view and attaches all click listeners; none of the listeners touch storage
     * except Save, so edits stay in fields until the user saves.
     */
    public void initViews() {
        // Fixed 24-hour pattern with the app's chosen language, so the displayed time ignores the
        // device's 12/24-hour setting.
        timeFormat = new SimpleDateFormat("HH:mm", new Locale(utils.getLanguage(getBaseContext())));

        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // With unsaved edits the exit dialog handles leaving; otherwise the
                        // activity closes at once.
                        if (settingsChanged) {
                            utils.showExitDialog(Preferences.this);
                        } else {
                            finish();
                        }
                    }
                });

        NestedScrollView scrollView = findViewById(R.id.scrollView);

        timeTextView = findViewById(R.id.timeTextView);
        // Changes the default locale for the whole process, which also affects formatting done
        // elsewhere in the app after this screen opens.
        Locale.setDefault(new Locale(utils.getLanguage(getBaseContext())));
        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerDialog = new TimePickerDialog(Preferences.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Only the minute is zero-padded, so 9:05 becomes "9:05" and 14:30 becomes
                        // "14:30"; the hour stays unpadded, which the colon split still handles.
                        if (minute <= 9) {
                            notificationsTime = hour + ":0" + minute;
                        } else {
                            notificationsTime = hour + ":" + minute;
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        timeTextView.setText(timeFormat.format(cal.getTime()));

                        settingsChanged = true;
                    }
                }, Integer.parseInt(notificationsTime.split("\\:")[0]), Integer.parseInt(notificationsTime.split("\\:")[1]), true);

                timePickerDialog.show();
            }
        });
        timeTitle = findViewById(R.id.timeTitle);

        notificationsButton = findViewById(R.id.notificationsButton);
        notificationsButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Turning notifications off is applied immediately to the field and the
                        // styling; analytics records the change at tap time, before any save.
                        if (notificationsEnabled) {
                            notificationsEnabled = false;
                            notificationsButton.setText(R.string.Notifications_disabled);
                            notificationsButton.setTextColor(getResources().getColor(R.color.lightGray));
                            timeTextView.setTextColor(getResources().getColor(R.color.lightGray));

                            analytics.logEvent("notifications_disabled", null);
                            analytics.setUserProperty("notifications", "No");

                        } else {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                // When the permission is granted but the app is not yet exempt
                                // from battery optimization, the system request is launched and
                                // the field is left unchanged, so the button still shows disabled
                                // until the result is handled in onActivityResult.
                                if (checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED) {
                                    Intent intent = new Intent();
                                    String packageName = getPackageName();
                                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        intent.setData(Uri.parse("package:" + packageName));
                                        // Request code 1 is the value onActivityResult matches to
                                        // hand the result to utils.onBatteryOptimizationResult.
                                        startActivityForResult(intent, 1);
                                    } else {
                                        notificationsEnabled = true;
                                        notificationsButton.setText(R.string.Notifications_enabled);
                                        notificationsButton.setTextColor(getResources().getColor(R.color.green));
                                        timeTextView.setTextColor(getResources().getColor(R.color.green));

                                        analytics.logEvent("notifications_enabled", null);
                                        analytics.setUserProperty("notifications", "Yes");
                                    }
                                } else {
                                    notificationsEnabled = true;
                                    notificationsButton.setText(R.string.Notifications_enabled);
                                    notificationsButton.setTextColor(getResources().getColor(R.color.green));
                                    timeTextView.setTextColor(getResources().getColor(R.color.green));

                                    analytics.logEvent("notifications_enabled", null);
                                    analytics.setUserProperty("notifications", "Yes");
                                }
                            } else {
                                notificationsEnabled = true;
                                notificationsButton.setText(R.string.Notifications_enabled);
                                notificationsButton.setTextColor(getResources().getColor(R.color.green));
                                timeTextView.setTextColor(getResources().getColor(R.color.green));

                                analytics.logEvent("notifications_enabled", null);
                                analytics.setUserProperty("notifications", "Yes");
                            }
                        }

                        // Raised even when only the battery-optimization request was launched and
                        // nothing visible changed.
                        settingsChanged = true;
                    }
                }
        );
        notificationsTitle = findViewById(R.id.notificationsTitle);

        suggestionsButton = findViewById(R.id.suggestionsButton);
        suggestionsButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Plain toggle with no platform checks; like the other settings it is
                        // stored only when Save is pressed.
                        if (suggestionsEnabled) {
                            // Disable suggestions
                            suggestionsEnabled = false;
                            suggestionsButton.setText(R.string.Tips_and_suggestions_are_not_shown);
                            suggestionsButton.setTextColor(getResources().getColor(R.color.lightGray));
                        } else {
                            // Enable suggestions
                            suggestionsEnabled = true;
                            suggestionsButton.setText(R.string.Tips_and_suggestions_are_shown);
                            suggestionsButton.setTextColor(getResources().getColor(R.color.green));
                        }

                        settingsChanged = true;
                    }
                }
        );
        suggestionsTitle = findViewById(R.id.suggestionsTitle);

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // The strings "enabled" and "disabled" written here are the ones
                        // loadNotificationSettings reads back, where only "disabled" turns a
                        // setting off.
                        utils.putEventString("notificationsTime", notificationsTime, getBaseContext());
                        if (notificationsEnabled) {
                            utils.putEventString("notificationsEnabled", "enabled", getBaseContext());
                        } else {
                            utils.putEventString("notificationsEnabled", "disabled", getBaseContext());
                        }

                        if (suggestionsEnabled) {
                            utils.putEventString("suggestionsEnabled", "enabled", getBaseContext());
                        } else {
                            utils.putEventString("suggestionsEnabled", "disabled", getBaseContext());
                        }

                        utils.showSuccessToast(getString(R.string.Successfully), getBaseContext());

                        // Clearing the flag lets the back button close the screen without the exit
                        // dialog after a successful save.
                        settingsChanged = false;
                    }
                }
        );
        ProgressBar saveProgressBar = findViewById(R.id.savePB);
        saveTitle = findViewById(R.id.saveTitle);

        widgetTitle = findViewById(R.id.widgetTitle);
        widgetLabel = findViewById(R.id.widgetLabel);
        widgetImage = findViewById(R.id.widgetImageView);
        widgetBackground = findViewById(R.id.widgetBackgroundView);
        widgetText = findViewById(R.id.widgetText);
        widgetDescription = findViewById(R.id.widgetDescription);

        supportButton = findViewById(R.id.supportButton);
        supportButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // A bare mailto URI with ACTION_SENDTO limits the chooser to apps that
                        // handle email.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));

                        try {
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.Support)));
                        }
                        catch (ActivityNotFoundException ex) {
                            // No email client available
                            utils.showErrorToast("No email client installed. You can contact us at: support@mail.example", getBaseContext());
                        }
                    }
                }
        );

        utils.setFont(timeTextView, "demi", this.getBaseContext());
        utils.setFont(timeTitle, "regular", this.getBaseContext());
        utils.setFont(notificationsButton, "demi", this.getBaseContext());
        utils.setFont(notificationsTitle, "regular", this.getBaseContext());
        utils.setFont(suggestionsButton, "demi", this.getBaseContext());
        utils.setFont(suggestionsTitle, "regular", this.getBaseContext());
        utils.setFont(saveButton, "demi", this.getBaseContext());
        utils.setFont(saveTitle, "regular", this.getBaseContext());
        utils.setFont(widgetTitle, "demi", this.getBaseContext());
        utils.setFont(widgetLabel, "regular", this.getBaseContext());
        utils.setFont(widgetDescription, "regular", this.getBaseContext());
        utils.setFont(supportButton, "demi", this.getBaseContext());

        // Both action buttons use the same corner value so they look alike.
        utils.setRoundedButton(saveButton, 15);
        utils.setRoundedButton(supportButton, 15);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo(logTag, "activityResult:" + requestCode + " " + resultCode);

        // Only the battery-optimization request started from the notifications button uses code 1;
        // other results are just logged.
        if (requestCode == 1) {
            utils.onBatteryOptimizationResult(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.preferences);

        initViews();

        profilePreferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Assigned after initViews, which is still fine because analytics is only used inside
        // click handlers that run later.
        analytics = FirebaseAnalytics.getInstance(this);
        profilePreferences.getString("eventNumber", "");

        // Load notification settings
        loadNotificationSettings();

        // The nav bar is set up after initViews has found navigationLayout, navigationTitle and
        // backButton.
        utils.setupNavBar(navigationLayout, navigationTitle, backButton, null, null, "edit", this.getBaseContext());
        navigationTitle.setText(R.string.Settings);

        updateCountdown();

        utils.setImmersiveUi(getWindow());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        utils.updateCountdownWidget(getApplicationContext(), this.getBaseContext());
    }
}
