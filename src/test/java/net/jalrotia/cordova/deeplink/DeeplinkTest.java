/*
 * Checks the Deeplink plugin, which keeps the last link the app was opened with and sends it, and
 * each later link, to every listener named by an id. Links come from the launch intent or from
 * newIntent on the running activity. A content URI or an intent without a link clears the kept
 * link. Paths that start with the IGNORE_PREFIX preference are skipped without clearing it.
 */
package net.jalrotia.cordova.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import net.jalrotia.app.MainActivity;
import net.jalrotia.app.Start;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.close();
    }

    private List<PluginResult> exec(String action, String args) {
        return Start.exec(controller.get(), "Deeplink", action, args);
    }

    private void open(String uri) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void linksReachEveryListenerAndAreReplayed() {
        controller = Start.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jalrotia://app/1")));
        List<PluginResult> a = exec("listen", "[\"a\"]");
        List<PluginResult> b = exec("listen", "[\"b\"]");
        open("jalrotia://app/2");
        // Link 1 from the launch is replayed to each listener on listen, and link 2 then reaches
        // both listeners.
        assertEquals(Arrays.asList("jalrotia://app/1", "jalrotia://app/2"), Start.messages(a));
        assertEquals(Arrays.asList("jalrotia://app/1", "jalrotia://app/2"), Start.messages(b));
    }

    @Test
    public void fileUrisAndOtherIntentsClearTheLinkAndIgnoredPathsAreSkipped() {
        controller = Start.start(new Intent(Intent.ACTION_VIEW, Uri.parse("jalrotia://app/1")));
        open("content://media/1");
        // The content URI cleared link 1, so the new listener gets nothing.
        assertEquals(0, exec("listen", "[\"a\"]").size());
        open("jalrotia://app/2");
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, exec("listen", "[\"b\"]").size());

        open("jalrotia://app/3");
        Start.webView(controller.get()).getPreferences().set("IGNORE_PREFIX", "/share");
        open("jalrotia://app/shared");
        // The ignored shared path neither reaches listeners nor clears link 3.
        assertEquals(Arrays.asList("jalrotia://app/3"), Start.messages(exec("listen", "[\"c\"]")));
    }

    @Test
    public void unlistenClosesTheListenerAndRefusesUnknownIds() {
        controller = Start.start();
        List<PluginResult> a = exec("listen", "[\"a\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), exec("unlisten", "[\"a\"]").get(0).getStatus());
        open("jalrotia://app/1");
        assertEquals(1, a.size());
        // After unlisten the callback holds only a single final result that does not keep it open,
        // and link 1 never reaches it.
        assertFalse(a.get(0).getKeepCallback());
        assertEquals("invalid-arguments", exec("unlisten", "[\"a\"]").get(0).getStrMessage());
        // A listen without an id is refused.
        assertEquals("invalid-arguments", exec("listen", "[]").get(0).getStrMessage());
    }
}
