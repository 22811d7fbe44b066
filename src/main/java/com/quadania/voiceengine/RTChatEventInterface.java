package com.quadania.voiceengine;

// The game implements this to hear about room members; calls arrive on the main thread.
public interface RTChatEventInterface {
    void onEventUserJoinRoom(String userId);

    void onEventUserLeaveRoom(String userId);
}
