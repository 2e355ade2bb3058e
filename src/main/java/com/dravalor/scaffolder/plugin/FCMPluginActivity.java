/*
 * Copies every extra of the tapping intent into a map that starts with wasTapped set to true. It
 * passes the map to FCMPlugin.sendPushPayload, which queues it if no page is ready yet. It then
 * starts the app's launch activity and finishes itself.
 */
package com.dravalor.scaffolder.plugin;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Opened by a tap on a push notification: hands its data to the page, then opens the app. */
public class FCMPluginActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("wasTapped", true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // An extra named wasTapped overwrites the true flag put in first.
                data.put(key, extras.get(key));
            }
        }
        FCMPlugin.sendPushPayload(data);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
