/*
 * Robolectric tests of the share view that the app shows for one saved photo. Before each test a
 * 300x400 JPEG is written under Pictures/FilterCamera and opened with startShareActivity. The
 * tests then click the view's buttons and check the view's visibility, the image's rotation, the
 * file on disk and the intents the activity starts. Answers from the chooser, the album picker and
 * the FeatherActivity editor are fed back through Robolectric's receiveResult, so the activity's
 * result handling runs without those screens.
 */
package com.brilano.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.aviary.android.feather.sdk.FeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareViewTest extends AppTest {
    /**
     * The file that every test opens. Its path is compared with intent data and shareFilePath, and
     * whether it exists and how it decodes show whether delete, save or cancel touched it.
     */
    private File photo;

    /** Opens the share view on a 300x400 photo, red in its top 40 rows, green below. */
    @Before
    public void openSharedPhoto() throws IOException {
        launch(launcherIntent());
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        // Clipping to rows 0 to 39 makes the next fill paint only the top band, leaving green
        // below it.
        canvas.clipRect(0, 0, 300, 40);
        canvas.drawColor(Color.RED);
        photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "FilterCamera/1.jpg");
        // FileOutputStream fails with FileNotFoundException when the parent folder is missing, so
        // the FilterCamera folder is created first.
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        activity.startShareActivity(photo.getPath());
    }

    private boolean shareViewShown() {
        return view(R.id.share_view).getVisibility() == View.VISIBLE;
    }

    private static boolean isRed(int pixel) {
        // JPEG compression shifts colours a little, so red is judged by thresholds: pure red (255,
        // 0, 0) passes, while pure green (0, 255, 0) fails the first check.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60;
    }

    @Test
    public void aLargePhotoIsShownScaledDownToTheView() throws IOException {
        File large = new File(photo.getParentFile(), "2.jpg");
        FileOutputStream out = new FileOutputStream(large);
        Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        activity.startShareActivity(large.getPath());
        ImageView image = (ImageView) view(R.id.saved_image_view);
        // The view is 1080 pixels wide, yet its bitmap is 1200 wide, half of the 2400-pixel file.
        // The photo is therefore decoded at half size, not at full size or at the view's width.
        assertEquals(1080, image.getWidth());
        assertEquals(1200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shareOffersThePhotoToOtherApps() {
        click(R.id.share_action_bar);
        // The share button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, so
        // the send details are read from inside the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share photo via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsThePhoto() {
        click(R.id.button_delete);
        // The positive button keeps the photo, so after it both the file and the share view
        // remain. Only the negative button, in the second round, deletes the file and closes the
        // view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(photo.exists());
        assertTrue(shareViewShown());
        click(R.id.button_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(photo.exists());
        assertFalse(shareViewShown());
    }

    private void pressBack() {
        // A full press is sent, down then up, so back handling runs whichever of the two events
        // the activity reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void cameraButtonAndBackCloseTheShareView() {
        click(R.id.button_camera);
        assertFalse(shareViewShown());
        activity.startShareActivity(photo.getPath());
        // The first back closes only the share view and leaves the activity running. A second
        // back, with the view already closed, finishes the activity.
        pressBack();
        assertFalse(shareViewShown());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void rotate() {
        click(R.id.button_rotate);
        idle(1000);
    }

    @Test
    public void rotateTurnsClockwiseAndAFullTurnHidesTheBar() {
        View image = view(R.id.saved_image_view);
        rotate();
        assertEquals(90f, image.getRotation(), 0f);
        assertEquals(View.VISIBLE, view(R.id.rotate_action_bar).getVisibility());
        rotate();
        rotate();
        assertEquals(270f, image.getRotation(), 0f);
        // The fourth turn wraps 270 back to 0, not 360, and at 0 the rotate bar is hidden again.
        rotate();
        assertEquals(0f, image.getRotation(), 0f);
        assertEquals(View.GONE, view(R.id.rotate_action_bar).getVisibility());
    }

    @Test
    public void saveWritesThePhotoTurnedAsShown() throws InterruptedException {
        rotate();
        click(R.id.button_rotate_save);
        // The test waits for the rotate bar to turn GONE, not for a fixed time, and takes that as
        // the sign that the file has been rewritten.
        await(() -> view(R.id.rotate_action_bar).getVisibility() == View.GONE);
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // Turning the 300x400 photo by 90 degrees swaps its sides to 400x300, and the 40-row red
        // band becomes columns 360 to 399, where x = 395 lies.
        assertEquals(400, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // the red top band now runs down the right side
        assertTrue(isRed(saved.getPixel(395, 150)));
        assertFalse(isRed(saved.getPixel(5, 150)));
        assertEquals(0f, view(R.id.saved_image_view).getRotation(), 0f);
    }

    @Test
    public void cancelReopensThePhotoUnchanged() {
        rotate();
        click(R.id.button_rotate_cancel);
        assertEquals(View.GONE, view(R.id.rotate_action_bar).getVisibility());
        assertEquals(0f, view(R.id.saved_image_view).getRotation(), 0f);
        assertEquals(300, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }

    /** Runs the editor stand-in on the recorded intent and hands its result back. */
    private File edit(Intent editorIntent) {
        // setup() runs onCreate, where FeatherActivity writes the requested output and sets its
        // result before finishing.
        Activity editor = Robolectric.buildActivity(FeatherActivity.class, editorIntent).setup().get();
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's result is handed back as the answer to editorIntent. This drives the
        // activity's own result handling, as if the editor had returned.
        shadowOf(activity).receiveResult(editorIntent, Activity.RESULT_OK, result);
        return new File(result.getData().getPath());
    }

    @Test
    public void editOpensTheEditedCopy() {
        click(R.id.button_edit);
        Intent editorIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(photo), editorIntent.getData());
        File edited = edit(editorIntent);
        assertEquals(photo.getParentFile(), edited.getParentFile());
        // The copy sits beside the photo and is named digits followed by _edited.jpg, for example
        // 123_edited.jpg.
        assertTrue(edited.getName().matches("\\d+_edited\\.jpg"));
        assertEquals(edited.getPath(), activity.shareFilePath);
        assertTrue(shareViewShown());
        // A height of 400 shows that the copy holds the same unturned picture, since
        // FeatherActivity saves it unchanged.
        assertEquals(400, BitmapFactory.decodeFile(edited.getPath()).getHeight());
    }

    @Test
    public void albumPickGoesThroughTheEditorToTheShareView() {
        click(R.id.button_camera);
        click(R.id.button_album);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("content://media/external/images/media", pick.getDataString());
        // Answering the pick with the photo's file uri makes the app pass that picture to the
        // editor, whose intent is the next one started for a result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        File edited = edit(shadowOf(activity).getNextStartedActivityForResult().intent);
        assertEquals(edited.getPath(), activity.shareFilePath);
        assertTrue(shareViewShown());
    }

    @Test
    public void albumPickWithoutAnImageSaysSo() {
        click(R.id.button_album);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A RESULT_OK answer with no data uri is treated as a failed pick and reported by a toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Select image error"));
    }
}
