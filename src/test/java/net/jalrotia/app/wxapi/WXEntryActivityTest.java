/*
 * Checks that WeChat answers travel from the SDK's entry activities back to the Cordova callback
 * waiting in the Wechat plugin. A fake WeChat package carrying the signature the SDK expects is
 * installed, and then the app is started. Each login or payment request goes through Start.exec,
 * and its answer is delivered by having the SDK launch the app's entry activity, as WeChat would.
 * The plugin keeps its API and waiting callback in static fields. The test resets those fields
 * first, and between rounds it clears the recorded activity starts so that each answer picks up
 * its own launch intent.
 */
package net.jalrotia.app.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;

import net.jalrotia.app.MainActivity;
import net.jalrotia.app.Start;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.close();
    }

    /**
     * WeChat answers as the SDK sends a message to an app: to the app's entry activity.
     */
    private static void answer(BaseResp resp, Class<? extends EntryActivity> entry) {
        Bundle bundle = new Bundle();
        // The response writes its fields into the bundle through the SDK's own serialization, so
        // the entry activity can rebuild the same response type from the intent.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "net.jalrotia.app";
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=wx0000000000000000";
        args.bundle = bundle;
        // The SDK starts the entry activity on the application. Under Robolectric that start is
        // only recorded, so the next line takes the recorded intent and runs the entry activity's
        // lifecycle, which is where the response gets handled.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Robolectric.buildActivity(entry, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /**
     * Answers arrive after exec has returned and are appended to the same list by Start.exec's
     * callback, so the newest answer is at the end; an empty list would throw here.
     */
    private static PluginResult last(List<PluginResult> results) {
        return results.get(results.size() - 1);
    }

    @Test
    public void answersReachTheWaitingCallback() throws Exception {
        // Static state of the plugin lives on between tests.
        ReflectionHelpers.setStaticField(Wechat.class, "wxAPI", null);
        ReflectionHelpers.setStaticField(Wechat.class, "currentCallbackContext", null);
        // A WeChat with the signature that the SDK checks and the activity that takes payments.
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntryActivity");
        // The signature is read from the SDK's own field, so it matches the value the SDK compares
        // against.
        wechat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(application.getPackageManager()).installPackage(wechat);
        controller = Start.start();

        answer(new SendAuth.Resp(), WXEntryActivity.class);
        // With no request waiting, the effect checked is that the entry activity starts an
        // activity inside the app's own package.
        assertEquals("net.jalrotia.app", shadowOf(application).getNextStartedActivity().getPackage());

        List<PluginResult> login = Start.exec(controller.get(), "Wechat", "sendAuthRequest", "[\"snsapi_userinfo\", \"s1\"]");
        // Sending the request starts WeChat's activity. Without this clear, answer would take that
        // launch instead of the SDK's launch of the entry activity.
        shadowOf(application).clearNextStartedActivities();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "c1";
        auth.state = "s1";
        answer(auth, WXEntryActivity.class);
        // The code and state come back as JSON in the success message; state s1 is the one passed
        // to sendAuthRequest.
        assertEquals("c1", new JSONObject(last(login).getMessage()).getString("code"));
        assertEquals("s1", new JSONObject(last(login).getMessage()).getString("state"));

        List<PluginResult> cancelled = Start.exec(controller.get(), "Wechat", "sendAuthRequest", "[\"snsapi_userinfo\", \"s2\"]");
        shadowOf(application).clearNextStartedActivities();
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(cancel, WXEntryActivity.class);
        // A cancel turns into an ERROR result instead of an OK result.
        assertEquals(PluginResult.Status.ERROR.ordinal(), last(cancelled).getStatus());
        assertEquals(Wechat.ERROR_WECHAT_RESPONSE_USER_CANCEL, last(cancelled).getStrMessage());

        List<PluginResult> payment = Start.exec(controller.get(), "Wechat", "sendPaymentRequest",
                "[{\"partnerid\": \"p\", \"prepayid\": \"pp\", \"noncestr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}]");
        shadowOf(application).clearNextStartedActivities();
        // Payment answers go to the separate pay entry activity. A fresh PayResp keeps errCode at
        // its default, which the plugin reports as OK.
        answer(new PayResp(), WXPayEntryActivity.class);
        assertEquals(PluginResult.Status.OK.ordinal(), last(payment).getStatus());
    }
}
