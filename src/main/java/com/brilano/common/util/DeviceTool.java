/*
 * Static camera and screen helpers: picking preview and picture sizes from the camera's supported
 * lists, reading the screen size in pixels, and rotating a bitmap. getPreviewSize opens and
 * releases the default camera on its own, and any failure to open it yields null. getPictureSize
 * works on a camera the caller has already opened and leaves it open.
 */
package com.brilano.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

public class DeviceTool {
    /** The default camera's largest 4:3 preview size, or null when no camera opens. */
    public static Camera.Size getPreviewSize() {
        Camera camera;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            return null;
        }
        if (camera == null) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            // width*3 == height*4 keeps only exact 4:3 sizes; 1280x960 passes because 3840 ==
            // 3840. Among those, the widest one wins.
            if (size.width * 3 == size.height * 4 && (best == null || size.width > best.width)) {
                best = size;
            }
        }
        camera.release();
        return best;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** A new bitmap, turned that many degrees clockwise. */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Passing true filters the result smoothly. A turn of 90 or 270 swaps the result's width
        // and height.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /** The largest supported picture size no wider than maxWidth, or null. */
    public static Camera.Size getPictureSize(Camera camera, int maxWidth) {
        // The comparison is strict, so on equal area the size listed first is kept.
        Camera.Size best = null;
        for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
            // Ranks by area, not width. With maxWidth 2000, 1920x1080 (about 2.07 MP) beats
            // 1600x1200 (1.92 MP), and 2048x1536 is skipped as too wide.
            if (size.width <= maxWidth && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }
}
