/*
 * Draws a news entry with a bold title and its time on the first line, and gray text with a small
 * source label on the second. measureHeight only records x positions and width limits; paint cuts
 * the title and text to those limits each time it draws. A tap opens the item id as a URI.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.NewsInfo;

public class NewsItemView extends ItemView<NewsInfo> {
    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER_TEXT_NAME = 10;
    private static final int SOURCE_TEXT_SIZE = 9;

    private String sourceFormatted;
    private String time;
    private int line1Height = 0;
    private int line2Height = 0;
    private int dateX = 0;
    private int sourceX = 0;
    private int textMax = 0;
    private int titleMax = 0;
    private Paint sourceFont;

    public NewsItemView(Context context, NewsInfo data) {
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
       getBoldFont().getTextBounds(time, 0, time.length(), rect);
       // Here no one-pixel margin is left, and the spacer below is not scaled.
       dateX = width - rect.width();
       // Do the title measurement
       titleMax = dateX - SPACER_TEXT_NAME;
       // Do the source measurement
       Paint plainFont = getPlainFont();
       // The plain font is shared through Style, so its size is restored after the source is
       // measured at the small size.
       float oldTextSize = plainFont.getTextSize();
       plainFont.setTextSize(SOURCE_TEXT_SIZE);
       plainFont.getTextBounds(sourceFormatted, 0, sourceFormatted.length(), rect);
       sourceX = width - rect.width() - 1;
       // Do the text measurement
       textMax = sourceX - SPACER_TEXT_NAME;
       plainFont.setTextSize(oldTextSize);

       return HEIGHT;
    }


    public void paint(Canvas canvas) {
       Style style = Style.getStyle();
       Paint boldFont = getBoldFont();
       boldFont.setColor(COLOR_WHITE);

       // breakText returns how many leading characters of the title fit in titleMax.
       int maxPos = boldFont.breakText(data.title, true, titleMax, null);
       // The title is shortened only when it does not fit and more than four characters do. With
       // maxPos 20, index 16 is checked: if it is not a space, the first 17 characters are kept,
       // and if it is, 16 are kept so no space comes before the three dots.
       if (maxPos < data.title.length() && maxPos > 4) {
          String shortened;
          if (data.title.charAt(maxPos - 4) != ' ') {
              shortened = data.title.substring(0, maxPos - 3);      
          }else {
              shortened = data.title.substring(0, maxPos - 4);
          }
          canvas.drawText(shortened + "...", 0, (int) (LINE_1_Y * style.scaleFactor), boldFont);
       } else {
          canvas.drawText(data.title, 0, (int) (LINE_1_Y * style.scaleFactor), boldFont);
       }
       canvas.drawText(time, dateX, (int)(LINE_1_Y * style.scaleFactor), boldFont);

       Paint plainFont = getPlainFont();
       plainFont.setColor(COLOR_GRAY);
       // The body text is shortened the same way against textMax.
       maxPos = plainFont.breakText(data.text, true, textMax, null);
       if (maxPos < data.text.length() && maxPos > 4) {
          String shortened;
          if (data.text.charAt(maxPos - 4) != ' ') {
              shortened = data.text.substring(0, maxPos - 3);
          }else {
              shortened = data.text.substring(0, maxPos - 4);
          }
          canvas.drawText(shortened + "...", 0, style.scale(LINE_2_Y), plainFont);
       } else {
          canvas.drawText(data.text, 0, (int)(LINE_2_Y *style.scaleFactor + 1), plainFont);
       }
       float oldTextSize = plainFont.getTextSize();
       // Draws the source at the unscaled small size, then restores the shared font.
       plainFont.setTextSize(SOURCE_TEXT_SIZE);
       canvas.drawText(sourceFormatted, sourceX, style.scale(LINE_2_Y), plainFont);
       plainFont.setTextSize(oldTextSize);
    }

    @Override
    public Intent[] getItemIntents() {
        return new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse(getItemId()))};
    }
}
