/*
 * Turns an incoming Firebase Cloud Messaging message into a system notification that opens the
 * main tab activity when tapped. onMessageReceived logs the sender and any data payload, then
 * reads the "enable_push_noti" flag from the "MyPreferences" shared preferences. If the message
 * has a notification part, it builds a notification from that part's title and body on channel
 * CHANNEL_ID and posts it under NOTIFICATION_ID.
 */
package com.jalrato.app.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrato.app.ProteiniTabActivity;
import com.jalrato.app.R;

public class PushNotificationService extends FirebaseMessagingService {

    private static final String TAG = PushNotificationService.class.getName();
    /**
     * On Android 8 and later a notification appears only if a channel with this id has been
     * registered.
     */
    public static final String CHANNEL_ID = "101";
    /**
     * Every message is posted with the same id, so a new notification replaces the one still
     * showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 101;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Defaults to false when the key is absent; the value is only logged here and does not
        // decide whether the notification below is shown.
        boolean notis_enabled = prefs.getBoolean("enable_push_noti",false);
        Log.d(TAG, "NOTIS ENABLED: " + notis_enabled);
        // Data-only messages have no notification part and produce no notification.
        if (remoteMessage.getNotification() != null) {

            Intent resultIntent = new Intent(this, ProteiniTabActivity.class);
            // NEW_TASK is required to start an activity from a service context; with CLEAR_TASK, a
            // tap replaces any existing task with a fresh ProteiniTabActivity.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    resultIntent,
                    0
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_logotip_bel)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_logotip_bel))
                    .setColor(Color.WHITE)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(NOTIFICATION_ID, builder.build());


        }
    }
}
