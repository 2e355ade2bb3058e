/*
 * Receives Firebase Cloud Messaging events. For each incoming message, its data pairs are copied
 * into a map flagged as not tapped and passed to FCMPlugin, and each new registration token is
 * passed to FCMPlugin as well. When a message also carries a notification payload,
 * sendNotification builds a system notification. The payload's color string chooses its sound and
 * channel, and tapping it opens FCMPluginActivity with the data pairs as extras. The channel ids
 * must match the ones CapCapMainActivity registers on Android 8.0 and later.
 */
package com.dravalor.scaffolder.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class CapCapFirebaseMessagingService extends FirebaseMessagingService {
        private static final String TAG = "FCMPlugin";

        /**
         * These are compared with String.equals, so the match is exact: an upper-case "#FF0000"
         * does not match and falls through to the default sound and channel.
         */
        private static final String LOW_PRIORITY_COLOR = "#00ff00";
        private static final String MEDIUM_PRIORITY_COLOR = "#ffff00";
        private static final String HIGH_PRIORITY_COLOR = "#ff0000";

        /**
         * These must stay equal to the ids in CapCapMainActivity, because on Android 8.0+ a
         * notification posted to an id with no registered channel is not shown.
         */
        private static final String CHANNEL_1_ID = "notification_channel_1";
        private static final String CHANNEL_2_ID = "notification_channel_2";
        private static final String CHANNEL_3_ID = "notification_channel_3";

        private static final String CHANNEL_DEFAULT_ID = "default_notification_channel";

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
                Log.d(TAG, "==> MyFirebaseMessagingService onMessageReceived");

                if(remoteMessage.getNotification() != null) {
                        Log.d(TAG, "\tNotification Title: " + remoteMessage.getNotification().getTitle());
                        Log.d(TAG, "\tNotification Message: " + remoteMessage.getNotification().getBody());
                }

                // wasTapped is put before the loop, so if the sender includes a data key named
                // wasTapped, its value overwrites this false.
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("wasTapped", false);
                for (String key : remoteMessage.getData().keySet()) {
                        Object value = remoteMessage.getData().get(key);
                        Log.d(TAG, "\tKey: " + key + " Value: " + value);
                        data.put(key, value);
                }

                Log.d(TAG, "\tNotification Data: " + data.toString());
                // The payload is forwarded for every message, with or without a notification part;
                // only messages that have one go on to sendNotification below.
                FCMPlugin.sendPushPayload( data );
                if(remoteMessage.getNotification() != null) {
                        sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(),remoteMessage);
                }
        }

        @Override
        public void onNewToken(String token) {
                super.onNewToken(token);
                Log.e("NEW_TOKEN",token);
                Log.d(TAG, "Refreshed token: " + token);
                // Each refreshed token is handed on so the plugin side can pick up the new value.
                FCMPlugin.sendTokenRefresh(token);
        }

        /**
         * Requires remoteMessage.getNotification() to be non-null, which onMessageReceived checks
         * before calling.
         */
        private void sendNotification(String messageTitle,String messageBody, RemoteMessage remoteMessage) {

                Intent intent = new Intent(this, FCMPluginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                for (String key : remoteMessage.getData().keySet()) {
                        intent.putExtra(key, remoteMessage.getData().get(key).toString());
                }
                // Request code 0 and FLAG_UPDATE_CURRENT make all these notifications share one
                // PendingIntent whose extras are replaced by the latest message's data.
                // FLAG_ONE_SHOT lets it fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                Uri notificationSound;
                String channelId;

                //pick notification sound and channel by notification color
                String color = remoteMessage.getNotification().getColor();
                // For example, color "#ffff00" gives the alarm_medium sound and
                // notification_channel_2, while a null or unknown color gives the info sound and
                // the default channel.
                if (LOW_PRIORITY_COLOR.equals(color)){
                        notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getApplicationContext().getPackageName() + "/raw/info");
                        channelId = CHANNEL_1_ID;
                }else if (MEDIUM_PRIORITY_COLOR.equals(color)){
                        notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getApplicationContext().getPackageName() + "/raw/alarm_medium");
                        channelId = CHANNEL_2_ID;
                }else if (HIGH_PRIORITY_COLOR.equals(color)){
                        notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getApplicationContext().getPackageName() + "/raw/alarm_long");
                        channelId = CHANNEL_3_ID;
                }else{
                        //default sound for caps without color information
                        notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + getApplicationContext().getPackageName() + "/raw/info");
                        channelId = CHANNEL_DEFAULT_ID;
                }

                // The pattern {100,1000} waits 100 ms and then vibrates for 1000 ms. On Android
                // 8.0+ the channel's own vibration setting applies instead.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[] {100,1000});

                // From Android 8.0 the channel's sound is used and the builder's sound is ignored,
                // so the sound is set on the builder only for older versions.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                        notificationBuilder.setSmallIcon(getApplicationInfo().icon).setSound(notificationSound);
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Because the id is always 0, each new notification replaces the one still shown
                // instead of stacking beside it.
                notificationManager.notify(0, notificationBuilder.build());
        }

}
