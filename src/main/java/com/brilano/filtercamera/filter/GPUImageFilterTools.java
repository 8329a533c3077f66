/*
 * Maps a FilterType to a GPUImage filter. Each call builds a new filter object.
 */
package com.brilano.filtercamera.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class GPUImageFilterTools {
    public enum FilterType {
        NORMAL,
        SEPIA,
        GRAYSCALE,
        INVERT
    }

    public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
        // type must not be null, because a switch on a null enum throws NullPointerException.
        switch (type) {
            case SEPIA:
                return new GPUImageSepiaFilter();
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case INVERT:
                return new GPUImageColorInvertFilter();
            // NORMAL ends up here and gets the plain GPUImageFilter, which draws the image
            // unchanged.
            default:
                return new GPUImageFilter();
        }
    }

    public static GPUImageFilter createVignetteFilter(final Context context, final FilterType type, final int index) {
        return new GPUImageVignetteFilter();
    }

    public static class FilterAdjuster {
        public FilterAdjuster(final GPUImageFilter filter) {
        }
    }
}
