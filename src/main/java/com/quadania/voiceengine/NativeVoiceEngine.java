/*
 * Java side of a native voice SDK loaded from the rtchatsdk library, where most operations are
 * native methods. register has to come first: it stores the Activity in a static field that
 * permission checks, audio routing and event delivery all depend on, and initSDK then passes appId
 * and key to native code. Command results arrive in deliverParamsToMainThread, which moves onto
 * the main thread through MainHandler, raises join and leave events on the registered
 * RTChatEventInterface, and returns the data to native code. Audio routing combines the system
 * AudioManager with an RTChatAudioManager that is created, stopped and queried inside tasks posted
 * to the main thread.
 */
package com.quadania.voiceengine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lw.RecordImage.GameVoiceManager;
import com.quadania.utils.PermissionHelper;
import com.quadania.utils.SdkLogger;

import java.util.Set;

public class NativeVoiceEngine {
    private static final String TAG = "NativeVoiceEngine";
    /**
     * Checked in onRequestPermissionsResult, and given to PermissionHelper in checkPermissions, so
     * only answers to this SDK's own request are handled.
     */
    private static final int REQUEST_PERMISSION = 1101;
    private static Activity activity;
    /**
     * Set once through registerEventHandler, and read on the main thread when join and leave
     * events arrive; while it is null those events are dropped.
     */
    private RTChatEventInterface mEventHandler = null;

    public void registerEventHandler(RTChatEventInterface eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * A null activity is ignored. The activity is stored before registerPrivate and
     * GameVoiceManager init, so the static helpers below can already use it.
     */
    public void register(Activity context) {
        if (context == null)
            return;

        activity = context;
        registerPrivate(context);
        GameVoiceManager.GetIntance().init(context);
    }

    private static final NativeVoiceEngine instance = new NativeVoiceEngine();
    public static NativeVoiceEngine getInstance() {
        return instance;
    }

    public native void unRegister();

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as with a cancelled request, counts as not granted, and so does
        // any single denial.
        boolean allGranted = grantResults.length> 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        switch (requestCode) {
            case REQUEST_PERMISSION: {
                if (allGranted) {
                    setAudioGranted(true);
                } else {
                    setAudioGranted(false);
                    final String message = "have no permission, init sdk failed.";
                    // On denial, a command of type 1 with error code 0 carries the message text
                    // and its length to native code.
                    postMessage(1, 0, message, message.length());
                    SdkLogger.warn(TAG, message);
                }

                break;
            }
        }
    }

    private native void setAudioGranted(boolean granted);

    private native int initSDKPrivate(String appId, String key);

    private native void registerPrivate(Context context);

    public static void setDebugLogEnabled(boolean enabled) {
        SdkLogger.setDebugEnabled(enabled);
    }

    private String appId;
    private String key;

    static {
        // Runs when the class initializes, before any native method can be called. If the library
        // is missing, loading throws UnsatisfiedLinkError.
        System.loadLibrary("rtchatsdk");
    }

    /**
     * Keeps the credentials in fields and returns the native result unchanged.
     */
    public int initSDK(String appId, String key) {
        this.appId = appId;
        this.key = key;
        return initSDKPrivate(appId, key);
    }

    private static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Returns 0 without a registered activity, or when PermissionHelper reports false. The request
     * uses REQUEST_PERMISSION, so its answer comes back through onRequestPermissionsResult once
     * the host forwards it.
     */
    private static int checkPermissions() {
        if (activity == null)
            return 0;

        if (PermissionHelper.requestPermissions(activity, permissionArray, REQUEST_PERMISSION)) {
            return 1;
        } else {
            return 0;
        }
    }

    private static final String[] permissionArray = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };

    /**
     * AudioManager.MODE_INVALID serves as the "no mode" value in this class.
     */
    private static int lastAudioMode = AudioManager.MODE_INVALID;
    private static RTChatAudioManager.AudioDevice lastAudioDevice = RTChatAudioManager.AudioDevice.EARPIECE;
    /**
     * Written by SetPlayoutSpeaker on the caller's thread and again by its posted main-thread
     * task.
     */
    private static boolean currentSpeakerphoneStatus = false;
    /**
     * Created and cleared only inside main-thread tasks; SetPlayoutSpeaker also reads it on the
     * caller's thread to decide whether to post.
     */
    private static RTChatAudioManager audioManager = null;

    public void startAudioManager() {
        // Creation happens later on the main thread, not before this method returns. The null
        // check keeps repeated calls from starting a second manager.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (audioManager == null) {
                    audioManager = RTChatAudioManager.create(activity);
                    SdkLogger.debug(TAG, "Starting the audio manager...");
                    audioManager.start(new RTChatAudioManager.AudioManagerEvents() {
                        @Override
                        public void onAudioDeviceChanged(RTChatAudioManager.AudioDevice audioDevice, Set<RTChatAudioManager.AudioDevice> availableAudioDevices) {

                        }
                    });
                }
            }
        });
    }

    public void stopAudioManager() {
        // Stopping is also posted, and the handler runs tasks in post order, so routing tasks
        // queued earlier still see the manager.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });

    }

    /**
     * Returns false only when there is no activity or no system audio service. Otherwise it
     * returns true at once, even though device selection happens later on the main thread.
     */
    public boolean SetPlayoutSpeaker(boolean loudspeakerOn, int audioMode) {
        AudioManager systemAudioManager = null;
        if (activity != null) {
            systemAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (systemAudioManager == null) {
            SdkLogger.error(TAG, "Get audio Manager failed, Don't change audio routing");
            return false;
        }

        // Passing MODE_INVALID selects MODE_IN_COMMUNICATION instead of an explicit mode.
        if (audioMode != AudioManager.MODE_INVALID) {
            systemAudioManager.setMode(audioMode);
        } else {
            systemAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        currentSpeakerphoneStatus = loudspeakerOn;

        if (audioManager != null) {
            final AudioManager systemAudio = systemAudioManager;
            // The device selection runs later on the main thread, after setSpeakerphoneOn below
            // has applied loudspeakerOn. A wired headset or Bluetooth device then turns the
            // speaker off, and Bluetooth is selected when present.
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread after this method's synchronous setSpeakerphoneOn
                    // has applied the requested value.
                    if (audioManager == null) // stopped before this ran
                        return;
                    Set<RTChatAudioManager.AudioDevice> audioDevices = audioManager.getAudioDevices();
                    if (audioDevices.contains(RTChatAudioManager.AudioDevice.WIRED_HEADSET) || audioDevices.contains(RTChatAudioManager.AudioDevice.BLUETOOTH)) {
                        currentSpeakerphoneStatus = false;//force to false.
                        systemAudio.setSpeakerphoneOn(false);
                        if (audioDevices.contains(RTChatAudioManager.AudioDevice.BLUETOOTH)) {
                            audioManager.selectAudioDevice(RTChatAudioManager.AudioDevice.BLUETOOTH);
                        }
                    }

                    //Phone Audio Device force.
                    if (audioDevices.size() == 2 && audioDevices.contains(RTChatAudioManager.AudioDevice.EARPIECE) && audioDevices.contains(RTChatAudioManager.AudioDevice.SPEAKER_PHONE)) {
                        if (currentSpeakerphoneStatus) {
                            audioManager.selectAudioDevice(RTChatAudioManager.AudioDevice.SPEAKER_PHONE);
                        } else {
                            audioManager.selectAudioDevice(RTChatAudioManager.AudioDevice.EARPIECE);
                        }
                    }
                }
            });
        }

        systemAudioManager.setSpeakerphoneOn(currentSpeakerphoneStatus);
        return true;
    }

    public static int getAudioPlayMode() {
        // Returns the current system mode, or MODE_INVALID when no activity or audio service is
        // available.
        AudioManager audioManager = null;
        if (activity != null) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            SdkLogger.error(TAG, "Get audio Manager failed, Don't change audio routing");
            // Returns MODE_INVALID when the system audio service cannot be reached, which is
            // distinct from any real mode.
            return AudioManager.MODE_INVALID;
        }

        return audioManager.getMode();
    }

    /**
     * The mode is passed to the system unchecked, and the call is silently skipped when no audio
     * service is available.
     */
    public static void setAudioPlayMode(int mode) {
        AudioManager audioManager = null;
        if (activity != null) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            SdkLogger.error(TAG, "Get audio Manager failed, Don't change audio routing");
            return;
        }

        audioManager.setMode(mode);
    }

    //send command result
    private native void postMessage(int cmdType, int errorcode, String data, int size);
    public void deliverParamsToMainThread(final int cmdType, final int errorcode, final String data, final int size) {
        // Results are dropped when register has not stored an activity.
        if (activity == null)
            return;

        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Only 0x12 (join) and 0x13 (leave) with error code 1 reach the event handler, and
                // each of them receives the data string.
                switch (cmdType) {
                    case 0x12: //user join
                        if (errorcode == 1 && mEventHandler != null) {
                            mEventHandler.onEventUserJoinRoom(data);
                        }
                        break;
                    case 0x13: //user leave
                        if (errorcode == 1 && mEventHandler != null) {
                            mEventHandler.onEventUserLeaveRoom(data);
                        }
                        break;
                    default:
                        break;
                }
                // Every command, including join and leave, is returned to native code on the main
                // thread through the singleton instance.
                NativeVoiceEngine.getInstance().deliverParamsFromMainThread(cmdType, errorcode, data, size);
            }
        });
    }
    public native void deliverParamsFromMainThread(int cmdType, int errorcode, String data, int size);
    //end of command result

    //send command service
    public native int getSdkState();
    public native boolean cancelRecordedVoice();
    public native boolean startRecordVoice(boolean saveToFile, boolean send2Tencent, float maxTime);
    public native boolean stopRecordVoice();
    public native boolean startPlayLocalVoice(String localPath);
    public native boolean stopPlayLocalVoice();
    public native int setUserInfo(String userId, String userInfo);
    public native boolean setSendVoice(boolean bSend);
    public native int muteAudioStream(String userId, boolean muted);
    public native int muteAllRemoteAudioStreams(boolean muted);
    public native int disableAudio();
    public native int enableAudio();
    public native int setLouderSpeaker(boolean useSpeaker);
    public native void customRoomServerAddr(String serverAddr);
    public native int requestJoinPlatformRoom(String userId, int roomId, int seatId);
    public native int requestLeavePlatformRoom();
    public native int setVoiceChangeParm(int typeId, int level);
    public native int enableEchoCancellation(boolean cancel);
    public native int enableAudioVolumeIndication(int indicate);
    public native int startRecordConference(String conferenceId, Boolean newbieInitiator, String conferenceMonitor);
    public native int stopRecordConference();
    public native int observerSomeoneVideo(String videoUserId, boolean observer, Object videoWidget);
    public native int adjustSpeakerVolume(float volume);
    public native int adjustRecordVolume(int volume);

    public native void setSdkParams(String params);
    public native void setSdkParam(String param, String paramValue);

    /*start native music service*/
    public native int adjustAudioMixingVolume(int volume);
    public native int getAudioMixingCurrentPosition();
    public native int getAudioMixingDuration();
    public native int pauseAudioMixing(boolean pause);
    public native int muteAudioMixing(boolean mute);
    public native int setAudioMixingPosition(int position);
    public native int playEffect(int soundId, String path, int loop);
    public native int stopEffect(int soundId);
    public native int pauseEffect(int soundId, boolean pause);
    public native int muteEffect(int soundId, boolean mute);
    public native int setVolumeOfEffect(int soundId, int volume);
    public native int startAudioMixing(String mixPath, boolean addToRemote, boolean circle, int repeatInter);
    public native int stopAudioMixing();

    //文件数据源
    public native int startPlayFileAsSource(String fullPath, int repeatInter, int posTime);
    public native int stopPlayFileAsSource();
    public native int pausePlayFileAsSource(boolean pause);
    public native int setAudioTrack(int track);
    public native int adjustMusicVolume(int volume);
    public native int getFileCurrentPosition();
    public native int getFileDuration();
    public native int getPlayingAudioTrack();
    public native int searchToFilePos(int posInms);

    /*end native music service*/

    // Lazily created handler bound to the main looper.
    public static class MainHandler extends Handler {
        private static volatile MainHandler sInstance;

        /**
         * Double-checked locking on the volatile field means at most one instance is created, even
         * when several threads race here. Because the instance is bound to the main looper, tasks
         * posted from any thread run on the main thread.
         */
        public static MainHandler getInstance() {
            if (null == sInstance) {
                synchronized (MainHandler.class) {
                    if (null == sInstance) {
                        sInstance = new MainHandler();
                    }
                }
            }
            return sInstance;
        }

        /**
         * Private, so the only instance comes from getInstance.
         */
        private MainHandler() {
            super(Looper.getMainLooper());
        }
    }
}
