/*
 * Shared Robolectric setup for the screen tests. Before each test it registers back camera 0 and
 * front camera 1, both mounted at 90 degrees, and subclasses then call launch with an intent.
 * launch drives MainActivity through create, start and resume and keeps the controller, so tests
 * can move it through further lifecycle steps. The helpers find and click views, read app fields
 * by reflection, move the main looper's clock, and report which drawable resource an ImageView
 * shows.
 */
package com.brilano.filtercamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Launches MainActivity as the launcher does, on a 1080x1920 screen with the given cameras. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void addCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brilano.filtercamera");
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
    }

    /** The camera that the app holds open, or null. */
    Camera openCamera() {
        // Reads mCamera, then mCameraInstance inside it; the tests treat null as no camera held.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance");
    }

    static void idle(long millis) {
        // Advances the looper's clock and runs whatever comes due, so delayed posts run without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 10 ms sleep make up the five seconds. Each round also runs due
        // main-thread work, so results posted back from other threads can arrive. On timeout the
        // loop returns silently, and the caller's assertion then fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    static int resId(View imageView) {
        // Identifies the drawable by the resource it was created from.
        return shadowOf(((android.widget.ImageView) imageView).getDrawable()).getCreatedFromResId();
    }
}
