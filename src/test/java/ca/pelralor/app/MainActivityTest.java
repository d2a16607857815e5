/*
 * Builds MainActivity through Page and checks two paths: at startup the bridge holds an instance
 * of each plugin, and after a crashed renderer the WebView client replaces the activity with a new
 * one.
 */
package ca.pelralor.app;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothPluginsLoaded() {
        Page page = new Page();
        assertTrue(page.controller.get().getBridge().getPlugin("PelralorVoice").getInstance() instanceof PelralorVoice);
        assertTrue(page.controller.get().getBridge().getPlugin("PelralorBilling").getInstance() instanceof PelralorBilling);
    }

    @Test
    public void renderProcessGoneIsHandledByRecreatingTheActivity() {
        Page page = new Page();
        MainActivity gone = page.controller.get();
        // Returning true tells the WebView the loss was handled; the detail given reports a crash
        // with renderer priority 0.
        assertTrue(shadowOf(page.webView).getWebViewClient().onRenderProcessGone(page.webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        // The recreation runs from the main looper, so the looper is drained before the old
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gone.isDestroyed());
        assertNotSame(gone, page.controller.get());
    }
}
