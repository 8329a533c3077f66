/*
 * Stand-in for GPUImage 1.x's GPUImage, which is not served. The renderer is not rebuilt: the
 * filter is kept, not drawn, and saved photos are the camera's JPEG without the filter.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImage {
    public static int previewWidth;
    public static int previewHeight;

    private GPUImageFilter filter;

    /**
     * Accepts any context with no check, whereas GPUImage throws when the device lacks OpenGL ES
     * 2.
     */
    public GPUImage(final Context context) {
    }

    /** Gives the view GL ES 2 and a renderer that draws nothing. */
    public void setGLSurfaceView(final GLSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            public void onDrawFrame(GL10 gl) {
            }
        });
    }

    public void setFilter(final GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * The degrees and both flips are ignored here, whereas GPUImage uses them to turn and mirror
     * its frames. Only the static previewWidth and previewHeight, when both are positive, change
     * the camera's preview size before the preview starts.
     */
    public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal,
                            final boolean flipVertical) {
        if (previewWidth > 0 && previewHeight > 0) {
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(params);
        }
        camera.startPreview();
    }

    /**
     * Writes the photo as JPEG to Pictures/folderName/fileName. With square, only the square that
     * the 1:1 frame showed is kept: the picture's shorter side, topBarHeight / previewHeight of
     * the picture's height from its top.
     */
    public void saveToPictures(final byte[] data, final Bitmap source, final boolean square,
                               final int topBarHeight, final int previewHeight, final String folderName,
                               final String fileName, final OnPictureSavedListener listener) {
        Bitmap bitmap = source != null ? source : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (square) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int top = Math.min(bitmap.getHeight() * topBarHeight / previewHeight, bitmap.getHeight() - side);
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, top, side, side);
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folderName + "/" + fileName);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        listener.onPictureSaved(file.getPath(), Uri.fromFile(file), bitmap);
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(String path, Uri uri, Bitmap bm);
    }
}
