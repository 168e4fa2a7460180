/*
 * Home-screen widget provider that redraws each widget instance with a background picture and a
 * countdown text toward the stored wedding date. onUpdate hands every given widget id to
 * updateWidget, which rebuilds a RemoteViews from the countdown_widget layout on each call.
 * updateWidget loads widget.png from the app's private imageDir folder, derives the text from the
 * "weddingDate" event string read through CommonUtils, applies text and background colours from
 * CommonUtils settings, and pushes the result to AppWidgetManager. No state is kept between
 * updates, so each refresh reads everything again from storage.
 */
package com.mivedor.wedding.planner.organizer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CountdownWidget extends AppWidgetProvider
{

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[])
    {

        // One call per id, so each placed widget gets its own full rebuild.
        for(int appWidgetId: appWidgetIds)
        {

            updateWidget(context, appWidgetManager, appWidgetId);

        }

    }

    @Override
    public void onEnabled(Context context)
    {

    }

    @Override
    public void onDisabled(Context context)
    {

    }

    /**
     * Static and takes everything it needs as parameters, so it can run without a provider
     * instance.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Every path below replaces this value before its length is checked for the smaller text
        // size.
        String countdownString = context.getString(R.string.Countdown);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.countdown_widget);

        int color = Color.rgb(255, 0, 0);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(5);
        gradientDrawable.setStroke(2, color);

        //load the image and set it to background

        ContextWrapper cw = new ContextWrapper(context);

        // app's private imageDir directory
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        // widget image file
        File fileWidget = new File(directory,"widget.png");

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // decodeFile returns null when the file is missing or can't be decoded, which selects the
        // default drawable below.
        Bitmap widgetImageBitmap = BitmapFactory.decodeFile(fileWidget.getAbsolutePath(), opts);
        if (widgetImageBitmap == null) {
            views.setImageViewResource(R.id.widgetImageView, R.drawable.emptywidgetround);
        } else {
            views.setImageViewBitmap(R.id.widgetImageView, widgetImageBitmap);
        }

        CommonUtils commonUtils = new CommonUtils();
        // The stored value is parsed as epoch milliseconds, and an empty string means no date is
        // set; a non-numeric value makes Long.parseLong throw.
        if (commonUtils.getEventString("weddingDate", context).length() > 0) {
            Date weddingDate = new Date(Long.parseLong(commonUtils.getEventString("weddingDate", context)));
            Date currentDate = new Date();
            Long diffInMilliseconds = weddingDate.getTime() - currentDate.getTime();

            // toDays truncates toward zero: 60 hours ahead gives 2, 36 hours gives 1, and 20 hours
            // in the past gives 0.
            int daysLeft = (int) TimeUnit.MILLISECONDS.toDays(diffInMilliseconds);

            countdownString = "Wedding";
            // Two or more whole days left: for example, 2.5 days gives 2 and shows "2 days" in the
            // localized Days word.
            if (daysLeft > 1){
                views.setTextViewText(R.id.widgetText, daysLeft + " " + context.getResources().getString(R.string.Days).toLowerCase());
                countdownString = daysLeft + " " + context.getResources().getString(R.string.Days).toLowerCase();
            } else if (daysLeft >= 0) {
                // With 0 or 1 whole day left, only the day of year is compared, so a wedding 30
                // hours away on the next calendar day shows Tomorrow. On Dec 31 versus Jan 1 the
                // +1 test doesn't match and the day count is shown.
                Calendar weddingCalendar= Calendar.getInstance();
                Calendar currentCalendar= Calendar.getInstance();
                weddingCalendar.setTime(weddingDate);
                currentCalendar.setTime(currentDate);
                if(weddingCalendar.get(Calendar.DAY_OF_YEAR)==currentCalendar.get(Calendar.DAY_OF_YEAR)){
                    views.setTextViewText(R.id.widgetText, context.getResources().getString(R.string.Today));
                    countdownString = context.getResources().getString(R.string.Today);
                } else if (weddingCalendar.get(Calendar.DAY_OF_YEAR)==currentCalendar.get(Calendar.DAY_OF_YEAR)+1) {
                    views.setTextViewText(R.id.widgetText, context.getResources().getString(R.string.Tomorrow));
                    countdownString = context.getResources().getString(R.string.Tomorrow);
                } else {
                    views.setTextViewText(R.id.widgetText, daysLeft + " " + context.getResources().getString(R.string.Days).toLowerCase());
                    countdownString = daysLeft + " " + context.getResources().getString(R.string.Days).toLowerCase();
                }
            } else {
                // Reached once a full day has passed since the date; countdownString already holds
                // "Wedding" from above.
                views.setTextViewText(R.id.widgetText, "Wedding");
            }

        } else {
            // Without a stored date a fixed "300 days" text is shown.
            views.setTextViewText(R.id.widgetText, "300 " + context.getResources().getString(R.string.Days).toLowerCase());
            countdownString = "300 " + context.getResources().getString(R.string.Days).toLowerCase();
        }

        //2 for setting sp textSize
        if (countdownString.length() > 11)
            views.setTextViewTextSize(R.id.widgetText, 2, 14);
        // Stored colours carry no leading '#', so "FF0000" becomes "#FF0000"; an unparsable value
        // makes parseColor throw before the widget is updated.
        views.setTextColor(R.id.widgetText, Color.parseColor("#" + commonUtils.getColorSetting("countdownTextColor", context)));
        // The background colour is applied as a colour filter by calling setColorFilter on the
        // widget_background_image view.
        views.setInt(R.id.widget_background_image, "setColorFilter", Color.parseColor("#" + commonUtils.getColorSetting("countdownBackgroundColor", context)));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

}
