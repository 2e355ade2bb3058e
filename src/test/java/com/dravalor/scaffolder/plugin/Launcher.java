/*
 * Resolves the launcher activity through the package manager, builds it with Robolectric and
 * prints the URL its web view loaded. It also prints each notification channel's id, name, sound
 * and vibration flag. It asserts nothing and fails only if a lookup, class load or cast throws.
 */
package com.dravalor.scaffolder.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app on Robolectric (the host) as Android's launcher does, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity, before
        // anything is built.
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        System.out.println("Started " + start.getSimpleName() + "; its web view loaded "
                + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        // Lists only the channels the started activity created; if there are none, nothing is
        // printed.
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Channel " + channel.getId() + " \"" + channel.getName() + "\": sound "
                    + channel.getSound() + ", vibration " + channel.shouldVibrate());
        }
    }
}
