/*
 * Starts the app the way the launcher does and checks what startup leaves behind. It looks for the
 * notification channel created for pushes, the launch page loaded into the web view, and the class
 * registered under each feature name. The features are looked up through the same PluginManager
 * that Start.exec uses, so a feature name that resolves to no plugin would fail here before any
 * plugin test reaches it.
 */
package net.jalrotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import net.jalrotia.cordova.alipush.AliPush;
import net.jalrotia.cordova.deeplink.Deeplink;
import net.jalrotia.cordova.openwith.Openwith;
import net.jalrotia.cordova.sensor.RCBarometer;
import net.jalrotia.cordova.sensor.RCBattery;
import net.jalrotia.cordova.sensor.RCGeolocation;
import net.jalrotia.cordova.sensor.RCPedometer;
import net.jalrotia.cordova.sensor.RCSignal;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithChannelPageAndPlugins() {
        ActivityController<MainActivity> controller = Start.start();
        NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The channel must already exist once the activity is set up, before any push or plugin
        // call, so it has to be created during startup.
        assertNotNull(notificationManager.getNotificationChannel("ali-push-channel"));

        CordovaWebView webView = Start.webView(controller.get());
        // Robolectric's WebView shadow only records the URL it was asked to load; it renders
        // nothing.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        PluginManager plugins = webView.getPluginManager();
        // Comparing exact classes rather than using instanceof keeps a subclass or a different
        // plugin under the same name from passing.
        assertEquals(AliPush.class, plugins.getPlugin("AliPush").getClass());
        assertEquals(Deeplink.class, plugins.getPlugin("Deeplink").getClass());
        assertEquals(Openwith.class, plugins.getPlugin("Openwith").getClass());
        assertEquals(RCBarometer.class, plugins.getPlugin("RCBarometer").getClass());
        assertEquals(RCPedometer.class, plugins.getPlugin("RCPedometer").getClass());
        assertEquals(RCGeolocation.class, plugins.getPlugin("RCGeolocation").getClass());
        assertEquals(RCSignal.class, plugins.getPlugin("RCSignal").getClass());
        assertEquals(RCBattery.class, plugins.getPlugin("RCBattery").getClass());
        assertEquals(Wechat.class, plugins.getPlugin("Wechat").getClass());
        // Closing runs the activity through its teardown so the plugins see it end.
        controller.close();
    }
}
