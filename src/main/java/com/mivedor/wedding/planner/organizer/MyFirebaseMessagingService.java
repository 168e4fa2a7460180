/*
 * Turns incoming push messages into a high-priority notification that opens the Tabs screen, and
 * receives refreshed messaging tokens. onMessageReceived builds a PendingIntent and a
 * NotificationCompat builder bound to a fixed channel id, registers that channel on Android 8 and
 * later, and posts the notification under id 0. onNewToken passes the token to
 * sendRegistrationToServer and then logs it through DebugLog, which writes only when debug logging
 * is enabled.
 */
package com.mivedor.wedding.planner.organizer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mivedor.wedding.planner.organizer.Tabs.Tabs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //You will get your message in here.
        super.onMessageReceived(remoteMessage);

        Intent intent = new Intent(this, Tabs.class);

        // If Tabs is already in the task, the activities above it are cleared instead of stacking
        // a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = null;
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_ONE_SHOT, which lets
        // the intent fire just once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        // The channel id must match the one registered below. getNotification() is null for
        // data-only messages, and then getBody() throws here.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.mivedor.wedding.planner.organizer.channelId")
                .setSmallIcon(R.drawable.ic_push)
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setColor(Color.argb(255, 238, 79, 119))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(7)
                .setOnlyAlertOnce(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating one whose id already exists doesn't change its
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the NotificationChannel
            CharSequence name = "Important notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("com.mivedor.wedding.planner.organizer.channelId", name, importance);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(mChannel);

        }

        // The fixed id 0 makes each push replace the previous notification, including those posted
        // with id 0 by MyNotificationPublisher.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());


    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
        DebugLog.logDebug("MyFirebaseMsgService", "Refreshed token: " + token);
    }

    private void sendRegistrationToServer(String token) {
        // Intentionally empty.
    }

}
