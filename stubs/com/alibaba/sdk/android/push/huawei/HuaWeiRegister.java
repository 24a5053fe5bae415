/* Stand-in for a device maker's push channel, which is not here: it only logs that it registered. */
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {
    public static void register(Application application) {
        Log.i("HuaWeiRegister", "registered with " + application.getPackageName());
    }
}
