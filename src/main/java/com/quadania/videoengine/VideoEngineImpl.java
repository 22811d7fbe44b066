/*
 * A process-wide singleton that wraps RTChatVideoClient for video sessions. Init creates one
 * shared EglBase and gives its context to the client's peer connection factory, and
 * CreateRenderView initializes every SurfaceViewRenderer with that same EGL context. setContext
 * has to run before Init and CreateRenderView, because both build objects from the stored context.
 * Most other methods forward to the client only while it exists, so they do nothing before Init or
 * after release. Filter selection only records the requested type and parameters in the public
 * mNew* fields.
 */
package com.quadania.videoengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.SurfaceView;

import com.video.filter.FilterUtil;
import com.quadania.utils.SdkLogger;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class VideoEngineImpl implements RTChatVideoClient.RTChatVideoEvents {
    private RTChatVideoClient rtChatClient = null;
    private Context context = null;
    private EglBase eglBase = null;
    private boolean connected = false;
    /**
     * Static, so it is shared by every instance; startScreenCapture stores the activity that
     * launches the capture consent screen.
     */
    private static Activity activity;
    public FilterUtil.FilterType mCurrentFilterType;
    public FilterUtil.FilterType mNewFilterType;
    public float[] mCurrentFilterParams;
    public float[] mNewFilterParams;

    /**
     * Returns 1 on success and 0 below API 18 (JELLY_BEAN_MR2), where nothing is created. The
     * eglBase null check makes repeated calls reuse the existing EGL context and client instead of
     * building a second factory.
     */
    public int Init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SdkLogger.error("VideoEngineImpl", "Current sdk version is " + Build.VERSION.SDK_INT + ", the minimum support version is 18.");
            return 0;
        }
        if (eglBase == null) {
            eglBase = EglBase.create();
            rtChatClient = RTChatVideoClient.getInstance();
            // Passing this as the event listener lets the client's onInitSuccess and
            // onConnectionClosed callbacks update the connected flag.
            rtChatClient.createPeerConnectionFactory(context, false, this, eglBase.getEglBaseContext());
        }

        // Filter state is reset on every call, including repeated ones that skip the creation
        // block.
        mCurrentFilterType = mNewFilterType = FilterUtil.FilterType.Normal;
        mNewFilterParams = null;
        mCurrentFilterParams = null;
        return 1;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean startScreenCapture(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity = context;

            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager)activity.getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
            activity.startActivityForResult(
                    mediaProjectionManager.createScreenCaptureIntent(), 1001);

        } else {
            return false;
        }

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data, SurfaceView localView) {
        if (rtChatClient != null) {
            // The cast requires a SurfaceViewRenderer, such as one from CreateRenderView; any
            // other SurfaceView throws ClassCastException.
            rtChatClient.onActivityResult(requestCode,resultCode,data, (SurfaceViewRenderer)localView);
        }
    }

    public SurfaceView CreateRenderView(int mode) {
        // Returns null until both setContext and Init have run.
        if (context != null && eglBase != null) {
            SurfaceViewRenderer renderer = new SurfaceViewRenderer(context);
            renderer.init(eglBase.getEglBaseContext(), null);
            // Mode 0 or 1 selects the ScalingType constant at that ordinal. Any other value, for
            // example -1 or 2, falls back to SCALE_ASPECT_FIT.
            if (mode >= 0 && mode <= 1) {
                renderer.setScalingType(RendererCommon.ScalingType.values()[mode]);
            } else {
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            }

            return renderer;
        } else {
            return null;
        }
    }

    public void enableBeautify(boolean enable) {
        if (rtChatClient != null) {
            // The filter change goes through setFilter, so it keeps any existing
            // mCurrentFilterParams.
            rtChatClient.enableBeautify(enable);
            if (enable) {
                setFilter(FilterUtil.FilterType.BeautyFaceHigh);
            } else {
                setFilter(FilterUtil.FilterType.Normal);
            }
        }
    }

    private static final VideoEngineImpl instance = new VideoEngineImpl();

    public static VideoEngineImpl getInstance() {
        return instance;
    }

    public void destroyRenderView(SurfaceView surfaceViewRenderer) {
        // A null view is ignored, and a non-null view must be a SurfaceViewRenderer or the cast
        // throws.
        if (surfaceViewRenderer != null) {
            ((SurfaceViewRenderer)surfaceViewRenderer).release();
        }
    }

    /**
     * After this, the forwarding methods become no-ops. A later Init rebuilds both objects,
     * because eglBase is null again.
     */
    public void release() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (rtChatClient != null) {
            rtChatClient.close();
            rtChatClient = null;
        }
    }

    public void switchCamera(boolean isFrontCamera) {
        if (rtChatClient != null) {
            rtChatClient.switchCamera(isFrontCamera);
        }
    }

    public void enableTorch(boolean enable) {
        if (rtChatClient != null) {
            rtChatClient.enableTorch(enable);
        }
    }

    public void SwitchSomeOneView(String someUID) {
        if (rtChatClient != null) {
            // Null and empty ids both reach the client as null.
            if (someUID != null && !someUID.isEmpty()) {
                rtChatClient.setSomeOneView(someUID);
            } else {
                rtChatClient.setSomeOneView(null);
            }
        }
    }

    public boolean startObserverRemoteVideo2(SurfaceView remoteVideo, String remoteUid) {
        boolean result = false;
        if (rtChatClient != null) {
            result = rtChatClient.startReceiveRemoteVideo2((SurfaceViewRenderer)remoteVideo, remoteUid);
        }

        return result;
    }

    public boolean startObserverRemoteVideo(SurfaceView remoteVideo, String remoteUid) {
        boolean result = false;
        if (rtChatClient != null) {
            result = rtChatClient.startReceiveRemoteVideo((SurfaceViewRenderer)remoteVideo, remoteUid);
        }

        return result;
    }

    public boolean startObserverMovieVideo(boolean bOpen, SurfaceView movieView) {
        boolean result = false;
        if (rtChatClient != null) {
            result = rtChatClient.enableMovieVideo(bOpen,(SurfaceViewRenderer)movieView);
        }

        return result;
    }

    public void startSendVideo() {
        if (rtChatClient != null) {
            rtChatClient.startSendLocalVideo();
        }
    }

    public void stopSendLocalVideo() {
        if (rtChatClient != null) {
            rtChatClient.stopSendLocalVideo();
        }
    }

    public void observerLocalVideo(boolean enable, SurfaceView localRender) {
        if (rtChatClient != null) {
            rtChatClient.enableLocalView(enable,(SurfaceViewRenderer)localRender);
        }
    }

    public boolean setVideoRenderMode(int mode, SurfaceView uidView) {
        boolean result = false;
        if (rtChatClient != null) {
            // Unlike CreateRenderView, the mode is not range-checked here, so an out-of-range
            // value throws ArrayIndexOutOfBoundsException. The method returns true whenever a
            // client exists.
            rtChatClient.setVideoRenderMode(RendererCommon.ScalingType.values()[mode],(SurfaceViewRenderer)uidView);
            result = true;
        }

        return result;
    }

    private void applyFilter(FilterUtil.FilterType filterType, final float ... params) {
        mNewFilterType = filterType;
        // An array passed to the varargs parameter is stored as the same object, so after
        // setFilter the fields mNewFilterParams and mCurrentFilterParams refer to one array.
        mNewFilterParams = params;
    }

    public void setFilter(FilterUtil.FilterType type) {
        // Defaults are filled in only when mCurrentFilterParams is null. For example,
        // BilateralBlur first stores {6, 3}, and a later BeautyFaceHigh reuses {6, 3} rather than
        // {1, 3}. Normal and any other type keep whatever parameters are current.
        switch (type) {
            case BilateralBlur:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 6.f;
                    mCurrentFilterParams[1] = 3.f;
                }
                applyFilter(FilterUtil.FilterType.BilateralBlur, mCurrentFilterParams);
                break;
            case BeautyFaceHigh:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 1.f;
                    mCurrentFilterParams[1] = 3.f;
                }
                applyFilter(FilterUtil.FilterType.BeautyFaceHigh, mCurrentFilterParams);
                break;
            case BeautyFace:
                if (mCurrentFilterParams == null) {
                    mCurrentFilterParams = new float[2];
                    mCurrentFilterParams[0] = 6.f;
                    mCurrentFilterParams[1] = 3.f;
                }
                applyFilter(FilterUtil.FilterType.BeautyFace, mCurrentFilterParams);
                break;
            default:
                applyFilter(FilterUtil.FilterType.Normal, mCurrentFilterParams);
                break;
        }
    }

    @Override
    public void onConnectionError(String description) {

    }

    @Override
    public void onConnectionClosed() {
        connected = false;
    }

    @Override
    public void onInitSuccess() {
        connected = true;
    }
}
