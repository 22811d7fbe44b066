/*
 * Drives both engines through one activity's life. onCreate registers the activity and the
 * activity as event handler with the voice engine, then initialises the SDK, starts audio, asks
 * for the speaker and joins a room. It then builds a render view, binds it to local video and
 * starts sending, with a camera choice and beauty filtering. onDestroy tears the video side down
 * first, then leaves the room and stops audio, the reverse of onCreate's order. Every step's
 * result goes to standard output through print, so a run shows the order in which the calls
 * happened.
 */
package com.quadania.example;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.SurfaceView;

import com.quadania.videoengine.VideoEngineImpl;
import com.quadania.voiceengine.NativeVoiceEngine;
import com.quadania.voiceengine.RTChatEventInterface;
import com.video.filter.FilterUtil;

// A game's screen with voice and video chat: it joins a room when created and leaves when destroyed.
public class GameActivity extends Activity implements RTChatEventInterface {
    private final NativeVoiceEngine voice = NativeVoiceEngine.getInstance();
    private final VideoEngineImpl video = VideoEngineImpl.getInstance();
    private SurfaceView localView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be registered before the calls below: with none registered,
        // SetPlayoutSpeaker returns false and requestJoinPlatformRoom returns -1, as the engine's
        // tests check.
        voice.register(this);
        voice.registerEventHandler(this);
        print("initSDK", voice.initSDK("example-game", "example-key"));
        voice.startAudioManager();
        print("startAudioManager", "posted");
        print("SetPlayoutSpeaker(true, MODE_INVALID)", voice.SetPlayoutSpeaker(true, AudioManager.MODE_INVALID));
        print("requestJoinPlatformRoom(player-1, 7, 0)", voice.requestJoinPlatformRoom("player-1", 7, 0));

        video.setContext(this);
        print("Init", video.Init());
        localView = video.CreateRenderView(0);
        print("CreateRenderView(0)", localView);
        // The view is observed before sending starts; the video client keeps the view and attaches
        // it to the track that startSendVideo creates, as the engine's w3 test checks.
        video.observerLocalVideo(true, localView);
        video.startSendVideo();
        print("observerLocalVideo(true), startSendVideo", "done");
        video.switchCamera(false);
        print("switchCamera(false)", "done");
        video.enableBeautify(true);
        // Only the pending filter changes here: per the engine's tests, enableBeautify(true) makes
        // it BeautyFaceHigh. The current filter follows only when the next frame is captured.
        print("enableBeautify(true), pending filter", video.mNewFilterType);
        // setFilter replaces the pending BeautyFaceHigh, so the second print shows BeautyFace.
        video.setFilter(FilterUtil.FilterType.BeautyFace);
        print("setFilter(BeautyFace), pending filter", video.mNewFilterType);
    }

    @Override
    protected void onDestroy() {
        // Capture is stopped before its view is destroyed and the engine released, so no frame is
        // still aimed at a disposed view.
        video.stopSendLocalVideo();
        video.destroyRenderView(localView);
        video.release();
        print("stopSendLocalVideo, destroyRenderView, release", "done");
        print("requestLeavePlatformRoom", voice.requestLeavePlatformRoom());
        voice.stopAudioManager();
        print("stopAudioManager", "posted");
        super.onDestroy();
    }

    @Override
    public void onEventUserJoinRoom(String userId) {
        print("event: user joined", userId);
    }

    @Override
    public void onEventUserLeaveRoom(String userId) {
        print("event: user left", userId);
    }

    private static void print(String call, Object result) {
        System.out.println("[game] " + call + " -> " + result);
    }
}
