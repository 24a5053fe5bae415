/*
 * Checks the Openwith plugin, which keeps the last file shared to or viewed by the app and sends
 * it, and each later file, to every listener. Files come from a SEND stream extra, from the first
 * clip item, or from the content or file URI of a VIEW intent. An intent without such a file
 * clears the kept file; examples are an http link, or a SEND that carries its URI only as data.
 */
package net.jalrotia.cordova.openwith;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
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
public class OpenwithTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.close();
    }

    private List<PluginResult> listen(String id) {
        return Start.exec(controller.get(), "Openwith", "listen", "[\"" + id + "\"]");
    }

    @Test
    public void sharedFilesReachEveryListenerAndAreReplayed() {
        Uri shared = Uri.parse("content://files/1");
        controller = Start.start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared));
        List<PluginResult> a = listen("a");
        List<PluginResult> b = listen("b");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/2.pdf")));
        // The launch file is replayed to both listeners, and then the viewed file reaches each of
        // them.
        assertEquals(Arrays.asList("content://files/1", "file:///sdcard/2.pdf"), Start.messages(a));
        assertEquals(Arrays.asList("content://files/1", "file:///sdcard/2.pdf"), Start.messages(b));
    }

    @Test
    public void clipDataAndViewedFilesAreTakenAndOtherUrisClearTheLast() {
        controller = Start.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/1"), "application/pdf"));
        assertEquals(Arrays.asList("content://files/1"), Start.messages(listen("a")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/1.pdf")));
        // The http link carries no file, so the kept file is cleared and the new listener gets
        // nothing.
        assertEquals(0, listen("b").size());
        Intent clip = new Intent(Intent.ACTION_SEND);
        clip.setClipData(ClipData.newRawUri(null, Uri.parse("content://files/2")));
        controller.newIntent(clip);
        assertEquals(Arrays.asList("content://files/2"), Start.messages(listen("c")));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("content://files/3")));
        assertEquals(0, listen("d").size());
    }

    @Test
    public void unlistenRefusesUnknownIds() {
        controller = Start.start();
        listen("a");
        assertEquals(PluginResult.Status.OK.ordinal(), Start.exec(controller.get(), "Openwith", "unlisten", "[\"a\"]").get(0).getStatus());
        // Once unlisten has removed the id, a second unlisten of it is refused.
        assertEquals("invalid-arguments", Start.exec(controller.get(), "Openwith", "unlisten", "[\"a\"]").get(0).getStrMessage());
    }
}
