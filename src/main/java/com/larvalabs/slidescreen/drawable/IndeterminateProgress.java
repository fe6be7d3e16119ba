/*
 * Draws a row of three bars whose heights follow a cosine wave, with each bar shifted in phase
 * from the last, and animates it by advancing the phase each frame. The constructor sizes the
 * drawable from the style's bar width and spacing, places it at the origin, attaches the callback
 * and schedules the first frame, so animation starts on construction. run advances the phase,
 * invalidates, and re-schedules while animate is true. Setting animate to false ends the chain
 * after the next frame, and setting it back to true does not restart it.
 */
package com.larvalabs.slidescreen.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.graphics.drawable.ShapeDrawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.larvalabs.slidescreen.Style;

public class IndeterminateProgress extends ShapeDrawable implements Runnable {

    private static final float CHARGE_ALPHA_STEP = 0.05f;

    private static final int FRAME_DELAY = 50;

    private static final int MIN_WHITE_LEVEL = 80;
    private static final int MIN_CHARGE_ALPHA = 50;
    private static final int MAX_CHARGE_ALPHA = 255;
    private static final int CHARGE_WHITELEVEL = 200;
    private static final double TWOPI = Math.PI * 2.0d;

    private int numBars = 3;
    private double animationPhase = 0.0d;
    private double animationPhaseStep = (Math.PI / 16.0d);
    private double barPhaseStep = Math.PI / 4.0d;
    private Paint paint = new Paint();
    private int height;
    private int midpoint;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private Drawable.Callback parent;
    private boolean animate = true;

    public IndeterminateProgress(int height, Drawable.Callback animationCallback) {
        parent = animationCallback;
        this.height = height;
        this.midpoint = height / 2;
        Style style = Style.getStyle();
        // Example: with bar width 4 and spacer 2, the width is 3×4 + 2×2 = 16.
        int width = ((numBars * style.graphBarWidth) + ((numBars - 1) * style.graphSpacer));
        setIntrinsicHeight(height);
        setIntrinsicWidth(width);
        setPosition(0, 0);
        setCallback(animationCallback);
        // The callback must be attached first, because scheduleSelf goes through it.
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
    }

    public void setPosition(int x, int y) {
        setBounds(x, y, x + getIntrinsicWidth(), y + getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);

        paint.setColor(Color.WHITE);

        Style style = Style.getStyle();

        int x = 0;
        // Bar i uses the animation phase plus i × π/4.
        double sinVal = animationPhase;
        for (int i = 0; i < numBars; i++) {
            // The height is cos(phase) × midpoint, so it ranges from -midpoint to midpoint.
            // Positive heights draw upward from the centre line and negative ones downward.
            // Example: height 20 gives midpoint 10, and phase π/4 gives 7.
            int thisHeight = (int) (Math.cos(sinVal) * midpoint);
            if (thisHeight > 0) {
                canvas.drawRect(x, midpoint - thisHeight, x + style.graphBarWidth, midpoint, paint);
            } else {
                canvas.drawRect(x, midpoint, x + style.graphBarWidth, midpoint - thisHeight, paint);
            }
            sinVal += barPhaseStep;
            x = x + style.graphBarWidth + style.graphSpacer;
        }

        canvas.restore();

    }

    public void run() {
        // A step of π/16 with wrap at 2π makes one full cycle 32 frames, about 1.6 s at 50 ms per
        // frame.
        animationPhase = (animationPhase + animationPhaseStep) % TWOPI;
        invalidateSelf();
        if (animate) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }
}
