/*
 * Receives push SDK events through the SDK's receiver base class and passes them to AliPush's
 * static notify methods, which deliver them to JS or queue them. Received notifications use action
 * receive with the extras map turned into a JSONObject. Opened notifications carry extras as a
 * JSON string, which is parsed first. Custom messages go through notifyMessage, and the remaining
 * callbacks only log.
 */
package net.jalrotia.cordova.alipush;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends com.alibaba.sdk.android.push.MessageReceiver {
    public static final String TAG = "MessageReceiver";

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // Each string pair in extraMap becomes a field of the extras object.
        AliPush.notifyNotification("receive", title, summary, new JSONObject(extraMap));
    }

    @Override
    public void onMessage(Context context, CPushMessage message) {
        AliPush.notifyMessage(message.getMessageId(), message.getTitle(), message.getContent());
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        JSONObject extra;
        try {
            // On a parse failure the method returns early, so an open event with malformed extras
            // never reaches JS.
            extra = new JSONObject(extraMap);
        } catch (JSONException e) {
            Log.e(TAG, "onNotification: error " + e.getMessage());
            return;
        }

        AliPush.notifyNotification("open", title, summary, extra);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.w(TAG, String.format("onNotificationClickedWithNoAction: title=%s, content=%s and extraMap=%s", title, summary, extraMap));
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.w(TAG, String.format("onNotificationReceivedInApp: title=%s, content=%s, extraMap=%s, openType=%d, openActivity=%s, openUrl=%s", title, summary, extraMap, openType, openActivity, openUrl));
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.w(TAG, String.format("onNotificationRemoved: messageId=%s", messageId));
    }
}
