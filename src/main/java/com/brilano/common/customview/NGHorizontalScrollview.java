/*
 * Lays out every filter from the adapter in one row and turns taps into filter switches.
 * setAdapter replaces any earlier content with a fresh LinearLayout and fills it from
 * adapter.getView, so child 0 is that row from then on. hideMaskView depends on this and must only
 * run after setAdapter. A tap first stores its position in the adapter and then asks the hosting
 * MainActivity to switch to it.
 */
package com.brilano.common.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brilano.filtercamera.MainActivity;
import com.brilano.filtercamera.R;

/** The filter strip: its one child holds the adapter's item views in adapter order. */
public class NGHorizontalScrollview extends HorizontalScrollView {
    public NGHorizontalScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * context must be a MainActivity, because the click handler casts it to one.
     */
    public void setAdapter(final Context context, final NGHorizontalScrollViewListAdapter adapter) {
        LinearLayout items = new LinearLayout(context);
        // Clearing first keeps HorizontalScrollView at its single allowed child when the adapter
        // is set again.
        removeAllViews();
        addView(items);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each listener needs its own fixed copy of the index, because the changing loop
            // counter cannot be captured.
            final int position = i;
            View item = adapter.getView(i, null, items);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored first, so the adapter already holds the new position while
                    // switchFilterTo runs.
                    adapter.setCurrentPosition(position);
                    ((MainActivity) context).switchFilterTo(position);
                }
            });
            items.addView(item);
        }
    }

    /** Takes the selected highlight off every item. */
    public void hideMaskView() {
        ViewGroup items = (ViewGroup) getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).findViewById(R.id.filter_name)
                    .setBackgroundColor(getResources().getColor(R.color.filter_title_bg));
        }
    }
}
