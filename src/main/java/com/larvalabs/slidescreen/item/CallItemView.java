/*
 * Draws a missed-call or voicemail notice as a two-line row and builds the intent that acts on it.
 * measureHeight formats the call time and right-aligns it, and paint draws the title and status.
 * The voicemail flag set in the constructor switches both the text and the intent.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.service.CallService;

public class CallItemView extends ItemView<CallInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;

    private int line1Height = 0;
    private int line2Height = 0;
    private int dateX = 0;

    private boolean isVoicemail;
    private String time;

    public CallItemView(Context context, CallInfo data) {
        super(context, data);
        // A call entry with the voicemail id is treated as a voicemail notice and not as a missed
        // call.
        isVoicemail = CallService.VOICEMAIL_ID.equals(data.id);
    }

    @Override
    public Class getInfoDataClass() {
        return CallInfo.class;
    }

    @Override
    public int measureHeight(int width) {
        Rect rect = new Rect();

        time = Style.getStyle().formatTimeAndDateIfNecessary(data.date);
        getBoldFont().getTextBounds(time, 0, time.length(), rect);
        // The time is measured in the bold font it is drawn in and right-aligned with one pixel
        // spare: width 300 and a time 60 wide give dateX 239.
        dateX = width - rect.width() - 1;

        return HEIGHT;
    }

    @Override
    public void paint(Canvas canvas) {
        Style style = Style.getStyle();

        Paint boldPaint = getBoldFont();
        boldPaint.setColor(Color.WHITE);
        // A null caller title is drawn as an empty string; a voicemail row always uses the fixed
        // title and shows no time.
        String title = isVoicemail ? "New Voicemail" : data.title;
        canvas.drawText((title == null) ? "" : title, 0, (int) (LINE_1_Y * style.scaleFactor), boldPaint);
        if (!isVoicemail) {
            canvas.drawText(time, dateX, (int) (LINE_1_Y * style.scaleFactor), boldPaint);
        }
        Paint plainPaint = getPlainFont();
        plainPaint.setColor(ItemView.COLOR_GRAY);
        canvas.drawText(isVoicemail ? "(Press to dial)" : "(Missed)", 0, (int) (LINE_2_Y * style.scaleFactor), plainPaint);
    }


    public Intent[] getItemIntents() {
        Intent intent;
        // Voicemail uses ACTION_CALL, which places the call at once and needs the call permission.
        // A missed call uses ACTION_DIAL, which opens the dialer with the number filled in.
        if (isVoicemail) {
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("voicemail:x"));
        } else {
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + data.number));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return new Intent[]{intent};
    }

}
