/*
 * Runs GameActivity once under Robolectric, which acts as the device. The permissions the engines
 * check are granted first. The camera and audio shadows are then filled in before the activity is
 * built, because the engines read them during onCreate. The activity is then taken from setup to
 * destroy. The main looper is drained after setup and again after destroy, so work posted to it
 * runs before the next step and before the test ends.
 */
package com.quadania.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

// Runs GameActivity with Robolectric as the device: a phone with front and back cameras, an
// earpiece and a speaker, and the permissions already granted.
@RunWith(RobolectricTestRunner.class)
public class GameExampleRunner {
    @Test
    public void runGame() {
        // WebRTC logs every step at INFO; the game's own lines are what this run is for.
        Logger.getLogger("").getHandlers()[0].setLevel(Level.WARNING);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup because initSDK runs inside onCreate and checks these permissions
        // there.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The facing value doubles as the camera id, giving back at 0 and front at 1; the video
        // client's Camera1Enumerator picks among them by facing.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // With only an earpiece and a speaker present, the audio manager's preference order
        // selects the earpiece when it starts.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));

        // setup() takes the activity through create, start and resume, so onCreate and the whole
        // engine start-up run here.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Pause and stop come before destroy, as on a device, and onDestroy then releases video
        // and stops audio.
        game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
