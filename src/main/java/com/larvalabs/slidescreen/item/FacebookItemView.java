/*
 * Draws a social feed entry as a two-line row: the actor's name with the post time right-aligned
 * on top and the post text below. measureHeight formats and fits the strings into fields that
 * paint then draws, and acting on the row opens the entry's permalink.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.FacebookInfo;

public class FacebookItemView extends ItemView<FacebookInfo> {


    private static final int SOURCE_TEXT_SIZE = 9;

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER_TEXT_NAME = 10;


    private int line1Height = 0;
    private int line2Height = 0;
    private int dateX = 0;
    private int sourceX = 0;
    private int textMax = 0;
    private int titleMax = 0;

    private String time;
    private String shortenedTitle;
    private String shortenedText;

    private Paint sourceFont;


    public FacebookItemView(Context context, FacebookInfo data) {

        super(context, data);

    }

    @Override
    public Class getInfoDataClass() {
        return FacebookItemView.class;
    }

    @Override
    public int measureHeight(int width) {

        Style style = Style.getStyle();

        time = style.formatTimeAndDateIfNecessary(data.date);
        Rect rect = new Rect();
        getBoldFont().getTextBounds(time, 0, time.length(), rect);
        // With width 300 and a time 60 wide, dateX is 239 and the name may run to titleMax 229,
        // ten unscaled pixels before the time; the text gets the full width.
        dateX = width - rect.width() - 1;

        titleMax = dateX - SPACER_TEXT_NAME;
        textMax = width;

        shortenedTitle = TextUtils.ellipsize(data.actorName, getBoldFont(), titleMax, TextUtils.TruncateAt.END).toString();
        shortenedText = TextUtils.ellipsize(data.text, getPlainFont(), textMax, TextUtils.TruncateAt.END).toString();

        // Height is fixed at 50 for any width.
        return HEIGHT;
    }


    public void paint(Canvas canvas) {

        Style style = Style.getStyle();

        Paint boldPaint = getBoldFont();
        boldPaint.setColor(Color.WHITE);
        boldPaint.breakText(data.actorName, true, titleMax, null);

        canvas.drawText(shortenedTitle, 0, (int) (LINE_1_Y * style.scaleFactor), boldPaint);

        canvas.drawText(time, dateX, (int) (LINE_1_Y * style.scaleFactor), boldPaint);

        Paint plainPaint = getPlainFont();
        plainPaint.setColor(ItemView.COLOR_GRAY);

        canvas.drawText(shortenedText, 0, style.scale(LINE_2_Y), plainPaint);
    }

    @Override
    public Intent[] getItemIntents() {
        // The permalink is parsed as-is into a view intent, so the system picks an app that
        // handles that URI.
        return new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse(data.permalink))};
    }
}
