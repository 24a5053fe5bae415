/*
 * Exercises the AliPush plugin through the same exec path the page uses. Pushes arrive as
 * broadcasts to the app's package, and the plugin turns each one into a JSON event for a single
 * listen callback. Events that come before anyone listens are queued and replayed on listen, and a
 * page reload frees the listener so that the next listen starts afresh. Other tests cover the tag,
 * account, alias and phone calls, which answer with the resulting values, as well as argument
 * checks, the popup that forwards a vendor-channel open, and which vendor channels register from
 * preferences.
 */
package net.jalrotia.cordova.alipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.sdk.android.push.MessageReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.jalrotia.app.MainActivity;
import net.jalrotia.app.Start;
import net.jalrotia.app.alipush.PopupActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AliPushTest {
    /**
     * Each test assigns it by starting the app, because close runs after every test.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.close();
    }

    private List<PluginResult> exec(String action, String args) {
        return Start.exec(controller.get(), "AliPush", action, args);
    }

    /**
     * The one result of an action: its message, after "error: " when it failed.
     */
    private String result(String action, String args) {
        List<PluginResult> results = exec(action, args);
        // Requiring exactly one result means an open listen, which keeps sending, fails here; so
        // result is only used with listen when a refusal is expected.
        assertEquals(1, results.size());
        PluginResult result = results.get(0);
        // PluginResult stores its status as an int, so the status is compared through the enum's
        // ordinal.
        return (result.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error: ") + result.getStrMessage();
    }

    private static void push(Intent intent) {
        // setPackage limits the broadcast to the app's own receivers, and idling the main looper
        // lets the receiver run before the assertions.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage("net.jalrotia.app"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void message(String id) {
        // For example, message("2") sends id 2, title T2 and content C2, which is what the JSON
        // checks expect.
        push(new Intent(MessageReceiver.ACTION_MESSAGE).putExtra("id", id).putExtra("title", "T" + id).putExtra("content", "C" + id));
    }

    private static HashMap<String, String> extras() {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("page", "news");
        return extras;
    }

    @Test
    public void listenReplaysQueuedEventsAndGetsThoseOfAReload() {
        controller = Start.start();
        message("1");
        message("2");
        // The listen call replays messages 1 and 2 at once, and the callback stays open so that
        // message 3 arrives on it too.
        List<PluginResult> events = exec("listen", "[]");
        message("3");
        assertEquals(3, events.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("{\"type\":\"message\",\"id\":\"" + (i + 1) + "\",\"title\":\"T" + (i + 1) + "\",\"content\":\"C" + (i + 1) + "\"}", events.get(i).getMessage());
            assertTrue(events.get(i).getKeepCallback());
        }
        // Only one listener may be open at a time; a second listen is refused.
        assertEquals("error: not-allowed", result("listen", "[]"));

        Start.reload(controller.get());
        message("4");
        // After the reload the old callback gets nothing more (still 3 events), and message 4 is
        // held until the next listen replays it.
        assertEquals(3, events.size());
        assertEquals("{\"type\":\"message\",\"id\":\"4\",\"title\":\"T4\",\"content\":\"C4\"}", exec("listen", "[]").get(0).getMessage());
    }

    @Test
    public void notificationsReachTheListener() {
        controller = Start.start();
        List<PluginResult> events = exec("listen", "[]");
        push(new Intent(MessageReceiver.ACTION_NOTIFICATION).putExtra("title", "T").putExtra("content", "C").putExtra("extras", extras()));
        push(new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).putExtra("title", "T").putExtra("content", "C").putExtra("extras", "{\"page\":\"news\"}"));
        push(new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).putExtra("title", "T").putExtra("content", "C").putExtra("extras", "news"));
        // Extras given as a map or as a JSON string become the same JSON object. An extras string
        // that is not JSON drops that event, so three pushes give two events.
        assertEquals(2, events.size());
        assertEquals("{\"type\":\"notification\",\"action\":\"receive\",\"title\":\"T\",\"content\":\"C\",\"extras\":{\"page\":\"news\"}}", events.get(0).getMessage());
        assertEquals("{\"type\":\"notification\",\"action\":\"open\",\"title\":\"T\",\"content\":\"C\",\"extras\":{\"page\":\"news\"}}", events.get(1).getMessage());
    }

    @Test
    public void vendorChannelNotificationIsReplayedAsOpened() {
        Intent opened = new Intent().putExtra("title", "T").putExtra("content", "C").putExtra("extras", extras());
        ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class, opened).setup();
        // The popup hands off at once and finishes; the open travels in the intent it starts.
        assertTrue(popup.get().isFinishing());

        // Starting MainActivity from the popup's intent makes the open the first event that listen
        // receives.
        controller = Start.start(shadowOf(popup.get()).getNextStartedActivity());
        assertEquals("{\"type\":\"notification\",\"action\":\"open\",\"title\":\"T\",\"content\":\"C\",\"extras\":{\"page\":\"news\"}}", exec("listen", "[]").get(0).getMessage());
        // The plugin's preferences are empty after the replay, so the open is not kept for a later
        // start.
        assertTrue(controller.get().getSharedPreferences(AliPush.PreferencesName, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void tagsOfTheDeviceAndTheAccount() {
        controller = Start.start();
        // Tags come back sorted and comma-joined: binding b and a gives a,b, and unbinding a
        // leaves b.
        assertEquals("a,b", result("bindTags", "[\"device\", [\"b\", \"a\"]]"));
        assertEquals("b", result("unbindTags", "[\"device\", [\"a\"]]"));
        result("bindAccount", "[\"u1\"]");
        // Account tags are accepted once an account is bound; without one the same call fails, as
        // refusesWrongArgumentsAndReportsFailures shows.
        assertEquals("vip", result("bindTags", "[\"account\", [\"vip\"]]"));
        // listTags gives the device tags only, so the account tag vip is not listed.
        assertEquals("b", result("listTags", "[]"));
    }

    @Test
    public void account() {
        controller = Start.start();
        assertEquals("u1", result("bindAccount", "[\"u1\"]"));
        assertEquals("u1", result("unbindAccount", "[]"));
    }

    @Test
    public void aliases() {
        controller = Start.start();
        result("addAlias", "[\"x\"]");
        // Each alias call answers with every alias so far, comma-joined.
        assertEquals("x,y", result("addAlias", "[\"y\"]"));
        assertEquals("y", result("removeAlias", "[\"x\"]"));
        assertEquals("y", result("listAliases", "[]"));
        // A null alias removes all of them; here that clears the remaining y and leaves the empty
        // string.
        assertEquals("", result("removeAlias", "[null]"));
    }

    @Test
    public void phone() {
        controller = Start.start();
        assertEquals("13800138000", result("bindPhone", "[\"13800138000\"]"));
        assertEquals("13800138000", result("unbindPhone", "[]"));
    }

    @Test
    public void deviceIdIsTheOneGivenAtRegistration() {
        controller = Start.start();
        assertTrue(result("getDeviceId", "[]").matches("[0-9a-f]{32}"));
    }

    @Test
    public void refusesWrongArgumentsAndReportsFailures() {
        controller = Start.start();
        // The target must be device or account, the tag list is required, and neither the account
        // nor the alias may be null.
        assertEquals("error: invalid-arguments", result("bindTags", "[\"group\", [\"a\"]]"));
        assertEquals("error: invalid-arguments", result("unbindTags", "[\"device\"]"));
        assertEquals("error: invalid-arguments", result("bindAccount", "[null]"));
        assertEquals("error: invalid-arguments", result("addAlias", "[null]"));
        // No account is bound in this test, so binding account tags fails.
        assertEquals("error: failed", result("bindTags", "[\"account\", [\"a\"]]"));
    }

    @Test
    public void vendorChannelsRegisterWhenTheirPreferencesAreSet() {
        controller = Start.start();
        CordovaWebView webView = Start.webView(controller.get());
        webView.getPreferences().set("HUAWEI_APPID", "hw");
        webView.getPreferences().set("MI_APPID", "mi-id");
        webView.getPreferences().set("MI_APPKEY", "mi-key");
        webView.getPreferences().set("OPPO_APPKEY", "oppo-key");
        webView.getPreferences().set("VIVO_APPID", " ");
        webView.getPreferences().set("MEIZU_APPID", "mz-id");
        webView.getPreferences().set("MEIZU_APPKEY", "mz-key");
        // Preferences set after startup change nothing until the plugin manager initializes the
        // plugins again.
        assertEquals(new ArrayList<>(), registered());
        webView.getPluginManager().init();
        // A vendor registers only when each of its keys is set and not blank, so OPPO with one key
        // and VIVO with a blank id stay off; the order follows the log.
        assertEquals(Arrays.asList("HuaWeiRegister", "MiPushRegister", "MeizuRegister"), registered());
    }

    /**
     * Registrations are detected through log tags ending in Register, and the order of the log
     * entries gives the order in which the vendors registered.
     */
    private static List<String> registered() {
        List<String> tags = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.endsWith("Register")) {
                tags.add(item.tag);
            }
        }
        return tags;
    }
}
