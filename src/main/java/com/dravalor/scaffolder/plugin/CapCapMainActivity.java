/*
 * Launches the Cordova web app and, on Android 8.0 and later, registers the four notification
 * channels that CapCapFirebaseMessagingService posts to, each with its own raw sound resource.
 * onCreate creates the channels before loading the start page. It also moves the task to the
 * background when the launching intent asks for that.
 */
package com.dravalor.scaffolder.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class CapCapMainActivity extends CordovaActivity
{

    /**
     * These must stay equal to the ids in CapCapFirebaseMessagingService, which picks one of them
     * for each message according to its color.
     */
    private static final String CHANNEL_1_ID = "notification_channel_1";
    private static final String CHANNEL_2_ID = "notification_channel_2";
    private static final String CHANNEL_3_ID = "notification_channel_3";

    private static final String CHANNEL_DEFAULT_ID = "default_notification_channel";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // NotificationChannel exists only from API 26, hence this guard and the @RequiresApi on
        // the method.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannels();
        }

        //to be able to start application on background start
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extra reads as false, so a normal launch stays in the foreground.
            boolean startInBackground = bundle.getBoolean("cdvStartInBackground", false);
            if (startInBackground) {
                // moveTaskToBack(true) sends the whole task behind other apps; the activity keeps
                // running and still loads the page below.
                moveTaskToBack(true);
            }
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    /**
     * Registers all four channels in one call. Creating a channel whose id already exists does not
     * change its sound, so these sound URIs take effect only the first time each id is created on
     * a device.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannels(){

        // All four channels use IMPORTANCE_HIGH, so they differ only in name and sound.
        NotificationChannel notificationChannel1 = new NotificationChannel(
                CHANNEL_1_ID,
                "Low priority channel",
                NotificationManager.IMPORTANCE_HIGH
        );

        NotificationChannel notificationChannel2 = new NotificationChannel(
                CHANNEL_2_ID,
                "Medium priority channel",
                NotificationManager.IMPORTANCE_HIGH
        );

        NotificationChannel notificationChannel3 = new NotificationChannel(
                CHANNEL_3_ID,
                "High priority channel",
                NotificationManager.IMPORTANCE_HIGH
        );

        NotificationChannel notificationChannelDefault = new NotificationChannel(
                CHANNEL_DEFAULT_ID,
                "Default CapCap channel",
                NotificationManager.IMPORTANCE_HIGH
        );

        // Channel 1 gets info, channel 2 alarm_medium and channel 3 alarm_long, matching the
        // sounds the service picks for the low, medium and high colors; the default channel reuses
        // info.
        Uri notificationSound1 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + getApplicationContext().getPackageName() + "/raw/info");
        Uri notificationSound2 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + getApplicationContext().getPackageName() + "/raw/alarm_medium");
        Uri notificationSound3 = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + getApplicationContext().getPackageName() + "/raw/alarm_long");
        Uri notificationSoundDefault = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + getApplicationContext().getPackageName() + "/raw/info");

        // USAGE_NOTIFICATION marks the channel sounds as notification audio rather than media or
        // alarms.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        notificationChannel1.setSound(notificationSound1,audioAttributes);
        // Vibration is enabled per channel because on Android 8.0+ the setVibrate pattern on the
        // builder in the service does not apply.
        notificationChannel1.enableVibration(true);
        notificationChannel2.setSound(notificationSound2,audioAttributes);
        notificationChannel2.enableVibration(true);
        notificationChannel3.setSound(notificationSound3,audioAttributes);
        notificationChannel3.enableVibration(true);
        notificationChannelDefault.setSound(notificationSoundDefault,audioAttributes);
        notificationChannelDefault.enableVibration(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        List<NotificationChannel> channelList = new ArrayList<>();
        channelList.add(notificationChannel1);
        channelList.add(notificationChannel2);
        channelList.add(notificationChannel3);
        channelList.add(notificationChannelDefault);
        notificationManager.createNotificationChannels(channelList);
    }

}
