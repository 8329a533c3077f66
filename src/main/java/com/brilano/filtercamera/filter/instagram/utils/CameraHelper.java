/*
 * Wraps the static android.hardware.Camera calls to count and open cameras, find one facing front
 * or back, and work out how far to turn the preview. Camera facts are copied into CameraInfo2
 * holders. getCameraDisplayOrientation combines the display's current rotation with the sensor's
 * mounting angle and mirrors the result for a front camera.
 */
package com.brilano.filtercamera.filter.instagram.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {
    public CameraHelper(final Context context) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(final int id) {
        // Camera.open throws RuntimeException when the camera cannot be opened, for example while
        // another app holds it.
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(final int facing) {
        // One holder is reused for every id; getCameraInfo overwrites both fields each time.
        CameraInfo2 info = new CameraInfo2();
        // Checks ids 0 to count-1 in order and stops at the first match. With no cameras it
        // returns false.
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public void getCameraInfo(final int cameraId, final CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /** The clockwise turn that shows the camera's image upright on the current display. */
    public int getCameraDisplayOrientation(final Activity activity, final int cameraId) {
        // ROTATION_0 matches no case and leaves 0.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        // A front camera mounted at 270 gives (360-(270+90)%360)%360 = 0 on a display turned 90,
        // and 90 on an unturned display.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's image is mirrored
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // A back camera at 90 gives (90-90+360)%360 = 0 on a display turned 90, and
        // (90-270+360)%360 = 180 on one turned 270.
        return (info.orientation - degrees + 360) % 360;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
