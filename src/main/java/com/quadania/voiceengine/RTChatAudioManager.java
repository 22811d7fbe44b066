package com.quadania.voiceengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Voice-chat audio routing over the system AudioManager. Calls are expected on the main thread:
 * start saves the audio state, takes audio focus and enters MODE_IN_COMMUNICATION; stop undoes
 * all of it and restores the saved state.
 */
public class RTChatAudioManager {
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selected, Set<AudioDevice> available);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private final Set<AudioDevice> audioDevices = new HashSet<>();
    private int savedMode;
    private boolean savedSpeakerphoneOn;

    // A headset plugged in or pulled out changes the outputs, so the device list is read again.
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDevices();
        }
    };

    public static RTChatAudioManager create(Context context) {
        return new RTChatAudioManager(context);
    }

    private RTChatAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents events) {
        this.events = events;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        updateAudioDevices();
    }

    public void stop() {
        context.unregisterReceiver(headsetReceiver);
        setBluetoothSco(false);
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(null);
        audioDevices.clear();
        events = null;
    }

    // A copy, so callers cannot change the manager's list.
    public Set<AudioDevice> getAudioDevices() {
        return new HashSet<>(audioDevices);
    }

    /**
     * Routes to the device when it is available, otherwise does nothing: the speaker is on only
     * for SPEAKER_PHONE and Bluetooth SCO only for BLUETOOTH. Earpiece and wired headset both mean
     * speaker off; the system then plays through the headset when one is plugged in.
     */
    public void selectAudioDevice(AudioDevice device) {
        if (!audioDevices.contains(device))
            return;

        setBluetoothSco(device == AudioDevice.BLUETOOTH);
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(device, getAudioDevices());
        }
    }

    private void setBluetoothSco(boolean on) {
        if (audioManager.isBluetoothScoOn() == on)
            return;

        if (on) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
        audioManager.setBluetoothScoOn(on);
    }

    /**
     * Reads the system's output devices, then selects the preferred one: Bluetooth, then a wired
     * headset, then the earpiece, then the speaker.
     */
    private void updateAudioDevices() {
        audioDevices.clear();
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    audioDevices.add(AudioDevice.EARPIECE);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    audioDevices.add(AudioDevice.SPEAKER_PHONE);
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    audioDevices.add(AudioDevice.WIRED_HEADSET);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    audioDevices.add(AudioDevice.BLUETOOTH);
                    break;
            }
        }
        for (AudioDevice device : new AudioDevice[] { AudioDevice.BLUETOOTH, AudioDevice.WIRED_HEADSET, AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE }) {
            if (audioDevices.contains(device)) {
                selectAudioDevice(device);
                return;
            }
        }
    }
}
