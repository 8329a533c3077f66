/*
 * Checks the camera screen through its views: the filter strip and its highlight, random and swipe
 * selection, the vignette toggle, the ratio and flash switches, camera switching and release, the
 * launcher shortcut, and the rate prompt. Each test launches MainActivity from the launcher intent
 * with AppTest's two cameras. It acts by clicking views or calling onFling, then reads state back
 * from the views, the adapter and, by reflection, the GPUImage filter group and the camera
 * wrapper. Positions follow the filter list: 0 is Original, 1 is Sepia, and there are four in all.
 */
package com.brilano.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class CameraScreenTest extends AppTest {
    /**
     * The background colour of the highlighted strip item, which highlighted() compares against.
     */
    private final int selected = RuntimeEnvironment.getApplication().getColor(R.color.filter_title_selected_bg);

    private List<GPUImageFilter> shownFilters() {
        // Reads the group's filters list in order: the chosen filter first, then the vignette when
        // it is on.
        Object group = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mGPUImage"), "filter");
        return ReflectionHelpers.getField(group, "filters");
    }

    private ViewGroup strip() {
        // Child 0 of the scroll view is the row that setAdapter builds.
        return (ViewGroup) ((ViewGroup) view(R.id.filter_scroll_view)).getChildAt(0);
    }

    private List<Integer> highlighted() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < strip().getChildCount(); i++) {
            // Casts every item's background to ColorDrawable, so each item needs a plain colour
            // background.
            if (((ColorDrawable) strip().getChildAt(i).getBackground()).getColor() == selected) {
                list.add(i);
            }
        }
        return list;
    }

    private int current() {
        return activity.filterListAdapter.getCurrentPosition();
    }

    private List<Intent> shortcutBroadcasts() {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only shortcut-install broadcasts count; any other broadcast is ignored.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                list.add(i);
            }
        }
        return list;
    }

    @Test
    public void launchShowsTheCameraScreenWithTheFilterStrip() {
        launch(launcherIntent());
        assertNotNull(openCamera());
        assertEquals(4, strip().getChildCount());
        assertEquals("Original", ((TextView) strip().getChildAt(0)).getText().toString());
        assertEquals("Sepia", ((TextView) strip().getChildAt(1)).getText().toString());
        // At launch only Original, position 0, is highlighted, and its name is shown.
        assertEquals(List.of(0), highlighted());
        assertEquals("Original", ((TextView) view(R.id.filter_name_text_view)).getText().toString());
    }

    @Test
    public void shortcutIsSentOnTheFirstLaunchOnly() {
        launch(launcherIntent());
        assertEquals(1, shortcutBroadcasts().size());
        Intent shortcut = shortcutBroadcasts().get(0);
        assertEquals("FilterCamera", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Destroying and launching again is a second start on the same preferences, and it must
        // not add a second shortcut.
        controller.pause().stop().destroy();
        launch(launcherIntent());
        assertEquals(1, shortcutBroadcasts().size());
    }

    @Test
    public void ratePromptComesAtTheFifthStartAndLaterAsksAgainFiveStartsOn() {
        launch(launcherIntent());
        for (int start = 2; start <= 4; start++) {
            // Each pause, stop, start, resume cycle counts as one more start.
            controller.pause().stop().start().resume();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().start().resume();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Lets work posted by the button click run before the next checks.
        idle(0);
        // Clears the latest dialog, so the next null check sees only new dialogs.
        ShadowAlertDialog.reset();
        for (int start = 6; start <= 9; start++) {
            controller.pause().stop().start().resume();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().start().resume();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.brilano.filtercamera", store.getDataString());
        ShadowAlertDialog.reset();
        for (int start = 11; start <= 20; start++) {
            controller.pause().stop().start().resume();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tappingAFilterSelectsItAlone() {
        launch(launcherIntent());
        // Tapping Sepia must make it current, put it first in the filter group, highlight only it,
        // and show its name.
        strip().getChildAt(1).performClick();
        assertEquals(1, current());
        assertTrue(shownFilters().get(0) instanceof GPUImageSepiaFilter);
        assertEquals(List.of(1), highlighted());
        assertEquals("Sepia", ((TextView) view(R.id.filter_name_text_view)).getText().toString());
    }

    @Test
    public void randomNeverPicksTheOriginalNorTheCurrentFilter() {
        launch(launcherIntent());
        Set<Integer> picked = new HashSet<Integer>();
        // Over 60 presses each pick must differ from the one before, never be 0, and be the only
        // highlighted item. Across all presses, 1, 2 and 3 must each turn up.
        for (int i = 0; i < 60; i++) {
            int before = current();
            click(R.id.button_random);
            assertNotEquals(before, current());
            assertNotEquals(0, current());
            assertEquals(List.of(current()), highlighted());
            picked.add(current());
        }
        assertEquals(Set.of(1, 2, 3), picked);
    }

    private void fling(float fromX, float toX, float velocityX) {
        // The two events are 100 ms apart at the same y and are passed straight to onFling with
        // the given horizontal speed.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 500, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 500, 0);
        activity.onFling(down, up, velocityX, 0);
    }

    @Test
    public void swipesStepThroughTheFiltersAndWrapAtBothEnds() {
        launch(launcherIntent());
        // A rightward swipe from 0 goes back and wraps to 3, the last filter. Leftward swipes step
        // forward and wrap from 3 to 0, then to 1.
        fling(100, 600, 1000);
        assertEquals(3, current());
        assertEquals(List.of(3), highlighted());
        fling(600, 100, -1000);
        assertEquals(0, current());
        fling(600, 100, -1000);
        assertEquals(1, current());
        // too short or too slow
        fling(100, 150, 1000);
        fling(100, 600, 100);
        // The first swipe moved only 50 px, and the second moved 500 px at only 100 px/s, so
        // current must still be 1.
        assertEquals(1, current());
    }

    @Test
    public void vignetteJoinsAndLeavesTheFilterGroupWithoutFlashingTheName() {
        launch(launcherIntent());
        TextView name = (TextView) view(R.id.filter_name_text_view);
        // Blanks the name first, so the check after the toggle shows that the name was not written
        // again.
        name.setText("");
        click(R.id.button_vignette);
        assertEquals(R.drawable.button_vignette_on, resId(view(R.id.button_vignette)));
        assertEquals(2, shownFilters().size());
        assertTrue(shownFilters().get(1) instanceof GPUImageVignetteFilter);
        assertEquals("", name.getText().toString());
        // A random pick while the vignette is on must still leave two filters in the group.
        click(R.id.button_random);
        assertEquals(2, shownFilters().size());
        click(R.id.button_vignette);
        assertEquals(R.drawable.button_vignette, resId(view(R.id.button_vignette)));
        assertEquals(1, shownFilters().size());
    }

    @Test
    public void ratioSwitchesBetweenThreeByFourAndSquare() {
        launch(launcherIntent());
        View ratio = view(R.id.img_switch_ratio);
        View topBar = view(R.id.top_bar_view);
        View bottomMask = view(R.id.bottom_mask_view);
        // A full-width 3:4 preview is 1080 * 4 / 3 = 1440 px tall.
        assertEquals(1440, view(R.id.surfaceView).getHeight());
        click(R.id.img_switch_ratio);
        assertEquals(R.drawable.ic_ratio_1x1, resId(ratio));
        assertEquals(View.VISIBLE, bottomMask.getVisibility());
        assertEquals(activity.getColor(R.color.mask_bg), ((ColorDrawable) topBar.getBackground()).getColor());
        // the mask leaves a square of the screen's width under the top bar
        assertEquals(1920 - 1080 - topBar.getHeight(), bottomMask.getLayoutParams().height);
        click(R.id.img_switch_ratio);
        assertEquals(R.drawable.ic_ratio_3x4, resId(ratio));
        assertEquals(View.GONE, bottomMask.getVisibility());
        assertEquals(activity.getColor(R.color.tool_bar_bg_15), ((ColorDrawable) topBar.getBackground()).getColor());
    }

    @Test
    public void flashCyclesAutoOnOff() {
        launch(launcherIntent());
        View flash = view(R.id.img_switch_flash_mode);
        // Flash starts at auto, and each click steps through on, off and back to auto, with the
        // icon following.
        assertEquals("auto", openCamera().getParameters().getFlashMode());
        click(R.id.img_switch_flash_mode);
        assertEquals("on", openCamera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_switch_flash_mode_on, resId(flash));
        click(R.id.img_switch_flash_mode);
        assertEquals("off", openCamera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_switch_flash_mode_off, resId(flash));
        click(R.id.img_switch_flash_mode);
        assertEquals("auto", openCamera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_switch_flash_mode_auto, resId(flash));
    }

    @Test
    public void flashIsHiddenWhenTheCameraHasNone() {
        Camera camera = Camera.open(0);
        // The flash-mode list is removed from camera 0 before launch, so the app sees a camera
        // with no flash modes.
        Camera.Parameters params = camera.getParameters();
        params.remove("flash-mode-values");
        camera.setParameters(params);
        camera.release();
        launch(launcherIntent());
        assertEquals(View.GONE, view(R.id.img_switch_flash_mode).getVisibility());
    }

    @Test
    public void switchCameraGoesBetweenBackAndFront() {
        launch(launcherIntent());
        assertEquals(View.VISIBLE, view(R.id.img_switch_camera).getVisibility());
        // The back camera must be released before the front one, id 1, is opened and starts
        // previewing. A second click returns to id 0.
        Camera back = openCamera();
        click(R.id.img_switch_camera);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCurrentCameraId"));
        assertTrue(shadowOf(openCamera()).isPreviewing());
        click(R.id.img_switch_camera);
        assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCurrentCameraId"));
    }

    @Test
    @Config(shadows = PhotoTest.TestCamera.class)
    public void switchCameraKeepsTheBackCameraWhileTheFrontIsInUse() {
        // Camera 1 throws on open, so the switch must stay on camera 0 and keep previewing.
        PhotoTest.TestCamera.busy = 1;
        launch(launcherIntent());
        click(R.id.img_switch_camera);
        assertEquals(0, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCurrentCameraId"));
        assertTrue(shadowOf(openCamera()).isPreviewing());
    }

    @Test
    public void switchCameraIsHiddenWithOneCamera() {
        // Leaves a single back camera, which must hide the switch button.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        launch(launcherIntent());
        assertEquals(View.GONE, view(R.id.img_switch_camera).getVisibility());
    }

    @Test
    public void cameraIsReleasedInTheBackgroundAndOpenedOnReturn() {
        launch(launcherIntent());
        Camera camera = openCamera();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Empties the shadow's list of running processes before stopping; in that state the camera
        // is expected to be released and the reference cleared.
        shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(openCamera());
        // After restart and resume a fresh camera must be open and previewing.
        controller.restart().resume();
        assertFalse(shadowOf(openCamera()).isReleased());
        assertTrue(shadowOf(openCamera()).isPreviewing());
    }
}
