/*
 * Checks taking and saving pictures end to end, using a camera shadow that hands back a prepared
 * JPEG and can make one camera id fail to open. makePicture builds a 300x400 image in three colour
 * bands before every test, so crops can be checked by pixel colour. A capture starts from the
 * capture button. The test fires the autofocus callback by hand, then runs the main looper until
 * the share view shows or the activity finishes, and reads the saved file at
 * activity.shareFilePath.
 */
package com.brilano.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Applies to every test in this class; AppTest's cameras still come from the info registered with
 * ShadowCamera.
 */
@Config(shadows = PhotoTest.TestCamera.class)
public class PhotoTest extends AppTest {
    /** The device: hands over a real JPEG, or is in use by another app. */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        /**
         * Static, so it is shared across tests; makePicture resets it together with busy before
         * each one.
         */
        static byte[] jpeg;
        /** The id of the camera that another app holds, or -1. */
        static int busy = -1;
        @RealObject Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // Any other id is passed through to ShadowCamera, so registered cameras open as usual.
            if (cameraId == busy) {
                throw new RuntimeException("camera in use");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpegCallback) {
            // Delivers the JPEG at once on the calling thread. The shutter and raw callbacks are
            // never called.
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }

    /** A 300x400 picture: red above row 40, green to row 340, blue below. */
    @Before
    public void makePicture() {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Each clipRect narrows the drawing area: blue fills everything, green covers rows 0 to
        // 339, and red covers rows 0 to 39.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 300, 340);
        canvas.drawColor(Color.GREEN);
        canvas.clipRect(0, 0, 300, 40);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Even at quality 100 JPEG is lossy, which is why isGreen checks ranges rather than exact
        // values.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        TestCamera.jpeg = out.toByteArray();
        TestCamera.busy = -1;
    }

    private Bitmap captureAndShow() throws InterruptedException {
        // Reports a successful focus, the point at which the app is expected to take the picture.
        shadowOf(openCamera()).invokeAutoFocusCallback(true, openCamera());
        await(() -> view(R.id.share_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.share_view).getVisibility());
        return BitmapFactory.decodeFile(activity.shareFilePath);
    }

    private static boolean isGreen(int pixel) {
        return Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60;
    }

    @Test
    public void captureSavesThePhotoAndShowsIt() throws InterruptedException {
        launch(launcherIntent());
        click(R.id.button_capture);
        assertEquals(View.VISIBLE, view(R.id.fullscreen_mask_view).getVisibility());
        Bitmap saved = captureAndShow();
        File expected = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "FilterCamera");
        assertEquals(expected, new File(activity.shareFilePath).getParentFile());
        // The name must be digits followed by .jpg.
        assertTrue(new File(activity.shareFilePath).getName().matches("\\d+\\.jpg"));
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertEquals(View.GONE, view(R.id.fullscreen_mask_view).getVisibility());
        assertNotNull(((android.widget.ImageView) view(R.id.saved_image_view)).getDrawable());
        assertTrue(shadowOf(openCamera()).isPreviewing());
    }

    @Test
    public void squareModeKeepsTheSquareTheFrameShowed() throws InterruptedException {
        launch(launcherIntent());
        click(R.id.img_switch_ratio);
        click(R.id.button_capture);
        Bitmap saved = captureAndShow();
        // the frame starts a tenth down the preview (144 of 1440 px): rows 40 to 340 of 400
        assertEquals(300, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // Rows 2 and 297 are rows 42 and 337 of the source, both green, so the crop starts below
        // red and ends above blue.
        assertTrue(isGreen(saved.getPixel(150, 2)));
        assertTrue(isGreen(saved.getPixel(150, 297)));
    }

    @Test
    public void continuousFocusTakesThePictureAtOnce() throws InterruptedException {
        // Adding continuous-picture focus lets the capture go ahead without an autofocus request.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        shadowOf(params).setSupportedFocusModes("auto", "continuous-picture");
        camera.setParameters(params);
        camera.release();
        launch(launcherIntent());
        click(R.id.button_capture);
        assertFalse(shadowOf(openCamera()).hasRequestedAutoFocus());
        await(() -> view(R.id.share_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.share_view).getVisibility());
    }

    @Test
    public void withoutACameraTheMaskLifts() {
        // Camera 0 always fails to open, so no camera is held, and a capture must still lift the
        // mask.
        TestCamera.busy = 0;
        launch(launcherIntent());
        click(R.id.button_capture);
        assertEquals(View.GONE, view(R.id.fullscreen_mask_view).getVisibility());
    }

    @Test
    public void timerCountsDownThenCaptures() throws InterruptedException {
        launch(launcherIntent());
        click(R.id.button_timer);
        assertEquals(View.VISIBLE, view(R.id.timer_menu_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.timer_action_bar).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.button_capture).getVisibility());
        assertEquals(R.drawable.button_timer_on, resId(view(R.id.button_timer)));
        ((SeekBar) view(R.id.timer_seek_bar)).setProgress(2);
        click(R.id.button_capture_delay);
        assertEquals(R.drawable.button_capture_delay_on, resId(view(R.id.button_capture_delay)));
        TextView counter = (TextView) view(R.id.timer_counter_text_view);
        idle(0);
        assertEquals("3", counter.getText().toString());
        idle(800);
        assertEquals("2", counter.getText().toString());
        assertFalse(shadowOf(openCamera()).hasRequestedAutoFocus());
        idle(1600);
        assertEquals(View.GONE, counter.getVisibility());
        assertEquals(R.drawable.button_capture, resId(view(R.id.button_capture_delay)));
        captureAndShow();
        // Back on the camera view, turning the timer off must hide its bar and bring back the
        // capture button.
        click(R.id.button_camera);
        click(R.id.button_timer);
        assertEquals(View.GONE, view(R.id.timer_menu_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_capture).getVisibility());
        assertEquals(R.drawable.button_timer, resId(view(R.id.button_timer)));
    }

    @Test
    public void secondTapDuringTheCountdownCancelsIt() {
        launch(launcherIntent());
        click(R.id.button_timer);
        click(R.id.button_capture_delay);
        idle(800);
        // The second tap stops the countdown, and ten more seconds then pass with no focus
        // request.
        click(R.id.button_capture_delay);
        assertEquals(R.drawable.button_capture, resId(view(R.id.button_capture_delay)));
        assertEquals(View.GONE, view(R.id.timer_counter_text_view).getVisibility());
        idle(10000);
        assertFalse(shadowOf(openCamera()).hasRequestedAutoFocus());
    }

    @Test
    public void delayIsFiveUntilSetAndAStoredZeroStays() {
        launch(launcherIntent());
        click(R.id.button_timer);
        SeekBar seekBar = (SeekBar) view(R.id.timer_seek_bar);
        // The default delay is 5. Progress 0 is stored under delayCaptureSeconds and must come
        // back after the timer is closed and reopened, rather than the default.
        assertEquals(5, seekBar.getProgress());
        seekBar.setProgress(0);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("delayCaptureSeconds", -1));
        click(R.id.button_timer);
        click(R.id.button_timer);
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void captureForAnotherAppWritesItsUriAndFinishes() throws InterruptedException {
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "for-other-app.jpg");
        // EXTRA_OUTPUT names the file the picture must be written to before the activity finishes
        // with RESULT_OK.
        launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage("com.brilano.filtercamera")
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)));
        click(R.id.button_capture);
        shadowOf(openCamera()).invokeAutoFocusCallback(true, openCamera());
        await(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(400, BitmapFactory.decodeFile(output.getPath()).getHeight());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void captureForAnotherAppWithoutAnOutputReturnsASmallCopy() throws InterruptedException {
        launch(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage("com.brilano.filtercamera"));
        click(R.id.button_capture);
        shadowOf(openCamera()).invokeAutoFocusCallback(true, openCamera());
        await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap data = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        // The copy is 256 px wide, and 400 * 256 / 300 = 341.33 is cut to 341 px tall.
        assertEquals(256, data.getWidth());
        assertEquals(341, data.getHeight());
    }
}
