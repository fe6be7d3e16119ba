/*
 * Shrinks a TextView's text until it fits the height the parent offers. It starts from the size
 * given at construction, measures with an unbounded height, and lowers the size one step at a time
 * until the measured height fits or the size reaches 1. For example, starting at 20 with 50 px
 * offered: a 60 px measurement at 20 and 48 px at 19 settle on 19.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ResizingTextView extends TextView {

    private int startingTextSize;

    public ResizingTextView(Context context, int startingTextSize) {
        super(context);
        this.startingTextSize = startingTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ||
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int textsize = startingTextSize;
            setTextSize(textsize);
            // UNSPECIFIED lets the text report its natural height instead of being clamped to the
            // offer, so the loop can compare that height with the offered size.
            int newHeightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthMeasureSpec, newHeightSpec);
            // shrink the text until it fits into the available height
            while (getMeasuredHeight() > MeasureSpec.getSize(heightMeasureSpec) && textsize > 1) {
                setTextSize(--textsize);
                super.onMeasure(widthMeasureSpec, newHeightSpec);
            }
            setTextSize(textsize);
        } else {
            // With no height offered there is nothing to fit, so the view measures as usual.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
