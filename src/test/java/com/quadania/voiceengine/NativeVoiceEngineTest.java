/*
 * Checks NativeVoiceEngine under Robolectric with a live activity registered and the test itself
 * as event handler; the callbacks append +id or -id to a log string. Room events reach that log
 * only after the main looper is idled, which roomEventsAndServices shows by reading the log before
 * and after. Audio tests add shadow output devices before startAudioManager. The tests idle the
 * main looper so that the posted audio work runs. stopAudio runs after every test, so the audio
 * mode and focus a test took are given back.
 */
package com.quadania.voiceengine;

import static android.media.AudioDeviceInfo.*;
import static android.media.AudioManager.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

// Statics and core state outlive a test: each test sets what it uses.
@RunWith(RobolectricTestRunner.class)
public class NativeVoiceEngineTest implements RTChatEventInterface {
    private final NativeVoiceEngine engine = NativeVoiceEngine.getInstance();
    private final StringBuilder events = new StringBuilder();
    private Activity activity;
    private AudioManager audio;

    public void onEventUserJoinRoom(String id) { events.append("+" + id); }
    public void onEventUserLeaveRoom(String id) { events.append("-" + id); }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = activity.getSystemService(AudioManager.class);
        engine.register(activity);
        engine.registerEventHandler(this);
    }

    @After
    public void stopAudio() {
        engine.stopAudioManager();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void addOutputs(int... types) {
        for (int type : types)
            Shadows.shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
    }

    private void answer(int... grants) {
        // 1101 is the code initSDK uses for its permission request, as the permissions test
        // checks.
        engine.onRequestPermissionsResult(1101, null, grants);
    }

    @Test // error code 0 is not handed on
    public void roomEventsAndServices() {
        engine.initSDK("app", "key");
        assertEquals(0, engine.muteAllRemoteAudioStreams(true));
        assertEquals(0, engine.observerSomeoneVideo("u2", true, new android.view.View(activity)));
        answer(0);
        engine.requestJoinPlatformRoom("u1", 7, 0);
        engine.requestLeavePlatformRoom();
        engine.deliverParamsToMainThread(0x12, 0, "u2", 2);
        // Nothing has arrived yet because the callbacks are posted to the main looper. After idle
        // only u1's join and leave appear, and the directly delivered params add nothing.
        assertEquals("", events.toString());
        idle();
        assertEquals("+u1-u1", events.toString());
    }

    @Test // an empty answer or one denial takes audio away and is reported
    public void permissions() {
        engine.initSDK("app", "key");
        assertEquals(1101, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        answer();
        answer(0);
        answer(0, -1);
        assertFalse(engine.startRecordVoice(false, false, 60));
        // Of the three answers only the empty one and the denial are logged, giving two lines
        // under the tag, and after the last one recording is refused.
        assertEquals(2, ShadowLog.getLogsForTag("NativeVoiceEngine").size());
    }

    @Test // a headset plugged in later is seen and forces the speaker flag off
    public void audioManager() {
        addOutputs(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER);
        engine.startAudioManager();
        idle();
        // Starting audio enters communication mode.
        assertEquals(MODE_IN_COMMUNICATION, audio.getMode());
        addOutputs(TYPE_WIRED_HEADSET);
        // The broadcast makes the outputs be read again, now with the wired headset listed.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        engine.SetPlayoutSpeaker(true, MODE_INVALID);
        stopAudio();
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(NativeVoiceEngine.class, "currentSpeakerphoneStatus"));
        // Stopping restores the mode saved at start, here MODE_NORMAL.
        assertEquals(MODE_NORMAL, audio.getMode());
        engine.startAudioManager();
        idle();
        engine.stopAudioManager();
        engine.SetPlayoutSpeaker(true, MODE_INVALID); // its routing runs after the stop
        // With no assertion, the test only needs the routing that runs after the stop not to
        // throw.
        idle();
    }

    @Test // Bluetooth is selected when present
    public void playoutSpeakerAndPlayMode() {
        NativeVoiceEngine.setAudioPlayMode(MODE_IN_CALL);
        assertEquals(MODE_IN_CALL, NativeVoiceEngine.getAudioPlayMode());
        addOutputs(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_SCO);
        engine.startAudioManager();
        idle();
        engine.SetPlayoutSpeaker(true, MODE_NORMAL);
        idle();
        // The speaker was requested, yet with Bluetooth among the outputs the speaker stays off
        // and SCO is on.
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void noActivityRegistered() {
        // Clearing the static activity models an engine that has none registered.
        ReflectionHelpers.setStaticField(NativeVoiceEngine.class, "activity", null);
        assertFalse(engine.SetPlayoutSpeaker(true, MODE_INVALID));
        engine.initSDK("app", "key");
        assertEquals(-1, engine.requestJoinPlatformRoom("u1", 7, 0));
    }

    @Test
    public void debugLog() {
        for (boolean enabled : new boolean[] { true, false }) {
            NativeVoiceEngine.setDebugLogEnabled(enabled);
            engine.startAudioManager();
            stopAudio();
        }
        // Only the round with debug on logs, and a start plus stop in that round gives exactly one
        // line.
        assertEquals(1, ShadowLog.getLogsForTag("NativeVoiceEngine").size());
    }
}
