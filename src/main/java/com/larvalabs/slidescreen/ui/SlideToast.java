/*
 * A message banner: a LinearLayout of at least the given height holding one centered TextView in
 * the style's font at size 14, drawn over a background bitmap that repeats down its height. onDraw
 * paints the background first and then lets the superclass draw, so the text sits on top.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.Style;

public class SlideToast extends LinearLayout {


    public SlideToast(Context context, String text, int height) {
        super(context);

        setGravity(Gravity.CENTER);
        setMinimumHeight(height);
        // A layout skips its own onDraw unless told otherwise, and onDraw paints the background.
        setWillNotDraw(false);

        TextView textview = new TextView(context);
        textview.setGravity(Gravity.CENTER);
        textview.setText(text);
        textview.setTypeface(Style.getStyle().font.getTypeface());
        // TextView.setTextSize with no unit takes scaled pixels.
        textview.setTextSize(14);
        addView(textview, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
//         Default background.
        BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.background);
        bg.setGravity(Gravity.CENTER);
        // The bitmap is centered across the width and repeated vertically to fill any height.
        bg.setTileModeY(Shader.TileMode.REPEAT);
        bg.setBounds(0, 0, getWidth(), getHeight());
        bg.draw(canvas);

//         Draw the real window contents.
        super.onDraw(canvas);
    }
}
