package com.larvalabs.slidescreen.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

public class AnimatedDrawableView extends ImageView {
    public AnimatedDrawableView(Context context) {
        super(context);
    }

    /**
     * Posts on this view's handler, ignoring who, so animated drawables without a host view can
     * still run frames. when is an uptime, as Drawable.scheduleSelf gives it.
     */
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        postDelayed(what, when - SystemClock.uptimeMillis());
    }

    /**
     * Accepts any drawable so invalidations from drawables that are not this view's own image
     * still redraw it.
     */
    protected boolean verifyDrawable(Drawable who) {
        return true;
    }
}
