/*
 * Draws a message row with the sender and a right-aligned time in bold on the first line and the
 * message text in gray on the second, without truncation. measureHeight formats the time and finds
 * its x position, which paint needs. A tap opens the messaging view for the item's thread.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.util.Util;

public class SenderTimeAndTextItemView extends ItemView<SenderTimeandTextInfo> {
    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    /**
     * Base content URI for combined SMS and MMS; appending a thread id to THREAD_ID_CONTENT_URI
     * addresses one conversation.
     */
    public final static Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms/");
    public static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(MMS_SMS_CONTENT_URI, "threadID");

    private String time;
    private int line1Height = 0;
    private int line2Height = 0;
    private int dateX = 0;

    public SenderTimeAndTextItemView(Context context, SenderTimeandTextInfo data) {
       super(context, data);
    }

    public Class getInfoDataClass() {
       return SenderTimeandTextInfo.class;
    }

    public int measureHeight(int width) {
       Style style = Style.getStyle();
       // Do the date/time measurement
       time = style.formatTimeAndDateIfNecessary(data.date);
       Rect rect = new Rect();
       getBoldFont().getTextBounds(time, 0, time.length(), rect);
       // Right-aligns the time with a one-pixel margin: a 320-pixel row and a time 45 wide give
       // dateX 274.
       dateX = width - rect.width() - 1;
       return HEIGHT;
    }

    public void paint(Canvas canvas) {
       Style style = Style.getStyle();
       Paint boldFont = getBoldFont();
       boldFont.setColor(COLOR_WHITE);
       canvas.drawText(data.sender, 0, (int) (LINE_1_Y * style.scaleFactor), boldFont);
       canvas.drawText(time, dateX, (int) (LINE_1_Y * style.scaleFactor), boldFont);

       Paint plainFont = getPlainFont();
       plainFont.setColor(COLOR_GRAY);
       canvas.drawText(data.text, 0, style.scale(LINE_2_Y), plainFont);
    }

    @Override
    public Intent[] getItemIntents() {
        Intent t = new Intent(Intent.ACTION_VIEW);
        // Starts the messaging activity in a new task and, if it is already running, closes the
        // activities above it.
        t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        t.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        t.setType("vnd.android-dir/mms-sms");
        if (getIntentID() != null) {
            Util.debug("SMS intent ID is " + getIntentID());
            t.setData(Uri.withAppendedPath(THREAD_ID_CONTENT_URI, getIntentID()));
        }
        return new Intent[]{t};
    }
}
