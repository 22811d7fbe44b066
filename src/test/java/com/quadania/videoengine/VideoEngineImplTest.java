/*
 * Checks VideoEngineImpl together with the shared RTChatVideoClient singleton under Robolectric,
 * reading private fields by reflection to see the client's capture state. Each test starts after
 * Init with two cameras registered and ends with release, so the singletons' state from one test
 * does not carry into the next. settle idles every looper, because the capture helper and frame
 * delivery post work to loopers other than the main one.
 */
package com.quadania.videoengine;

import static com.video.filter.FilterUtil.FilterType.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.*;
import android.content.*;
import android.hardware.*;
import android.hardware.camera2.*;
import android.os.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.webrtc.*;

// Host cameras: 0 is back, 1 is front.
@RunWith(RobolectricTestRunner.class)
public class VideoEngineImplTest {
    private final VideoEngineImpl engine = VideoEngineImpl.getInstance();
    private final RTChatVideoClient client = RTChatVideoClient.getInstance();

    @Before
    public void setUp() {
        for (int id = 0; id < 2; id++) {
            var info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        engine.setContext(getApplication());
        // Init reports success as 1.
        assertEquals(1, engine.Init());
    }

    @After
    public void tearDown() {
        engine.release();
    }

    private static void settle() {
        ShadowLooper.getAllLoopers().forEach(l -> shadowOf(l).idle());
    }

    // 1 when the view fits frames in, 0 when they fill it.
    private static float fit(Object view) {
        return getField(getField(view, "videoLayoutMeasure"), "visibleFractionMatchOrientation");
    }

    @Test
    public void w1Init() {
        assertTrue(getField(engine, "connected"));
    }

    @Test
    public void w2RenderView() {
        // Argument 1 gives a view that fills, and 2 one that fits.
        assertEquals(0, fit(engine.CreateRenderView(1)), 0);
        var view = engine.CreateRenderView(2);
        assertEquals(1, fit(view), 0);
        engine.destroyRenderView(view);
        engine.release();
        // After release no view is made, so CreateRenderView depends on Init.
        assertNull(engine.CreateRenderView(1));
    }

    @Test
    public void w3CameraVideo() {
        var view = engine.CreateRenderView(0);
        // The view is observed and beautify set before sending starts, so the test checks that
        // both settings reach the track that startSendVideo creates.
        engine.observerLocalVideo(true, view);
        engine.enableBeautify(true);
        engine.startSendVideo();
        settle();
        // Camera 1 is the front one, which the client uses until it is told otherwise.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((java.util.Map<?, ?>) getField(getField(client, "localTrack"), "sinks")).containsKey(view));
        ((SurfaceTextureHelper) getField(client, "helper")).forceFrame();
        // The frame forced on the helper passes through the filter processor, which copies the
        // pending BeautyFaceHigh set by enableBeautify(true) to current.
        settle();
        assertEquals(BeautyFaceHigh, engine.mCurrentFilterType);
    }

    @Test
    public void w4CameraAndTorch() {
        engine.startSendVideo();
        // Switching while capturing moves the running capture to the back camera, 0.
        engine.switchCamera(false);
        settle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        var manager = getApplication().getSystemService(CameraManager.class);
        var back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The torch uses camera2 characteristics, registered here apart from the Camera1 infos in
        // setUp.
        shadowOf(manager).addCamera("0", back);
        engine.enableTorch(true);
        assertTrue(shadowOf(manager).getTorchMode("0"));
    }

    @Test
    public void w5ScreenCapture() {
        var activity = Robolectric.setupActivity(Activity.class);
        engine.startScreenCapture(activity);
        // 1001 is the request code the client's onActivityResult accepts.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A cancelled answer only reports an error and starts nothing.
        engine.onActivityResult(1001, Activity.RESULT_CANCELED, null, null);
        // A Binder under the projection extra is enough for ScreenCapturerAndroid to be built and
        // capture to start here.
        var consent = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        engine.onActivityResult(1001, Activity.RESULT_OK, consent, engine.CreateRenderView(0));
        assertTrue(getField(client, "capturer") instanceof ScreenCapturerAndroid);
    }

    @Test
    public void w6Filters() {
        engine.setFilter(BilateralBlur);
        engine.enableBeautify(true);
        // enableBeautify(true) overrides the earlier BilateralBlur with BeautyFaceHigh and params
        // 6 and 3.
        assertEquals(BeautyFaceHigh, engine.mNewFilterType);
        assertArrayEquals(new float[] {6, 3}, engine.mNewFilterParams, 0);
        engine.enableBeautify(false);
        // Turning beauty off goes to Normal, not back to the BilateralBlur set before.
        assertEquals(Normal, engine.mNewFilterType);
    }

    @Test
    public void w7RenderMode() {
        var view = engine.CreateRenderView(0);
        assertTrue(engine.setVideoRenderMode(1, view));
        // Mode 1 is accepted and makes the view fill.
        assertEquals(0, fit(view), 0);
    }

    @Test
    public void w8ReleaseThenInit() {
        engine.release();
        // release clears the connection and a second Init restores it, so the singleton can be
        // reused after release.
        assertFalse(getField(engine, "connected"));
        engine.Init();
        assertTrue(getField(engine, "connected"));
    }
}
