/*
 * A heading TextView in the style's bold font at size 30, white, with padding scaled by the
 * style's scale factor and "No Title Set" until text is given. onDraw paints a background bitmap
 * tiled in both directions over all but the right edge, then a colour-bar image at its own
 * intrinsic width on that edge, then the text on top. SetupWizard sets its page titles through it.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.util.Util;

public class TitleView extends TextView {

    private TextView title;

    public TitleView(Context context) {
        super(context);
        Util.debug(Constants.TAG_BASE, "First constructor");
        init();
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.debug(Constants.TAG_BASE, "Second constructor");
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(getContext());
        setTypeface(Style.getStyle().boldfont.getTypeface());
        setTextSize(30);
        // With a scaleFactor of 1.5 each side gets 15 px; the cast truncates any fraction.
        int paddingSize = (int) (10 * Style.getStyle().scaleFactor);
        setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        setTextColor(Color.WHITE);
        setText("No Title Set");
    }

    @Override
    protected void onDraw(Canvas canvas) {
//         Default background.
        BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.background);
        BitmapDrawable bgColors = (BitmapDrawable) getResources().getDrawable(R.drawable.title_colorbars_flat);
        bg.setGravity(Gravity.CENTER);
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // With a width of 480 and a 40 px bar image, the background covers 0..440 and the bars
        // 440..480, both stretched to the full height.
        bg.setBounds(0, 0, getWidth() - bgColors.getIntrinsicWidth(), getHeight());
        bg.draw(canvas);
        bgColors.setBounds(getWidth() - bgColors.getIntrinsicWidth(), 0, getWidth(), getHeight());
        bgColors.draw(canvas);

//         Draw the real window contents.
        super.onDraw(canvas);
    }
}
