/*
 * Controls transient voice-communication audio focus and a five-second window in which page audio
 * capture may be granted. The normal order is: beginPlayback takes focus while in the foreground;
 * prepareMicrophone checks or asks for microphone permission and then opens the window; the
 * activity's permission handler consumes it through takeMicrophoneRequest. Focus loss, pause, stop
 * or a headset change calls interrupt, which drops focus, closes the window and tells listeners.
 * Plugin methods post to the main handler, so this shared state changes on the main thread.
 */
package ca.pelralor.app;

import android.Manifest;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "PelralorVoice",
  permissions = @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)
)
public class PelralorVoice extends Plugin {

  private final Handler main = new Handler(Looper.getMainLooper());
  private AudioManager audio;
  private AudioFocusRequest focusRequest;
  /**
   * foreground stays false until the first resume, so calls made before then get false.
   */
  private boolean focused, awaitingPermission, foreground, permissionRequestCancelled;
  private long captureUntil;
  /**
   * A granted permission call that is parked until the activity resumes.
   */
  private PluginCall microphoneAfterResume;

  private final AudioManager.OnAudioFocusChangeListener audioFocus = focusChange -> {
    // Negative values are the loss kinds, including the transient and duck losses.
    if (focusChange < 0) main.post(this::interrupt);
  };

  private final AudioDeviceCallback devices = new AudioDeviceCallback() {
    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
      // While holding focus, plugging in or removing a headset-type device ends the voice session.
      if (focused && hasCommunicationDevice(devices)) interrupt();
    }

    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
      if (focused && hasCommunicationDevice(devices)) interrupt();
    }
  };

  @Override
  public void load() {
    audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    audio.registerAudioDeviceCallback(devices, main);
  }

  @PluginMethod
  public void beginPlayback(PluginCall call) {
    main.post(() -> {
      // In the background, false is returned without asking for focus.
      if (!foreground) {
        resolve(call, false);
        return;
      }
      // If focus is already held, true is returned again without a new request.
      if (!focused) {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
          focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(audioFocus, main)
            .build();
          result = audio.requestAudioFocus(focusRequest);
        } else {
          result = audio.requestAudioFocus(audioFocus, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        // A denied or delayed grant leaves focused false.
        focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      }
      resolve(call, focused);
    });
  }

  @PluginMethod
  public void prepareMicrophone(PluginCall call) {
    main.post(() -> {
      // Needs foreground and focus, with no permission dialog open and no call already parked;
      // otherwise false.
      if (!foreground || !focused || awaitingPermission || microphoneAfterResume != null) {
        resolve(call, false);
        return;
      }
      if (getPermissionState("microphone") == PermissionState.GRANTED) {
        microphoneResult(call);
        return;
      }
      // This flag stops handleOnPause from interrupting while the system dialog covers the
      // activity.
      awaitingPermission = true;
      requestPermissionForAlias("microphone", call, "microphoneResult");
    });
  }

  @PermissionCallback
  private void microphoneResult(PluginCall call) {
    awaitingPermission = false;
    // Set by cancelCapture while the dialog was open; the answer is ignored and false returned.
    if (permissionRequestCancelled) {
      permissionRequestCancelled = false;
      resolve(call, false);
      return;
    }
    boolean available = focused && getPermissionState("microphone") == PermissionState.GRANTED;
    // Permission came back while still paused, so the call is parked and rerun by handleOnResume.
    if (available && !foreground) {
      microphoneAfterResume = call;
      return;
    }
    // Measured on elapsedRealtime: granted at 100000 ms, the window lasts until 105000 ms.
    captureUntil = available ? SystemClock.elapsedRealtime() + 5_000L : 0L;
    resolve(call, available);
  }

  boolean takeMicrophoneRequest() {
    boolean allowed = focused && foreground && captureUntil > SystemClock.elapsedRealtime() &&
      getPermissionState("microphone") == PermissionState.GRANTED;
    // Cleared whether or not capture was allowed, so each window admits one request.
    captureUntil = 0L;
    return allowed;
  }

  @PluginMethod
  public void cancelMicrophone(PluginCall call) {
    main.post(() -> {
      cancelCapture();
      call.resolve();
    });
  }

  @PluginMethod
  public void stopVoice(PluginCall call) {
    main.post(() -> {
      release();
      call.resolve();
    });
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    PluginCall pending = microphoneAfterResume;
    microphoneAfterResume = null;
    if (pending != null) microphoneResult(pending);
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
    // A pause caused by the permission dialog does not end the session.
    if (!awaitingPermission) interrupt();
  }

  @Override
  protected void handleOnStop() {
    interrupt();
  }

  @Override
  protected void handleOnDestroy() {
    release();
    audio.unregisterAudioDeviceCallback(devices);
  }

  private void interrupt() {
    // With no focus and no open window there is nothing to release and no event is sent.
    if (!focused && captureUntil == 0L) return;
    release();
    notifyListeners("voiceInterrupted", new JSObject());
  }

  private void release() {
    cancelCapture();
    if (!focused) return;
    focused = false;
    // Focus is released the same way it was taken, since focusRequest is only set on API 26 and
    // newer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
      audio.abandonAudioFocusRequest(focusRequest);
    } else {
      audio.abandonAudioFocus(audioFocus);
    }
    focusRequest = null;
  }

  private void cancelCapture() {
    captureUntil = 0L;
    if (awaitingPermission) permissionRequestCancelled = true;
    PluginCall pending = microphoneAfterResume;
    microphoneAfterResume = null;
    // A parked call is answered false rather than left waiting.
    if (pending != null) resolve(pending, false);
  }

  private static boolean hasCommunicationDevice(AudioDeviceInfo[] devices) {
    for (AudioDeviceInfo device : devices) {
      int type = device.getType();
      if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
          type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
          type == AudioDeviceInfo.TYPE_USB_HEADSET ||
          type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
          type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
          type == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
    }
    return false;
  }

  private static void resolve(PluginCall call, boolean granted) {
    call.resolve(new JSObject().put("granted", granted));
  }
}
