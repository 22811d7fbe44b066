/* Stand-in for WebRTC's native engine libjingle_peerconnection_so, which is Android-only and
 * cannot load on a JVM. It has only the JNI functions the SDK's calls reach. Each object gets
 * a non-zero handle and nothing is kept: no media is encoded, sent or rendered.
 * F(type, Class_method) declares the plain JNI name Java_org_webrtc_Class_method. */
#include <jni.h>

#define F(ret, name) JNIEXPORT ret JNICALL Java_org_webrtc_##name
#define HANDLE(name) F(jlong, name)(JNIEnv *e, jclass c) { return 1; }

F(void, PeerConnectionFactory_nativeInitializeAndroidGlobals)(JNIEnv *e, jclass c) {}
F(void, PeerConnectionFactory_nativeInitializeFieldTrials)(JNIEnv *e, jclass c, jstring s) {}
F(void, PeerConnectionFactory_nativeDeleteLoggable)(JNIEnv *e, jclass c) {}
F(void, PeerConnectionFactory_nativeFreeFactory)(JNIEnv *e, jclass c, jlong f) {}
HANDLE(BuiltinAudioEncoderFactoryFactory_nativeCreateBuiltinAudioEncoderFactory)
HANDLE(BuiltinAudioDecoderFactoryFactory_nativeCreateBuiltinAudioDecoderFactory)
HANDLE(SoftwareVideoEncoderFactory_nativeCreateFactory)
HANDLE(SoftwareVideoDecoderFactory_nativeCreateFactory)

F(jlong, audio_JavaAudioDeviceModule_nativeCreateAudioDeviceModule)(JNIEnv *e, jclass c,
        jobject ctx, jobject am, jobject rec, jobject track, jint in, jint out, jboolean si, jboolean so) {
    return 1;
}

/* The Java factory is built through its (long) constructor, as the real engine does. */
F(jobject, PeerConnectionFactory_nativeCreatePeerConnectionFactory)(JNIEnv *e, jclass c,
        jobject ctx, jobject opts, jlong adm, jlong aenc, jlong adec, jobject venc, jobject vdec,
        jlong apm, jlong fec, jlong net, jlong nsp, jlong neteq) {
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), (jlong) 1);
}
F(jlong, PeerConnectionFactory_nativeCreateVideoSource)(JNIEnv *e, jclass c, jlong f, jboolean s, jboolean a) {
    return 1;
}
F(jlong, PeerConnectionFactory_nativeCreateVideoTrack)(JNIEnv *e, jclass c, jlong f, jstring id, jlong s) {
    return 1;
}
F(void, JniCommon_nativeReleaseRef)(JNIEnv *e, jclass c, jlong r) {}

F(void, NativeAndroidVideoTrackSource_nativeSetState)(JNIEnv *e, jclass c, jlong s, jboolean live) {}
/* Every frame is kept whole: no crop, no scale, never dropped. */
F(jobject, NativeAndroidVideoTrackSource_nativeAdaptFrame)(JNIEnv *e, jclass c, jlong s,
        jint w, jint h, jint rotation, jlong ts) {
    jmethodID m = (*e)->GetStaticMethodID(e, c, "createFrameAdaptationParameters",
            "(IIIIIIJZ)Lorg/webrtc/VideoProcessor$FrameAdaptationParameters;");
    return (*e)->CallStaticObjectMethod(e, c, m, 0, 0, w, h, w, h, ts, JNI_FALSE);
}
F(void, NativeAndroidVideoTrackSource_nativeOnFrameCaptured)(JNIEnv *e, jclass c, jlong s,
        jint rotation, jlong ts, jobject buffer) {}

F(jlong, VideoTrack_nativeWrapSink)(JNIEnv *e, jclass c, jobject sink) { return 1; }
F(void, VideoTrack_nativeAddSink)(JNIEnv *e, jclass c, jlong t, jlong s) {}
F(void, VideoTrack_nativeRemoveSink)(JNIEnv *e, jclass c, jlong t, jlong s) {}
F(void, VideoTrack_nativeFreeSink)(JNIEnv *e, jclass c, jlong s) {}

F(jlong, Histogram_nativeCreateCounts)(JNIEnv *e, jclass c, jstring n, jint mn, jint mx, jint b) { return 1; }
F(jlong, Histogram_nativeCreateEnumeration)(JNIEnv *e, jclass c, jstring n, jint mx) { return 1; }
F(void, Histogram_nativeAddSample)(JNIEnv *e, jclass c, jlong h, jint v) {}
