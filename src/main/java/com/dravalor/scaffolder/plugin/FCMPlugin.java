/*
 * Passes native push events to JavaScript. sendPushPayload and sendTokenRefresh build a call to a
 * page handler and hand it to send. send runs the call in the current plugin's web view if that
 * page has finished loading, and otherwise adds it to the static pending list. onMessage sees
 * Cordova's onPageFinished message, marks the page loaded and replays the list in order. send and
 * the flush both hold the class lock, so no call can slip in between them.
 */
package com.dravalor.scaffolder.plugin;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands push payloads and new tokens to the page's window.FCMPlugin. What arrives while no page
 * has finished loading is kept and handed over once one has.
 */
public class FCMPlugin extends CordovaPlugin {
    /**
     * Set by pluginInitialize and cleared by onDestroy, so it is null before any plugin starts and
     * after the current one is destroyed.
     */
    static FCMPlugin instance;
    /**
     * Static so that calls outlive a destroyed plugin and reach the next page that loads; only
     * touched under the FCMPlugin.class lock.
     */
    private static final List<String> pending = new ArrayList<String>();
    /**
     * Per instance, so a newly created plugin queues calls until its own page reports finished.
     */
    private boolean pageLoaded;

    @Override
    protected void pluginInitialize() {
        instance = this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onPageFinished".equals(id)) {
            synchronized (FCMPlugin.class) {
                pageLoaded = true;
                // Replays in arrival order; a send that comes in meanwhile waits for the lock,
                // then finds pageLoaded true and runs after these.
                for (String js : pending) {
                    run(js);
                }
                pending.clear();
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        synchronized (FCMPlugin.class) {
            // Only clears the reference if it is still this plugin, so an older plugin's teardown
            // cannot drop a newer one.
            if (instance == this) {
                instance = null;
            }
        }
    }

    public static void sendPushPayload(Map<String, Object> payload) {
        // The map is rendered as a JSON object literal, for example
        // {"wasTapped":true,"order":"7"}.
        send("FCMPlugin.onNotificationReceived(" + new JSONObject(payload) + ")");
    }

    public static void sendTokenRefresh(String token) {
        // quote wraps and escapes the token as a JS string, so token-6 becomes "token-6".
        send("FCMPlugin.onTokenRefreshReceived(" + JSONObject.quote(token) + ")");
    }

    private static synchronized void send(String js) {
        if (instance != null && instance.pageLoaded) {
            instance.run(js);
        } else {
            pending.add(js);
        }
    }

    private void run(String js) {
        // The WebView must be driven on the UI thread; the evaluation result is ignored.
        cordova.getActivity().runOnUiThread(() -> webView.getEngine().evaluateJavascript(js, null));
    }
}
