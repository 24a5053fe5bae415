package net.jalrotia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android does, then plays the web page's part: runs the
 * plugin calls of -Dcalls ("Feature action [json args]", separated by ";") as cordova.exec does
 * and prints every result that they send. -Dintent ("VIEW uri" or "SEND uri") starts it from
 * another app. The tests start the app and call its plugins through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Resolves the intent through the manifest and starts the activity that it names.
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static ActivityController<MainActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static CordovaWebView webView(MainActivity activity) {
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    }

    /**
     * Reloads the page as the WebView reports it to Cordova.
     */
    public static void reload(MainActivity activity) {
        WebView view = (WebView) webView(activity).getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
    }

    /**
     * Calls the plugin of the feature as PluginManager.exec does, and gives every result that it
     * sends, later ones too.
     */
    public static List<PluginResult> exec(MainActivity activity, String feature, String action, String args) {
        List<PluginResult> results = new ArrayList<>();
        CordovaWebView webView = webView(activity);
        CallbackContext callbackContext = new CallbackContext(feature + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                if (!isFinished()) {
                    results.add(result);
                }
                super.sendPluginResult(result);
            }
        };
        try {
            if (!webView.getPluginManager().getPlugin(feature).execute(action, args, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return results;
    }

    /**
     * The messages of results that keep the callback, as a listener gets them.
     */
    public static List<String> messages(List<PluginResult> results) {
        List<String> messages = new ArrayList<>();
        for (PluginResult result : results) {
            if (result.getKeepCallback()) {
                messages.add(result.getStrMessage());
            }
        }
        return messages;
    }

    @Test
    public void run() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String[] given = System.getProperty("intent", "").split(" ", 2);
        if (given[0].equals("VIEW")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(given[1]));
        } else if (given[0].equals("SEND")) {
            intent = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(given[1]));
        }
        ActivityController<MainActivity> controller = start(intent);
        System.out.println("started: " + shadowOf((WebView) webView(controller.get()).getView()).getLastLoadedUrl());

        List<String> calls = new ArrayList<>();
        List<List<PluginResult>> results = new ArrayList<>();
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split(" ", 3);
            if (words.length > 1) {
                calls.add(call.trim());
                results.add(exec(controller.get(), words[0], words[1], words.length > 2 ? words[2] : "[]"));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < calls.size(); i++) {
            for (PluginResult result : results.get(i)) {
                System.out.println(calls.get(i) + " -> " + PluginResult.StatusMessages[result.getStatus()] + " "
                        + result.getMessage() + (result.getKeepCallback() ? " (callback kept)" : ""));
            }
        }
        controller.close();
    }
}
