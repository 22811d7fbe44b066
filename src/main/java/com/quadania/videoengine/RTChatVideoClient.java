/*
 * Holds one shared WebRTC video pipeline; createPeerConnectionFactory must run first, because
 * local capture starts only once a factory exists. Starting local video picks the first camera on
 * the wanted side. It then builds a capture helper, a source and a track, installs the filter
 * processor when beautify is on and attaches the kept local view. Stopping disposes those objects
 * and clears the capturer, so that a new capture can start. Screen capture goes through the same
 * startCapture path once consent returns in onActivityResult. The local view, camera side and
 * beautify flag outlive stop and start; close resets them.
 */
package com.quadania.videoengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import org.webrtc.*;

import java.util.HashMap;
import java.util.Map;

public class RTChatVideoClient {
    /**
     * onInitSuccess follows a built factory. onConnectionError reports a failed init, a torch
     * access failure or refused screen capture, and onConnectionClosed comes from close.
     */
    public interface RTChatVideoEvents {
        void onConnectionError(String description);
        void onConnectionClosed();
        void onInitSuccess();
    }

    /**
     * Created eagerly and shared by every caller, so its state lasts until close resets it.
     */
    private static final RTChatVideoClient instance = new RTChatVideoClient();
    private RTChatVideoEvents events;
    private Context context;
    private EglBase.Context eglContext;
    private PeerConnectionFactory factory;
    private VideoCapturer capturer;
    private SurfaceTextureHelper helper;
    private VideoSource localSource;
    private VideoTrack localTrack;
    private SurfaceViewRenderer localView;
    /**
     * The true argument makes capturers deliver frames as textures through the
     * SurfaceTextureHelper.
     */
    private final Camera1Enumerator cameras = new Camera1Enumerator(true);
    /**
     * Starts true, so the first capture opens the front camera: camera 1 in the engine tests.
     */
    private boolean frontCamera = true;
    private boolean beautify;
    // Remote video needs the room's media connection, not held here: no remote track is attached.
    private final Map<String, SurfaceViewRenderer> remoteViews = new HashMap<>();
    private String someOneUid;
    private SurfaceViewRenderer movieView;

    public static RTChatVideoClient getInstance() {
        return instance;
    }

    // hardwareCodec: platform codecs on the shared EGL context, else software codecs only.
    public void createPeerConnectionFactory(Context context, boolean hardwareCodec, RTChatVideoEvents events, EglBase.Context eglContext) {
        this.context = context;
        this.events = events;
        this.eglContext = eglContext;
        try {
            // If the native library cannot load, the UnsatisfiedLinkError is caught, factory stays
            // null and startSendLocalVideo then does nothing.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(hardwareCodec ? new DefaultVideoEncoderFactory(eglContext, true, true) : new SoftwareVideoEncoderFactory())
                    .setVideoDecoderFactory(hardwareCodec ? new DefaultVideoDecoderFactory(eglContext) : new SoftwareVideoDecoderFactory())
                    .createPeerConnectionFactory();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            events.onConnectionError(e.toString());
            return;
        }
        events.onInitSuccess();
    }

    /**
     * Returns the first device whose facing matches frontCamera, or null when no camera faces that
     * way.
     */
    private String chosenCamera() {
        for (String name : cameras.getDeviceNames()) {
            if (cameras.isFrontFacing(name) == frontCamera) {
                return name;
            }
        }
        return null;
    }

    public void startSendLocalVideo() {
        String name = chosenCamera();
        // Capture starts only with a factory, no capture already running and a matching camera; a
        // second call while capturing is ignored.
        if (factory != null && capturer == null && name != null) {
            startCapture(cameras.createCapturer(name, null), false, 640, 480);
        }
    }

    /**
     * The order matters: initialize needs the helper and the source's observer, and enableBeautify
     * acts only once localTrack is set.
     */
    private void startCapture(VideoCapturer videoCapturer, boolean screencast, int width, int height) {
        capturer = videoCapturer;
        helper = SurfaceTextureHelper.create("CaptureThread", eglContext);
        localSource = factory.createVideoSource(screencast);
        localTrack = factory.createVideoTrack("local_video", localSource);
        enableBeautify(beautify);
        capturer.initialize(helper, context, localSource.getCapturerObserver());
        capturer.startCapture(width, height, 30);
        // Reattaches the kept view to the new track, so a view chosen before start or before a
        // screen switch still shows the frames.
        enableLocalView(localView != null, localView);
    }

    public void stopSendLocalVideo() {
        if (capturer == null) {
            return;
        }
        try {
            // stopCapture can be interrupted; the interrupt flag is restored and the disposal
            // below still runs.
            capturer.stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        capturer.dispose();
        localTrack.dispose();
        localSource.dispose();
        helper.dispose();
        // A null capturer lets the next start proceed. A null localTrack makes enableLocalView and
        // enableBeautify only store their settings.
        capturer = null;
        localTrack = null;
    }

    // Kept, so a track started later shows on it too.
    public void enableLocalView(boolean enable, SurfaceViewRenderer view) {
        if (localTrack != null) {
            // The old view is removed from the track before localView is replaced, so it stops
            // receiving frames.
            localTrack.removeSink(localView);
        }
        localView = enable ? view : null;
        if (localTrack != null && enable) {
            localTrack.addSink(view);
        }
    }

    public void switchCamera(boolean isFrontCamera) {
        // A request for the side already set is ignored. When no camera capture runs, only the
        // flag changes and chosenCamera applies it at the next start; e.g. start on camera 1, then
        // switchCamera(false) reopens camera 0.
        if (isFrontCamera != frontCamera) {
            frontCamera = isFrontCamera;
            if (capturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) capturer).switchCamera(null, chosenCamera());
            }
        }
    }

    public void enableTorch(boolean enable) {
        // The torch goes through camera2 and is set on every back-facing camera id, independent of
        // the capture enumerator.
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            for (String id : manager.getCameraIdList()) {
                // Comparing through Integer.equals avoids unboxing when a camera reports no
                // LENS_FACING.
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING))) {
                    manager.setTorchMode(id, enable);
                }
            }
        } catch (CameraAccessException e) {
            events.onConnectionError(e.toString());
        }
    }

    // 1001 answers VideoEngineImpl's consent request: if granted, the screen is the local video.
    public void onActivityResult(int requestCode, int resultCode, Intent data, SurfaceViewRenderer view) {
        if (requestCode != 1001) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            events.onConnectionError("Screen capture refused");
            return;
        }
        // A running camera capture is stopped first, because startCapture overwrites the capture
        // fields without disposing them.
        stopSendLocalVideo();
        // The given view becomes the kept local view even when it is null, in which case the
        // screen frames are not drawn.
        localView = view;
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        // Screen frames are captured at the display's full pixel size.
        startCapture(new ScreenCapturerAndroid(data, new MediaProjection.Callback() {}), true, display.widthPixels, display.heightPixels);
    }

    // Per frame the engine's pending filter becomes current; pixel work is com.video.filter's.
    private final VideoProcessor processor = new VideoProcessor() {
        private VideoSink sink;

        public void setSink(VideoSink sink) {
            this.sink = sink;
        }

        public void onCapturerStarted(boolean success) {}
        public void onCapturerStopped() {}

        // The frame is forwarded unchanged; the only work is copying the engine's pending filter
        // type and params to current, so a change made between frames takes effect at the next
        // frame.
        public void onFrameCaptured(VideoFrame frame) {
            VideoEngineImpl engine = VideoEngineImpl.getInstance();
            engine.mCurrentFilterType = engine.mNewFilterType;
            engine.mCurrentFilterParams = engine.mNewFilterParams;
            sink.onFrame(frame);
        }
    };

    // Also holds for the next local source.
    public void enableBeautify(boolean enable) {
        beautify = enable;
        if (localTrack != null) {
            // A null processor removes filtering, so frames then go straight to the source.
            localSource.setVideoProcessor(enable ? processor : null);
        }
    }

    public void setVideoRenderMode(RendererCommon.ScalingType scalingType, SurfaceViewRenderer view) {
        view.setScalingType(scalingType);
    }

    // Back to the first state, so a later createPeerConnectionFactory starts afresh.
    public void close() {
        // Capture is stopped before the factory is disposed, because the track and source come
        // from it.
        stopSendLocalVideo();
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        localView = null;
        frontCamera = true;
        beautify = false;
        // events is set only by createPeerConnectionFactory, which must therefore have run before
        // close.
        events.onConnectionClosed();
    }

    public void setSomeOneView(String uid) {
        someOneUid = uid;
    }

    public boolean startReceiveRemoteVideo(SurfaceViewRenderer view, String uid) {
        // Only records the view for the uid, replacing any earlier one, and reports false.
        remoteViews.put(uid, view);
        return false;
    }

    public boolean startReceiveRemoteVideo2(SurfaceViewRenderer view, String uid) {
        return startReceiveRemoteVideo(view, uid);
    }

    public boolean enableMovieVideo(boolean open, SurfaceViewRenderer view) {
        // Only remembers the view, or clears it when open is false, and reports false.
        movieView = open ? view : null;
        return false;
    }
}
