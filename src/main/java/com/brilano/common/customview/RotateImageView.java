/*
 * Turns its image to match a device orientation, either in one step or with a view property
 * animation that also scales the image to fit.
 */
package com.brilano.common.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose image can be shown turned by a multiple of 90 degrees. */
public class RotateImageView extends ImageView {
    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the image turned by -degree (clockwise for a negative degree), animated or at once. */
    public void setOrientation(int degree, boolean animate) {
        // Normalizes -degree into 0 to 359. For example, degree 90 gives ((-90)%360+360)%360 =
        // 270, and degree -450 gives 90.
        final float target = ((-degree) % 360 + 360) % 360;
        // a quarter turn must fit the view's other side
        float scale = target % 180 == 0 || getWidth() == 0 || getHeight() == 0 ? 1f
                : Math.min((float) getWidth() / getHeight(), (float) getHeight() / getWidth());
        // Cancelling drops the earlier end action, so an older target cannot overwrite this one.
        animate().cancel();
        if (animate) {
            // keep turning the same way past a full turn
            float from = getRotation();
            // From 270 to a target of 0, the animation runs to 360 and keeps turning forward. The
            // end action then stores the plain 0 to 359 value.
            animate().rotation(target < from ? target + 360 : target).scaleX(scale).scaleY(scale)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            setRotation(target);
                        }
                    }).start();
        } else {
            setRotation(target);
            setScaleX(scale);
            setScaleY(scale);
        }
    }
}
