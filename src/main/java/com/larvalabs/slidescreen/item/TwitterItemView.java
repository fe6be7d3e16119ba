/*
 * Lays out and draws a two-line row for one message: the title in white bold at top left, its time
 * right-aligned on the same line, and the text in gray on the line below. measureHeight computes
 * every position and width and ellipsizes both strings ahead of time; paint reuses those fields,
 * so measureHeight has to be called first. The single tap intent views the item id as a URI.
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
import com.larvalabs.slidescreen.info.TwitterInfo;

/**
 * Views for individual twitter items in the list.
 */
public class TwitterItemView extends ItemView<TwitterInfo> {
    private static final int SOURCE_TEXT_SIZE = 9;

    // Packing settings
    private static int LINE_1_Y  = 22;
    private static int LINE_2_Y  = 38;
    private static int HEIGHT = 50;
    private static int SPACER_TEXT_NAME = 10;

    private int line1Height = 0;
    private int line2Height = 0;
    private Paint sourceFont;
    private int dateX = 0;
    private int sourceX = 0;
    private int textMax = 0;
    private int titleMax = 0;
    private String shortenedTitle;
    private String shortenedText;
    private String time;

    public TwitterItemView(Context context, TwitterInfo data) {
        super(context, data);
    }

    @Override
    public Class getInfoDataClass() {
        return TwitterInfo.class;
    }

    @Override
    public int measureHeight(int containerWidth) {
        Style styles = Style.getStyle();
        time = styles.formatTimeAndDateIfNecessary(data.date);
        Rect bounds = new Rect();

        getBoldFont().getTextBounds(time, 0, time.length(), bounds);
        // The time ends 1 px inside the right edge and the title must stop 10 px before it.
        // Example: width 240 and a time 50 px wide give dateX 189 and titleMax 179.
        dateX = containerWidth - bounds.width() - 1;
        titleMax = dateX - SPACER_TEXT_NAME;
        textMax = containerWidth;

        // Force calculation of shortened text ahead of time, so paint is faster
        shortenedTitle = TextUtils.ellipsize(data.title, getBoldFont(), titleMax, TextUtils.TruncateAt.END).toString();
        // The message text has nothing beside it on line two, so it may use the whole width.
        shortenedText = TextUtils.ellipsize(data.text, getPlainFont(), textMax, TextUtils.TruncateAt.END).toString();

        return HEIGHT;
    }

    @Override
    public void paint(Canvas canvas) {
        Style styles = Style.getStyle();
        Paint boldfont = getBoldFont();
        boldfont.setColor(Color.WHITE);
        boldfont.breakText(data.title, true, titleMax, null);
        canvas.drawText(shortenedTitle, 0, (int)(LINE_1_Y*styles.scaleFactor), boldfont);
        canvas.drawText(time, dateX, (int)(LINE_1_Y*styles.scaleFactor), boldfont);
        Paint plain = getPlainFont();
        plain.setColor(COLOR_GRAY);
        canvas.drawText(shortenedText, 0, styles.scale(LINE_2_Y), plain);
    }

    @Override
    public Intent[] getItemIntents() {
        // Parses the item id itself as the URI to open.
        return new Intent [] {new Intent(Intent.ACTION_VIEW, Uri.parse(getItemId()))};
    }
}
