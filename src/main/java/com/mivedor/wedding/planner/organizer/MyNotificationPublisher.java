/*
 * Posts a locally scheduled notification when its broadcast arrives and removes that notification
 * from the saved schedule. onReceive reads the title, message and identifier extras and deletes
 * the identifier from the scheduledNotifications string set in the "profile" preferences. That
 * set's key gets the eventNumber as a suffix when eventNumber is longer than one character, so
 * each such event keeps its own list. It then posts a notification whose tap opens the Password
 * screen with its parent back stack. Without extras or a title the broadcast is ignored.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;

import com.mivedor.wedding.planner.organizer.Password.Password;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyNotificationPublisher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both checks are needed: with no extras, or no title, nothing is removed from preferences
        // and nothing is posted.
        if (intent.getExtras() != null && intent.getExtras().getString("title") != null) {
            String title = intent.getExtras().getString("title");
            // Titles shorter than two characters, such as "" or "A", are replaced by "Weddi".
            if (title == null || title.length() < 2) {
                title = "Weddi";
            }
            String message = intent.getExtras().getString("message");
            String identifier = intent.getExtras().getString("identifier");

            SharedPreferences profileSharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
            String eventNumber = profileSharedPreferences.getString("eventNumber", "");
            // For example, "12" uses the key "scheduledNotifications12", while "" or "5" fall back
            // to the unsuffixed "scheduledNotifications".
            if (eventNumber.length() > 1) {
                // The set returned by getStringSet must not be modified, so it is copied into a
                // list, edited there, and written back as a new HashSet.
                Set<String> scheduledNotifications = profileSharedPreferences.getStringSet("scheduledNotifications" + eventNumber, new HashSet<>());
                List<String> arrayList = new ArrayList<>();
                arrayList.addAll(scheduledNotifications);
                // A set holds no duplicates, so at most one entry is removed; if the identifier is
                // absent or null, the same contents are written back.
                if (arrayList.contains(identifier))
                    arrayList.remove(identifier);
                Set<String> finalScheduledNotifications = new HashSet<>();
                finalScheduledNotifications.addAll(arrayList);
                // apply() saves asynchronously, so the write isn't finished when this method
                // returns.
                profileSharedPreferences.edit().putStringSet("scheduledNotifications" + eventNumber, finalScheduledNotifications).apply();
            } else {
                Set<String> scheduledNotifications = profileSharedPreferences.getStringSet("scheduledNotifications", new HashSet<>());
                List<String> arrayList = new ArrayList<>();
                arrayList.addAll(scheduledNotifications);
                if (arrayList.contains(identifier))
                    arrayList.remove(identifier);
                Set<String> finalScheduledNotifications = new HashSet<>();
                finalScheduledNotifications.addAll(arrayList);
                profileSharedPreferences.edit().putStringSet("scheduledNotifications", finalScheduledNotifications).apply();
            }

            Intent resultIntent = new Intent(context, Password.class);

            // addParentStack adds Password's declared parent activities, so Back from the opened
            // screen goes through them.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(Password.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = null;
            // Request code 0 is reused each time, so every notification from here shares one
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
            } else {
                resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // setColor needs API 21, so older versions take the plainer builder in the else
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Notification.Builder builder = new Notification.Builder(context);
                Notification notification = builder.setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.pushicon)
                        .setColor(Color.argb(255, 238, 79, 119))
                        .setContentIntent(resultPendingIntent)
                        .build();

                // If we have Android 8.0 (Oreo -> API 26) or later, then we have to tell Android we have a notification channel for the notifications
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Set the Notification Channel for the Notification Builder
                    builder.setChannelId("com.mivedor.wedding.planner.organizer.channelId");
                    // Rebuilt because the notification built above lacks the channel id, and on
                    // API 26 and later a notification needs one.
                    notification = builder.build();

                    // Create the NotificationChannel
                    CharSequence name = "Important notifications";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel("com.mivedor.wedding.planner.organizer.channelId", name, importance);

                    // Register the channel with the system. You can't change the importance
                    // or other notification behaviors after this.
                    mNotifyMgr.createNotificationChannel(mChannel);

                }

                // Id 0 makes this replace any earlier notification posted here or by the push
                // service with the same id.
                mNotifyMgr.notify(
                        0,
                        notification
                );
            } else {
                Notification notification = new Notification.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.pushicon)
                        .setContentIntent(resultPendingIntent)
                        .build();

                mNotifyMgr.notify(
                        0,
                        notification
                );
            }

            // Written only when debug logging is enabled.
            DebugLog.logInfo("NOTIFICATION", "notify");
        }
    }
}
