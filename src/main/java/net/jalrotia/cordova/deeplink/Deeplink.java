/*
 * Captures view intents as URI strings and pushes them to any number of JS listeners keyed by
 * caller-chosen ids. onNewIntent runs for the launch intent from pluginInitialize and for later
 * intents. It keeps the latest accepted URI in recent and sends it with keep-callback to every
 * current listener. listen registers a callback and at once replays recent, so a page that
 * subscribes after launch still sees the opening link; unlisten closes one listener.
 */
package net.jalrotia.cordova.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Deeplink extends CordovaPlugin {
    protected static final String TAG = "Deeplink";

    protected static final String ErrorInvalidArguments = "invalid-arguments";

    /**
     * Latest accepted link; set to null when an intent has no usable view data, but left unchanged
     * when IGNORE_PREFIX skips a link.
     */
    protected String recent = null;
    /**
     * Keyed by listener id; listening again with the same id replaces the old callback without
     * closing it.
     */
    protected Map<String, CallbackContext> callbackContexes = new TreeMap<>();

    @Override
    public void pluginInitialize() {
        onNewIntent(this.cordova.getActivity().getIntent());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("listen")) {
            if (args.length() < 1) {
                callbackContext.error(ErrorInvalidArguments);
                return true;
            }
            String id = args.getString(0);

            // Cache callback
            this.callbackContexes.put(id, callbackContext);

            // Notify old event
            if (this.recent != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, this.recent);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            return true;
        }

        if (action.equals("unlisten")) {
            if (args.length() < 1) {
                callbackContext.error(ErrorInvalidArguments);
                return true;
            }
            String id = args.getString(0);

            CallbackContext c = this.callbackContexes.remove(id);
            if (c == null) {
                callbackContext.error(ErrorInvalidArguments);
                return true;
            }

            // Unregister listener
            c.success((String) null);
            // The removed callback got a final result without keep-callback, which ends it; this
            // line answers the unlisten call itself.
            callbackContext.success();
            return true;
        }

        Log.d(TAG, String.format("execute: invalid action %s", action));
        // The action is not handled
        return false;
    }

    @Override
    public void onReset() {
        this.callbackContexes.clear();
        super.onReset();
    }

    @Override
    public void onDestroy() {
        this.recent = null;
        this.callbackContexes.clear();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Get uri
        Uri data = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            data = intent.getData();
            // content and file URIs are discarded, so only other schemes count as deeplinks.
            if (data != null && ("content".equals(data.getScheme()) || "file".equals(data.getScheme()))) {
                data = null;
            }
        }

        if (data == null) {
            this.recent = null;
            return;
        }

        // Check prefix
        String prefix = this.preferences.getString("IGNORE_PREFIX", null);
        // For example, with IGNORE_PREFIX set to /auth, a link whose path is /auth/callback
        // returns here, keeping the old recent and notifying no one.
        if (prefix != null && data.getPath() != null && data.getPath().startsWith(prefix)) {
            return;
        }

        Log.d(TAG, String.format("Got a deeplink with uri=%s", data.toString()));
        this.recent = data.toString();

        // Notify UI
        for (CallbackContext c : this.callbackContexes.values()) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, this.recent);
            result.setKeepCallback(true);
            c.sendPluginResult(result);
        }
    }
}
