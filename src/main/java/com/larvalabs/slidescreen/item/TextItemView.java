/*
 * Draws a fixed-height row holding one line of gray text at a scaled baseline; setText replaces
 * the item's text, which shows on the next paint.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.TextInfo;

public class TextItemView extends ItemView<TextInfo> {

    // Packing settings
    private static int LINE_Y  = 30;
    private static int HEIGHT = 50;

    public TextItemView(Context context, TextInfo data) {
        super(context, data);
    }

    @Override
    public Class getInfoDataClass() {
        return TextInfo.class;
    }

    @Override
    public int measureHeight(int containerWidth) {
        return HEIGHT;
    }

    @Override
    public void paint(Canvas canvas) {
        Style styles = Style.getStyle();
        Paint plain = getPlainFont();
        plain.setColor(COLOR_GRAY);
        // The text is drawn as is from the left edge, with no ellipsizing to the row width.
        canvas.drawText(data.text, 0, (int)(LINE_Y*styles.scaleFactor), plain);
    }

    public String getText() {
        return data.text;
    }

    public void setText(String text) {
        this.data.text = text;
    }
}
