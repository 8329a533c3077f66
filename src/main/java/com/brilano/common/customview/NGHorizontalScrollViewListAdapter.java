/*
 * Backs the filter strip with one map per filter, each holding at least a display name under
 * FilterController.FILTER_NAME, and keeps track of which position is current.
 * NGHorizontalScrollview asks it once for every item view and, on a tap, stores the tapped
 * position here. getItem() with no argument then returns the map at that stored position.
 */
package com.brilano.common.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilano.filtercamera.R;
import com.brilano.filtercamera.controller.FilterController;

import java.util.HashMap;
import java.util.List;

/** The filters of the strip, one item view each, and which of them is current. */
public class NGHorizontalScrollViewListAdapter extends ArrayAdapter<HashMap<String, String>> {
    private final int layout;
    /**
     * Starts at 0, the first filter; callers must keep it within 0 to getCount()-1, because
     * getItem() reads the list at this index.
     */
    private int currentPosition = 0;

    public NGHorizontalScrollViewListAdapter(Context context, int layout, List<HashMap<String, String>> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    public HashMap<String, String> getItem() {
        return getItem(currentPosition);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view when one is passed in. Only the name text is bound, so every item
        // layout must contain R.id.filter_name.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(R.id.filter_name)).setText(getItem(position).get(FilterController.FILTER_NAME));
        return view;
    }
}
