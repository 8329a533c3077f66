/* Stand-in for GPUImage 1.x's filter of that name: held, not drawn. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageVignetteFilter extends GPUImageFilter {
}
