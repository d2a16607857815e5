package ca.pelralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity under Robolectric, with the web page's side of Capacitor's bridge. */
final class Page {
    final ActivityController<MainActivity> controller;
    final WebView webView;
    /** Every script that the bridge evaluated on the page, in order. */
    final List<String> scripts = new ArrayList<>();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private String last;
    private int callbacks;

    Page() {
        // A device has a WebView installed; Robolectric has none.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    /** Posts a plugin call as native-bridge.js does and returns its callback id. */
    String post(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++callbacks);
        ((com.getcapacitor.MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId +
            "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /**
     * Runs the main looper until the reply to callbackId arrives, or until all is quiet; once quiet, moves the
     * clock on to a task due within untilMillis. Returns the scripts evaluated meanwhile.
     */
    List<String> settle(String callbackId, long untilMillis) {
        int from = scripts.size();
        long end = SystemClock.uptimeMillis() + untilMillis;
        long quietSince = System.nanoTime();
        while (callbackId == null || scripts.subList(from, scripts.size()).stream()
                .noneMatch(script -> answers(script, callbackId))) {
            long next = main.getNextScheduledTaskTime().toMillis();
            if (main.isIdle() && System.nanoTime() - quietSince < 300_000_000L) {
                Thread.yield();
                continue;
            }
            if (!main.isIdle() || next != 0 && next <= end) {
                main.runOneTask(); // moves the clock on to the task's time if needed
            } else {
                break;
            }
            // The shadow keeps only the latest script, a new string each time: read it after each task.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last && script != null) scripts.add(last = script);
            quietSince = System.nanoTime();
        }
        return scripts.subList(from, scripts.size());
    }

    /** The page asks the WebView for these resources: true when granted, false when denied, null while undecided. */
    Boolean getUserMedia(String origin, String... resources) {
        Boolean[] answer = { null };
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer[0] = true; }
            @Override public void deny() { answer[0] = false; }
        });
        return answer[0];
    }

    /** Whether a script that the bridge evaluated answers callbackId: a call's reply or a listener's event. */
    static boolean answers(String script, String callbackId) {
        return script.contains("\"callbackId\":\"" + callbackId + "\"");
    }

    /** The bridge's reply to a call, once it arrives. */
    String reply(String callbackId) {
        return settle(callbackId, 2_000).stream().filter(script -> answers(script, callbackId))
            .findFirst().orElseThrow(() -> new AssertionError("no reply to call " + callbackId));
    }

    String call(String pluginId, String methodName, String options) {
        return reply(post(pluginId, methodName, options));
    }
}
