/*
 * Collects helpers that screens call with a Context: styling of title bars, tabs, buttons and
 * fonts from per-event color settings; storage of per-event values in the "profile"
 * SharedPreferences; language and country kept in the "common" preferences; Picasso image loading
 * with a cache-first path for URLs already seen; alarm notifications; and toasts, dialogs and
 * intents to other apps. The class declares no fields, so all state it shares lives in those two
 * preference files. An event-scoped key is the subject followed by the stored "eventNumber", which
 * each getter and setter reads afresh on every call. Changing "eventNumber" therefore changes
 * which event every later call reads and writes.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivedor.wedding.planner.organizer.Other.TokenBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Instances hold no state, so a new CommonUtils can be created wherever one is needed;
 * roundBitmapCorners, isPlayServicesAvailable and hideKeyboard are static and need no instance.
 */
public class CommonUtils {
    /**
     * The literal prefix is lower-cased and then joined to what TokenBuilder builds. swapCase then
     * inverts the case of every ASCII letter in the joined string, so the prefix comes back in its
     * written case and the appended letters are inverted.
     */
    public String getApiKey(){
        return swapCase(toLowerText("MIIBI") + new TokenBuilder().build(""), 4133, 81019484);
    }
    /**
     * Returns a constant and reads nothing from storage or resources.
     */
    public String getClientId(){
        return "YOUR_CLIENT_ID";
    }
    // swaps the case of ASCII letters
    public String swapCase(String s, int i, int i2) {
        // getBytes uses the default charset. With UTF-8, the bytes of multi-byte characters are
        // negative as Java bytes, so they fall outside both letter ranges and pass through
        // unchanged.
        byte[] bytes = s.getBytes();
        for (int i3 = 0; i3 < bytes.length; i3++) {
            if (bytes[i3] >= 65 && bytes[i3] <= 90) {
                // Upper case maps to lower case by an offset of 32: 'A' (65) becomes 65 - 65 + 97
                // = 97, which is 'a'.
                bytes[i3] = (byte) ((bytes[i3] - 65) + 97);
            } else if (bytes[i3] >= 97 && bytes[i3] <= 122) {
                // Lower case maps back the same way: 'z' (122) becomes 122 - 97 + 65 = 90, which
                // is 'Z'.
                bytes[i3] = (byte) ((bytes[i3] - 97) + 65);
            }
        }
        // The bytes are decoded with the same default charset, so text that contains no ASCII
        // letters comes out as it went in.
        return new String(bytes);
    }


    /**
     * Undoes blockTouches by clearing the same flag, so touch events reach the window again.
     */
    public void unblockTouches(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    // blocks touches on the window
    public void blockTouches(Window window) {
        // Passing the flag as both value and mask sets only FLAG_NOT_TOUCHABLE and leaves the
        // window's other flags as they are.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void setImmersiveUi(Window window) {
        // HIDE_NAVIGATION hides the navigation bar. IMMERSIVE_STICKY lets a swipe show the bar for
        // a moment, after which it hides again on its own.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    /**
     * densityDpi / 160 is the scale against the baseline density. For example, 10 dp at 480 dpi
     * gives 10 × 3 = 30 px. The Float argument is unboxed, so passing null throws
     * NullPointerException.
     */
    public float dpToPx(Float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * (metrics.densityDpi / 160f);
    }
    /**
     * Produces a copy at half the source width and height with rounded corners. The corner radius
     * is derived from the source width, so two bitmaps of equal width get equal corners.
     */
    public static Bitmap roundBitmapCorners(Bitmap imageBitmap, int cornerDips) {
        Bitmap output = Bitmap.createBitmap(
                (int) Math.round(imageBitmap.getWidth()*0.5),
                (int) Math.round(imageBitmap.getHeight()*0.5),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0,
                (int) Math.round(imageBitmap.getWidth()*0.5),
                (int) Math.round(imageBitmap.getHeight()*0.5));
        final RectF rectF = new RectF(rect);
        // For a 560-px-wide source the output is 280 px wide and the corner is 560 × 0.5 × 10 / 56
        // = 50 px.
        float corner = imageBitmap.getWidth()*0.5f*10.0f/56.0f;
        DebugLog.logInfo("commonVoids","w:"+imageBitmap.getWidth()+" corner:"+corner);
        paint.setAntiAlias(true);
        // The rounded rectangle is painted first so that it acts as the mask for the next draw.
        canvas.drawRoundRect(rectF, corner, corner, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle is already opaque, which
        // cuts the corners off the bitmap drawn next.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rectangle takes the whole bitmap and scales it into rect, which is what
        // halves the image.
        canvas.drawBitmap(imageBitmap, null, rect, paint);
        return output;
    }
    /**
     * Styles a screen's title bar. The title text and its first color depend on whether the screen
     * is "Edit"/"edit". After that, the title, the background and up to three icon buttons are
     * recolored from the navbar color settings. Any of the views may be null and is then skipped.
     */
    public void setupNavBar(LinearLayout outer, TextView tv, ImageButton what, ImageButton what2, ImageButton what3, String screen, Context context){
        if (screen!= null &&(screen.equals("Edit") || screen.equals("edit"))){
            if (tv!=null)
            {
                tv.setTextColor(Color.argb(255, 0,0,0));
                setFont(tv, "demi", context);
                tv.setText(R.string.Editing);
            }
        }
        else{
            if (tv!=null) {
                tv.setTextColor(getNavbarTextColor(context));
                setFont(tv, "recoleta-sb", context);
                // The title is looked up under screen + "NavigationTitle" for the current event. A
                // missing entry gives "" and a blank title, and a null screen looks up
                // "nullNavigationTitle".
                tv.setText((getEventString(screen+"NavigationTitle", context)).toUpperCase());
            }
        }

        if (outer!=null){
            // Stored colors are hex without '#', so the '#' is added here. Color.parseColor throws
            // IllegalArgumentException if the stored text is not a valid color.
            outer.setBackgroundColor(Color.parseColor("#"+getColorSetting("navbarBackgroundColor",context)));
        }
        // This block runs in edit mode too, so the title always ends up with the navbarTextColor
        // setting and the recoleta-sb font, replacing the black demi text set above.
        if (tv!=null){
            tv.setTextColor(Color.parseColor("#"+getColorSetting("navbarTextColor",context)));
            setFont(tv, "recoleta-sb", context);
        }

        if (what!=null){
            if (what.getDrawable()!=null){
                // SRC_ATOP paints the color over the drawable's opaque pixels and keeps their
                // alpha, so the icon shape stays and only its color changes.
                what.getDrawable().setColorFilter(Color.parseColor("#"+getColorSetting("navbarTextColor",context)), PorterDuff.Mode.SRC_ATOP);

            }
        }
        if (what2!=null){
            if (what2.getDrawable()!=null) {
                what2.getDrawable().setColorFilter(Color.parseColor("#" + getColorSetting("navbarTextColor", context)), PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (what3!=null){
            if (what3.getDrawable()!=null) {

                what3.getDrawable().setColorFilter(Color.parseColor("#" + getColorSetting("navbarTextColor", context)), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
    public void styleBottomNav(BottomNavigationView bottomNavigation, Context context){
        // The same ColorDrawable is used both as each item's background and as the bar's own
        // background.
        ColorDrawable background =new ColorDrawable(Color.parseColor("#"+getColorSetting("tabbarBackgroundColor",context)));
        bottomNavigation.setItemBackground(background);
        // Each color pairs by index with the state set at the same index below, and ColorStateList
        // uses the first state set that matches.
        int[] colors = new int[]{Color.parseColor("#"+getColorSetting("tabbarUnselectedColor",context)),
                Color.parseColor("#"+getColorSetting("tabbarUnselectedColor",context)),
                Color.parseColor("#"+getColorSetting("tabbarTextColor",context)),
                Color.parseColor("#"+getColorSetting("tabbarTextColor",context))
        };
        // For example, an enabled, selected item fails the first set, which requires not selected,
        // and the second, which requires disabled. It matches the third and gets tabbarTextColor.
        // An enabled item that is neither selected nor pressed matches the first set and gets
        // tabbarUnselectedColor.
        final int[][] states = new int[][] {
                new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed, -android.R.attr.state_selected},
                new int[] {-android.R.attr.state_enabled },
                new int[] {android.R.attr.state_enabled, android.R.attr.state_selected },
                new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed }
        };

        bottomNavigation.setItemTextColor(new ColorStateList(states, colors));

        bottomNavigation.setItemIconTintList(new ColorStateList(states, colors));
        bottomNavigation.setBackground(background);
    }
    public void setTabColors(TabLayout tabs, Context context){

        // Unselected tabs use lightGray, and the selected tab and its indicator use darkText.
        // Event color settings are not consulted here.
        tabs.setTabTextColors(context.getResources().getColor(R.color.lightGray)
                ,context.getResources().getColor(R.color.darkText));
        tabs.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.darkText));
    }
    /**
     * Expects child 0 of the TabLayout to be a ViewGroup that holds one ViewGroup per tab; another
     * structure throws ClassCastException. Tabs added after this call are not restyled, so it has
     * to run once the tabs exist.
     */
    public void setTabFonts(TabLayout tabs, Context context){
        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    setFont((TextView) tabViewChild, "demi", context);
                }
            }
        }
    }
    /**
     * Returns a six-digit hex color without '#'. A value stored for the current event wins. When
     * none is stored, twelve known names have built-in defaults. Any other name returns "", and
     * callers that add '#' and call Color.parseColor then fail on it.
     */
    public String getColorSetting(String colorName, Context context){
        String recording = getEventString(colorName, context);
        // getEventString returns "" rather than null for a missing key, so in practice the length
        // test decides whether a default is used.
        if (recording==null || recording.length()==0){
            if (colorName.equals("countdownTextColor")){
                return "EE4F77";
            }
            if (colorName.equals("countdownTitleColor")){
                return "EE4F77";
            }
            if (colorName.equals("countdownBackgroundColor")){
                return "FFFFFF";
            }
            if (colorName.equals("navbarTextColor")){
                return "EE4F77";
            }
            if (colorName.equals("navbarBackgroundColor")){
                return "FCFCFE";
            }
            if (colorName.equals("tabbarTextColor")){
                return "EE4F77";
            }
            if (colorName.equals("tabbarUnselectedColor")){
                return "969696";
            }
            if (colorName.equals("tabbarBackgroundColor")){
                return "FCFCFE";
            }
            if (colorName.equals("invitationBackgroundColor")){
                return "FFFFFF";
            }
            if (colorName.equals("invitationTitleColor")){
                return "FFFFFF";
            }
            if (colorName.equals("invitationTextColor")){
                return "000000";
            }
            if (colorName.equals("invitationButtonColor")){
                return "EE4F77";
            }
        }
        return recording;
    }
    public void setErrorColor(TextView tv){
        // This is the same red that showExitDialog uses for its exit button.
        tv.setTextColor(Color.argb(255, 251,0,73));
    }
    public void setGrayColor(TextView tv){
        tv.setTextColor(Color.argb(255, 170,170,170));
    }
    /**
     * Adds a leading '+' to a number that has none when it starts with one of six country codes
     * and is long enough. For example, "5215512345678" starts with 52, is not a ten-digit 520
     * number, and has at least 10 characters, so it becomes "+5215512345678". "5201234567" is
     * excluded and returned unchanged. Numbers that already contain '+' are returned as they are.
     */
    public String addCountryCodePrefix(String numStr){
        if (!numStr.contains("+")){
            //usa one digit countries with clauses to ignore
            if (numStr.substring(0, 1).equals("1") && numStr.length()>=9){
                return "+"+numStr;
            }
            //mexico
            if (numStr.substring(0, 2).equals("52") && !startsWithTenDigits(numStr,"520") && numStr.length()>=10){
                return "+"+numStr;
            }
            //brazil
            if (numStr.substring(0, 2).equals("55") && !startsWithTenDigits(numStr,"551") && !startsWithTenDigits(numStr,"559") && numStr.length()>=11){
                return "+"+numStr;
            }
            //argentina
            if (numStr.substring(0, 2).equals("54") && !startsWithTenDigits(numStr,"540") && !startsWithTenDigits(numStr,"541") && numStr.length()>=10){
                return "+"+numStr;
            }
            //colombia
            if (numStr.substring(0, 2).equals("57") && !startsWithTenDigits(numStr,"570")
                    && !startsWithTenDigits(numStr,"571")&&!startsWithTenDigits(numStr,"573")
                    &&!startsWithTenDigits(numStr,"574")&&!startsWithTenDigits(numStr,"575") && numStr.length()>=10){
                return "+"+numStr;
            }
            //venezuela
            if (numStr.substring(0, 2).equals("58") && !startsWithTenDigits(numStr,"580")
                    && !startsWithTenDigits(numStr,"585")&&!startsWithTenDigits(numStr,"586") && numStr.length()>=10){
                return "+"+numStr;
            }
        }
        return numStr;
    }
    /**
     * True only when the number has exactly ten characters and its first three equal code. For
     * example, ("5711234567", "571") is true, while ("57112345678", "571") is false because it has
     * 11 characters.
     */
    public boolean startsWithTenDigits(String num, String code){
        if (num.substring(0, 3).equals(code) && num.length()==10) {
            return true;
        }
        return false;
    }
    /**
     * Changes the passed map itself and returns the same instance, so the caller's map is updated
     * too. Other values, and a missing categoryId, pass through untouched.
     */
    public HashMap<String, Object> normalizeCategory (HashMap <String, Object> one){
        if (one.get("categoryId")!=null && one.get("categoryId").toString().equals("Venue")){
            one.put("categoryId", "Location");
        }
        else if (one.get("categoryId")!=null && one.get("categoryId").toString().equals("Event planner")){
            one.put("categoryId", "Wedding organizer");
        }
        return one;
    }
    /**
     * Only a plain ColorDrawable background is replaced, keeping its color; a button with any
     * other background, or none, is not changed at all. roundPx is treated as dp and multiplied by
     * the system display density, so 8 at density 2.0 gives a 16-px radius.
     */
    public void setRoundedButton(Button btn, int roundPx){
        GradientDrawable shape =  new GradientDrawable();
         Drawable background =btn.getBackground();
         if (background instanceof ColorDrawable) {
             shape.setColor(((ColorDrawable) background).getColor());
             shape.setCornerRadius( roundPx * Resources.getSystem().getDisplayMetrics().density );
             btn.setMaxLines(1);
             // Sets 7 dp of horizontal padding on each side and no vertical padding, using the
             // system density as for the radius.
             btn.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density),0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density),0);
             btn.setBackgroundDrawable(shape);
         }

    }
    /**
     * Same rounding as setRoundedButton, but the text view's padding and line limit are not
     * changed.
     */
    public void setRoundedTextView(TextView btn, int roundPx){
        GradientDrawable shape =  new GradientDrawable();
        Drawable background =btn.getBackground();
        if (background instanceof ColorDrawable) {
            shape.setColor(((ColorDrawable) background).getColor());
            shape.setCornerRadius( roundPx * Resources.getSystem().getDisplayMetrics().density );
            btn.setBackgroundDrawable(shape);
        }

    }

    /**
     * Maps a drawable name to its resource id in this package. Names containing "http" and names
     * that do not exist both give the id of emptyicon, so the result points at a real drawable as
     * long as emptyicon exists.
     */
    public int getIconResId(String iconName, Context context){
        if (iconName.contains("http")){
            return context.getResources().getIdentifier("emptyicon", "drawable", context.getPackageName());
        }
        if (Build.VERSION.SDK_INT < 21) {
            // This is a process-wide AppCompat switch, so turning it on also affects every later
            // vector inflation in the app.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
        int drawableResourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        // getIdentifier returns 0 for a name with no matching drawable, which is the case tested
        // here.
        if (drawableResourceId != 0) {
            return drawableResourceId;
        }
        return context.getResources().getIdentifier("emptyicon", "drawable", context.getPackageName());
    }
    /**
     * userId is read from the plain "userId" key with no event suffix, so the same rule holds for
     * every event. Value 1 hides and disables the view, and any other value, including the default
     * 0, shows and enables it.
     */
    public void setImageButtonVisibilityForUser(View btn, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int userId = prefs.getInt("userId", 0);
        if (userId == 1){
            btn.setVisibility(View.INVISIBLE);
            btn.setEnabled(false);
        }
        else{
            btn.setVisibility(View.VISIBLE);
            btn.setEnabled(true);
        }
    }
    /**
     * Applies the same userId rule as setImageButtonVisibilityForUser, typed for a Button.
     */
    public void setButtonVisibilityForUser(Button btn, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int userId = prefs.getInt("userId", 0);
        if (userId == 1){
            btn.setVisibility(View.INVISIBLE);
            btn.setEnabled(false);
        }
        else{
            btn.setVisibility(View.VISIBLE);
            btn.setEnabled(true);
        }
    }

    /**
     * Applies the same userId rule as setButtonVisibilityForUser.
     */
    public void setButtonVisibilityForGuest(Button btn, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int userId = prefs.getInt("userId", 0);
        if (userId == 1){
            btn.setVisibility(View.INVISIBLE);
            btn.setEnabled(false);
        }
        else{
            btn.setVisibility(View.VISIBLE);
            btn.setEnabled(true);
        }
    }
    /**
     * GONE removes the view from layout, so neighbours move into its space. This differs from the
     * INVISIBLE used by the other visibility helpers, which keep the space. The view is not
     * disabled here.
     */
    public void setViewVisibilityForUser(View btn, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int userId = prefs.getInt("userId", 0);
        if (userId == 1){
            btn.setVisibility(View.GONE);
        }
        else{
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button shows only for userId 3; the default 0 and every other value hide and disable it.
     */
    public void setAdminVisibility(ImageButton btn, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int userId = prefs.getInt("userId",0);
        if (userId!=3){
            btn.setVisibility(View.INVISIBLE);
            btn.setEnabled(false);
        }
        else{
            btn.setVisibility(View.VISIBLE);
            btn.setEnabled(true);
        }
    }
    /**
     * code is "XX;..." and only the part before the first ';' is used, lower-cased. Codes outside the list
     * store "us" as amazonCountry; marketCountry always gets the raw code.
     */
    public void setCountryCode(String code, Context context){
        // The part before ';' is compared in lower case with these thirteen codes. For example,
        // "GB;x" stores marketCountry "GB" and amazonCountry "gb", while "se;x" stores
        // amazonCountry "us".
        List<String> countries= Arrays.asList("us","gb","de","fr","jp","ca","cn","it","es","in","br","mx","au");
        // marketCountry keeps the case as given. A code without ';' is used whole, because split
        // then returns the full string.
        putEventString("marketCountry", code.split("\\;")[0], context);
        for (int i = 0; i<countries.size(); i++){
            if (code.split("\\;")[0].toLowerCase().equals(countries.get(i))){
                putEventString("amazonCountry", code.split("\\;")[0].toLowerCase(), context);
                if (code.split("\\;")[0].equals("cz") || code.split("\\;")[0].equals("nl") || code.split("\\;")[0].equals("pl") || code.split("\\;")[0].equals("tr")){
                    putEventString("amazonCountry", "de", context);
                }
                // Returning here on the first match keeps the "us" fallback below from overwriting
                // the stored value.
                return;
            }
        }
        putEventString("amazonCountry", "us", context);
    }
    /**
     * Loads a new Typeface from assets on every call, with no caching. The file name is the font
     * name lower-cased plus ".ttf", or ".otf" if loading the ".ttf" throws. The font must be
     * non-null: a null name throws in the try and throws again, uncaught, in the catch. If neither
     * file exists, the catch's exception propagates.
     */
    public void setFont(TextView tv, String font, Context context){
        Typeface typeface ;
        // maps Avenir font names to the bundled font files
        if (font!=null && font.contains("Avenir")){
            // Any name containing "Avenir" maps to one of three bundled files. For example,
            // "AvenirNext-DemiBold" contains "Demi" and becomes demi; the Demi test comes first,
            // so "Bold" is only checked when "Demi" is absent.
            if (font.contains("Demi")){
                font="demi";
            }
            else if (font.contains("Bold")){
                font="bold";
            }
            else {
               font="regular";
            }
        }
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), font.toLowerCase() + ".ttf");
        } catch (Exception e) {
            typeface = Typeface.createFromAsset(context.getAssets(), font.toLowerCase() + ".otf");
        }
        tv.setTypeface(typeface);
    }
    /**
     * Reads the ids of every placed CountdownWidget through `from` and calls onUpdate directly
     * with `to`, which redraws them without sending a broadcast. Nothing happens if either context
     * is null.
     */
    public void updateCountdownWidget(Context from, Context to){
        if (from!=null && to!=null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(from);
            ComponentName thisWidget = new ComponentName(from, CountdownWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            (new CountdownWidget()).onUpdate(to, AppWidgetManager.getInstance(to), appWidgetIds);
        }
    }
    /**
     * Shows url in view. The drawable named defaultDrawableName is the placeholder unless that
     * name is null or "null". The value stored under typeId is the last URL that loaded, so the
     * else half handles a new URL and stores it on success, sending the next call with that URL
     * down the cache-first half. For typeId "mainImage", each successful load also writes a
     * rounded, half-size "widget.png" into the app's private imageDir.
     */
    public void loadImage (String url, String typeId, String defaultDrawableName, ImageView view, Context context){
        // A URL equal to the one stored for typeId was loaded successfully before. In that case
        // the image is read from Picasso's cache first (OFFLINE), and the network is used only
        // when that read fails.
        if (getEventString(typeId, context).equals(url)){
            if (defaultDrawableName!=null && !defaultDrawableName.equals("null")){
                // getIdentifier gives 0 for an unknown name and getDrawable(0) throws
                // Resources.NotFoundException, so defaultDrawableName must name an existing
                // drawable.
                int image = context.getResources().getIdentifier(
                        defaultDrawableName, "drawable", context.getPackageName());
                Drawable defaultDrawable;
                defaultDrawable = context.getResources().getDrawable(image);
                // With nothing stored, getEventString gives "", so an empty url matches it and
                // arrives here, and only the placeholder is shown.
                if (url.isEmpty()) {
                    view.setImageDrawable(defaultDrawable);
                }
                else{
                    RequestCreator creator= Picasso.get().load(url);
                    creator.placeholder(defaultDrawable);
                    creator.networkPolicy(NetworkPolicy.OFFLINE);
                    creator.noFade();
                    creator.into(view, new Callback() {
                        @Override
                        public void onError(Exception e) {
                            DebugLog.logInfo("picasso", "exc: " + e);
                            // This retry has no callback, so a success here neither rewrites
                            // widget.png nor changes the stored URL.
                            Picasso.get().load(url).placeholder(defaultDrawable).into(view);
                        }
                        @Override
                        public void onSuccess() {
                            if (typeId.equals("mainImage")){

                                ContextWrapper cw = new ContextWrapper(context);

                                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                                File mypath=new File(directory,"widget.png");
                                DebugLog.logInfo("commonVoids", "widget path:"+mypath.getAbsolutePath());

                                FileOutputStream fos = null;
                                // Failures while reading the bitmap, opening the file or
                                // compressing are caught and logged, so the image stays on screen
                                // even when the file write fails.
                                try {
                                    Bitmap bitmap;
                                    bitmap = ((BitmapDrawable)view.getDrawable()).getBitmap();
                                    fos = new FileOutputStream(mypath);
                                    // roundBitmapCorners halves both sides, so the PNG is half the
                                    // size of the loaded bitmap.
                                    bitmap = roundBitmapCorners(bitmap, 30);
                                    // Use the compress method on the BitMap object to write image to the OutputStream
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } catch (Exception e) {
                                    DebugLog.logInfo("commonVoids","widget ex:"+e);
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        DebugLog.logInfo("commonVoids","widget 2ex:"+e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            }
            else if (url!=null && url.length()>0){
                // Without a placeholder name only a non-empty url is loaded; an empty url leaves
                // the view as it is.
                RequestCreator creator= Picasso.get().load(url);
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                creator.noFade();
                creator.into(view, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        // The network retry has neither a placeholder nor a callback.
                        Picasso.get().load(url).into(view);
                    }
                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }
        else{
            if (defaultDrawableName!=null && !defaultDrawableName.equals("null")){
                int image = context.getResources().getIdentifier(
                        defaultDrawableName, "drawable", context.getPackageName());
                Drawable defaultDrawable;
                defaultDrawable = context.getResources().getDrawable(image);
                // This branch can receive a null url, so null is tested along with empty before
                // anything is loaded.
                if (url == null || url.isEmpty()) {
                    view.setImageDrawable(defaultDrawable);
                }
                else{
                    RequestCreator creator= Picasso.get().load(url);
                    creator.placeholder(defaultDrawable);
                    creator.into(view, new Callback() {
                        @Override
                        public void onError(Exception e) {
                            // On failure the URL is not stored, so the next call with it takes
                            // this network path again.
                            DebugLog.logInfo("picasso", "exc: " + e);
                        }
                        @Override
                        public void onSuccess() {
                            // Storing the URL only after a success keeps URLs that never loaded
                            // out of the cache-first path.
                            putEventString(typeId, url, context);
                            if (typeId.equals("mainImage")){

                                ContextWrapper cw = new ContextWrapper(context);

                                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                                File mypath=new File(directory,"widget.png");
                                DebugLog.logInfo("commonVoids", "widget path:"+mypath.getAbsolutePath());

                                FileOutputStream fos = null;
                                try {
                                    Bitmap bitmap;
                                    bitmap = ((BitmapDrawable)view.getDrawable()).getBitmap();
                                    fos = new FileOutputStream(mypath);
                                    bitmap = roundBitmapCorners(bitmap, 30);
                                    // Use the compress method on the BitMap object to write image to the OutputStream
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } catch (Exception e) {
                                    DebugLog.logInfo("commonVoids","widget ex:"+e);
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        DebugLog.logInfo("commonVoids","widget 2ex:"+e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                }
            }
            else if (url!=null && url.length()>0){
                // Uses Picasso's default network policy, and again stores the URL under typeId
                // only on success.
                Picasso.get()
                        .load(url).into(view, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        DebugLog.logInfo("picasso", "exc: " + e);
                    }
                    @Override
                    public void onSuccess() {
                        DebugLog.logInfo("","");
                        putEventString(typeId, url, context);
                    }
                });
            }
        }
    }
    /**
     * The url is stored under key at once, so the next start finds it (see loadImage), and is then
     * shown in view with the drawable named defaultDrawableName as placeholder.
     */
    public void saveImageUrlAndLoad(String url, String key, String defaultDrawableName, ImageView view, Context context){
        // Unlike loadImage, the URL is stored before anyone knows it loads, so even a failing URL
        // sends the next loadImage call down its cache-first half.
        putEventString(key, url, context);
        int image = context.getResources().getIdentifier(
                defaultDrawableName, "drawable", context.getPackageName());
        Picasso.get().load(url).placeholder(image).into(view);
    }
    /**
     * First asks Picasso for url from cache only (OFFLINE) and hands the result to a Target. On a
     * cache miss or any failure, it loads again from the network straight into the view. wasNull
     * chooses only whether that fallback fades in: when true the fade is off. With no url, the
     * placeholder is shown directly, with fallbacks for OutOfMemoryError.
     */
    public void loadImageWithCallback (String url, String defaultDrawableName, ImageView view, ArrayList<Target> loadingBitmaps, boolean wasNull, Context context){
            if (url != null && url.length() > 0) {
                        // Picasso holds only a weak reference to a Target, so the caller's
                        // loadingBitmaps list keeps each one alive until its callback runs. With a
                        // null list the Target can be collected before any callback.
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                DebugLog.logInfo("CV","bitmap loaded");
                                BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
                                view.setImageDrawable(bd);
                                if (loadingBitmaps!=null) {
                                    // The Target removes itself after loading and after failing
                                    // alike, so the list holds only loads still in flight.
                                    loadingBitmaps.remove(this);
                                }

                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                DebugLog.logInfo("CV","bitmap failed:"+e);
                                // Here any name that contains "null" counts as having no
                                // placeholder, whereas the no-url path below tests for equality
                                // with "null".
                                if (defaultDrawableName.contains("null")) {
                                    if (!wasNull) {
                                        Picasso.get()
                                                .load(url).into(view);
                                    } else {
                                        RequestCreator creator = Picasso.get().load(url);
                                        creator.noFade();
                                        creator.into(view);
                                    }

                                }
                                else{
                                    int image = context.getResources().getIdentifier(
                                            defaultDrawableName, "drawable", context.getPackageName());
                                    Drawable defaultDrawable = null;
                                    // An OutOfMemoryError while decoding the placeholder is caught
                                    // and logged, and the view keeps whatever it showed before.
                                    try {
                                        defaultDrawable = context.getResources().getDrawable(image);
                                        if (url.isEmpty()) {
                                            view.setImageDrawable(defaultDrawable);
                                        } else {
                                            if (!wasNull) {
                                                RequestCreator creator = Picasso.get().load(url);
                                                creator.placeholder(defaultDrawable);
                                                creator.into(view);
                                            } else {
                                                RequestCreator creator = Picasso.get().load(url);
                                                creator.placeholder(defaultDrawable);
                                                creator.noFade();
                                                creator.into(view);
                                            }
                                        }
                                    }catch (OutOfMemoryError error){
                                        DebugLog.logInfo("commonVoids","bitmap failed error:"+error);
                                    }

                                }
                                if (loadingBitmaps!=null) {
                                    loadingBitmaps.remove(this);
                                }
                            }
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                DebugLog.logInfo("CV","bitmap onPrepare");
                            }
                        };
                        if (loadingBitmaps!=null) {
                            // The Target is added to the list before the request starts, so it is
                            // already held when Picasso's callback comes.
                            loadingBitmaps.add(target);
                        }
                RequestCreator creator = Picasso.get().load(url);
                creator.networkPolicy(NetworkPolicy.OFFLINE);
                creator.into(target);
            } else {
                // The placeholder is shown only when its name is not "null"; otherwise an empty
                // url leaves the view unchanged.
                if (!defaultDrawableName.equals("null")) {
                    DebugLog.logInfo("downloadAndSet", "drawable: " + defaultDrawableName);
                    int image = context.getResources().getIdentifier(
                            defaultDrawableName, "drawable", context.getPackageName());
                    try {
                        view.setImageDrawable(context.getResources().getDrawable(image));
                    }catch (
                            OutOfMemoryError error){
                        DebugLog.logInfo("commonVoids","getDrawable error:"+error);
                        // On OutOfMemoryError the drawable is decoded again and scaled to the
                        // view's size. A view not yet laid out reports width or height 0, and 200
                        // × 200 is used instead.
                        int desiredWidth = view.getWidth();
                        int desiredHeight = view.getHeight();
                        if (desiredWidth==0 || desiredHeight==0){
                            desiredWidth=200;
                            desiredHeight=200;
                        }
                        try {
                            view.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                                    image), desiredWidth, desiredHeight, false));
                        }catch (OutOfMemoryError error2){
                            // System.gc only asks the VM to collect before the retry. The retry
                            // uses half of each side, with integer division, so 301 × 200 becomes
                            // 150 × 100. An error in this retry is not caught.
                            System.gc();
                            int desiredWidth2;
                            desiredWidth2 = Math.round(desiredWidth/2);
                            int desiredHeight2 = Math.round(desiredHeight/2);

                            view.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                                    image), desiredWidth2, desiredHeight2, false));
                        }
                    }
                }
            }
    }
    /**
     * text is required; back and button may be null. The button is both disabled and hidden.
     */
    public void hideEmptyState(ImageView back, TextView text, Button button){
        if (back!=null)
        {back.setVisibility(View.GONE);}
        text.setVisibility(View.GONE);
        if (button!=null){
            button.setEnabled(false);
            button.setVisibility(View.GONE);
        }
    }
    /**
     * title picks the message, button label and picture from eight sections. For any other title
     * those keep their current content, but the text is still shown. A null context returns before
     * anything is changed.
     */
    public void showEmptyState(ImageView back, TextView text, Button button, String title, int number, String currency, Context context){
        if (context==null){
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Like the visibility helpers, this reads the plain "userId" key without the event suffix.
        int userId = prefs.getInt("userId", 0);
        if (title.equals("Tasks")) {
            text.setText(R.string.You_have_no_tasks__Add_a_task_to_start_preparing_for_the_event_);
            if (button!=null){
                button.setText(R.string.Add_a_task);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.tasks);
            }
        }
        else if (title.equals("Payments")) {
            text.setText(R.string.You_have_no_payments__Add_payment_to_start_preparing_for_the_event_);
            if (button!=null){
                button.setText(R.string.Add_a_payment);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.payments);
            }
        }
        else if (title.equals("Vendors")) {
            text.setText(R.string.You_have_no_vendors__Add_a_vendor_to_start_preparing_for_the_event_);
            if (button!=null){
                button.setText(R.string.Add_a_vendor);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.vendors);
            }
        }
        else if (title.equals("Guests")) {
            text.setText(R.string.Your_guest_list_is_empty__Add_first_guest_to_it_);
            if (button!=null){
                button.setText(R.string.Add_guests);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.guests);
            }
        }
        else if (title.equals("Seating")) {
            text.setText(R.string.You_have_no_tables__Add_tables_and_seat_guests_);
            if (button!=null){
                button.setText(R.string.Add_a_table);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.seating);
            }
        }
        else if (title.equals("Timeline")) {
            text.setText(R.string.You_have_no_events_in_this_timeline__Start_adding_events_of_your_day_);
            if (button!=null){
                button.setText(R.string.Add_event);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.timeline);
            }
        }
        else if (title.equals("Playlist")) {
            text.setText(R.string.You_have_no_tracks_in_this_playlist__Search_and_add_new_tracks_);
            if (button!=null){
                button.setText(R.string.Add_track);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.playlist);
            }
        }
        else if (title.equals("Notes")) {
            text.setText(R.string.You_have_no_notes__Start_adding_notes_for_any_topic_);
            if (button!=null){
                button.setText(R.string.Add_a_note);
            }
            if (back!=null) {
                back.setVisibility(View.VISIBLE);
                back.setImageResource(R.drawable.notes);
            }
        }

        setFont(text,"regular", context);
        text.setVisibility(View.VISIBLE);
        // The button is shown and enabled only for userId 2 or 3. For other users it is left as it
        // was, so hideEmptyState must run first to keep it hidden.
        if ((userId == 2 || userId == 3) && button!=null) {
            setFont(button, "demi", context);
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Serializes the object to JSON with Gson and stores it under the event-scoped key;
     * getEventMap reads such JSON back as a map. With a null context nothing is saved.
     */
    public void putEventObject(String subject, Object object, Context context){
        if (context!=null){
            SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
            String eventNumber = prefs.getString("eventNumber", "");
            Gson gson =new Gson();
            String eventObjectStr = gson.toJson(object);
            prefs.edit().putString(subject+eventNumber, eventObjectStr).apply();
        }
    }
    /**
     * For example, subject "navbarTextColor" with eventNumber "12" reads the key
     * "navbarTextColor12"; with no eventNumber it reads "navbarTextColor". A missing key gives "".
     * A key written with another type, as putEventInt does, throws ClassCastException here.
     */
    public String getEventString(String subject, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        return prefs.getString(subject + eventNumber, "");
    }
    /**
     * A missing key gives 0, so it looks the same as a stored 0.
     */
    public float getEventFloat(String subject, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        return prefs.getFloat(subject + eventNumber, 0f);
    }
    /**
     * The default 0.01, unlike 0, lets getNavbarTextColor tell "never stored" apart from a stored
     * zero. A stored 0.01 still reads as missing. Values above 1 are capped at 1, and negative
     * values pass through.
     */
    public float getEventFloatClamped(String subject, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        float val = prefs.getFloat(subject + eventNumber, 0.01f);
        if (val>1){
            return 1;
        }
        return val;
    }
    // 0.01 is the default when no color was stored, then black is used
    public int getNavbarTextColor(Context context){
        // Only red is tested. When it is present, each channel is scaled by 255: 0.5 gives
        // Math.round(127.5) = 128, and a missing green or blue gives 0.01 × 255 = 2.55, which
        // rounds to 3.
        if (getEventFloatClamped("navbartextColorRed", context) != 0.01f){
            return Color.argb(255, Math.round(getEventFloatClamped("navbartextColorRed", context) * 255f),
                    Math.round(getEventFloatClamped("navbartextColorGreen", context) * 255f),
                    Math.round(getEventFloatClamped("navbartextColorBlue", context) * 255f));
        }
        return Color.argb(255, 0, 0, 0);
    }
    public int getEventInt(String subject,Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        return prefs.getInt(subject + eventNumber, 0);
    }
    /**
     * Reads, adds and writes back. apply updates the in-memory map at once, so a second call made
     * right after sees the first one's total. A negative count subtracts, and int overflow wraps
     * around.
     */
    public void addEventInt(String subject,int count, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        int currentCount = prefs.getInt(subject + eventNumber, 0);
        currentCount+=count;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(subject+eventNumber, currentCount);
        editor.apply();
    }
    public void putEventFloat(String subject, float number, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(subject+eventNumber, number);
        editor.apply();
    }
    /**
     * Stored as text, so 12.5 is saved as "12.5"; read it back with getEventString and parse it.
     */
    public void putEventDouble(String subject, double number, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(subject+eventNumber, String.valueOf(number));
        editor.apply();
    }
    /**
     * With a null context nothing is written. Putting a null string removes the key, so later
     * reads give "".
     */
    public void putEventString(String subject, String string, Context context){
        if (context!=null){
            SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
            String eventNumber = prefs.getString("eventNumber", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(subject + eventNumber, string);
            editor.apply();
        }
    }
    /**
     * Removes only the current event's copy of the key; other events keep theirs.
     */
    public void removeValue(String subject, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        prefs.edit().remove(subject + eventNumber).apply();
    }
    /**
     * Writes nothing when the context is null, the same guard as putEventString.
     */
    public void putEventInt(String subject, int number, Context context){
        if (context!=null){
            SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
            String eventNumber = prefs.getString("eventNumber","");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(subject+eventNumber, number);
            editor.apply();
        }
    }

    /**
     * initLanguage stores "country" only when a language has been selected. Without one, this
     * returns whatever was stored before, or "".
     */
    public String getCountry(Context context){
        initLanguage(context);
        SharedPreferences prefs =context.getSharedPreferences("common", Context.MODE_PRIVATE);
        return prefs.getString("country", "");
    }
    /**
     * Decides the app language and stores it as "language" in the common preferences, which
     * pickLocalizedString, getLocalizedText and getLanguage read. With no selectedLanguage, the
     * device language is matched against thirteen codes, falling back to "en", and the resources
     * are not changed. With a selectedLanguage, the resource country is saved and the resource
     * locale and layout direction are switched to that language.
     */
    public void initLanguage(Context context){
        SharedPreferences prefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        String recordedSelectedLanguage = prefs.getString("selectedLanguage", "");
        String language;
        if (recordedSelectedLanguage.length()==0) {
            // contains() is used and the first match wins. For example, a device language "pt"
            // becomes "pt", and one matching none of the codes becomes "en".
            String deviceLang = Locale.getDefault().getLanguage().toLowerCase();
            if (deviceLang.contains("pt")) {
                language = "pt";
            } else if (deviceLang.contains("es")) {
                language = "es";
            } else if (deviceLang.contains("fr")) {
                language = "fr";
            } else if (deviceLang.contains("de")) {
                language = "de";
            } else if (deviceLang.contains("ru")) {
                language = "ru";
            } else if (deviceLang.contains("it")) {
                language = "it";
            } else if (deviceLang.contains("pl")) {
                language = "pl";
            } else if (deviceLang.contains("tr")) {
                language = "tr";
            } else if (deviceLang.contains("ar")) {
                language = "ar";
            } else if (deviceLang.contains("hi")) {
                language = "hi";
            } else if (deviceLang.contains("zh")) {
                language = "zh";
            } else if (deviceLang.contains("ko")) {
                language = "ko";
            } else if (deviceLang.contains("ja")) {
                language = "ja";
            }else {
                language = "en";
            }

        }
        else{
            language=prefs.getString("selectedLanguage", "");
            Resources res = context.getResources();
            DebugLog.logInfo("cv language", language);
                String country;
                // The country is read before the locale is replaced below, because new
                // Locale(language) has no country and reading it afterwards would give "".
                if (Build.VERSION.SDK_INT >= 24) {
                    country = res.getConfiguration().getLocales().get(0).getCountry();
                }
                else{
                    country = res.getConfiguration().locale.getCountry();
                }
                if (country!=null && country.length()>0){
                    prefs.edit().putString("country",country).apply();
                }
            DebugLog.logInfo("cv country:",country);
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(language);
            // The layout direction follows the language, so "ar" switches layouts to
            // right-to-left.
            conf.setLayoutDirection(new Locale(language));
            res.updateConfiguration(conf, dm);
        }
        // "language" is written in both branches, so readers always find the latest decision.
        prefs.edit().putString("language", language).apply();
    }

    /**
     * Turns "hELLO" into "Hello". An empty string throws StringIndexOutOfBoundsException.
     */
    public String capitalize(String string){
        string=string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
        return string;
    }
    public String toLowerText(String string){
        string=string.toLowerCase();
        return string;
    }
    /**
     * Reads the stored "language" without calling initLanguage. Until initLanguage has run it is
     * "", and the English text is returned. Languages other than these five, such as "it", also
     * get English. The ge argument is the text for "de".
     */
    public String pickLocalizedString (String es, String en, String pt, String fr, String ge, String ru, Context context){
        SharedPreferences prefs =context.getSharedPreferences("common", Context.MODE_PRIVATE);
        String lang =prefs.getString("language","");
        if (lang.equals("es")) {
            return es;
        } else if (lang.equals("pt")) {
            return pt;
        } else if (lang.equals("fr")) {
            return fr;
        } else if (lang.equals("de")) {
            return ge;
        } else if (lang.equals("ru")) {
            return ru;
        } else{
            return en;
        }
    }

    /**
     * Calls initLanguage on every call, so each read may rewrite preferences and, when a language
     * is selected, update the resource configuration.
     */
    public String getLanguage(Context context){
        initLanguage(context);
        SharedPreferences prefs =context.getSharedPreferences("common", Context.MODE_PRIVATE);
        return prefs.getString("language", "");

    }
    /**
     * A Map is read as translations keyed by language code, falling back to "en"; a map with
     * neither key throws NullPointerException. Anything else is returned as its toString, and a
     * null object throws. The null-context check applies only to maps.
     */
    public String getLocalizedText(Object object, Context context){
        if (object instanceof Map){
            if (context==null) return "";
            Map <String, Object> one= (Map<String, Object>) object;
            SharedPreferences prefs =context.getSharedPreferences("common", Context.MODE_PRIVATE);
            String language =prefs.getString("language","");
            if (one.get(language)!=null){
                return one.get(language).toString();
            }
            else{
                return one.get("en").toString();
            }
        }
        else{
            return object.toString();
        }
    }
    public void showLoadingDialog(String text, final Dialog dialog, Context context){
        // requestWindowFeature has to come before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled by the user, so the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);
        try {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }catch (NullPointerException e){
            DebugLog.logInfo("loading", "exc: "+e);
        }
        ProgressBar pb =(ProgressBar)dialog.findViewById(R.id.toastPB);
        TextView textview=(TextView)dialog.findViewById(R.id.text);
        setFont(textview, "regular", context);
        // MULTIPLY tints the spinner with pinkColor.
        pb.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.pinkColor), PorterDuff.Mode.MULTIPLY);
        textview.setText(text);
        dialog.show();

    }
    public void hideLoadingButton(Button button, ProgressBar pb, int color, int pinkColor,  int lightGray){
        if (button!=null && pb!=null) {
            pb.setVisibility(View.GONE);
                int color1 = button.getCurrentTextColor();
                int r = Color.red(color1);
                int g = Color.green(color1);
                int b = Color.blue(color1);
                // Gives the text back full alpha with the same RGB, reversing the transparent text
                // set by showLoadingButton.
                button.setTextColor(Color.argb(255, r, g, b));
            button.setEnabled(true);
        }
    }
    public void showLoadingButton(Button button, ProgressBar pb, int color, int pinkColor, int lightGray){
        if (button!=null && pb!=null) {
            int color1 = button.getCurrentTextColor();
            int r = Color.red(color1);
            int g = Color.green(color1);
            int b = Color.blue(color1);
            // The text is made fully transparent rather than removed, so the button keeps its size
            // while the spinner shows. The spinner is tinted with the text's own RGB.
            button.setTextColor(Color.argb(0, r, g, b));
            pb.getIndeterminateDrawable().setColorFilter(Color.argb(255, r,g,b), PorterDuff.Mode.MULTIPLY);
            pb.setVisibility(View.VISIBLE);
            button.setEnabled(false);
        }
    }
    /**
     * Reverses showLoadingText: the spinner goes and the text comes back enabled. Nothing changes
     * unless both views are non-null.
     */
    public void showContentHideLoading(TextView text, ProgressBar pb){
        if (text!=null && pb!=null) {
            pb.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setEnabled(true);
        }
    }
//hides and disables the text while the progress bar is shown
    public void showLoadingText(TextView text, ProgressBar pb, Context context){
        if (text!=null && pb!=null) {
            text.setVisibility(View.INVISIBLE);
            // MULTIPLY tints the spinner with the launchBackground color.
            pb.getIndeterminateDrawable().setColorFilter(context.getColor(R.color.launchBackground), PorterDuff.Mode.MULTIPLY);
            pb.setVisibility(View.VISIBLE);
            text.setEnabled(false);
        }
    }
    public void saveStringSet(String key, List<String> set, Context context){
        // Copying into a HashSet drops duplicates and order, so ["a","b","a"] is stored as
        // {"a","b"}. A new set is created because putStringSet needs a set the caller will not
        // change later.
        Set<String> set2=new HashSet<>();
        set2.addAll(set);
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        // The event suffix is added only when eventNumber is longer than one character;
        // getStringList, getMapList and scheduleNotification follow the same rule.
        if (eventNumber.length()>1){
            prefs.edit().putStringSet(key+eventNumber, set2).apply();
        }
        else{
            prefs.edit().putStringSet(key, set2).apply();
        }
    }
    public void saveMapList (String subject, List<Map<String, Object>> potentialMaps, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber", "");
        Set<String> mySet2=new HashSet<>();
        for (int i = 0; i < potentialMaps.size(); i++) {
            // Each map is stored as a JSON string, so maps that serialize identically collapse
            // into one entry.
            mySet2.add(new Gson().toJson(potentialMaps.get(i)));
        }
        if (eventNumber.length()>1){
            prefs.edit().putStringSet(subject+eventNumber, mySet2).apply();
        }
        else{
            prefs.edit().putStringSet(subject, mySet2).apply();
        }
        DebugLog.logInfo("setListMap", "finished");
    }
    public List<Map<String, Object>> getMapList (String subject, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber", "");
        Set<String> mySet2 = new HashSet<>();
        // Read with subject+eventNumber, and with the bare key when the event number is at most
        // one character, as saveStringSet and saveMapList store it.
        mySet2 = prefs.getStringSet(subject+eventNumber, mySet2);
        if (eventNumber.length()<=1){
            mySet2 = prefs.getStringSet(subject, mySet2);
        }
        List<Map<String, Object>> myMapList = new ArrayList<>();
        // The set has no order, so the list order can differ between calls.
        for (Object one : mySet2) {
            // Gson turns JSON numbers in an Object map into Double, so a stored 3 comes back as
            // 3.0.
            myMapList.add((HashMap<String, Object>) new Gson().fromJson(one.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType()));
        }
        return myMapList;
    }
//returns just the list
    public List<String> getStringList (String subject, Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber", "");
        Set<String> myset = new HashSet<>();
        myset = prefs.getStringSet(subject+eventNumber, myset);
        // Same key rule as getMapList: with an eventNumber of at most one character, the bare key
        // is read.
        if (eventNumber.length()<=1){
            myset = prefs.getStringSet(subject, myset);
        }
        List<String> mylist = new ArrayList<>();
        // A new ArrayList is returned, so callers such as openActivityByName can change it without
        // touching the set held by SharedPreferences.
        mylist.addAll(myset);
        return mylist;
    }
    public HashMap<String, Object> getEventMap(String subject,Context context){
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber","");
        // Gson returns null for empty input, so a missing key gives null rather than an empty map.
        HashMap <String, Object> eventMap= (HashMap<String, Object>) new Gson().fromJson(prefs.getString(subject+eventNumber,""), new TypeToken<HashMap<String, Object>>() {
        }.getType());
        return eventMap;
    }
    /**
     * Joins the items with divider between them. For example, ["a","b"] with ", " gives "a, b",
     * and an empty list gives "".
     */
    public String joinEscaped(List<String> strings, String divider, int maxSize){
        String string="";
        for (int i=0; i<strings.size(); i++){
            // In these regexes \e is the escape character, and \W in the replacement is a literal
            // W, so any escape character in an item or in the divider becomes W.
            string+=(i>0 ? divider.replaceAll("\\e","\\W") : "")+strings.get(i).replaceAll("\\e","\\W");
        }
        return string;
    }
    public String formatRelativeDate(Date date, Context context){
        Date now = new Date();
        Calendar now_cal = Calendar.getInstance();
        Calendar date_cal = Calendar.getInstance();
        date_cal.setTime(date);
        now_cal.setTime(now);
        // The relative words are used only within the same calendar year. If today is day 1 and
        // the date is the last day of the year before, the years differ and the full date is
        // printed.
        if(date_cal.get(Calendar.YEAR) == now_cal.get(Calendar.YEAR)
                && date_cal.get(Calendar.DAY_OF_YEAR) >= now_cal.get(Calendar.DAY_OF_YEAR)-1
                && date_cal.get(Calendar.DAY_OF_YEAR) <= now_cal.get(Calendar.DAY_OF_YEAR)+1){
            if (date_cal.get(Calendar.DAY_OF_YEAR) == now_cal.get(Calendar.DAY_OF_YEAR)){
                return (context.getString(R.string.Today));
            }
            else if (date_cal.get(Calendar.DAY_OF_YEAR) == now_cal.get(Calendar.DAY_OF_YEAR)-1){
                return (context.getString(R.string.Yesterday));
            }
            else if (date_cal.get(Calendar.DAY_OF_YEAR) == now_cal.get(Calendar.DAY_OF_YEAR)+1){
                return (context.getString(R.string.Tomorrow));
            }
        }
        // The full form spells out the weekday and month in the app language returned by
        // getLanguage.
        SimpleDateFormat format=new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale (getLanguage(context)));
        return format.format(date);
    }
    public String buildToken(List<String> details, int myEventId) {
        String token = "";
        for (int i = 0; i < details.size(); i++) {
            // Each detail is added after a '/', so ["a","b"] appends "/a/b" to the fixed prefix,
            // and an empty list appends nothing.
            token += ("/" + details.get(i));
        }
        return "1PMBzksKLV5SvsZ2w+IXbxwOlVKR2SKNYNcTTPLM5NwmkYrfyR63QLMeHvo0L6AW5tuUqBSRrli7/C6g" + token;
    }

//code for  scheduling a local notification
    public void scheduleNotification(String text1, String text2, int secondsLater, Date date, String identifier, Context context) {
        // When notifications are disabled for this event, it returns before the counter is
        // touched.
        if (getEventString("notificationsEnabled", context).equals("disabled")) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber", "");
        // Each call takes the next value of a global counter as the PendingIntent request code.
        // That code is saved under notificationNumberFor + identifier so cancelNotification can
        // rebuild a matching PendingIntent. Scheduling the same identifier again gets a new code,
        // and the saved code then points to the newest alarm. The counter advances even when the
        // time below turns out to be past.
        int notificationNumber = prefs.getInt("notificationNumber", 0);
        prefs.edit().putInt("notificationNumber", notificationNumber + 1).apply();
        if (eventNumber.length()>1){
        prefs.edit().putInt("notificationNumberFor"+identifier+eventNumber, notificationNumber).apply();
        }
        else{
            prefs.edit().putInt("notificationNumberFor"+identifier, notificationNumber).apply();
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar tc2 = Calendar.getInstance();
        // The day comes from date, or from now plus secondsLater. The hour and minute are then
        // overwritten, so at 15:30 with secondsLater 86400 and the default time, the alarm is set
        // for 10:00 the next day.
        if(date == null){
            tc2.add(Calendar.SECOND, secondsLater);
        }else{
            tc2.setTimeInMillis(date.getTime());
        }
        int hour = 10;
        int minute = 0;
        // The setting is expected as "HH:mm", so "18:45" gives 18 and 45. A value without ':'
        // throws here.
        if (getEventString("notificationsTime", context).length()>0){
            hour = Integer.parseInt(getEventString("notificationsTime",context).split("\\:")[0]);
            minute = Integer.parseInt(getEventString("notificationsTime",context).split("\\:")[1]);
        }
        tc2.set(Calendar.HOUR_OF_DAY, hour);
        tc2.set(Calendar.MINUTE, minute);
        // Only future times are scheduled. A past time sets no alarm and does not record the
        // identifier.
        if (tc2.getTimeInMillis()-(new Date()).getTime()>0) {
            DebugLog.logInfo("commonVoids", "schedule");
            Intent intent = new Intent(context, MyNotificationPublisher.class);
            intent.putExtra("title", text1);
            intent.putExtra("message", text2);
            intent.putExtra("identifier", identifier);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                PendingIntent alarmIntent2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Alarms are told apart by the request code and the intent's component, not by
                    // the extras, so every call's own code keeps the alarms from replacing each
                    // other.
                    alarmIntent2 = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent2 = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                DebugLog.logInfo("scheduleNotification", text2 + " " + tc2.get(Calendar.YEAR) + "-" + tc2.get(Calendar.MONTH) + "-" + tc2.get(Calendar.DAY_OF_MONTH) + " " + tc2.get(Calendar.HOUR_OF_DAY) + ":" + tc2.get(Calendar.MINUTE));
                // Cancelling first clears any alarm already set with an equal PendingIntent before
                // the new time is set.
                alarmManager.cancel(alarmIntent2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 the alarm also fires in Doze; on API 19 to 22 setExact keeps the
                    // time exact.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, tc2.getTimeInMillis(), alarmIntent2);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, tc2.getTimeInMillis(), alarmIntent2);
                } else {
                    //  android 4.3 or earlier
                    alarmManager.set(AlarmManager.RTC_WAKEUP, tc2.getTimeInMillis(), alarmIntent2);
                }
                if (eventNumber.length()>1){
                    // The identifier joins the set of scheduled notifications, with the same
                    // event-suffix rule as getStringList, and duplicates collapse.
                    Set<String> notifications = prefs.getStringSet("scheduledNotifications"+eventNumber, new HashSet<String>());
                    List<String> notificationsAr= new ArrayList<>();
                    notificationsAr.addAll(notifications);
                    notificationsAr.add(identifier);
                    Set<String> notifications2 = new HashSet<>();
                    notifications2.addAll(notificationsAr);
                    prefs.edit().putStringSet("scheduledNotifications"+eventNumber, notifications2).apply();
                }
                else{
                    Set<String> notifications = prefs.getStringSet("scheduledNotifications", new HashSet<String>());
                    List<String> notificationsAr= new ArrayList<>();
                    notificationsAr.addAll(notifications);
                    notificationsAr.add(identifier);
                    Set<String> notifications2 = new HashSet<>();
                    notifications2.addAll(notificationsAr);
                    prefs.edit().putStringSet("scheduledNotifications", notifications2).apply();
                }
            } catch (Exception e) {
                DebugLog.logInfo("commonVoids", "alarm exception:" + e);
            }
        }
    }

    /**
     * Builds a long, vertically centred toast from the toastview layout with the success icon. The
     * toast is built on the application context, so it holds no reference to an activity.
     */
    public void showSuccessToast(String text, Context context){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        View toastView = inflater.inflate(R.layout.toastview, null);
        ImageView iv = (ImageView) toastView.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.toastsuccess);
        TextView tv = (TextView) toastView.findViewById(R.id.text);
        tv.setText(text);

        Toast toastSuccess = new Toast(context.getApplicationContext());
        toastSuccess.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastSuccess.setDuration(Toast.LENGTH_LONG);
        toastSuccess.setView(toastView);
        toastSuccess.show();
    }
    /**
     * Same toast layout as showSuccessToast, with the alert icon.
     */
    public void showAlertToast(String text, Context context){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        View toastView = inflater.inflate(R.layout.toastview, null);
        ImageView iv = (ImageView) toastView.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.toastalert);
        TextView tv = (TextView) toastView.findViewById(R.id.text);
        tv.setText(text);

        Toast toastAlert = new Toast(context.getApplicationContext());
        toastAlert.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastAlert.setDuration(Toast.LENGTH_LONG);
        toastAlert.setView(toastView);
        toastAlert.show();
    }
    /**
     * Same toast layout as showSuccessToast, with the error icon.
     */
    public void showErrorToast(String text, Context context){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        View toastView = inflater.inflate(R.layout.toastview, null);
        ImageView iv = (ImageView) toastView.findViewById(R.id.icon);
        TextView tv = (TextView) toastView.findViewById(R.id.text);
        iv.setImageResource(R.drawable.toasterror);
        tv.setText(text);

        Toast toastError = new Toast(context.getApplicationContext());
        toastError.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastError.setDuration(Toast.LENGTH_LONG);
        toastError.setView(toastView);
        toastError.show();
    }
    public void showEmailError(Context context){
        // The texts go in pickLocalizedString's order: Spanish, English, Portuguese, French,
        // German, Russian.
        showLocalizedErrorToast("No se puede enviar el correo electrónico","Unable to send the email", "Não é possível enviar email", "Impossible d'envoyer un e-mail", "Es ist unmöglich, die E-Mail abzusenden", "Невозможно отправить имейл", context);
    }
    public void showLocalizedErrorToast(String textEs, String textEn, String textPt,String textFr,String textGe,String textRu, Context context){
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        View toastView = inflater.inflate(R.layout.toastview, null);
        ImageView iv = (ImageView) toastView.findViewById(R.id.icon);
        TextView tv = (TextView) toastView.findViewById(R.id.text);

        iv.setImageResource(R.drawable.toasterror);// show error
        tv.setText(pickLocalizedString(textEs, textEn, textPt, textFr,textGe, textRu, context));

        Toast completedToast = new Toast(context.getApplicationContext());
        completedToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        completedToast.setDuration(Toast.LENGTH_LONG);
        completedToast.setView(toastView);
        completedToast.show();
    }
    /**
     * Any result other than SUCCESS, such as a version that needs an update, counts as
     * unavailable.
     */
    public static boolean isPlayServicesAvailable(Context context){
        if (context==null){
            return false;
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

    public void showImageUploadError(Context context) {
        showErrorToast(context.getString(R.string.Image_uploading_error), context);
    }

    public void showNetworkError(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        View toastView = inflater.inflate(R.layout.toastview, null);
        ImageView iv = (ImageView) toastView.findViewById(R.id.icon);
        TextView tv = (TextView) toastView.findViewById(R.id.text);
        // No icon is set here, so the toast shows whatever icon the toastview layout defines.
        tv.setText(pickLocalizedString("No hay conexión","Bad network connection", "Falha na conexão", "Mauvaise connexion réseau","Schlechte Netzwerkverbindung", "Нет соединения", context));

        Toast completedToast = new Toast(context.getApplicationContext());
        completedToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        completedToast.setDuration(Toast.LENGTH_LONG);
        completedToast.setView(toastView);
        completedToast.show();
    }
    public void showAuthError(Context context) {
        showErrorToast(context.getString(R.string.Error__try_again), context);
    }
    public void showSuccessMessage(Context context) {
        showSuccessToast(context.getString(R.string.Successfully), context);
    }

    public void showChooseImageError(Context context) {
        showAlertToast(context.getString(R.string.First_choose_an_image_to_upload), context);
    }
    public void forceGarbageCollection(){
        // These calls only ask the VM to collect; they do not guarantee that memory is freed.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
    /**
     * Parses with the caller's NumberFormat, so with Locale.GERMANY "1.234,5" gives 1234.5.
     * NumberFormat also accepts a leading number, so "12abc" gives 12. Any failure, including a
     * null string, gives 0.
     */
    public double parseDouble(String str,NumberFormat nf){
        double number=0.0;
                try {
                    number = nf.parse(str).doubleValue();
                } catch (Exception e) {
                    number=0;
                }
        return number;
    }
    /**
     * Only ParseException becomes 0; a null string throws NullPointerException to the caller.
     */
    public Double parseDoubleOrZero(String str,NumberFormat nf){
        try {
            return nf.parse(str).doubleValue();
        }catch (ParseException ex){
            return 0D;
        }
    }
    /**
     * Keeps an event-scoped counter under "Analytics_" + event and publishes the new count as a
     * user property. No analytics event is logged. The read after the write sees the new value
     * because apply updates memory at once.
     */
    public void logEvent(String event, FirebaseAnalytics mFirebaseAnalytics, Context context){
        putEventInt("Analytics_"+event,getEventInt("Analytics_"+event, context)+1,context);
        mFirebaseAnalytics.setUserProperty(event, String.valueOf(getEventInt("Analytics_"+event, context)));
    }
    /**
     * Logs the event event + "_open" and keeps a counter and user property for it, as logEvent
     * does.
     */
    public void logScreenOpen(String event, FirebaseAnalytics mFirebaseAnalytics, Context context){
        mFirebaseAnalytics.logEvent(event+"_open", null);
        putEventInt("Analytics_"+event+"_open",getEventInt("Analytics_"+event+"_open",context)+1,context);
        mFirebaseAnalytics.setUserProperty(event+"_open", String.valueOf(
                getEventInt("Analytics_"+event+"_open", context)));
    }

    //locale of the current resource configuration
    public Locale getLocale(Context context){
        // From API 24 the configuration holds a locale list, and its first entry is used.
        if (Build.VERSION.SDK_INT >= 24) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        else{
            return context.getResources().getConfiguration().locale;
        }
    }
    public void openFacebook(String url, Context context){
        String urlToOpen =url;
        if (url.contains("https://www.facebook.com/")){
            urlToOpen = Arrays.asList(url.split("https://www.facebook.com/")).get(1);
        }else
        if (url.contains("@")){
            urlToOpen = Arrays.asList(url.split("@")).get(1);
        }
        try {
            // A disabled app is turned into an exception on purpose, and a missing app makes
            // getApplicationInfo throw, so both reach the fallback below.
            if (!context.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                throw new Exception("Facebook is disabled");
            }
            int versionCode = context.getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            String urlLink ="fb://" + urlToOpen;
            if (versionCode >= 3002850) {
                //newer versions of fb app
                urlLink="fb://facewebmodal/f?href="+"https://www.facebook.com/"+urlToOpen;
            }
            DebugLog.logInfo("facebook","url:"+urlLink);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLink)));
        } catch (Exception e) {
            //normal web url
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The fallback uses the original url, so an "@name" input has no scheme and its
                // failure is only logged.
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }catch (Exception f){
                DebugLog.logInfo("facebook link", "e:"+f);
            }
        }
    }
    public void openInstagram (String url,Context context){
        String urlToOpen ="";

        if (url.contains("https://www.instagram.com/")) {
            urlToOpen = Arrays.asList(url.split("https://www.instagram.com/")).get(1);
            List<String> queryList = Arrays.asList(urlToOpen.split("/"));
            urlToOpen=queryList.get(0);
        } else if (url.contains("@")) {
            urlToOpen = Arrays.asList(url.split("@")).get(1);
        }
        else{
            urlToOpen=url;
        }
        try {
            // getPackageInfo throws when the app is absent, which sends control to the browser
            // fallback.
            context.getPackageManager().getPackageInfo("com.instagram.android", 0);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage("com.instagram.android");
            intent.setData(Uri.parse("https://instagram.com/_u/"+urlToOpen));
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.logInfo("instagram","exc:"+e);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("https://instagram.com/" + urlToOpen));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    /**
     * Marks the app as rated before anything is opened. The Play Store activity is targeted
     * directly when it handles the market URI. Otherwise a generic market intent is tried, and the
     * web store page is opened if no app handles that.
     */
    public void rateApp(final Context context) {
        putEventInt("appRated",1, context);
        String packageName =context.getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
        boolean marketFound = false;
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp: otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK together with RESET_TASK_IF_NEEDED and CLEAR_TOP opens the store page
                // in the store's own task, not on top of this app's task.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;
            }
        }

//default
        if (!marketFound) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="+packageName)));
            }
        }


    }
    /**
     * Starts a screen from its package folder and class name, and records "folder;;;name" in
     * activitiesList on success. The list is saved as a set, so order and duplicates are lost. If
     * the class is missing, chosenClass stays null and building or starting the intent throws, so
     * the outer catch shows a dialog that offers an update.
     */
    public void openActivityByName(String activityFolder, String activityName, Context context) {
        List<String> activitiesList=getStringList("activitiesList", context);
        try {
            Class chosenClass = null;
            try {
                chosenClass = Class.forName("com.mivedor.wedding.planner.organizer."+activityFolder+"."+activityName);

            } catch (ClassNotFoundException e) {
                DebugLog.logInfo("presentActivity", "class exc: "+e);
            }
            context.startActivity(new Intent(context, chosenClass));
            activitiesList.add(activityFolder+";;;"+activityName);
            saveStringSet("activitiesList",activitiesList, context);
        } catch (Exception e) {
            DebugLog.logInfo("CV","can not open activity: "+e);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
            builder.setTitle(pickLocalizedString("Actualizar","Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", context));
            builder.setMessage(pickLocalizedString("Para abrir esta sección, es necesario actualizar la app",
                    "To open this section please update the app", "Para abrir esta seção, você precisa atualizar o aplicativo", "Actualisez l'application pour accéder à cette section", "Um diesen Abschnitt zu öffnen, muss man die App aktualisieren", "Чтобы открыть этот раздел, необходимо обновить приложение", context));
            builder.setCancelable(false);
            builder.setNegativeButton(pickLocalizedString("Cancelar","Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            builder.setPositiveButton(pickLocalizedString("Actualizar","Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", context), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e2) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                }
            });
            AlertDialog ratedialog = builder.create();
            ratedialog.show();
            //drop the entry if it was added before the failure
            if (activitiesList!=null && activitiesList.size()>0) {
                if (activitiesList.get(activitiesList.size() - 1).equals(activityFolder + ";;;" + activityName)) {
                    activitiesList.remove(activitiesList.size() - 1);
                    saveStringSet("activitiesList", activitiesList, context);
                }
            }
        }
    }

    /**
     * Rebuilds the PendingIntent that scheduleNotification made, using the request code saved for
     * this identifier, cancels its alarm, and removes the identifier from the scheduled list. The
     * extras do not matter for matching, so only the identifier is put back.
     */
    public void cancelNotification(String identifier,Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber", "");
        int notificationNumber=0;
        // The test here is length>1, as scheduleNotification stores the per-event key only for
        // length>1.
        if (eventNumber.length()>1) {
            notificationNumber = prefs.getInt("notificationNumberFor" + identifier + eventNumber, 0);
        }
        else{
            notificationNumber = prefs.getInt("notificationNumberFor"+identifier, 0);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MyNotificationPublisher.class);
        intent.putExtra("identifier", identifier);
        DebugLog.logInfo("commonVoids","cancel"+identifier);
        PendingIntent alarmIntent2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmIntent2 = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            alarmIntent2 = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        try {
            alarmManager.cancel(alarmIntent2);
            // The list is read and saved through getStringList and saveStringSet, which use the
            // same key rule as scheduleNotification.
            List<String> notifications= getStringList("scheduledNotifications",context);
            if (notifications.contains(identifier)) {
                notifications.remove(identifier);
            }

            saveStringSet("scheduledNotifications",notifications, context);
        }catch (Exception e){
            DebugLog.logInfo("cancelNotification","e:"+e);

        }

    }
    /**
     * Called when the battery-optimization request returns: once the app is exempt, notifications
     * count as enabled and the screen is rebuilt to show it.
     */
    public void onBatteryOptimizationResult(Activity activity){
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The version test comes first, so isIgnoringBatteryOptimizations is called only on API 23
        // and later, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            putEventString("notificationsEnabled", "enabled", activity);
            activity.recreate();
        }
    }
    public void askForNotifications(Context context){
        if (context != null) {
            // The flag is set before the dialog shows, so choosing "Next time" also counts as
            // having asked.
            putEventInt("askedForNotifications",1, context);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
            builder.setTitle(R.string.Set_up_notifications);
            builder.setMessage(R.string.Set_up_notifications_so_you_don_t_miss_important_wedding_reminders);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.Next_time, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setPositiveButton(R.string.Set_up_notifications, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    putEventInt("askedForNotifications",1, context);
                    Intent intent = new Intent();
                    // API 26 and later use the public notification-settings action. API 21 to 25
                    // use the same action string with package and uid extras. Older versions open
                    // the app details screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", context.getPackageName());
                        intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    } else {
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                    }
                    context.startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * The Settings button opens this app's details screen, where permissions can be changed;
     * Cancel only closes the dialog.
     */
    public void showPhotoPermissionDialog (final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setTitle(R.string.No_access_to_photos);
        builder.setMessage(R.string.To_permit_access_press_Settings_button);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Settings_phone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * The button roles are swapped on purpose: the positive button says Cancel and does nothing,
     * and the negative button says Exit and finishes the screen. context must be an Activity, or
     * the cast throws when Exit is pressed.
     */
    public void showExitDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setTitle(R.string.Exit);
        builder.setMessage(R.string.Are_you_sure_you_want_to_exit_without_saving_the_changes_);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { }
        });
        builder.setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((Activity)context).finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after show, so this must come after it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.argb(255, 251,0,73));
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) {
            // When nothing has focus, a new View that is not attached to any window is used; its
            // window token is null.
            focusedView = new View(activity);
        }

        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    /**
     * Returns the bitmap as it is when either side is smaller than its maximum. Otherwise it
     * scales by the longer side and keeps the aspect ratio. A 2000 × 1000 image with maxWidth 800
     * gives 800 × 400, and a 1000 × 2000 image with maxHeight 600 gives 300 × 600. Note the order
     * of the parameters: height comes before width.
     */
    public Bitmap scaleBitmapToFit(Bitmap bitmap, int maxHeight, int maxWidth) {
        //if bitmap is smaller than the rectangle required, return this bitmap and consider to draw it with centered gravity
        if (bitmap.getHeight() < maxHeight || bitmap.getWidth() < maxWidth) {
            return bitmap;
        } else {
            float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            if (aspectRatio > 1) {//landscape picture
//fit it to view width
                return Bitmap.createScaledBitmap(bitmap, maxWidth, Math.round(maxWidth / aspectRatio), true);
            } else if (aspectRatio < 1) {//portrait picture
                return Bitmap.createScaledBitmap(bitmap, Math.round(maxHeight * aspectRatio), maxHeight, true);
            } else {//square image
                // A square source takes both maximums, so it stretches when maxWidth and maxHeight
                // differ.
                return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            }
        }
    }
    public Bitmap scaleBitmap(Bitmap bitmap, int maxHeight, int maxWidth) {
        // Scales to exactly maxWidth × maxHeight without keeping the aspect ratio, with filtering
        // on.
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    /** What findPlace gives back, on the UI thread. */
    public interface PlaceAnswer {
        /**
         * The list can be null or empty when nothing matched; when not empty it holds at most one
         * address.
         */
        void onFound(List<Address> addresses);

        void onError(IOException e);
    }

    /**
     * Looks up the first place with this name. The geocoder can wait on the network, so it runs
     * in the background, one lookup after another, and the answer is given on the activity's UI
     * thread in the order the lookups were asked for.
     */
    public void findPlace(final Activity activity, final Geocoder geocoder, final String name, final PlaceAnswer answer) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for at most one result.
                    final List<Address> addresses = geocoder.getFromLocationName(name, 1);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            answer.onFound(addresses);
                        }
                    });
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            answer.onError(e);
                        }
                    });
                }
            }
        });
    }
}
