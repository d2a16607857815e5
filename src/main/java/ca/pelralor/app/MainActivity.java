/*
 * Registers the voice and billing plugins, then changes how the bridge WebView handles page
 * permission requests and render-process crashes. Microphone capture is granted only when the
 * voice plugin has just opened its short capture window, and every other permission request keeps
 * the bridge's default handling. A crashed renderer leads to the activity being rebuilt. Each
 * start also sends one view count that cannot throw into the app.
 */
package ca.pelralor.app;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.util.Arrays;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "PelralorMainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate because that call builds the bridge that loads
        // registered plugins.
        registerPlugin(PelralorVoice.class);
        registerPlugin(PelralorBilling.class);
        super.onCreate(savedInstanceState);

        if (getBridge() != null) {
            getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // Requests that do not ask for audio capture, such as camera-only ones, go
                    // through the default bridge handling unchanged.
                    if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        super.onPermissionRequest(request);
                        return;
                    }

                    PluginHandle handle = getBridge().getPlugin("PelralorVoice");
                    // The origin must be https on localhost. Because of short-circuiting,
                    // takeMicrophoneRequest is called only after every other check passes, and
                    // that call always closes the one-shot window, so a second request right after
                    // is denied.
                    if ("https".equals(request.getOrigin().getScheme()) && "localhost".equals(request.getOrigin().getHost()) &&
                        handle != null && handle.getInstance() instanceof PelralorVoice && ((PelralorVoice) handle.getInstance()).takeMicrophoneRequest()) {
                        // Only audio capture is granted, even if the same request also listed
                        // other resources.
                        request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                    } else {
                        request.deny();
                    }
                }
            });
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // didCrash is read only on API 26 and newer; older devices or a null detail
                    // log false.
                    Log.e(TAG, "WebView render process gone (didCrash=" +
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null && detail.didCrash()) +
                        "); recreating activity to recover.");
                    // Recreate is skipped if the activity is already finishing or destroyed.
                    // Returning true marks the crash as handled, so Android does not kill the app
                    // process.
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed()) recreate();
                    });
                    return true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // onStart runs each time the activity becomes visible, so each return to the
            // foreground counts one view. The returned future is ignored, and a RuntimeException,
            // for example from a missing bridge, is swallowed.
            NativeCounter.trackView(getBridge().getWebView().getSettings().getUserAgentString(), Locale.getDefault().toLanguageTag());
        } catch (RuntimeException exception) {
            // Counting must never affect the app.
        }
    }
}
