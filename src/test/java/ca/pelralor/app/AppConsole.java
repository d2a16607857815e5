package ca.pelralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.PermissionRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MainActivity under Robolectric and makes the web page's calls read from standard input, one a line:
 * {@code <pluginId> <methodName> <options JSON>}, {@code getUserMedia <origin>}, {@code pause} or {@code resume}.
 * Prints every script that the bridge sends back to the page. Run by its main method, not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Page page = new Page();
        page.settle(null, 0);
        System.out.println("MainActivity started. Type a call, getUserMedia <origin>, pause or resume.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            String callbackId = null;
            if (words[0].equals("pause")) {
                page.controller.pause().stop();
            } else if (words[0].equals("resume")) {
                page.controller.restart().resume();
            } else if (words[0].equals("getUserMedia") && words.length == 2) {
                Boolean granted = page.getUserMedia(words[1], PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                System.out.println(granted == null ? "undecided" : granted ? "granted" : "denied");
            } else if (words.length == 3 && isObject(words[2])) {
                callbackId = page.post(words[0], words[1], words[2]);
            } else {
                System.out.println("Not understood: " + line);
                continue;
            }
            page.settle(callbackId, 2_000).forEach(System.out::println);
        }
    }

    private static boolean isObject(String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException exception) {
            return false;
        }
    }
}
