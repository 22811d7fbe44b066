/* Stand-in for librtchatsdk, the SDK's native voice core, which is not here: one JNI
 * function for each native method of com.quadania.voiceengine.NativeVoiceEngine. It keeps the
 * engine object from registerPrivate and the state below, and answers from that state only; no
 * audio or network work. Output goes to stderr (stdout is surefire's channel). */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jobject engine; /* global ref to the registered NativeVoiceEngine */
static int registered, initialised, inRoom, audioGranted;
static char roomUser[256]; /* user id of the room join, sent again with the leave */

#define J(f, ...) (*env)->f(env, __VA_ARGS__)
#define FN(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com_quadania_voiceengine_NativeVoiceEngine_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
/* Services with no state of their own: refused before initSDK, accepted after. */
#define INT(name, ...) FN(jint, name, ##__VA_ARGS__) { return initialised ? 0 : -1; }
#define BOOL(name, ...) FN(jboolean, name, ##__VA_ARGS__) { return initialised; }
#define VOID(name, ...) FN(void, name, ##__VA_ARGS__) {}
#define ROOM_EVENT(cmd) deliver(env, cmd, 1, J(NewStringUTF, roomUser), strlen(roomUser))

/* Results go to Java, which posts them to the main thread; none before register. */
static void deliver(JNIEnv *env, jint cmd, jint err, jstring data, jint size) {
    if (engine)
        J(CallVoidMethod, engine, J(GetMethodID, J(GetObjectClass, engine),
          "deliverParamsToMainThread", "(IILjava/lang/String;I)V"), cmd, err, data, size);
}

FN(void, registerPrivate, jobject context) {
    J(DeleteGlobalRef, engine);
    engine = J(NewGlobalRef, thiz);
    registered = 1;
}

FN(void, unRegister) {
    J(DeleteGlobalRef, engine);
    engine = NULL;
    registered = initialised = inRoom = audioGranted = 0;
}

FN(void, setAudioGranted, jboolean granted) {
    audioGranted = granted;
}

/* Like the real core, asks Java for the permissions (granted when it answers 1) and the model. */
FN(jint, initSDKPrivate, jstring appId, jstring key) {
    if (!registered || !appId || !key || !J(GetStringLength, appId) || !J(GetStringLength, key))
        return -1;
    jclass cls = J(GetObjectClass, engine);
    audioGranted = J(CallStaticIntMethod, cls, J(GetStaticMethodID, cls, "checkPermissions", "()I")) == 1;
    jstring model = J(CallStaticObjectMethod, cls,
                      J(GetStaticMethodID, cls, "getPhoneModel", "()Ljava/lang/String;"));
    const char *m = J(GetStringUTFChars, model, NULL);
    fprintf(stderr, "rtchatsdk: initialised on %s, audio %sgranted\n", m, audioGranted ? "" : "not ");
    J(ReleaseStringUTFChars, model, m);
    initialised = 1;
    return 0;
}

FN(void, postMessage, jint cmd, jint err, jstring data, jint size) {
    deliver(env, cmd, err, data, size);
}

/* Where the real core hands a result back to the game. */
FN(void, deliverParamsFromMainThread, jint cmd, jint err, jstring data, jint size) {
    const char *d = J(GetStringUTFChars, data, NULL);
    fprintf(stderr, "rtchatsdk: result cmd 0x%x error %d data \"%s\" size %d\n", cmd, err, d, size);
    J(ReleaseStringUTFChars, data, d);
}

/* 0 before init, 1 initialised, 2 in a room. */
FN(jint, getSdkState) {
    return inRoom ? 2 : initialised;
}

/* Joining and recording need the audio permission. */
FN(jint, requestJoinPlatformRoom, jstring userId, jint roomId, jint seatId) {
    if (!initialised || !audioGranted)
        return -1;
    const char *u = J(GetStringUTFChars, userId, NULL);
    snprintf(roomUser, sizeof roomUser, "%s", u);
    J(ReleaseStringUTFChars, userId, u);
    inRoom = 1;
    ROOM_EVENT(0x12);
    return 0;
}

FN(jint, requestLeavePlatformRoom) {
    if (!inRoom)
        return -1;
    inRoom = 0;
    ROOM_EVENT(0x13);
    return 0;
}

FN(jboolean, startRecordVoice, jboolean toFile, jboolean send, jfloat maxTime) {
    return initialised && audioGranted;
}

BOOL(cancelRecordedVoice) BOOL(stopRecordVoice) BOOL(stopPlayLocalVoice)
BOOL(startPlayLocalVoice, jstring s) BOOL(setSendVoice, jboolean b)
VOID(customRoomServerAddr, jstring s) VOID(setSdkParams, jstring s) VOID(setSdkParam, jstring s, jstring t)
INT(disableAudio) INT(enableAudio) INT(stopRecordConference) INT(stopAudioMixing)
INT(getAudioMixingCurrentPosition) INT(getAudioMixingDuration) INT(stopPlayFileAsSource)
INT(getFileCurrentPosition) INT(getFileDuration) INT(getPlayingAudioTrack)
INT(muteAllRemoteAudioStreams, jboolean b) INT(setLouderSpeaker, jboolean b)
INT(enableEchoCancellation, jboolean b) INT(pauseAudioMixing, jboolean b)
INT(muteAudioMixing, jboolean b) INT(pausePlayFileAsSource, jboolean b)
INT(enableAudioVolumeIndication, jint i) INT(adjustRecordVolume, jint i)
INT(adjustAudioMixingVolume, jint i) INT(setAudioMixingPosition, jint i) INT(stopEffect, jint i)
INT(setAudioTrack, jint i) INT(adjustMusicVolume, jint i) INT(searchToFilePos, jint i)
INT(adjustSpeakerVolume, jfloat f) INT(setVoiceChangeParm, jint i, jint j)
INT(setVolumeOfEffect, jint i, jint j) INT(pauseEffect, jint i, jboolean b)
INT(muteEffect, jint i, jboolean b) INT(setUserInfo, jstring s, jstring t)
INT(muteAudioStream, jstring s, jboolean b) INT(playEffect, jint i, jstring s, jint j)
INT(startPlayFileAsSource, jstring s, jint i, jint j)
INT(startAudioMixing, jstring s, jboolean b, jboolean c, jint i)
INT(startRecordConference, jstring s, jobject newbieInitiator, jstring t)
INT(observerSomeoneVideo, jstring s, jboolean b, jobject videoWidget)
