/*
 * Bridges the Alibaba cloud push SDK to Cordova JavaScript: `execute` maps each action name onto a
 * `CloudPushService` call and reports the result through the caller's `CallbackContext`.
 * `notifyNotification` and `notifyMessage` turn push events into JSON objects. They send each one
 * through a single kept-open "listen" callback, or hold it in a static cache until "listen" drains
 * it in order. The static `init` starts the SDK, registers the cloud channel and creates the
 * notification channel. `pluginInitialize` replays a notification stored in the
 * "ali-push-preferences" file as an "open" event, empties that file, then registers each vendor
 * channel whose config values are set.
 */
package net.jalrotia.cordova.alipush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MeizuRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AliPush extends CordovaPlugin {
    public static final String TAG = "AliPush";
    public static final String PreferencesName = "ali-push-preferences";
    public static final String ErrorFailed = "failed";
    public static final String ErrorInvalidArguments = "invalid-arguments";
    public static final String ErrorNotAllowed = "not-allowed";
    /**
     * Id of the channel that `init` creates on API 26 and above.
     */
    protected static final String NotificationChannelId = "ali-push-channel";

    /**
     * Events produced while no listener is attached. The list is static, so it is shared by every
     * plugin instance. "listen" drains it in insertion order and `onDestroy` empties it.
     */
    protected static ArrayList<JSONObject> cache = new ArrayList<>();
    /**
     * The one JavaScript callback kept open for events. It is null until "listen" succeeds and is
     * set back to null by `onReset` and `onDestroy`. While it is set, further "listen" calls are
     * rejected.
     */
    protected static CallbackContext listenCallback = null;

    /**
     * Builds `{type: "notification", action, title, content, extras}`. Any `JSONException` is
     * swallowed, so the object is still delivered with whichever keys were set.
     */
    public static void notifyNotification(String action, String title, String content, JSONObject extras) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "notification");
            json.put("action", action);
            json.put("title", title);
            json.put("content", content);
            json.put("extras", extras);
        } catch (JSONException e) {
        }

        // `keepCallback` keeps the JavaScript callback registered after this result. Without it,
        // Cordova would release the callback and later events could not reach it.
        if (listenCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            result.setKeepCallback(true);
            listenCallback.sendPluginResult(result);
        } else {
            // No listener yet, so the event waits here until "listen" is called.
            cache.add(json);
        }
    }

    /**
     * Same delivery path as `notifyNotification`, but the event has type "message" and an id
     * instead of an action and extras.
     */
    public static void notifyMessage(String id, String title, String content) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "message");
            json.put("id", id);
            json.put("title", title);
            json.put("content", content);
        } catch (JSONException e) {
        }

        if (listenCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            result.setKeepCallback(true);
            listenCallback.sendPluginResult(result);
        } else {
            cache.add(json);
        }
    }

    /**
     * `PushServiceFactory.init` must run before `getCloudPushService`. The registration result
     * arrives asynchronously and is only logged, so callers are not told of failure.
     */
    public static void init(Context context) {
        PushServiceFactory.init(context);
        PushServiceFactory.getCloudPushService().register(context, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                Log.i(TAG, "init: cloud channel registered");
            }

            @Override
            public void onFailed(String errCode, String errMsg) {
                Log.e(TAG, String.format("init: fail to register cloud channel with errCode=%s and errMsg=%s", errCode, errMsg));
            }
        });

        // `NotificationChannel` exists only from API 26. On older versions no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NotificationChannelId, "通知", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void pluginInitialize() {
        SharedPreferences preference = cordova.getContext().getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        String title = preference.getString("title", null);
        String content = preference.getString("content", null);
        JSONObject extras = null;
        try {
            // A missing "extras" key yields "", which fails to parse and leaves `extras` null. A
            // stored value that is not a JSON object does the same. Either way no "open" event is
            // sent, because all three values are required.
            extras = new JSONObject(preference.getString("extras", ""));
        } catch (JSONException e) {
        }

        // Notify the content even if the callback is not ready yet.
        if (title != null && content != null && extras != null) {
            // Goes into the cache unless a listener is already set from an earlier "listen".
            notifyNotification("open", title, content, extras);
        }

        // Clear the stored content once it is notified.
        SharedPreferences.Editor editor = preference.edit();
        // `clear` removes every key in this preferences file, not just the three read above.
        // `commit` writes synchronously, so a stored notification is replayed at most once.
        editor.clear();
        editor.commit();

        if (preferences.getString("HUAWEI_APPID", "").trim().length() > 0) {
            HuaWeiRegister.register(cordova.getActivity().getApplication());
        }
        String xiaomiId = preferences.getString("MI_APPID", "").trim();
        String xiaomiKey = preferences.getString("MI_APPKEY", "").trim();
        // Registration here needs both id and key to be non-blank. If either is blank, the call is
        // skipped.
        if (xiaomiId.length() > 0 && xiaomiKey.length() > 0) {
            MiPushRegister.register(cordova.getActivity().getApplicationContext(), xiaomiId, xiaomiKey);
        }
        String oppoId = preferences.getString("OPPO_APPKEY", "").trim();
        String oppoSecret = preferences.getString("OPPO_APPSECRET", "").trim();
        if (oppoId.length() > 0 && oppoSecret.length() > 0) {
            OppoRegister.register(cordova.getActivity().getApplicationContext(), oppoId, oppoSecret);
        }
        if (preferences.getString("VIVO_APPID", "").trim().length() > 0) {
            VivoRegister.register(cordova.getActivity().getApplicationContext());
        }
        String meizuId = preferences.getString("MEIZU_APPID", "").trim();
        String meizuSecret = preferences.getString("MEIZU_APPKEY", "").trim();
        if (meizuId.length() > 0 && meizuSecret.length() > 0) {
            MeizuRegister.register(cordova.getActivity().getApplicationContext(), meizuId, meizuSecret);
        }
    }

    /**
     * Drops the listener so a reloaded page can call "listen" again. The cache is kept, so events
     * arriving in between are buffered for the new listener.
     */
    @Override
    public void onReset() {
        listenCallback = null;
        super.onReset();
    }

    /**
     * Clears both the buffered events and the listener, since the static state would otherwise
     * outlive this plugin instance.
     */
    @Override
    public void onDestroy() {
        cache.clear();
        listenCallback = null;
        super.onDestroy();
    }

    /**
     * Returns true for every known action, even when it answers with an error, and false otherwise
     * so Cordova treats the action as unknown. SDK results arrive asynchronously through
     * `callback`.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // One callback serves whichever SDK call the action makes. Success passes on the SDK's
        // string, and failure logs the codes but sends only "failed".
        CommonCallback callback = new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                callbackContext.success(s);
            }

            @Override
            public void onFailed(String errCode, String errMsg) {
                Log.e(TAG, String.format("onFailed: fail with errCode=%s and errMsg=%s", errCode, errMsg));
                callbackContext.error(ErrorFailed);
            }
        };

        switch (action) {
            case "listen":
                // A second "listen" is refused with "not-allowed" and the existing listener stays
                // in place.
                if (listenCallback != null) {
                    callbackContext.error(ErrorNotAllowed);
                    return true;
                }

                // Cache the callback
                listenCallback = callbackContext;

                // Notify cached content
                for (JSONObject json : cache) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                    result.setKeepCallback(true);
                    listenCallback.sendPluginResult(result);
                }

                // Clear cache
                cache.clear();

                return true;
            case "bindTags":
            case "unbindTags":
                // `bindTags` is handled the same way as `unbindTags`
                if (args.length() < 2) {
                    callbackContext.error(ErrorInvalidArguments);
                    return true;
                }
                int target;
                if (args.getString(0).equals("device")) {
                    target = CloudPushService.DEVICE_TARGET;
                } else if (args.getString(0).equals("account")) {
                    target = CloudPushService.ACCOUNT_TARGET;
                } else {
                    callbackContext.error(ErrorInvalidArguments);
                    return true;
                }
                JSONArray tagArray = args.getJSONArray(1);
                String[] tags = new String[tagArray.length()];
                for (int i = 0; i < tagArray.length(); i++) {
                    tags[i] = tagArray.getString(i);
                }
                if ("bindTags".equals(action)) {
                    pushService.bindTag(target, tags, null, callback);
                } else {
                    pushService.unbindTag(target, tags, null, callback);
                }
                return true;
            case "listTags":
                // Always lists tags for the device target. No arguments are read.
                pushService.listTags(CloudPushService.DEVICE_TARGET, callback);
                return true;
            case "bindAccount":
                // A missing or JSON-null account is rejected before reaching the SDK.
                if (args.length() < 1 || args.isNull(0)) {
                    callbackContext.error(ErrorInvalidArguments);
                } else {
                    String account = args.getString(0);
                    pushService.bindAccount(account, callback);
                }
                return true;
            case "unbindAccount":
                pushService.unbindAccount(callback);
                return true;
            case "addAlias":
                if (args.length() < 1 || args.isNull(0)) {
                    callbackContext.error(ErrorInvalidArguments);
                } else {
                    String alias = args.getString(0);
                    pushService.addAlias(alias, callback);
                }
                return true;
            case "removeAlias":
                // Unlike "addAlias", an explicit JSON null is accepted and passed on to the SDK as
                // null. Only a missing argument is rejected.
                if (args.length() < 1) {
                    callbackContext.error(ErrorInvalidArguments);
                } else if (args.isNull(0)) {
                    pushService.removeAlias(null, callback);
                } else {
                    String alias = args.getString(0);
                    pushService.removeAlias(alias, callback);
                }
                return true;
            case "listAliases":
                pushService.listAliases(callback);
                return true;
            case "getDeviceId":
                // Synchronous. The SDK's device id is returned directly without going through
                // `callback`.
                callbackContext.success(pushService.getDeviceId());
                return true;
            case "bindPhone":
                if (args.length() < 1 || args.isNull(0)) {
                    callbackContext.error(ErrorInvalidArguments);
                } else {
                    String number = args.getString(0);
                    pushService.bindPhoneNumber(number, callback);
                }
                return true;
            case "unbindPhone":
                pushService.unbindPhoneNumber(callback);
                return true;
        }

        // Reached only when no case matched, since every case returns.
        Log.d(TAG, "execute: invalid action " + action);
        // The action is not handled
        return false;
    }
}
