package ca.pelralor.app;

import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.PermissionRequest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class PelralorVoiceTest {
    private static final String LOCALHOST = "https://localhost";
    private final Page page = new Page();
    private final ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));

    /**
     * Calls a method with no options, requires success and gives whether it granted; a refusal
     * still comes back as success.
     */
    private boolean granted(String method) {
        String reply = page.call("PelralorVoice", method, "{}");
        assertTrue(reply, reply.contains("\"success\":true"));
        return reply.contains("\"granted\":true");
    }

    private void allowRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void beginPlaybackTakesVoiceFocusInTheForegroundOnly() {
        // While paused, beginPlayback refuses and asks for no focus at all.
        page.controller.pause();
        assertFalse(granted("beginPlayback"));
        assertNull(audio.getLastAudioFocusRequest());
        page.controller.resume();
        assertTrue(granted("beginPlayback"));
        // Voice takes transient focus that lets other audio duck.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // stopVoice releases the held voice first; then a failed focus answer makes beginPlayback
        // refuse.
        page.call("PelralorVoice", "stopVoice", "{}");
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(granted("beginPlayback"));
    }

    @Test
    public void preparedMicrophoneLetsOneLocalhostRequestThrough() {
        allowRecording();
        // Permission alone is not enough: without playback begun, prepareMicrophone refuses.
        assertFalse(granted("prepareMicrophone"));
        granted("beginPlayback");
        assertTrue(granted("prepareMicrophone"));
        // Only the localhost origin passes, and only once for each prepareMicrophone.
        assertFalse(page.getUserMedia("https://example.com", RESOURCE_AUDIO_CAPTURE));
        assertTrue(page.getUserMedia(LOCALHOST, RESOURCE_AUDIO_CAPTURE));
        assertFalse(page.getUserMedia(LOCALHOST, RESOURCE_AUDIO_CAPTURE));
        // Requests without audio capture keep Capacitor's handling, which grants them.
        assertTrue(page.getUserMedia(LOCALHOST, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
    }

    @Test
    public void microphoneWindowClosesAfterFiveSecondsCancelAndStop() {
        allowRecording();
        granted("beginPlayback");
        granted("prepareMicrophone");
        // 5001 ms moves the clock just past the five-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_001));
        assertFalse(page.getUserMedia(LOCALHOST, RESOURCE_AUDIO_CAPTURE));
        granted("prepareMicrophone");
        page.call("PelralorVoice", "cancelMicrophone", "{}");
        assertFalse(page.getUserMedia(LOCALHOST, RESOURCE_AUDIO_CAPTURE));
        granted("prepareMicrophone");
        // stopVoice shuts the gate and also abandons the audio focus checked below.
        page.call("PelralorVoice", "stopVoice", "{}");
        assertFalse(page.getUserMedia(LOCALHOST, RESOURCE_AUDIO_CAPTURE));
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    /** Answers the system's permission prompt as the user would. */
    private void answerPrompt(int result) {
        MainActivity activity = page.controller.get();
        // The permission prompt that prepareMicrophone started for a result.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A granted answer also grants RECORD_AUDIO to the app before the result is delivered.
        if (result == PackageManager.PERMISSION_GRANTED) allowRecording();
        // The result carries permission names and codes in the extras a permission request
        // returns.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.RECORD_AUDIO })
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    @Test
    public void prepareMicrophoneAsksForThePermission() {
        granted("beginPlayback");
        String asked = page.post("PelralorVoice", "prepareMicrophone", "{}");
        // Lets the plugin start the prompt; the posted call stays unanswered.
        page.settle(null, 0);
        // A second prepareMicrophone while the prompt is open is answered false at once.
        assertFalse(granted("prepareMicrophone"));
        answerPrompt(PackageManager.PERMISSION_DENIED);
        assertTrue(page.reply(asked).contains("\"granted\":false"));

        asked = page.post("PelralorVoice", "prepareMicrophone", "{}");
        page.settle(null, 0);
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        assertTrue(page.reply(asked).contains("\"granted\":true"));
        // Once granted through the prompt, the gate lets a localhost request through.
        assertTrue(page.getUserMedia(LOCALHOST, RESOURCE_AUDIO_CAPTURE));
    }

    @Test
    public void voiceInterruptedIsSentWhenHeldVoiceIsLost() {
        // Registered before any trigger; its callback id marks every event counted at the end.
        String listener = page.post("PelralorVoice", "addListener", "{\"eventName\":\"voiceInterrupted\"}");
        page.controller.pause().resume();
        granted("beginPlayback");
        // First trigger: the focus listener hears a transient loss.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        page.settle(null, 0);
        granted("beginPlayback");
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Second trigger: outputs are added, a wired headset among them.
        audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), true);
        audio.addOutputDevice(headset, true);
        page.settle(null, 0);
        granted("beginPlayback");
        // Third trigger: the headset is removed.
        audio.removeOutputDevice(headset, true);
        page.settle(null, 0);
        granted("beginPlayback");
        // Fourth trigger: the activity pauses while voice is held.
        page.controller.pause();
        page.settle(null, 0);
        // Each trigger followed beginPlayback taking voice again, and four events arrive in all.
        assertEquals(4, page.scripts.stream().filter(script -> Page.answers(script, listener)).count());
    }
}
