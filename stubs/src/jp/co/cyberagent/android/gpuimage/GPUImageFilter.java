/* Stand-in for GPUImage 1.x's GPUImageFilter: held, not drawn. */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
