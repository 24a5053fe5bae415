/*
 * Tracks the last content or file URI the app was opened or shared with and pushes it to
 * JavaScript listeners. Each intent, the launch intent included, goes through onNewIntent. An
 * accepted URI is stored in recent and sent to every registered callback, and any other intent
 * clears recent. listen registers a callback under a caller-chosen id and replays recent at once;
 * unlisten removes that callback.
 */
package net.jalrotia.cordova.openwith;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Openwith extends CordovaPlugin {
    final protected static String TAG = "Openwith";
    final protected static String ErrorInvalidArguments = "invalid-arguments";

    /**
     * Kept so that a listener registered after the intent still receives the URI, for example
     * after the launch intent.
     */
    protected String recent = null;

    /**
     * Keyed by listener id; listening again with the same id replaces the earlier callback, which
     * then gets no further results.
     */
    protected Map<String, CallbackContext> callbackContexes = new TreeMap<>();

    @Override
    public void pluginInitialize() {
        // Handle the intent that launched the activity.
        onNewIntent(cordova.getActivity().getIntent());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("listen")) {
            if (args.length() < 1) {
                callbackContext.error(ErrorInvalidArguments);
                return true;
            }
            final String id = args.getString(0);
            callbackContexes.put(id, callbackContext);
            if (recent != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, recent);
                // Kept open so that later intents arrive on the same callback.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        } else if (action.equals("unlisten")) {
            if (args.length() < 1) {
                callbackContext.error(ErrorInvalidArguments);
                return true;
            }
            final String id = args.getString(0);
            CallbackContext context = callbackContexes.remove(id);
            if (context == null) {
                callbackContext.error(ErrorInvalidArguments);
                return true;
            }
            // Without keepCallback this result is final and closes the listener's callback; the
            // unlisten call then gets its own success.
            context.success((String)null);
            callbackContext.success();
        } else {
            Log.d(TAG, String.format("execute: invalid action %s", action));
            return false;
        }
        return true;
    }

    @Override
    public void onReset() {
        // recent survives a page reload, so the first listener of the reloaded page still gets it.
        callbackContexes.clear();
        super.onReset();
    }

    @Override
    public void onDestroy() {
        recent = null;
        callbackContexes.clear();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Uri uri = null;
        if(Intent.ACTION_SEND.equals(intent.getAction()) ) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // When an extras bundle exists, only EXTRA_STREAM is read; clip data is consulted
                // only when there are no extras.
                uri = (Uri)extras.get(Intent.EXTRA_STREAM);
                if (!validUri(uri)) {
                    uri = null;
                }
            } else if (intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                // The last item with a valid URI wins; for example, items file, https and content
                // give the content URI.
                for (int i = 0 ; i < clipData.getItemCount() ; i ++) {
                    Uri tmp = clipData.getItemAt(i).getUri();
                    if (validUri(tmp)) {
                        uri = tmp;
                    }
                }
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
            if (!validUri(uri)) {
                uri = null;
            }
        }

        if (uri == null) {
            recent = null;
            return;
        }
        Log.d(TAG, String.format("Got an openwith with uri=%s", uri.toString()));
        recent = uri.toString();
        for (CallbackContext context : callbackContexes.values()) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, recent);
            result.setKeepCallback(true);
            context.sendPluginResult(result);
        }
    }

    static protected boolean validUri(Uri uri) {
        // The scheme must be exactly content or file; an https URI, or null data, is rejected.
        return uri != null && ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme()));
    }
}
