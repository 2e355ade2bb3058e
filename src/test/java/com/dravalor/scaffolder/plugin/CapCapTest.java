/*
 * Robolectric tests of the push path from message to page. start builds the main activity.
 * pageFinished drives the web view's client through a load, so the plugin learns that the page is
 * ready. deliver feeds a RemoteMessage into the messaging service. lastJs and lastPayload read the
 * script the web view last evaluated. Together they cover launch, channel setup, background start,
 * data-only and notification messages, queuing before load, token refresh, and taps on a
 * notification.
 */
package com.dravalor.scaffolder.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CapCapTest {
    private static final String PAGE = "https://localhost/index.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    private static CapCapMainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, which is the state the plugin
        // assertions expect.
        return Robolectric.buildActivity(CapCapMainActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        // Every helper and test finds the web view by view id 100.
        return activity.findViewById(100);
    }

    private static void pageFinished(Activity activity) {
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // Both callbacks are called in the order of a real load, so whatever the client does on
        // finish runs as it does in the app.
        client.onPageStarted(webView(activity), PAGE, null);
        client.onPageFinished(webView(activity), PAGE);
    }

    private static String lastJs(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    private static JSONObject lastPayload(Activity activity) throws Exception {
        String js = lastJs(activity);
        assertTrue(js, js.startsWith("FCMPlugin.onNotificationReceived("));
        // Takes the text between the first '(' and the closing ')' as JSON, so
        // FCMPlugin.onNotificationReceived({"order":"4"}) yields {"order":"4"}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    /** A message as Firebase hands it over: data keys, and with a title a notification part. */
    private static void deliver(String title, String color, String... data) {
        Bundle bundle = new Bundle();
        // The varargs are key/value pairs; an odd count throws when i + 1 runs past the end.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        if (title != null) {
            // The gcm.n keys give the bundle a notification part; without a title the message
            // carries data only.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", "body of " + title);
            bundle.putString("gcm.n.color", color);
        }
        // A fresh service is built for every delivery.
        Robolectric.setupService(CapCapFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private Intent tapIntent() {
        // Reads notification id 0 and unwraps the Intent its PendingIntent was made from.
        return shadowOf(shadowOf(notificationManager).getNotification(0).contentIntent).getSavedIntent();
    }

    @Test
    public void launcherStartLoadsPageAndPlugin() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CapCapMainActivity.class.getName(), launch.getComponent().getClassName());
        CapCapMainActivity activity = start(launch);
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        // The static plugin instance must be bound to this very activity.
        assertSame(activity, FCMPlugin.instance.cordova.getActivity());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startCreatesFourChannelsWithSounds() {
        start(new Intent());
        // Each channel id is paired with the raw sound resource expected for it; the loop also
        // checks that the resource exists.
        String[][] channels = {{"notification_channel_1", "info"}, {"notification_channel_2", "alarm_medium"},
                {"notification_channel_3", "alarm_long"}, {"default_notification_channel", "info"}};
        assertEquals(4, notificationManager.getNotificationChannels().size());
        for (String[] expected : channels) {
            NotificationChannel channel = notificationManager.getNotificationChannel(expected[0]);
            assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + expected[1]), channel.getSound());
            assertTrue(channel.shouldVibrate());
            assertNotEquals(0, app.getResources().getIdentifier(expected[1], "raw", app.getPackageName()));
        }
    }

    @Test
    public void startInBackgroundMovesTaskBackAndStillLoadsPage() {
        // Even when the task is moved to the back, the page must still be loaded.
        CapCapMainActivity activity = start(new Intent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void dataMessageReachesPageUntapped() throws Exception {
        CapCapMainActivity activity = start(new Intent());
        pageFinished(activity);
        deliver(null, null, "order", "4", "kind", "data");
        JSONObject payload = lastPayload(activity);
        assertFalse(payload.getBoolean("wasTapped"));
        assertEquals("4", payload.get("order"));
        assertEquals("data", payload.get("kind"));
        // A data-only message must not post a notification.
        assertNull(shadowOf(notificationManager).getNotification(0));

        // A data key named wasTapped replaces the flag, so the page sees "yes" rather than a
        // boolean.
        deliver(null, null, "wasTapped", "yes");
        assertEquals("yes", lastPayload(activity).get("wasTapped"));
    }

    @Test
    public void payloadWaitsForPageToFinishLoading() throws Exception {
        CapCapMainActivity activity = start(new Intent());
        deliver(null, null, "order", "early");
        // Before the page finishes loading, nothing has been evaluated.
        assertNull(lastJs(activity));
        pageFinished(activity);
        assertEquals("early", lastPayload(activity).get("order"));
    }

    @Test
    public void newTokenReachesPage() {
        CapCapMainActivity activity = start(new Intent());
        pageFinished(activity);
        Robolectric.setupService(CapCapFirebaseMessagingService.class).onNewToken("token-6");
        assertEquals("FCMPlugin.onTokenRefreshReceived(\"token-6\")", lastJs(activity));
    }

    @Test
    public void notificationGoesToChannelOfItsColourAndTapCarriesItsData() {
        // Colours match by exact text, so "#FF0000" in upper case falls to the default channel
        // while "#ff0000" goes to channel 3.
        String[][] cases = {{"#00ff00", "notification_channel_1"}, {"#ffff00", "notification_channel_2"},
                {"#ff0000", "notification_channel_3"}, {"#FF0000", "default_notification_channel"}};
        for (String[] expected : cases) {
            deliver("Cap " + expected[0], expected[0], "order", expected[0]);
            // Each delivery replaces notification 0, so every pass checks the newest one.
            Notification notification = shadowOf(notificationManager).getNotification(0);
            assertEquals(expected[1], notification.getChannelId());
            assertEquals("Cap " + expected[0], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("body of Cap " + expected[0], notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(FCMPluginActivity.class.getName(), tapIntent().getComponent().getClassName());
            assertEquals(expected[0], tapIntent().getStringExtra("order"));
        }
    }

    @Test
    public void tapHandsDataToPageAndOpensApp() throws Exception {
        CapCapMainActivity activity = start(new Intent());
        pageFinished(activity);
        deliver("Cap", "#ff0000", "order", "7");
        // Building the tap activity from the notification's intent replays the same path a user
        // tap would.
        Activity tapped = Robolectric.buildActivity(FCMPluginActivity.class, tapIntent()).setup().get();
        JSONObject payload = lastPayload(activity);
        assertTrue(payload.getBoolean("wasTapped"));
        assertEquals("7", payload.get("order"));
        // The tap activity opens the launcher activity, then finishes itself.
        assertEquals(CapCapMainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tapped.isFinishing());

        // With no intent extras, the payload holds only the tap flag.
        Robolectric.buildActivity(FCMPluginActivity.class).setup();
        assertEquals("{\"wasTapped\":true}", lastPayload(activity).toString());
    }
}
