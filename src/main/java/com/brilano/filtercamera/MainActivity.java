/*
 * Drives a camera screen whose preview is drawn through GPUImage filters, then captures, saves,
 * rotates, edits and shares the resulting JPEG. onResume opens the camera through the inner
 * CameraLoader, and onStop releases it only when the whole app has left the foreground. A capture
 * runs takePicture and hands the bytes to GPUImage for saving. FrontSaveTask then either rewrites
 * the file or returns the picture, and SingleMediaScanner indexes the file and opens the share
 * view. The share view works on the path held in shareFilePath, which the rotate, edit, delete and
 * share buttons all read. When launched with ACTION_IMAGE_CAPTURE, the activity returns the
 * picture to the caller and finishes instead.
 */
package com.brilano.filtercamera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.brilano.common.customview.NGHorizontalScrollViewListAdapter;
import com.brilano.common.customview.NGHorizontalScrollview;
import com.brilano.common.customview.RotateImageView;
import com.brilano.common.util.DeviceTool;
import com.brilano.common.util.rate.AppRater;
import com.brilano.filtercamera.controller.FilterController;
import com.brilano.filtercamera.filter.GPUImageFilterTools;
import com.brilano.filtercamera.filter.instagram.utils.CameraHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class MainActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
    /**
     * True from the first camera setup in onResume until onStop finds the app out of the
     * foreground. It stops onResume from reopening the camera and restarting the analytics
     * sessions on every resume.
     */
    boolean isActive = false;
    /**
     * Set when the launching intent's action is ACTION_IMAGE_CAPTURE. FrontSaveTask then hands the
     * picture back to the caller instead of showing the share view.
     */
    boolean isFromOtherApp = false;
    private boolean isVignette = false;
    /**
     * One-shot flag set by the vignette button. It makes the next switchFilterTo(GPUImageFilter)
     * skip the filter-name animation, and that call clears it.
     */
    private boolean isMenuFilterChanged = false;
    /**
     * Toggled by the timer button. It only decides which capture button and menus are visible.
     */
    private boolean isDelayCapture = false;
    /**
     * True while the delayed-capture countdown runs. A second tap on the delay button reads it to
     * cancel the countdown instead of starting another timer.
     */
    private boolean isCountingDown = false;

    private GPUImage mGPUImage;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GLSurfaceView glSurfaceView;
    private View topBarView;
    private View shareView;
    private View bottomMaskView;
    private ImageButton captureButton;
    private ImageButton captureDelayButton;
    private TextView filterNameTextView;

    private View fullScreenMaskView;
    private View captureMaskView;

    // rotate_action_bar and its items
    private View rotateActionBar;
    private ProgressBar rotateProgressBar;
    private RotateImageView savedImageView;

    //timer action bar
    private View timerActionBar;
    private TextView timerCounterTextView;
    private View timerMenuBar;
    private SeekBar timerSeekBar;

    /**
     * Read by takePicture to choose between the square-cropped save and the full 3:4 save. The
     * ratio button toggles only this field and the overlays.
     */
    private ImageRatio imageRatio;
    private GestureDetector detector;
    NGHorizontalScrollview filterScrollView;
    NGHorizontalScrollViewListAdapter filterListAdapter;
    float lastRatio;
    /**
     * Accumulated share-view rotation in steps of -90. Its value modulo 360 is 0, -90, -180 or
     * -270, and startShareActivity resets it to 0 whenever it shows an image.
     */
    private int rotateDegree = 0;
    /**
     * Path of the image in the share view. startShareActivity sets it, and the edit, delete, share
     * and rotate-save actions read it.
     */
    String shareFilePath = null;
    private CameraLoader mCamera;
    private CameraHelper mCameraHelper;
    CountDownTimer countDownTimer;

    /**
     * Type codes accepted by getOutputMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private ImageView switchFlashMode;
    private FlashMode flashMode;

    public enum ImageRatio {
        Ratio3x4,
        Ratio1x1
    }

    public enum FlashMode {
        FlashModeAuto,
        FlashModeOn,
        FlashModeOff
    }

    /**
     * Minimum horizontal travel in pixels for onFling to count a gesture as a filter swipe.
     */
    private final int X_MOVE_DISTANCE = 100;
    /**
     * Minimum horizontal velocity, in pixels per second as GestureDetector reports it, for onFling
     * to count a gesture as a filter swipe.
     */
    private final int X_MOVE_SPEED = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Receives the events from onTouchEvent and calls this activity's OnGestureListener
        // methods, of which only onFling acts.
        detector = new GestureDetector(this);

        findViewById(R.id.button_album).setOnClickListener(this);
        findViewById(R.id.button_random).setOnClickListener(this);
        findViewById(R.id.button_capture).setOnClickListener(this);
        findViewById(R.id.button_capture_delay).setOnClickListener(this);
        findViewById(R.id.button_timer).setOnClickListener(this);
        findViewById(R.id.button_vignette).setOnClickListener(this);
        findViewById(R.id.img_switch_ratio).setOnClickListener(this);
        findViewById(R.id.button_camera).setOnClickListener(this);
        findViewById(R.id.button_edit).setOnClickListener(this);
        findViewById(R.id.button_rotate).setOnClickListener(this);
        findViewById(R.id.button_delete).setOnClickListener(this);
        findViewById(R.id.share_action_bar).setOnClickListener(this);
        findViewById(R.id.button_rotate_cancel).setOnClickListener(this);
        findViewById(R.id.button_rotate_save).setOnClickListener(this);

        captureButton = findViewById(R.id.button_capture);
        captureDelayButton = findViewById(R.id.button_capture_delay);

        timerActionBar = findViewById(R.id.timer_action_bar);
        topBarView = findViewById(R.id.top_bar_view);
        bottomMaskView = findViewById(R.id.bottom_mask_view);
        filterNameTextView = findViewById(R.id.filter_name_text_view);

        fullScreenMaskView = findViewById(R.id.fullscreen_mask_view);
        captureMaskView = findViewById(R.id.capture_mask_view);

        shareView = findViewById(R.id.share_view);
        savedImageView = findViewById(R.id.saved_image_view);
        rotateActionBar = findViewById(R.id.rotate_action_bar);
        rotateProgressBar = findViewById(R.id.rotate_progress_bar);

        timerCounterTextView = findViewById(R.id.timer_counter_text_view);
        timerMenuBar = findViewById(R.id.timer_menu_bar);
        timerSeekBar = findViewById(R.id.timer_seek_bar);
        // Each drag of the seek bar writes the new delay to preferences at once. The counter text
        // shows the value only while the thumb is held.
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                timerCounterTextView.setText(seekBar.getProgress()+"");
                setDelayCaptureSeconds(progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timerCounterTextView.setText(seekBar.getProgress()+"");
                timerCounterTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                timerCounterTextView.setVisibility(View.GONE);
            }
        });

        // The static preview size is set before the GPUImage instance below is created. When
        // DeviceTool returns null, GPUImage keeps its existing values.
        Camera.Size size = DeviceTool.getPreviewSize();
        if (size != null) {
            GPUImage.previewWidth = size.width;
            GPUImage.previewHeight = size.height;
        }

        mGPUImage = new GPUImage(this);
        glSurfaceView = findViewById(R.id.surfaceView);

        // Must run after glSurfaceView is looked up, because it reads and rewrites that view's
        // layout params and the mask views found above.
        resizeGLSurfaceView();

        // initialize ratio
        imageRatio = ImageRatio.Ratio3x4;
        // The camera itself is not opened here; CameraLoader.setUpCamera runs from onResume.
        mGPUImage.setGLSurfaceView(glSurfaceView);
        mCameraHelper = new CameraHelper(this);
        mCamera = new CameraLoader();

        flashMode = FlashMode.FlashModeAuto;

        switchFlashMode = findViewById(R.id.img_switch_flash_mode);
        switchFlashMode.setOnClickListener(this);

        View switchCamera = findViewById(R.id.img_switch_camera);
        switchCamera.setOnClickListener(this);
        // hide the switch unless both a front and a back camera exist
        if(!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            switchCamera.setVisibility(View.GONE);
        }

        // setupFilters ends with switchFilterTo(0), so the first filter is active before the
        // camera starts.
        setupFilters();
        createShortcut();

        // Same check as processExtraData, run once for the intent that started the activity.
        try {
            // launched by another app to capture an image
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                isFromOtherApp = true;
            }
        } catch (Exception e) {
            isFromOtherApp = false;
        }
    }

    /**
     * Sends the launcher's install-shortcut broadcast once, guarded by the createdShortcut
     * preference. That preference is set to 1 right after the broadcast, whether or not any
     * launcher handles it.
     */
    public void createShortcut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            int isCreated = prefs.getInt("createdShortcut", 0);
            if (isCreated == 0) {
                Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                shortcutIntent.putExtra("duplicate", false);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
                        .getString(R.string.app_name));

                Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.ic_launcher);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(this, MainActivity.class));
                sendBroadcast(shortcutIntent);
                prefs.edit().putInt("createdShortcut", 1).commit();
            }
        }
    }

    /**
     * Reads the stored countdown length. On first use it stores and returns the default of 5, and
     * it also returns 5 when no preferences object is available.
     */
    public int getDelayCaptureSeconds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            int value = prefs.getInt("delayCaptureSeconds", -1);
            if (value == -1) {
                prefs.edit().putInt("delayCaptureSeconds", 5).commit();
            } else {
                return value;
            }
        }
        return 5;
    }

    /**
     * Called on every seek bar change, so the stored value follows the last slider position.
     * commit writes synchronously.
     */
    public void setDelayCaptureSeconds(int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            prefs.edit().putInt("delayCaptureSeconds", value).commit();
        }
    }

    /**
     * Sizes glSurfaceView to a 3:4 area of the screen width and fits the masks to it.
     */
    private void resizeGLSurfaceView() {
        // Example: on a 1080 x 1920 screen the preview becomes 1080 x 1440, since 1080 / 3 * 4 =
        // 1440.
        ViewGroup.LayoutParams lp = glSurfaceView.getLayoutParams();
        int w = DeviceTool.getScreenWidth(this);
        int h = DeviceTool.getScreenHeight(this);
        //set width/height
        lp.width = w;
        lp.height = (int)(w/3.0f*4);
        glSurfaceView.setLayoutParams(lp);

        // reset bottomMaskView view
        ViewGroup.LayoutParams bottomLayoutParams = bottomMaskView.getLayoutParams();
        // The bottom mask covers the space left below a square of side lp.width under the top bar.
        // With a 1080 x 1920 screen and a 120 px top bar it is 1920 - 1080 - 120 = 720 px. It is
        // shown only in 1:1 mode.
        bottomLayoutParams.height = h - lp.width - topBarView.getLayoutParams().height;
        Log.e("", "" + bottomLayoutParams.height);

        // reset captureMaskView view
        ViewGroup.LayoutParams lp_mask = captureMaskView.getLayoutParams();
        // The capture flash overlay takes the preview's size so it covers exactly the rendered
        // area.
        lp_mask.width = lp.width;
        lp_mask.height = lp.height;
        captureMaskView.setLayoutParams(lp_mask);
    }

    /**
     * Filter entries come from FilterController as maps keyed by FilterController.FILTER_NAME and
     * FILTER_TYPE. Position 0 is selected both in the adapter and on the GPU.
     */
    private void setupFilters() {
        List<HashMap<String, String>> filterMaplist =  FilterController.loadFilterFromJson(this);
        filterScrollView = findViewById(R.id.filter_scroll_view);
        filterListAdapter = new NGHorizontalScrollViewListAdapter(this, R.layout.item_filter, filterMaplist);
        filterScrollView.setAdapter(this, filterListAdapter);
        filterListAdapter.setCurrentPosition(0);
        switchFilterTo(0);
    }

    /**
     * Applies the flashMode field to the open camera. A device with no flash modes hides the
     * button. If the chosen mode is not in the supported list, no branch runs and the camera and
     * icon keep their previous state. Nothing happens while no camera is open.
     */
    private void setupFlashMode() {
        if(mCamera.mCameraInstance != null) {
            Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            if(modes == null) {
                switchFlashMode.setVisibility(View.GONE);
            } else {
                switchFlashMode.setVisibility(View.VISIBLE);
                if(modes.contains(Camera.Parameters.FLASH_MODE_AUTO) && FlashMode.FlashModeAuto == flashMode) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    switchFlashMode.setImageResource(R.drawable.ic_switch_flash_mode_auto);
                } else if(modes.contains(Camera.Parameters.FLASH_MODE_ON) && FlashMode.FlashModeOn == flashMode) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    switchFlashMode.setImageResource(R.drawable.ic_switch_flash_mode_on);
                } else if(modes.contains(Camera.Parameters.FLASH_MODE_OFF) && FlashMode.FlashModeOff == flashMode) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    switchFlashMode.setImageResource(R.drawable.ic_switch_flash_mode_off);
                }

                // The parameters are written back even when no branch matched, which leaves the
                // camera's flash setting as it was.
                mCamera.mCameraInstance.setParameters(parameters);
            }
        }
    }

    /**
     * Shows the name of the adapter's current item and fades it out over one second. Cancelling
     * first stops any running fade. The end listener hides the view and restores full alpha, so
     * the next call starts fully visible.
     */
    public void alertFilterAnimation() {
        filterNameTextView.animate().cancel();
        filterNameTextView.setText(filterListAdapter.getItem().get(FilterController.FILTER_NAME));
        filterNameTextView.setVisibility(View.VISIBLE);

        filterNameTextView.animate().setDuration(1000).alpha(0.0f).setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterNameTextView.setVisibility(View.GONE);
                        filterNameTextView.setAlpha(1.0f);
                    }
                })
                .start();
    }

    /**
     * setIntent is needed so that processExtraData reads the new intent and not the one that first
     * started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processExtraData();
    }

    /**
     * Sets the flag to true only on a matching action. A later intent without that action leaves
     * an earlier true value in place.
     */
    private void processExtraData() {
        try {
            // launched by another app to capture an image
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())) {
                isFromOtherApp = true;
            }
        } catch (Exception e) {
            isFromOtherApp = false;
        }
    }

    /**
     * The filter name is shown on every resume. The camera and the analytics sessions start only
     * when isActive is false.
     */
    @Override
    protected void onResume() {
        super.onResume();
        alertFilterAnimation();
        if(!isActive) {
            isActive = true;
            mCamera.setUpCamera();
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
            // Call the 'activateApp' method to log an app event for use in analytics and advertising reporting.
            AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        }

    }

    @Override
    protected void onPause() {
        // the camera is released in onStop instead
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppRater.promptUserToRate(getApplicationContext());
    }
    @Override
    protected void onStop() {
        // Checking isAppOnForeground keeps the camera open while the app's process is still in the
        // foreground. The try keeps a failure during release from escaping onStop.
        super.onStop();
        // release only when the whole app has left the foreground
        if(!isAppOnForeground()) {
            FlurryAgent.onEndSession(this);
            isActive = false;
            try {
                mCamera.releaseCamera();
            } catch (Exception e) {}
            AppEventsLogger.deactivateApp(this, "YOUR_FACEBOOK_APP_ID");
        }
    }

    /**
     * Releases the camera again and cancels any countdown, so its onTick cannot fire capture code
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        try {
            mCamera.releaseCamera();
        } catch (Exception e) {
        }

        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
                isCountingDown = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Dispatches every button registered in onCreate. Several branches read shared state such as
     * imageRatio, flashMode, rotateDegree and shareFilePath.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_switch_ratio:
                // Only imageRatio and the overlays change here. The preview stays 3:4, and the
                // square crop is applied when the picture is saved.
                if(ImageRatio.Ratio1x1 == imageRatio) {
                    /**user click and switch to 3x4*/
                    imageRatio = ImageRatio.Ratio3x4;
                    ((ImageView)v).setImageResource(R.drawable.ic_ratio_3x4);
                    topBarView.setBackgroundColor(getResources().getColor(R.color.tool_bar_bg_15));
                    bottomMaskView.setVisibility(View.GONE);
                } else {
                    /**user click and switch to 1x1*/
                    imageRatio = ImageRatio.Ratio1x1;
                    ((ImageView)v).setImageResource(R.drawable.ic_ratio_1x1);
                    topBarView.setBackgroundColor(getResources().getColor(R.color.mask_bg));
                    bottomMaskView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.img_switch_flash_mode:
                // Cycles Auto to On to Off and back to Auto, then pushes the choice to the camera.
                if(FlashMode.FlashModeAuto == flashMode) {
                    flashMode = FlashMode.FlashModeOn;
                } else if(FlashMode.FlashModeOn == flashMode) {
                    flashMode = FlashMode.FlashModeOff;
                } else if(FlashMode.FlashModeOff == flashMode) {
                    flashMode = FlashMode.FlashModeAuto;
                }

                setupFlashMode();
                break;
            /** switch front/back camera*/
            case R.id.img_switch_camera:
                // setUpCamera sets the flash on the new camera, and it is set again here with the
                // current flashMode.
                mCamera.switchCamera();
                setupFlashMode();
                break;
            // Request code 99 marks a gallery pick; onActivityResult then opens the editor on the
            // chosen image.
            case R.id.button_album:
                Intent intent = new Intent();
                intent.setData(Uri.parse("content://media/external/images/media"));
                intent.setAction(Intent.ACTION_PICK);

                startActivityForResult(intent, 99);
                break;
            case R.id.button_random:
                int startIndex = 0;
                // Worked example with 10 filters: max is 8, nextInt(9) yields 0 to 8, and adding 1
                // gives 1 to 9, so index 0 is never chosen. The loop draws again until the result
                // differs from the current position.
                int max = filterListAdapter.getCount()-2; //exclude origin item
                Random random = new Random();
                int rnd;
                do {
                    rnd = random.nextInt(max - startIndex + 1) + startIndex + 1;
                } while (rnd == filterListAdapter.getCurrentPosition());

                filterListAdapter.setCurrentPosition(rnd);
                switchFilterTo(rnd);
                break;
            case R.id.button_capture:
                // The full-screen mask blocks further taps until FrontSaveTask's onPostExecute
                // hides it. The capture mask fades out over 200 ms as a flash effect.
                fullScreenMaskView.setVisibility(View.VISIBLE);
                captureMaskView.setVisibility(View.VISIBLE);
                captureMaskView.animate().setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                captureMaskView.setVisibility(View.GONE);
                            }
                        })
                        .start();

                try {
                    // With continuous-picture focus the shot is taken at once. Otherwise autoFocus
                    // runs first, and its callback takes the picture whether or not focus
                    // succeeded.
                    if(mCamera.mCameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        takePicture();
                    } else {
                        mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
                    }
                } catch (Exception e) {
                    // If no camera is open or a call fails, the blocking mask is removed and
                    // continuous rendering is restored, so the screen stays usable.
                    fullScreenMaskView.setVisibility(View.GONE);
                    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
                break;

            case R.id.button_timer:
                // The timer button only switches which controls are shown. The countdown itself
                // starts from the separate capture_delay button.
                isDelayCapture = !isDelayCapture;

                if(isDelayCapture) {
                    //show menu
                    timerMenuBar.setVisibility(View.VISIBLE);
                    // Setting the progress fires the seek bar listener, which writes the same
                    // value back to preferences.
                    timerSeekBar.setProgress(getDelayCaptureSeconds());

                    ((ImageView)v).setImageResource(R.drawable.button_timer_on);

                    captureButton.setVisibility(View.INVISIBLE);
                    timerActionBar.setVisibility(View.VISIBLE);
                } else {
                    //hide menu
                    timerMenuBar.setVisibility(View.GONE);

                    captureButton.setVisibility(View.VISIBLE);
                    timerActionBar.setVisibility(View.GONE);
                    ((ImageView)v).setImageResource(R.drawable.button_timer);
                }
                break;
            case R.id.button_vignette:
                // Rebuilds the current filter with or without the vignette layer.
                // isMenuFilterChanged suppresses the name animation for this one rebuild.
                isVignette = !isVignette;
                if(isVignette) {
                    ((ImageView)v).setImageResource(R.drawable.button_vignette_on);
                } else {
                    ((ImageView)v).setImageResource(R.drawable.button_vignette);
                }
                isMenuFilterChanged = true;
                switchFilterTo(filterListAdapter.getCurrentPosition());
                break;


            case R.id.button_capture_delay:
                if(isCountingDown) {
                    // A second tap while counting cancels the timer and removes the mask and
                    // counter. isCountingDown is cleared first, so the next tap starts a new
                    // countdown.
                    isCountingDown = false;
                    // if user touchs capture_delay button while countdown is in process,
                    // then cancel the process

                    // cancel countdown timer
                    if (countDownTimer != null) {
                        try {
                            countDownTimer.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fullScreenMaskView.setVisibility(View.GONE);
                    timerCounterTextView.setVisibility(View.GONE);

                    captureDelayButton.setImageResource(R.drawable.button_capture);
                    break;
                }

                isCountingDown = true;
                captureDelayButton.setImageResource(R.drawable.button_capture_delay_on);
                // start a countdown of the delay plus 3 ticks, one tick every 800 ms
                countDownTimer = new CountDownTimer((getDelayCaptureSeconds()+3)*800, 800L) {

                    // This is called every interval
                    public void onTick(long millisUntilFinished) {
                        // With a 5-second delay the timer runs (5 + 3) * 800 = 6400 ms. A tick
                        // with 4000 ms left shows 4000 / 800 - 2 = 3. A tick with 2399 ms left
                        // gives 2399 / 800 = 2, which cancels the timer and fires the capture.
                        if(millisUntilFinished/800L == 2) {
                            cancel();
                            timerCounterTextView.setVisibility(View.GONE);
                            fullScreenMaskView.setVisibility(View.VISIBLE);

                            captureMaskView.setVisibility(View.VISIBLE);
                            captureMaskView.animate().setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator())
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            captureMaskView.setVisibility(View.GONE);
                                        }
                                    })
                                    .start();
                            delayCapture();
                        } else if(millisUntilFinished/800L-2>0){
                            timerCounterTextView.setVisibility(View.VISIBLE);
                            timerCounterTextView.setText((millisUntilFinished / 800L - 2) + "");
                        }
                    }

                    // Reached only when no tick gave a quotient of 2, because that tick cancels
                    // the timer before it can finish.
                    public void onFinish() {
                        timerCounterTextView.setVisibility(View.GONE);
                    }
                }.start();
                break;

            case R.id.button_camera:
                // Hides the share view and returns to the live preview.
                shareView.setVisibility(View.GONE);
                break;

            case R.id.button_rotate:
                // Each tap turns the view by another 90 degrees, but only rotate save changes the
                // file. After four taps rotateDegree is -360, so rotateDegree % 360 is 0 and the
                // save bar hides again.
                rotateDegree = rotateDegree-90;
                savedImageView.setOrientation(rotateDegree%360, true);
                if(rotateDegree%360!=0) {
                    rotateActionBar.setVisibility(View.VISIBLE);
                } else {
                    rotateActionBar.setVisibility(View.GONE);
                }
                break;

            case R.id.button_edit:
                // Call photo editor
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File to = new File(path, "FilterCamera/" + System.currentTimeMillis() + "_edited.jpg");
                final Intent lAviaryIntentCamera = new AviaryIntent.Builder(this)
                        .setData(Uri.parse("file://"+shareFilePath))
                        .withOutput(Uri.parse("file://"+to))
                        .withOutputFormat(Bitmap.CompressFormat.JPEG)
                        .withOutputSize(MegaPixels.Mp5)
                        .withNoExitConfirmation(true)
                        .saveWithNoChanges(true)
                        .withPreviewSize(1024)
                        .build();
                startActivityForResult(lAviaryIntentCamera, 101);
                break;

            case R.id.button_delete:
                // The positive button is labelled Cancel and does nothing. The negative button is
                // labelled Delete; it removes the file at shareFilePath and closes the share view.
                Dialog d = new AlertDialog.Builder(this)
                        .setMessage(R.string.delete_title)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {

                            }
                        })
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // remove the shared file and go back to camera
                                try {
                                    File f = new File(shareFilePath);
                                    f.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                shareView.setVisibility(View.GONE);
                            }
                        }).create();
                d.show();
                break;

            case R.id.share_action_bar:
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/*");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFilePath));
                startActivity(Intent.createChooser(i, getString(R.string.share_title)));
                break;

            case R.id.button_rotate_cancel:
                // Cancelling reloads the same file through startShareActivity, which resets
                // rotateDegree and the view orientation to 0 and hides the save bar.
                startShareActivity(shareFilePath);
                break;

            case R.id.button_rotate_save:
                // rotate image
                (new RotateSaveTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /** Delay capture process where after circle counter ends this method is called*/
    public void delayCapture() {
        // Clears the countdown state and restores the delay button icon, then focuses and shoots
        // the same way the capture button does. On failure the blocking mask is removed.
        isCountingDown = false;
        captureDelayButton.setImageResource(R.drawable.button_capture);
        try {
            if (mCamera.mCameraInstance.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        takePicture();
                    }
                });
            }
        } catch (Exception e) {
            fullScreenMaskView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results of any request are ignored. Request 99 chains into the editor with
        // request 100, and requests 100 and 101 both show the editor's output in the share view.
        if (Activity.RESULT_OK == resultCode) {
            if (99 == requestCode) {
                Uri uri = data.getData();
                if (null == uri) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "Select image error, please check your SD card and try again!",
                            Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                } else {
                    // Call photo editor
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    File to = new File(path, "FilterCamera/" + System.currentTimeMillis() + "_edited.jpg");
                    final Intent lAviaryIntentGallery = new AviaryIntent.Builder(this)
                            .setData(uri)
                            .withOutput(Uri.parse("file://" + to))
                            .withOutputFormat(Bitmap.CompressFormat.JPEG)
                            .withOutputSize(MegaPixels.Mp5)
                            .withNoExitConfirmation(true)
                            .saveWithNoChanges(true)
                            .withPreviewSize(1024)
                            .build();
                    this.startActivityForResult(lAviaryIntentGallery, 100);
                }
            } else if (100 == requestCode || 101 == requestCode) {
                // The path of the returned data uri is passed to startShareActivity as a file
                // path.
                startShareActivity(data.getData().getPath());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Every touch that reaches the activity goes through the gesture detector, and the
        // detector's return value is passed on.
        return detector.onTouchEvent(me);
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    /**
     * A rightward swipe of more than 100 px at more than 200 px/s selects the previous filter,
     * wrapping from 0 to the last index. A leftward swipe selects the next filter, wrapping from
     * the last index back to 0; with 10 filters, a leftward swipe at index 9 lands on 0. The
     * method always returns false.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int position = filterListAdapter.getCurrentPosition();
        if (e2.getX() - e1.getX() > X_MOVE_DISTANCE && velocityX > X_MOVE_SPEED) {
            position = position - 1;
            position = position < 0 ? filterListAdapter.getCount()-1 : position;
            filterListAdapter.setCurrentPosition(position);
            switchFilterTo(position);
        } else if (e1.getX() - e2.getX() > X_MOVE_DISTANCE && Math.abs(velocityX) > X_MOVE_SPEED) {
            position = position + 1;
            position = position >= filterListAdapter.getCount() ? 0 : position;
            filterListAdapter.setCurrentPosition(position);
            switchFilterTo(position);
        }

        return false;
    }

    /**
     * DeviceTool chooses the picture size from the open camera and the argument 4000; the size is
     * left as it is when that returns null. Rotation is set to 90 for every capture, whatever the
     * camera or device orientation.
     */
    private void takePicture() {
        Camera.Parameters params = mCamera.mCameraInstance.getParameters();
        Camera.Size size = DeviceTool.getPictureSize(mCamera.mCameraInstance, 4000);
        if(size != null) {
            params.setPictureSize(size.width, size.height);
        }

        params.setRotation(90);
        mCamera.mCameraInstance.setParameters(params);
        mCamera.mCameraInstance.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("data size ", "data size: " + data.length);
                // The preview stops redrawing continuously once the JPEG arrives.
                // SingleMediaScanner restores continuous mode after the save, or FrontSaveTask
                // does if the scan cannot start.
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                // In 1:1 mode the crop flag is true and the top bar and preview heights are passed
                // to saveToPictures. In 3:4 mode the flag is false and both heights are 0. Both
                // calls pass "FilterCamera" and a millisecond-timestamp .jpg name, and both
                // continue in FrontSaveTask.
                if(ImageRatio.Ratio1x1 == imageRatio) {
                    final int topBarHeight = topBarView.getLayoutParams().height;
                    final int previewHeight = glSurfaceView.getLayoutParams().height;
                    mGPUImage.saveToPictures(data, null, true, topBarHeight,previewHeight, "FilterCamera",
                            System.currentTimeMillis() + ".jpg", new GPUImage.OnPictureSavedListener() {
                                @Override
                                public void onPictureSaved(final String path, final Uri uri, final Bitmap bm) {
                                    (new FrontSaveTask(path, uri, bm, camera))
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                } else {
                    mGPUImage.saveToPictures(data, null, false, 0, 0, "FilterCamera",
                            System.currentTimeMillis() + ".jpg", new GPUImage.OnPictureSavedListener() {
                                @Override
                                public void onPictureSaved(final String path, final Uri uri, final Bitmap bm) {
                                    (new FrontSaveTask(path, uri, bm, camera))
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                }
            }
        });
    }

    /** Create a file Uri for saving an image or video */
    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the Emmc is mounted
        // with Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // Returns null when the directory does not exist and cannot be created.
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has one-second resolution, so two calls for the same type within one
        // second produce the same file name. Any type other than the two constants returns null.
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Every caller runs on the UI thread: click handlers, onActivityResult, a task's onPostExecute
     * and the scanner's runOnUiThread block.
     */
    public void startShareActivity(String path) {
        rotateProgressBar.setVisibility(View.GONE);
        rotateActionBar.setVisibility(View.GONE);
        rotateDegree = 0;
        savedImageView.setOrientation(0, false);
        // Rotation state is reset before the new image is shown, scaled down to the view. A path
        // that fails to decode shows no bitmap.
        Bitmap bitmap = scaleImage(path);
        savedImageView.setImageBitmap(bitmap);
        // Set after decoding, so the later rotate, edit, delete and share actions all act on this
        // file.
        shareFilePath = path;
        shareView.setVisibility(View.VISIBLE);
    }

    private Bitmap scaleImage(String filePath) {
        Bitmap bitmap = null;
        // Decodes only the bounds first, then decodes again with a sample size that fits the view.
        // Any exception leaves the result null.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, o);

            int tGoalWidth = savedImageView.getWidth();
            int tGoalHeight = savedImageView.getHeight();

            int tActualWidth = o.outWidth;
            int tActualHeight = o.outHeight;

            // Landscape images are fitted to the goal width; portrait and square images are fitted
            // to the goal height. A view that is not laid out yet has size 0 and falls back to the
            // actual size, which gives a sample size of 1.
            if (tActualWidth > tActualHeight) {
                tGoalWidth = tGoalWidth == 0 ? tActualWidth : tGoalWidth;
                tGoalHeight = tGoalWidth * tActualHeight / tActualWidth;
            } else {
                tGoalHeight = tGoalHeight == 0 ? tActualHeight : tGoalHeight;
                tGoalWidth = tGoalHeight * tActualWidth / tActualHeight;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // Example: a 3000 x 4000 file in a 600 x 800 view takes the portrait branch, so the
            // goal width is 800 * 3000 / 4000 = 600. The sample size is max(3000 / 600, 4000 /
            // 800) = 5.
            o2.inSampleSize = Math.max(tActualWidth / tGoalWidth, tActualHeight / tGoalHeight);
            bitmap = BitmapFactory.decodeFile(filePath, o2);
        } catch (Exception e) {

        }
        return bitmap;
    }



    /**
     * Builds a GPUImageFilterGroup from the filter type stored for the index, adding a vignette
     * made for that type and index when isVignette is on. It then highlights the item's name in
     * the scroll view's first child, so index must be a valid adapter position that exists in that
     * view.
     */
    public void switchFilterTo(int index) {
        filterScrollView.hideMaskView();
        HashMap<String, String> map = filterListAdapter.getItem(index);
        // valueOf throws when the stored type string matches no FilterType constant.
        GPUImageFilterTools.FilterType filterType = GPUImageFilterTools.FilterType.valueOf(map.get(FilterController.FILTER_TYPE));
        GPUImageFilter firstFilter = GPUImageFilterTools.createFilterForType(this, filterType);
        List<GPUImageFilter> list = new LinkedList<GPUImageFilter>();
        list.add(firstFilter);

        if(isVignette) {
            GPUImageFilter vignette = GPUImageFilterTools.createVignetteFilter(this, filterType, index);
            list.add(vignette);
        }

        // set GPUImageFilterGroup to mGPUImage
        switchFilterTo(new GPUImageFilterGroup(list));


        ViewGroup vg = (ViewGroup) filterScrollView.getChildAt(0);

        TextView nameTextView = vg.getChildAt(index).findViewById(R.id.filter_name);
        nameTextView.setBackgroundColor(getResources().getColor(R.color.filter_title_selected_bg));
    }

    /**
     * Installs the filter on GPUImage and builds a new adjuster for it. The name animation runs
     * except right after a vignette toggle.
     */
    public void switchFilterTo(final GPUImageFilter filter) {
        mGPUImage.setFilter(filter);
        mFilter = filter;

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
        if(isMenuFilterChanged) {
            isMenuFilterChanged = false;
        } else {
            alertFilterAnimation();
        }
    }

    /**
     * Looks through the running processes for one whose name equals the package name and whose
     * importance is IMPORTANCE_FOREGROUND. A null process list counts as not in the foreground.
     */
    public boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        if (l == null) {
            return false;
        }
        Iterator i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info =
                    (ActivityManager.RunningAppProcessInfo) (i.next());
            if (info.processName.equals(packageName) && info.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }

        }
        return false;
    }

    /**
     * Owns the open Camera and its id. MainActivity reads mCameraInstance directly for flash,
     * focus and capture, and it is null after releaseCamera or a failed open.
     */
    private class CameraLoader {
        /**
         * Index passed to CameraHelper.openCamera. It starts at 0, and only switchCamera changes
         * it.
         */
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        public void onResume() {
            setUpCamera(mCurrentCameraId);
        }
        public void onPause() {

        }

        public void switchCamera() {
            releaseCamera();
            // The current camera is released first. The next id wraps modulo the camera count, so
            // with 2 cameras the ids go 0→1→0. The probe instance opened here is released before
            // setUpCamera opens that id again. If the probe fails (the camera is in use or does not
            // exist), the current camera is opened again.
            Camera tempCameraInstance = getCameraInstance((mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras());
            if (tempCameraInstance != null) {
                mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
                tempCameraInstance.release();
            }
            setUpCamera(mCurrentCameraId);
        }

        public void setUpCamera() {
           setUpCamera(mCurrentCameraId);
        }

        /**
         * Opens the camera, applies the flash setting and switches to continuous-picture focus
         * when supported. It then gives the camera to GPUImage with the display orientation,
         * flipping horizontally for front-facing cameras. If opening fails, mCameraInstance is
         * null and nothing else runs.
         */
        private void setUpCamera(final int id) {
            try {
                mCameraInstance = getCameraInstance(id);
            } catch (Exception e) {
            }
            if(mCameraInstance != null){
                // setupFlashMode writes its parameters first; the getParameters below reads them
                // back, so the flash choice survives the focus update.
                setupFlashMode();
                Camera.Parameters params = mCameraInstance.getParameters();

                List<String> focusModes =  params.getSupportedFocusModes();
                if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                mCameraInstance.setParameters(params);

                // Orientation and facing are looked up by mCurrentCameraId, not by the id
                // argument; every caller passes mCurrentCameraId, so the two match.
                int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
                CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
                mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
                boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
            }
        }

        /**
         * Queries CameraHelper for the facing of the current id on every call instead of caching
         * it.
         */
        public boolean isFacingFront() {
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        /** A safe way to get an instance of the Camera object. */
        private Camera getCameraInstance(int cameraId){
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(cameraId);
            }
            catch (Exception e)
            {
                // Camera is not available (in use or does not exist)
                e.printStackTrace();
            }
            return c; // returns null if camera is unavailable
        }

        /**
         * Clears the preview callback before releasing. If no camera is open, the null dereference
         * is caught and logged, so repeated calls do nothing further and mCameraInstance stays
         * null.
         */
        public void releaseCamera(){
            try {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();        // release the camera for other applications
                mCameraInstance = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the share-view file with a rotated copy on a worker thread, then reloads it on
     * the UI thread.
     */
    private class RotateSaveTask extends AsyncTask<Void, Void, Void> {
        public RotateSaveTask() {

        }

        protected void onPreExecute() {
            super.onPreExecute();
            rotateProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                Bitmap bm = BitmapFactory.decodeFile(shareFilePath);
                // Example: one tap leaves rotateDegree at -90, so the bitmap is rotated by abs(-90
                // % 360) = 90 degrees; three taps give 270.
                Bitmap afterRotateBitmap = DeviceTool.rotateBitmapByDegree(bm,Math.abs(rotateDegree%360));
                try {
                    FileOutputStream out = new FileOutputStream(new File(shareFilePath));
                    // Writes a JPEG at quality 100 over the file at the same path, so
                    // shareFilePath still points at the image.
                    afterRotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                afterRotateBitmap.recycle();
            } catch (Exception e) {
                Log.e("Exif error","");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs even when rotation failed, reloading whatever is at the path and resetting the
            // rotation controls.
            startShareActivity(shareFilePath);
        }
    }

    /**
     * Takes the saved path, uri, optional bitmap and camera from GPUImage's save callback and
     * finishes the write on a worker thread. Afterwards it either returns the result to the
     * calling app or starts the media scan that opens the share view.
     */
    private class FrontSaveTask extends AsyncTask<Void, Void, Void> {
        private Uri mUri;
        private Bitmap mBitmap;
        private String mPath;
        /**
         * The Camera from the picture callback; it is separate from the activity's CameraLoader
         * field of the same name.
         */
        private Camera mCamera;
        // What a capture for another app hands back. It stays RESULT_CANCELED if the picture did
        // not reach that app.
        private int mResultCode = Activity.RESULT_CANCELED;
        private Intent mResultData;

        public FrontSaveTask(final String path, final Uri uri, final Bitmap bm, final Camera camera) {
            mUri = uri;
            mBitmap = bm;
            mPath = path;
            mCamera = camera;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                if(mBitmap == null) {
                    // When GPUImage supplied no bitmap, the saved file is decoded so both branches
                    // below have an image.
                    mBitmap = BitmapFactory.decodeFile(mPath);
                }
                File saveToFile = new File(mPath);

                // When another app asked for the picture, the JPEG is written to its EXTRA_OUTPUT
                // uri. The media store row for the copy at mPath is then deleted. With no output uri,
                // a small copy of the picture goes back in the "data" extra instead.
                if(isFromOtherApp) {
                    Uri image_capture_intent_uri;
                    Bundle myExtras = getIntent().getExtras();
                    if (myExtras != null) {
                        image_capture_intent_uri = myExtras
                                .getParcelable(MediaStore.EXTRA_OUTPUT);
                    } else { /**no uri specified*/
                         // With no extras there is no output uri.
                         image_capture_intent_uri = null;
                    }
                    // Example: without an output uri the caller gets a bitmap 256 px wide that
                    // keeps the aspect ratio, so a 3000 x 4000 picture becomes 256 x 341, since
                    // 256 * 4000 / 3000 = 341.
                    if (image_capture_intent_uri == null) {
                        mResultCode = Activity.RESULT_OK;
                        mResultData = new Intent().putExtra("data", Bitmap.createScaledBitmap(mBitmap,
                                256, 256 * mBitmap.getHeight() / mBitmap.getWidth(), true));
                    } else {
                        try {
                            OutputStream outputStream = getContentResolver().openOutputStream(image_capture_intent_uri);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            outputStream.write(byteArray);
                            outputStream.close();
                            // RESULT_OK is set only after the bytes are written and the stream is
                            // closed; an IOException leaves RESULT_CANCELED.
                            mResultCode = Activity.RESULT_OK;
                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { mPath } );
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // For a normal capture the bitmap is encoded again at quality 100 over the
                        // file that GPUImage saved.
                        FileOutputStream out = new FileOutputStream(saveToFile);
                        if(mBitmap != null) {
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The bitmap is recycled on the worker thread once both branches are done with it.
                // The whole body sits inside a catch-all, so any failure is only logged and
                // onPostExecute still runs.
                mBitmap.recycle();
            } catch (Exception e) {
                Log.e("Exif error","");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The full-screen mask set by the capture button is removed here on both paths.
            fullScreenMaskView.setVisibility(View.GONE);
            // A capture requested by another app returns RESULT_OK once the picture reached it, else
            // RESULT_CANCELED, and finishes without a media scan or share view.
            if(MainActivity.this.isFromOtherApp) {
                MainActivity.this.setResult(mResultCode, mResultData);
                MainActivity.this.finish();
            } else {
                try {
                    // Creating the scanner connects at once, and its callbacks show the share view
                    // and restart the preview. If creating it throws, the preview is restarted
                    // here instead.
                    new SingleMediaScanner(MainActivity.this, mPath);
                } catch (Exception e) {
                    mCamera.startPreview();
                    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
            }
        }
    }

    /**
     * Connects to the media scanner for one file, scans that file once connected, and disconnects
     * when the scan completes.
     */
    private class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mMs;
        private String path;

        public SingleMediaScanner(Context context, String path) {
            this.path = path;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {
            mMs.scanFile(path, null);
        }

        /**
         * The path argument is the scanned file's path. The view and camera work is posted through
         * runOnUiThread before it touches the activity.
         */
        public void onScanCompleted(String path, final Uri uri) {
            mMs.disconnect();

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rotateDegree = 0;
                    startShareActivity(path);
                    // Restarts the preview that stopped after takePicture and resumes continuous
                    // rendering.
                    mCamera.mCameraInstance.startPreview();
                    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
            });

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a visible share view and returns to the preview; otherwise the default
        // handling applies.
        if(keyCode == KeyEvent.KEYCODE_BACK && shareView.getVisibility() == View.VISIBLE) {
            shareView.setVisibility(View.GONE);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
