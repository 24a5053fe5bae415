/* Stand-in for the push SDK, which no registry here serves: only what this app calls. */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

/**
 * Hands each push broadcast to its method. Extras: "title", "content", "extras" (a Map for a
 * shown notification, a JSON string for a clicked one), "id", "openType", "openActivity",
 * "openUrl".
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    /**
     * Sends each broadcast by its action to one abstract method. An action not listed here, or a
     * missing action (which String.valueOf turns into "null"), calls nothing.
     */
    public static final String ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.NOTIFICATION";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.alibaba.sdk.android.push.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_IN_APP = "com.alibaba.sdk.android.push.NOTIFICATION_IN_APP";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.sdk.android.push.NOTIFICATION_REMOVED";
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.MESSAGE";

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        switch (String.valueOf(intent.getAction())) {
            case ACTION_NOTIFICATION:
                onNotification(context, title, content, (Map<String, String>) intent.getSerializableExtra("extras"));
                break;
            case ACTION_NOTIFICATION_OPENED:
                onNotificationOpened(context, title, content, intent.getStringExtra("extras"));
                break;
            case ACTION_NOTIFICATION_CLICKED:
                onNotificationClickedWithNoAction(context, title, content, intent.getStringExtra("extras"));
                break;
            case ACTION_NOTIFICATION_IN_APP:
                // An intent without "openType" gives 0.
                onNotificationReceivedInApp(context, title, content, (Map<String, String>) intent.getSerializableExtra("extras"),
                        intent.getIntExtra("openType", 0), intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
                break;
            case ACTION_NOTIFICATION_REMOVED:
                onNotificationRemoved(context, intent.getStringExtra("id"));
                break;
            case ACTION_MESSAGE:
                onMessage(context, new CPushMessage(intent.getStringExtra("id"), title, content));
                break;
        }
    }

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onMessage(Context context, CPushMessage message);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl);

    protected abstract void onNotificationRemoved(Context context, String messageId);
}
