/*
 * Draws a battery icon whose number of filled bars follows a stored charge level, and pulses the
 * last bar while charging. The outer class holds the level and charging state and drives the
 * animation: setCharging schedules run through the Drawable callback given at construction, and
 * run re-schedules itself every FRAME_DELAY ms while charging stays true. The inner drawable does
 * the painting and reads batteryLevel, charging and chargingColor at draw time, so setters take
 * effect at the next draw. setBatteryLevel does not invalidate by itself.
 */
package com.larvalabs.slidescreen.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.graphics.drawable.ShapeDrawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.util.Util;

public class BatteryLevel extends ShapeDrawable implements Runnable {

    private static final float CHARGE_ALPHA_STEP = 0.05f;

    private static final int FRAME_DELAY = 100;

    private static final int MIN_WHITE_LEVEL = 80;
    private static final int MIN_CHARGE_ALPHA = 50;
    private static final int MAX_CHARGE_ALPHA = 255;
    private static final int CHARGE_WHITELEVEL = 200;

    private BatteryDrawable batteryDrawable;

    private boolean charging = false;
    private int batteryLevel = 0;

    private int chargingColor = Style.getStyle().grayColor;
    private float chargeFrac = 1;
    private boolean chargeAnimationRising = false;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private Drawable.Callback parent;

    /**
     * The inner drawable must exist before setPosition, because setPosition delegates to it and
     * copies its bounds.
     */
    public BatteryLevel(int x, int y, int height, Drawable.Callback animationCallback) {
        parent = animationCallback;
        batteryDrawable = new BatteryDrawable(x, y, height);
        setPosition(x, y);
        // scheduleSelf and invalidateSelf go through this callback, so without it the animation
        // never runs or redraws.
        setCallback(animationCallback);
    }

    /**
     * x is the left edge and y is the bottom edge, and the icon extends upward by its height.
     */
    public void setPosition(int x, int y) {
        batteryDrawable.setPosition(x, y);
        setBounds(batteryDrawable.getBounds());
    }

    @Override
    public void draw(Canvas canvas) {
        batteryDrawable.draw(canvas);
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public boolean isCharging() {
        return charging;
    }

    /**
     * Only a real change of state acts, so repeated true calls do not start extra frame chains.
     * Turning charging off resets the color, but a frame already scheduled can still fire once and
     * recompute chargingColor; draw ignores that value while not charging, and run then stops
     * re-scheduling.
     */
    public void setCharging(boolean charging) {
        if (charging != this.charging) {
            this.charging = charging;
            if (charging) {
                Util.debug("Starting charging animation on thread " + Thread.currentThread().getName());
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
            } else {
                Util.debug("Stopping charging animation");
                chargingColor = Style.getStyle().grayColor;
            }
        }
    }

    /**
     * chargeFrac moves by 0.05 per frame between 0 and 1 and reverses at each end, so one
     * down-and-up cycle takes about 40 frames, roughly 4 s at 100 ms per frame.
     */
    public void run() {
        // Recompute color - a throbbing animation effect
        if (chargeAnimationRising) {
            chargeFrac += CHARGE_ALPHA_STEP;
            if (chargeFrac > 1) {
                chargeFrac = 1;
                chargeAnimationRising = false;
            }
        } else {
            chargeFrac -= CHARGE_ALPHA_STEP;
            if (chargeFrac < 0) {
                chargeFrac = 0;
                chargeAnimationRising = true;
            }
        }
        // Alpha falls in 50..255. Example: chargeFrac 0.5 interpolates to 0.5, so (int)(0.5 × 205)
        // + 50 = 152.
        int alphaLevel = (int) (interpolator.getInterpolation(chargeFrac) * (MAX_CHARGE_ALPHA - MIN_CHARGE_ALPHA)) + MIN_CHARGE_ALPHA;
        chargingColor = Color.argb(alphaLevel, CHARGE_WHITELEVEL, CHARGE_WHITELEVEL, CHARGE_WHITELEVEL);
        invalidateSelf();
        // Perpetual animation, just keep re-scheduling myself
        if (charging) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    private class BatteryDrawable extends ShapeDrawable {

        private int barWidth = Style.getStyle().graphBarWidth;
        private int barSpacer = Style.getStyle().graphSpacer;
        private int barVerticalInset = 2;
        private int startEndBarWidth = 1;
        private int capSize = 1;
        /**
         * Public, and it sets both the bar count and the charge each bar stands for.
         */
        public int numBarsMax = 4;
        private int totalHeight;
        private Paint paint = new Paint();

        private BatteryDrawable(int x, int y, int height) {
            totalHeight = height;
            if (Style.getStyle().isHighDPI()) {
                startEndBarWidth = 2;
                capSize = 2;
            }
            setPosition(x, y);
        }

        private void setPosition(int x, int y) {
            // Example, taking barWidth 4 and spacer 2 at low DPI: 4×4 + 3×2 + 2×2 + 2×1 + 1 = 29
            // pixels wide.
            int totalWidth = numBarsMax * barWidth + ((numBarsMax - 1) * barSpacer) + (barSpacer * 2)
                    + (startEndBarWidth * 2) + capSize;
            setBounds(x, y - totalHeight, x + totalWidth, y);
        }

        @Override
        public void draw(Canvas canvas) {

            int defaultColor = Style.getStyle().grayColor;
            paint.setColor(defaultColor);

            Rect bounds = getBounds();
            int height = bounds.height();
            int width = bounds.width();

            // The translate makes every coordinate below relative to the bounds' top-left, and the
            // matching restore at the end keeps it from leaking into other drawing on the canvas.
            canvas.save();

            canvas.translate(bounds.left, bounds.top);

            // Start end bar
            canvas.drawRect(0, 0, startEndBarWidth, height, paint);

            // Outer shell outline
            paint.setStyle(Paint.Style.STROKE);
            // The outline stops before the cap area, and the -1 keeps the right and bottom strokes
            // inside the bounds.
            canvas.drawRect(0, 0, width - capSize - 1, height - 1, paint);
            paint.setStyle(Paint.Style.FILL);

            // Bars
            float chargePerBar = 100 / numBarsMax; // = 25
            // Example: level 60 gives 2.4, which rounds up to 3 bars. Level 50 gives exactly 2
            // bars, and level 0 gives none.
            int numBarsToDraw = (int) Math.ceil(batteryLevel / chargePerBar);
            int lastBarWhiteLevel;
            if (batteryLevel < 100) {
                // Level 60 leaves 10 of 25, a fraction of 0.4, which dims the last bar toward
                // MIN_WHITE_LEVEL. A remainder of 0 means the last bar is full, so it gets full
                // brightness.
                float fractionalCharge = (batteryLevel % chargePerBar) / chargePerBar;
                if (batteryLevel % chargePerBar == 0) {
                    fractionalCharge = 1;
                }
                lastBarWhiteLevel =
                        (int) (fractionalCharge * (Color.blue(defaultColor) - MIN_WHITE_LEVEL)) + MIN_WHITE_LEVEL;
            } else {
                // Levels of 100 or more draw every bar at full brightness, which also caps values
                // above 100.
                numBarsToDraw = numBarsMax;
                lastBarWhiteLevel = Color.blue(defaultColor);
            }

            int startX = startEndBarWidth + barSpacer;
            for (int i = 0; i < numBarsToDraw; i++) {
                // If we are charging, the last bar that will be drawn animates
                if (charging && i == (numBarsToDraw - 1)) {
                    paint.setColor(chargingColor);
                } else if (i == numBarsToDraw - 1) {
                    paint.setColor(Color.argb(255, lastBarWhiteLevel, lastBarWhiteLevel, lastBarWhiteLevel));
                }
                canvas.drawRect(startX, barVerticalInset, startX + barWidth, height - barVerticalInset, paint);
                startX = startX + barWidth + barSpacer;
            }

            // The little end cap
            paint.setColor(Style.getStyle().grayColor);
            canvas.drawRect(width - capSize - startEndBarWidth, 0, width - capSize, height, paint);

            // Little cap thing
            float capHeight = height / 3;
            canvas.drawRect(width - capSize, capHeight, width, capHeight + capHeight, paint);

            canvas.restore();

        }
    }
}
