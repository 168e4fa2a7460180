/*
 * Runs the screen where a new user sets up a wedding profile (date and time, budget, guest count,
 * country, language and currency), sends it to the createProfile callable Cloud Function and then
 * opens the tabbed main screen. onCreate builds the number format, views, Firebase handles, date
 * dialog and asset lists first; only then does initDefaults fill profileData and refreshLabels
 * show it. Every text field and picker writes into the shared profileData map, whose country,
 * language and currency entries are "code;symbol:name" strings. Pressing create adds market, date
 * and timezone to the map and starts a timed percentage counter. It then calls the function and
 * refreshes the ID token on success before storing the returned event fields; failures reset the
 * UI and may re-run anonymous sign-in or delete the account.
 */
package com.mivedor.wedding.planner.organizer.Password;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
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

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the DatePickerDialog listener, so onDateSet below receives the day chosen in
 * dateDialog.
 */
public class Create extends AppCompatActivity implements DatePickerDialog.OnDateSetListener
{
	EditText budgetEdit, guestsEdit;
    TextView headerTitle, dateView, dateTitle, budgetCurrencyTitle, budgetTitle, guestsTitle, countryView, countryTitle, languageView, languageTitle, currencyView, currencyTitle, createTitle;
	ImageView backgroundImage;
    Button backButton, createButton;
    ProgressBar progressBar;
	RelativeLayout budgetLayout;
	/**
	 * The "profile" preferences: priceLocale is read from them, and eventNumber, userId,
	 * eventTitle and userTypeRegistered are written after a successful create.
	 */
	SharedPreferences profilePrefs;
	Dialog progressDialog;
	/**
	 * Holds only the Handler that posts the delayed no-connection toast; the success path clears
	 * it once the server has answered.
	 */
	Handler handler;
	
	private FirebaseFunctions functions;
	private FirebaseAuth auth;
	private FirebaseAnalytics analytics;
	
	/**
	 * selectedDate is the date and time sent to the server; openTime marks when the screen opened
	 * and startTime when create was pressed, and both feed the seconds reported to analytics.
	 */
	Date selectedDate, openTime, startTime;
	Calendar calendar;
	DatePickerDialog dateDialog;
	TimePickerDialog timeDialog;
	
	/**
	 * Set by the country, language and currency views just before showPicker, which reads it both
	 * to fill the list and to decide where the tapped index is stored.
	 */
	String pickerType, tag = "Create";

	CommonUtils helper = new CommonUtils();
	
	/**
	 * Profile values sent to createProfile: budget, guests, date, country, language and currency,
	 * plus market and timezone added when create is pressed.
	 */
	HashMap<String, Object> profileData = new HashMap<String, Object>();

	// Entries are stored as "code;symbol:name"
	ArrayList<String> countries, currencies;
	/**
	 * Display labels built in the same order as countries, languages and currencies, so an index
	 * picked from a label list is valid in its source list.
	 */
	ArrayList<String> countryNames, languageNames, currencyNames;
	
	/**
	 * Uses the same code;symbol:name format as countries; the two-letter code before ';' is
	 * matched against the locale language and saved to preferences.
	 */
	List<String> languages = Arrays.asList("en;\uD83C\uDDFA\uD83C\uDDF8:English", "es;\uD83C\uDDEA\uD83C\uDDF8:Español", "de;\uD83C\uDDE9\uD83C\uDDEA:Deutsch", "fr;\uD83C\uDDEB\uD83C\uDDF7:Français", "ru;\uD83C\uDDF7\uD83C\uDDFA:Русский", "it;\uD83C\uDDEE\uD83C\uDDF9:Italiano", "pt;\uD83C\uDDE7\uD83C\uDDF7:Português brasileiro", "tr;\uD83C\uDDF9\uD83C\uDDF7:Türkçe", "pl;\uD83C\uDDF5\uD83C\uDDF1:Polski", "ar;\uD83C\uDDEA\uD83C\uDDEC:العربية", "hi;\uD83C\uDDEE\uD83C\uDDF3:हिंदी", "zh;\uD83C\uDDE8\uD83C\uDDF3:中文", "ko;\uD83C\uDDF0\uD83C\uDDF7:한국어", "ja;\uD83C\uDDEF\uD83C\uDDF5:日本語");
	Locale locale;
	/**
	 * Read from the priceLocale preference in onCreate and sent as market; stays "undefined" when
	 * nothing is stored.
	 */
	String market = "undefined";
	/**
	 * exited is set by the back button so onPause does not log a second, background event;
	 * dateChosen holds back profile creation until onDateSet has run.
	 */
	Boolean exited = false, dateChosen = false;
	
	/**
	 * Percentage shown in the loading dialog, reset to 0 on each create press and raised by
	 * updateProgress.
	 */
	int progressPercent;
	
	SimpleDateFormat customDateFormatter;
	NumberFormat numberFormat;

    AnimationDrawable gradientAnimation;
    /**
     * Reads countries.json and currencies.json from assets, turns each object into a
     * "code;symbol:name" string and builds the matching display labels. An IOException is only
     * printed and a JSONException only logged. initDefaults reads index 0 of both lists, so it
     * needs this method to have filled them.
     */
    public void loadCountriesAndCurrencies() {
		String jsonString = null;
        String jsonString2 = null;
		try {
			InputStream is = getAssets().open("countries.json");
			// The buffer is sized from available() and filled with a single read.
			int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
			jsonString = new String(buffer, "UTF-8");

            is = getAssets().open("currencies.json");
            size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString2 = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		String Code, Name, Emoji, Symbol, Symbol_native;
		try{
			countries = new ArrayList<String>();
			JSONArray obj = new JSONArray(jsonString); 
			for (int i = 0; i < obj.length(); i++) { 
				JSONObject hint = obj.getJSONObject(i);
				// Country entries use the emoji field as the symbol part: code "XX", emoji "E" and
				// name "N" give "XX;E:N".
				Code = hint.get("code").toString();
				Emoji = hint.get("emoji").toString();
				Name = hint.get("name").toString();
				String
                        country = Code + ";" + Emoji + ":" + Name;
				countries.add(country);
			}

            currencies = new ArrayList<String>();
            obj = new JSONArray(jsonString2);
            for (int i = 0; i < obj.length(); i++) {
                JSONObject hint = obj.getJSONObject(i);
                Code = hint.get("code").toString();
                Symbol = hint.get("symbol") + "";
                Symbol_native = hint.get("symbol_native").toString();
                // Currency entries keep the symbol and the native symbol: code "ABC", symbol "A$"
                // and native "B$" give "ABC;A$:B$".
                String currency = Code + ";" + Symbol + ":" + Symbol_native;
                currencies.add(currency);
            }
			DebugLog.logInfo(tag, "countries:" + countries + " currencies:" + currencies);
			
			countryNames = new ArrayList<>();
			for (int i = 0; i < countries.size(); i++) {
				// Index 1 after splitting on ';' is "symbol:name"; replacing ':' turns it into the
				// label "symbol name".
				String countryLabel = countries.get(i).split("\\;")[1];
				countryNames.add(countryLabel.replace(":"," "));
			}
			languageNames = new ArrayList<>();
			for (int i = 0; i < languages.size(); i++) {
				String languageLabel = languages.get(i).split("\\;")[1];
				languageNames.add(languageLabel.replace(":"," "));
			}
			currencyNames = new ArrayList<>();
			for (int i = 0; i < currencies.size(); i++) {
				String currencyLabel = currencies.get(i).split("\\;")[1];
				// Show the symbol only once when it matches the native symbol
                if (currencies.get(i).split("\\;")[1].split(":")[0].equals(currencies.get(i).split("\\;")[1].split(":")[1])) {
                    // For example, "ABC;A$:A$" is listed as "A$", while "ABC;A$:B$" is listed as
                    // "A$ B$".
                    currencyNames.add(currencies.get(i).split("\\;")[1].split(":")[0]);
                } else {
                    currencyNames.add(currencyLabel.replace(":", " "));
                }
			}
		} catch (JSONException e) {
			DebugLog.logInfo(tag, "json exc:" +e);
		}
	}
	
	/**
	 * Fills date, country, language and currency in profileData from selectedDate and the device
	 * locale, then redraws the labels. It needs selectedDate to be set and countries and
	 * currencies to be non-empty, because the first entry of each list is the fallback. It also
	 * runs after a successful create, which puts date back as a Timestamp and re-picks the locale
	 * defaults.
	 */
	public void initDefaults() {
		profileData.put("date", new Timestamp(selectedDate));
		// API 24 added a locale list, whose first entry is the preferred locale; older versions
		// only offer the single locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = getResources().getConfiguration().getLocales().get(0);
		} else{
			locale = getResources().getConfiguration().locale;
		}
			
		String defaultCountry = countries.get(0);
		profileData.put("country", defaultCountry);
		// Takes the first country entry whose text contains the locale country code, such as "US".
		// The contains test runs over the whole entry string, not only the code part.
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).contains(locale.getCountry())) {
				String code = countries.get(i);
				profileData.put("country", code);
				break;
			}
		}
		String defaultLanguage = languages.get(0);
		profileData.put("language", defaultLanguage);
		for (int i = 0; i < languages.size(); i++) {
			// For languages the first entry whose code before ';' equals the locale language code
			// is picked, otherwise the first entry (English) stays.
			if (languages.get(i).split("\\;")[0].equals(locale.getLanguage())) {
				String code = languages.get(i);
				profileData.put("language", code);
				break;
			}
		}
		String defaultCurrency = currencies.get(0);
		profileData.put("currency", defaultCurrency);
		defaultCurrency = currencies.get(0).split("\\;")[0];
		try {
			// Currency.getInstance throws for a locale with no country; the catch then keeps the
			// first currency already stored.
			Currency currency = Currency.getInstance(locale);
			for (int i = 0; i < currencies.size(); i++) {
				// Uses the same contains test as for countries, with the ISO 4217 code of the
				// locale currency.
				if (currencies.get(i).contains((currency.getCurrencyCode()))) {
					String code = currencies.get(i);
					profileData.put("currency", code);
					defaultCurrency = currencies.get(i).split("\\;")[0];
					break;
				}
			}
		} catch (Exception e) {
			DebugLog.logInfo(tag, "Exception:" +e);
		}
		refreshLabels();
	}
	
	/**
	 * Redraws the date, country, language and currency views from selectedDate and profileData.
	 * Each entry must contain ';' and ':' in the code;symbol:name layout, or the split indexes
	 * fail. The budget prefix shows only the symbol. The currency view shows the symbol and the
	 * native symbol, or the symbol once when the two are equal.
	 */
	public void refreshLabels() {
		dateView.setText(customDateFormatter.format(selectedDate));
		countryView.setText(profileData.get("country").toString().split("\\;")[1].replace(":"," "));
		languageView.setText(profileData.get("language").toString().split("\\;")[1].replace(":"," "));
		budgetCurrencyTitle.setText(profileData.get("currency").toString().split("\\;")[1].split("\\:")[0]);
        if (profileData.get("currency").toString().split("\\;")[1].split("\\:")[0].equals(profileData.get("currency").toString().split("\\;")[1].split("\\:")[1])) {
            currencyView.setText(profileData.get("currency").toString().split("\\;")[1].split("\\:")[0]);
        } else {
            currencyView.setText(profileData.get("currency").toString().split("\\;")[1].split("\\:")[0] + " " + profileData.get("currency").toString().split("\\;")[1].split("\\:")[1]);
        }
	}
	
	/**
	 * Looks up every view, attaches its listeners and sets fonts. numberFormat must exist before
	 * this runs, since the hints are formatted with it. Listeners read analytics, dateDialog and
	 * profileData only when they fire, so onCreate can set those afterwards.
	 */
	public void bindViews() {
		// Shows the day, full month name, year and 24-hour time in the language helper.getLanguage
		// returns, not the system default.
		customDateFormatter = new SimpleDateFormat("d MMMM yyyy - HH:mm", new Locale(helper.getLanguage(getBaseContext())));

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Marks a deliberate exit so onPause skips the background event. The reported
				// values are whole seconds since openTime and since startTime, or "nan" when
				// create was never pressed.
				exited = true;
                Bundle params = new Bundle();
                params.putString("since_open", Long.toString( TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - openTime.getTime())));
                if (startTime != null) {
                    params.putString("since_start", Long.toString( TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - startTime.getTime())));
                } else {
                    params.putString("since_start", "nan");
                }
                analytics.logEvent("Create_exit", params);
                finish();
            }
        });
		
		NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);
		headerTitle = (TextView) findViewById(R.id.headerTitle);
		
		dateView = (TextView) findViewById(R.id.dateTextView);
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// dateDialog is read at click time, because onCreate creates it only after
				// bindViews returns.
				dateDialog.show();
			}
		});
		dateTitle = (TextView) findViewById(R.id.dateTitle);

		budgetLayout = (RelativeLayout) findViewById(R.id.budgetLayout);
		budgetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				budgetEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(budgetEdit, 0);
			}
		});
		budgetEdit = (EditText) findViewById(R.id.budgetEditText);
		budgetEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// Only non-empty text updates budget, so clearing the field leaves the last parsed
				// value in profileData. The title goes back to gray on every edit.
				if (budgetEdit.getText().length() > 0) {
					profileData.put("budget", helper.parseDoubleOrZero(budgetEdit.getText().toString(), numberFormat));
					analytics.logEvent("Create_changed_budget", null);
				}
				helper.setGrayColor(budgetTitle);
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		budgetEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// A negative budget is refused with a toast and reset to "0". Otherwise the
				// keyboard closes and the text is rewritten with locale grouping and no decimals,
				// so 1234 becomes "1,234" in English. That setText fires the TextWatcher again,
				// which updates profileData from the formatted text.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					if (budgetEdit.getText().toString().length() > 0) {
						if (helper.parseDoubleOrZero(budgetEdit.getText().toString(), numberFormat) < 0) {
							helper.showAlertToast(getString(R.string.Please_enter_a_valid_value), getBaseContext());
							budgetEdit.setText("0");
						} else {
							InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(budgetEdit.getWindowToken(), 0);
							budgetEdit.setText(numberFormat.format(helper.parseDoubleOrZero(budgetEdit.getText().toString(), numberFormat)));
						}
						handled = true;
					}
				}
				return handled;
			}
		});
		budgetEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field applies the same formatting as the Done key, without the
				// negative check.
				if (!hasFocus && budgetEdit.getText().toString().length() > 0) {
					budgetEdit.setText(numberFormat.format(helper.parseDoubleOrZero(budgetEdit.getText().toString(), numberFormat)));
				}
			}
		});
		budgetCurrencyTitle = (TextView) findViewById(R.id.budgetCurrencyTitle);
		budgetCurrencyTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				budgetEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(budgetEdit, 0);
			}
		});
		budgetTitle = (TextView) findViewById(R.id.budgetTitle);
		
		guestsEdit = (EditText) findViewById(R.id.guestsEditText);
		guestsEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (guestsEdit.getText().length() > 0) {
					// Stored as a double like budget; an empty field keeps the previous count.
					profileData.put("guests", helper.parseDoubleOrZero(guestsEdit.getText().toString(), numberFormat));
					analytics.logEvent("Create_changed_guests", null);
				}
				helper.setGrayColor(guestsTitle);
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		guestsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					if (guestsEdit.getText().toString().length() > 0) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(guestsEdit.getWindowToken(), 0);
						// Unlike budget, guests has no negative check before formatting.
						guestsEdit.setText(numberFormat.format(helper.parseDoubleOrZero(guestsEdit.getText().toString(), numberFormat)));
						handled = true;
					}
				}
				return handled;
			}
		});
		guestsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && guestsEdit.getText().toString().length() > 0) {
					guestsEdit.setText(numberFormat.format(helper.parseDoubleOrZero(guestsEdit.getText().toString(), numberFormat)));
				}
			}
		});
		guestsTitle = (TextView) findViewById(R.id.guestsTitle);
		
		countryView = (TextView) findViewById(R.id.countryTextView);
		countryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker kind is set before showPicker because the dialog reads this field
				// both when filling the list and when a row is tapped.
				pickerType = "country";
				showPicker();
			}
		});
		countryTitle = (TextView) findViewById(R.id.countryTitle);
		
		languageView = (TextView) findViewById(R.id.languageTextView);
		languageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickerType = "language";
				showPicker();
			}
		});
		languageTitle = (TextView) findViewById(R.id.languageTitle);
		
		currencyView = (TextView) findViewById(R.id.currencyTextView);
		currencyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickerType = "currency";
				showPicker();
			}
		});
		currencyTitle = (TextView) findViewById(R.id.currencyTitle);
		
		backgroundImage = (ImageView) findViewById(R.id.createButtonBackground);
		
		createButton = (Button) findViewById(R.id.createButton);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
                // Creation goes ahead only once a date has been picked in onDateSet. Until then,
                // the date title takes the error color and the date dialog reopens.
                if (budgetEdit.getText().toString().length() < 0 || guestsEdit.getText().toString().length() < 0 || !dateChosen) {
                    if (!dateChosen) {
						helper.setErrorColor(dateTitle);
						dateDialog.show();
					}
				} else {
					// A new Dialog is built for each attempt, and touches stay blocked until one
					// of the result paths below unblocks them.
					progressDialog = new Dialog(Create.this);
                    helper.showLoadingDialog(getResources().getString(R.string.Creating_your_profile), progressDialog, getBaseContext());
                    helper.blockTouches(getWindow());
                    // Restarts the counter at 0; updateProgress then ticks every 100 ms while the
                    // dialog is showing.
                    progressPercent = 0;
                    updateProgress();
					helper.showLoadingButton(createButton, progressBar, 255, 255, 255);
                    analytics.logEvent("Create_start", null);
                    startTime = new Date();
                    
                    // create is the same map object as profileData, so the values added below stay
                    // in profileData. The date there is replaced by a string.
                    HashMap<String, Object> create = profileData;
					create.put("market", market);
					// The date goes to the server as "yyyy-MM-dd-HH:mm" in the device's local wall
					// time; the English locale keeps the digits ASCII.
					SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd-HH:mm", new Locale("en"));
					create.put("date", simpleDate.format(selectedDate));
					// The current UTC offset of the default zone in seconds, daylight saving
					// included: UTC+2 gives 7200.0.
					create.put("timezone", TimeZone.getDefault().getOffset(new Date().getTime())/1000.0);
					DebugLog.logInfo(tag, "create:" + create);
					
					SharedPreferences sharedPrefs = getSharedPreferences("common",Context.MODE_PRIVATE);
					// The first two characters of the language entry are its code, such as "en".
					// Both keys are saved before the call, so the app language follows the
					// profile.
					sharedPrefs.edit().putString("language", profileData.get("language").toString().substring(0, 2)).apply();
					sharedPrefs.edit().putString("selectedLanguage", profileData.get("language").toString().substring(0, 2)).apply();
					helper.initLanguage(getBaseContext());
					
					// Calls the createProfile callable with the profile map; the continuation
					// unwraps the returned data as a map.
					functions.getHttpsCallable("createProfile").call(create)
					.continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
						@Override
						public HashMap<String, Object> then(Task<HttpsCallableResult> task) throws Exception {
							// This continuation runs on either success or failure, but if the task
							// has failed then getResult() will throw an Exception which will be
							// propagated down.
							HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
							return result;
						}
					})
					.addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
						@Override
						public void onComplete(Task<HashMap<String, Object>> task) {
							// Call and function errors arrive here, and an INTERNAL code also
							// starts a fresh anonymous sign-in. In every failure case the dialog,
							// touch block and loading button are reset before the toast and the
							// analytics event.
							if (!task.isSuccessful()) {
								DebugLog.logInfo(tag, "!task: " + task.getException());
								Exception error = task.getException();
								if (error instanceof FirebaseFunctionsException) {
									FirebaseFunctionsException ffe = (FirebaseFunctionsException) error;
									FirebaseFunctionsException.Code code = ffe.getCode();
									Object details = ffe.getDetails();
									DebugLog.logInfo(tag, "login exc: " + details);
									if (code == FirebaseFunctionsException.Code.INTERNAL) {
										ensureSignedIn();
									}
								}
								progressDialog.dismiss();
								helper.unblockTouches(getWindow());
								helper.hideLoadingButton(createButton, progressBar, 255, 255, 255);
								helper.showErrorToast(getString(R.string.Error__try_again), getBaseContext());
                                Bundle errorBundle = new Bundle();
                                errorBundle.putString("error", task.getException().toString());
                                analytics.logEvent("Create_error", errorBundle);
								return;
							}
							DebugLog.logInfo(tag, "success: " + task.getResult());
							// Cancels the pending no-connection toast now that the server has
							// replied. The 100 ms ticks run on their own handlers and stop once
							// the dialog is dismissed.
							if (handler != null) {
								handler.removeCallbacksAndMessages(null);
							}
							// The function can reply successfully with an "error" field; the value
							// "user" also starts a fresh anonymous sign-in.
							if (task.getResult().get("error") != null) {
								progressDialog.dismiss();
								helper.unblockTouches(getWindow());
								helper.hideLoadingButton(createButton, progressBar, 255, 255, 255);
                                helper.showErrorToast(getString(R.string.Error__try_again), getBaseContext());
								if (task.getResult().get("error").toString().equals("user")) {
									ensureSignedIn();
								}
                                Bundle errorBundle = new Bundle();
                                errorBundle.putString("error", task.getResult().get("error").toString());
                                analytics.logEvent("Create_error", errorBundle);
							} else {
								// Forces a new ID token from the server instead of a cached one.
								// Only after that are the returned event fields stored and the
								// main tabs opened.
								auth.getCurrentUser().getIdToken(true)
									.addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
									@Override
									public void onSuccess(GetTokenResult getTokenResult) {
										Object claims = getTokenResult.getClaims();
										DebugLog.logInfo(tag, "claims: " + claims + " task:" + task.getResult());
                                        // The reply must contain eventNumber, userId and
                                        // eventTitle, and userId has to parse as an int or
                                        // parseInt throws.
                                        String eventNumber = task.getResult().get("eventNumber").toString();
										profilePrefs.edit().putString("eventNumber", task.getResult().get("eventNumber").toString()).apply();
										profilePrefs.edit().putInt("userId", Integer.parseInt(task.getResult().get("userId").toString())).apply();
										profilePrefs.edit().putString("eventTitle", task.getResult().get("eventTitle").toString()).apply();
										helper.putEventInt("newUserForSubscription", 1, getBaseContext());
										progressDialog.dismiss();
										helper.unblockTouches(getWindow());
										helper.hideLoadingButton(createButton, progressBar, 255, 255, 255);
										Intent intent = new Intent(Create.this, Tabs.class);
										startActivity(intent);
                                        initDefaults();
										// User properties are set only while userTypeRegistered is
										// still 0. The event property is eventNumber without its
										// last 15 characters, so eventNumber must be at least that
										// long.
										if (profilePrefs.getInt("userTypeRegistered", 0) == 0) {
                                            profilePrefs.edit().putInt("userTypeRegistered", 1).apply();
                                            analytics.setUserProperty("userType", "creator");
                                            analytics.setUserProperty("event", eventNumber.substring(0, eventNumber.length()-15));
                                        }
                                        Bundle params = new Bundle();
                                        params.putString("since_open", Long.toString( TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - openTime.getTime())));
                                        if (startTime != null) {
                                            params.putString("since_start", Long.toString( TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - startTime.getTime())));
                                        } else {
                                            params.putString("since_start", "nan");
                                        }
                                        analytics.logEvent("Create_success", params);
                                        analytics.logEvent("Start_planning", null);
									}
								})
									.addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(Exception e) {
										// When the token refresh fails, the signed-in account is
										// deleted and replaced by a new anonymous one, and then
										// the UI is reset.
										DebugLog.logInfo(tag, "refreshToken error:" + e);
										deleteAccount();
										progressDialog.dismiss();
										helper.unblockTouches(getWindow());
										helper.hideLoadingButton(createButton, progressBar, 255, 255, 255);
										helper.showErrorToast(getString(R.string.Error__try_again), getBaseContext());
                                        Bundle errorBundle = new Bundle();
                                        errorBundle.putString("error", e.getLocalizedMessage());
                                        analytics.logEvent("Create_error", errorBundle);
									}
								});
							}
						}
					});
				}
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.createPB);
		createTitle = (TextView) findViewById(R.id.createTitle);
		
		budgetEdit.setHint(numberFormat.format(0));
		guestsEdit.setHint(numberFormat.format(0));
		helper.setFont(backButton, "demi", getBaseContext());
		helper.setFont(headerTitle, "recoleta-m", getBaseContext());
		helper.setFont(dateView, "regular", getBaseContext());
		helper.setFont(dateTitle, "regular", getBaseContext());
		helper.setFont(budgetEdit, "demi", getBaseContext());
		helper.setFont(budgetCurrencyTitle, "demi", getBaseContext());
		helper.setFont(budgetTitle, "regular", getBaseContext());
		helper.setFont(guestsEdit, "demi", getBaseContext());
		helper.setFont(guestsTitle, "regular", getBaseContext());
		helper.setFont(countryView, "regular", getBaseContext());
		helper.setFont(countryTitle, "regular", getBaseContext());
		helper.setFont(languageView, "regular", getBaseContext());
		helper.setFont(languageTitle, "regular", getBaseContext());
		helper.setFont(currencyView, "regular", getBaseContext());
		helper.setFont(currencyTitle, "regular", getBaseContext());
		helper.setFont(createButton, "demi", getBaseContext());
		helper.setFont(createTitle, "regular", getBaseContext());

		helper.setRoundedButton(createButton, 15);
	}

	/**
	 * Shows a list dialog of the labels for the current pickerType and writes the tapped entry
	 * back into profileData. The tapped index is used directly in countries, languages or
	 * currencies, which relies on the label lists keeping the same order. currentLanguage is
	 * captured when the dialog opens, so a language change can be detected on tap.
	 */
	public void showPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.alert_dialog_textview);
		final String
                currentLanguage = profileData.get("language").toString();
		if (pickerType.equals("country")) {
			arrayAdapter.addAll(countryNames);
		} else if (pickerType.equals("language")) {
			arrayAdapter.addAll(languageNames);
		} else if (pickerType.equals("currency")) {
			arrayAdapter.addAll(currencyNames);
		}
		builder.setNegativeButton(getString(R.string.Cancel),
		  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (pickerType.equals("country")) {
					profileData.put("country", countries.get(which));
					analytics.logEvent("Create_changed_country", null);
				} else if (pickerType.equals("language")) {
					profileData.put("language", languages.get(which));
					analytics.logEvent("Create_changed_language", null);
					// Only a different language is saved to preferences and applied, followed by a
					// restart hint.
					if (!currentLanguage.equals(languages.get(which))) {
						SharedPreferences sharedPrefs = getSharedPreferences("common",Context.MODE_PRIVATE);
						sharedPrefs.edit().putString("language", profileData.get("language").toString().substring(0, 2)).apply();
						sharedPrefs.edit().putString("selectedLanguage", profileData.get("language").toString().substring(0, 2)).apply();
						helper.initLanguage(getBaseContext());
						helper.showAlertToast(getString(R.string.Restart_the_App_to_change_the_language), getBaseContext());
					}
				} else if (pickerType.equals("currency")) {
					profileData.put("currency", currencies.get(which));
					analytics.logEvent("Create_changed_currency", null);
				}
				refreshLabels();
			}
		});
		builder.show();
	}
	
	/**
	 * Raises the loading percentage by 1 every 100 ms, so it climbs from 0 to 95 in about 9.5
	 * seconds. At 95 it stops ticking and schedules a no-connection toast 10 seconds later on the
	 * handler field. Nothing runs once the dialog is dismissed or was never shown, and that is
	 * what ends the loop.
	 */
	public void updateProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
            TextView progressText = (TextView) progressDialog.findViewById(R.id.text);
            progressText.setText(progressPercent + "%\n" + getResources().getString(R.string.Creating_your_profile));
			if (progressPercent < 95) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateProgress();
					}
				}, 100);
				// The percent is raised after posting, so the next call shows the new value.
				progressPercent += 1;
			} else {
				// Still waiting after the progress ran out: hint at a connection problem
				handler = new Handler();
				handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							helper.showAlertToast(getString(R.string.No_connection__Try_using_VPN_), getBaseContext());
						}
					}, 10000);
			}
		}
	}
	
	/**
	 * Starts an anonymous Firebase sign-in and only logs the outcome, sending failures to
	 * Crashlytics. The listener is tied to this activity, so it is dropped if the activity stops
	 * first.
	 */
	public void ensureSignedIn() {
		auth.signInAnonymously()
		.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				if (task.isSuccessful()) {
					FirebaseUser user = auth.getCurrentUser();
					DebugLog.logDebug(tag, "userid: " + user.getUid());
				} else {
					DebugLog.logError(tag, "signInAnonymously:failure", task.getException());
					FirebaseCrashlytics.getInstance().recordException(task.getException());
				}
			}
		});
	}
	/**
	 * Deletes the current Firebase user and then signs in anonymously again, whether or not the
	 * delete worked. The user object is taken before signOut because getCurrentUser returns null
	 * after signing out.
	 */
	public void deleteAccount() {
		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		FirebaseUser user = mAuth.getCurrentUser();
		auth.signOut();
		user.delete()
		.addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> tasks) {
				if (tasks.isSuccessful()) {
					DebugLog.logDebug(tag, "User account deleted.");
				} else {
					FirebaseCrashlytics.getInstance().recordException(tasks.getException());
				}
				auth.signInAnonymously()
						.addOnCompleteListener(Create.this, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							FirebaseUser user = auth.getCurrentUser();
							DebugLog.logDebug(tag, "userid: " + user.getUid());
						} else {
							DebugLog.logError(tag, "signInAnonymously:failure", task.getException());
						}
					}
				});
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create);
		
		// Whole numbers only: budget and guests are shown with grouping and no decimals in the app
		// language.
		numberFormat = NumberFormat.getNumberInstance(new Locale(helper.getLanguage(getBaseContext())));
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		// Budget and guests start at 0, so the map holds them even if the fields are never edited.
		profileData.put("budget", 0);
		profileData.put("guests", 0);
		
		bindViews();
		profilePrefs = getSharedPreferences("profile",Context.MODE_PRIVATE);
		auth = FirebaseAuth.getInstance();
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		functions = FirebaseFunctions.getInstance();
		analytics = FirebaseAnalytics.getInstance(this);

		market = profilePrefs.getString("priceLocale", "undefined");

		calendar = Calendar.getInstance(); 
		calendar.setTime(new Date());
		// The date dialog opens one year ahead, and that same day at 12:00:00 becomes the initial
		// selectedDate.
		calendar.add(Calendar.YEAR, 1);
		
		Locale.setDefault(new Locale(helper.getLanguage(getBaseContext())));
		dateDialog = new DatePickerDialog(this, this, 
			 calendar.get(Calendar.YEAR),
			 calendar.get(Calendar.MONTH), 
			 calendar.get(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		selectedDate = calendar.getTime();
		// Earliest selectable date is tomorrow
		calendar.add(Calendar.YEAR, -1);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		// calendar still holds 12:00:00 here, so the minimum is noon of the next day.
		dateDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
			
		loadCountriesAndCurrencies();
		initDefaults();
		helper.setImmersiveUi(getWindow());
        analytics.logEvent("Create_open", null);
        openTime = new Date();
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Four background frames, each shown for 2 seconds with a 2-second fade out and a 100 ms
        // fade in, looping because one-shot is off.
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


    /**
     * Receives the day from dateDialog; months are zero-based, as both Calendar and DatePicker
     * count them. calendar.set keeps the hour and minute already there, which is 12:00 at first.
     * The date counts as chosen right away, and a 24-hour time dialog then opens preset to that
     * time; its callback sets the final date and time.
     */
    @Override
    public void onDateSet(DatePicker p1, int year, int month, int day)
    {
        DebugLog.logInfo(tag, "date:"+year+"-"+month+"-"+day);
		calendar.set(year, month, day);
        selectedDate = calendar.getTime();
        profileData.put("date", new Timestamp(selectedDate));
        dateChosen = true;
        helper.setGrayColor(dateTitle);
		refreshLabels();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		timeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
						calendar.set(year, month, day, hours, minutes);
						selectedDate = calendar.getTime();
						profileData.put("date", new Timestamp(selectedDate));
						refreshLabels();
                        analytics.logEvent("Create_changed_date", null);
					}
				}, hour, minute, true);
		timeDialog.show();
	}

    @Override
    public void onPause(){
        super.onPause();
        if (!exited) {
            Bundle params = new Bundle();
            params.putString("since_open", Long.toString( TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - openTime.getTime())));
            if (startTime != null) {
                params.putString("since_start", Long.toString( TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - startTime.getTime())));
            } else {
                params.putString("since_start", "nan");
            }
            analytics.logEvent("Create_background", params);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gradientAnimation.stop();
                gradientAnimation.setVisible(true, true);
                gradientAnimation.start();
            }
        });
    }
}
