/*
 * Draws one feed entry as two lines: a bold title with its time right-aligned on the first, and
 * gray body text with a small source label right-aligned on the second. measureHeight formats the
 * time, ellipsizes the title and text to fit the row width, and stores the x positions that paint
 * then draws from, so it must run before paint. A tap opens the item id as a URI.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.NewsInfo;

public class GoogleReaderItemView extends ItemView<GoogleReaderInfo> {
    /**
     * Baselines of the two text lines, in unscaled units; paint multiplies them by the style scale
     * factor.
     */
    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER_TEXT_NAME = 10;
    private static final int SOURCE_TEXT_SIZE = 9;

    private String sourceFormatted;
    private String text;
    private String time;
    private String title;
    private int line1Height = 0;
    private int line2Height = 0;
    private int dateX = 0;
    private int sourceX = 0;
    private Paint sourceFont;

    public GoogleReaderItemView(Context context, GoogleReaderInfo data) {
       super(context, data);
       sourceFormatted = data.source;
    }

    public Class getInfoDataClass() {
       return NewsInfo.class;
    }

    public int measureHeight(int width) {
       Style style = Style.getStyle();
       // Do the date/time measurement
       time = style.formatTimeAndDateIfNecessary(data.date);
       Rect rect = new Rect();
       TextPaint boldFont = getBoldFont();
       TextPaint plainFont = getPlainFont();
       boldFont.getTextBounds(time, 0, time.length(), rect);
       // Right-aligns the time with a one-pixel margin; for example, width 320 and a time 40 wide
       // give dateX 279.
       dateX = width - rect.width() - 1;
       // Do the title measurement
       int titleMax = dateX - (int)(SPACER_TEXT_NAME * style.scaleFactor);
       title = TextUtils.ellipsize(data.title, boldFont, titleMax, TextUtils.TruncateAt.END).toString();

       // Do the source measurement
       TextPaint smallFont = getSmallFont();
       // The small font comes from the shared Style, and paint later draws the source with it at
       // the size set here.
       smallFont.setTextSize((int) (SOURCE_TEXT_SIZE * style.scaleFactor));
       smallFont.getTextBounds(sourceFormatted, 0, sourceFormatted.length(), rect);
       sourceX = width - rect.width() - 1;
       // Do the text measurement
       int textMax = sourceX - (int)(SPACER_TEXT_NAME * style.scaleFactor);
       text = TextUtils.ellipsize(data.text, plainFont, textMax, TextUtils.TruncateAt.END).toString();
       // The same fixed height is returned for every width; onMeasure takes the row height from
       // the style instead.
       return HEIGHT;
    }


    public void paint(Canvas canvas) {
       Style style = Style.getStyle();
       Paint boldFont = getBoldFont();
       boldFont.setColor(COLOR_WHITE);
       canvas.drawText(title, 0, (int)(LINE_1_Y * style.scaleFactor), boldFont);
       canvas.drawText(time, dateX, (int)(LINE_1_Y * style.scaleFactor), boldFont);

       Paint plainFont = getPlainFont();
       plainFont.setColor(COLOR_GRAY);
       canvas.drawText(text, 0, style.scale(LINE_2_Y), plainFont);

       Paint smallFont = getSmallFont();
       smallFont.setColor(COLOR_GRAY);
       canvas.drawText(sourceFormatted, sourceX, style.scale(LINE_2_Y), smallFont);
    }

    @Override
    public Intent[] getItemIntents() {
        // The item id is parsed as a URI and handed to whatever activity can view it.
        return new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse(getItemId()))};
    }
}
