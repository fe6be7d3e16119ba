/*
 * Draws an item supplied from outside the app (sender, time, snippet and an optional account
 * label) as a two-line row, and returns the intents the item carries. measureHeight computes every
 * string and x position into fields, and paint draws only the fields that are set. Both methods
 * catch and log any exception, so a failure leaves a partial row instead of throwing.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.ExternalInfo;

import java.util.ArrayList;
import java.util.List;

public class ExternalItemView extends ItemView<ExternalInfo> {
    public static final String PROVIDER_CHANGED_EXTRA_ACCOUNT = "account";
    public static final String PROVIDER_CHANGED_EXTRA_COUNT = "count";
    public static final String PROVIDER_CHANGED_EXTRA_TAG_LABEL = "tagLabel";
    public static final String PROVIDER_CHANGED_EXTRA_GET_ATTENTION = "getAttention";


    private static final int SOURCE_TEXT_SIZE = 9;

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER_TEXT_NAME = 10;

    private int line1Height = 0;
    private int line2Height = 0;
    private int dateX = 0;
    private int accountX = 0;

    private String time;
    private String snippet;
    private String sender;
    private String accountName;

    private Rect rect = new Rect();

    public ExternalItemView(Context context, ExternalInfo data) {

        super(context, data);

    }

    @Override
    public Class getInfoDataClass() {
        return ExternalItemView.class;
    }

    @Override
    public int measureHeight(int width) {
        try {

            Style style = Style.getStyle();
            Rect rect = new Rect();
            TextPaint boldPaint = getBoldFont();
            TextPaint plainPaint = getPlainFont();

            // Without a date, time stays null and the sender may use the whole width.
            if (data.date != null) {
                time = style.formatTimeAndDateIfNecessary(data.date);
                boldPaint.getTextBounds(time, 0, time.length(), rect);
                dateX = width - rect.width() - 1;
            } else {
                dateX = width;
            }

            if (data.text != null)
                snippet = TextUtils.ellipsize(data.text, plainPaint, width, TextUtils.TruncateAt.END).toString();
            // The sender is cut to end where the time starts, or at the full width when there is
            // no date.
            if (data.title != null)
                sender = TextUtils.ellipsize(data.title, boldPaint, dateX, TextUtils.TruncateAt.END).toString();

            // The account label is shown only when enabled and present, and only the part before
            // the first "@" is kept: "name@host" gives "name", and a label with no "@" stays
            // whole.
            if (!data.showAccountLabel || data.label == null) {
                accountName = "";
            } else {
                String[] accChunks = data.label.split("@");
                accountName = accChunks[0];
            }

            TextPaint accountPaint = getSmallFont();
            // The label size scales with the style: 9 at scale factor 1.5 gives 13 after the int
            // cast.
            accountPaint.setTextSize((int) (SOURCE_TEXT_SIZE * style.scaleFactor));
            accountPaint.getTextBounds(accountName, 0, accountName.length(), rect);
            accountX = width - rect.width() - 1;
            // The snippet is cut again to stop a scaled spacer short of the label. Width 300, a
            // 40-wide label and scale 1.5 give accountX 259 and textMax 259 - 15 = 244.
            int textMax = accountX - (int) (SPACER_TEXT_NAME * style.scaleFactor);
            if (snippet != null)
                snippet = TextUtils.ellipsize(snippet, plainPaint, textMax, TextUtils.TruncateAt.END).toString();
        } catch (Exception e) {
            // On failure the fixed height is still returned, with fields left as they were.
            Log.e(Constants.TAG_BASE, e.getMessage(), e);
        }

        return HEIGHT;
    }

    @Override
    public void paint(Canvas canvas) {
        try {
            Style style = Style.getStyle();

            Paint boldPaint = getBoldFont();
            boldPaint.setColor(Color.WHITE);

            Paint plainPaint = getPlainFont();
            plainPaint.setColor(ItemView.COLOR_GRAY);

            if (sender != null)
                canvas.drawText(sender, 0, (int) (LINE_1_Y * style.scaleFactor), boldPaint);
            if (time != null)
                canvas.drawText(time, dateX, (int) (LINE_1_Y * style.scaleFactor), boldPaint);
            if (snippet != null)
                canvas.drawText(snippet, 0, style.scale(LINE_2_Y), plainPaint);

            Paint smallPaint = getSmallFont();
            smallPaint.setColor(ItemView.COLOR_GRAY);
            // accountName stays null when measureHeight has not run or failed before setting it.
            if (accountName != null)
                canvas.drawText(accountName, accountX, style.scale(LINE_2_Y), smallPaint);
        } catch (Exception e) {
            Log.e(Constants.TAG_BASE, e.getMessage(), e);
        }
    }

    public Intent[] getItemIntents() {
        // Copies the item's intents into an array. With no list the result is null, and an empty
        // list gives an empty array.
        Intent[] intents = null;
        if (data.intentUriList != null) {
            List<Intent> list = new ArrayList<>();

            for (Intent tmpIntent : data.intentUriList) {
                list.add(tmpIntent);
            }
            intents = list.toArray(new Intent[0]);
        }
        return intents;
    }
}
