/* Stand-in for GPUImage 1.x's GPUImageFilterGroup: holds its filters in order, draws none. */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(final List<GPUImageFilter> filters) {
        this.filters = filters;
    }
}
