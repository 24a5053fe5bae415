/* Stand-in for a device maker's push channel, which is not here: it only logs that it registered. */
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegister", "registered with " + appId + " and " + appKey);
    }
}
