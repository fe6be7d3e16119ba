/*
 * Draws one mail conversation as a two-line row. The top line shows the sender and time; the line
 * below shows an optional importance marker, the subject and a text snippet, with the account name
 * right-aligned. measureHeight builds and fits every string and position into fields, paint draws
 * them unchanged, and getItemIntents opens the named conversation list activity for the item's
 * account.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.util.Util;

public class GmailItemView extends ItemView<GmailInfo> {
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

    public GmailItemView(Context context, GmailInfo data) {

        super(context, data);

    }

    @Override
    public Class getInfoDataClass() {
        return GmailInfo.class;
    }

    @Override
    public int measureHeight(int width) {
        Util.debug("Measure Height: " + data.id + " Width: " + width);

        Style style = Style.getStyle();
        time = style.formatTimeAndDateIfNecessary(data.date);
        Rect rect = new Rect();
        TextPaint boldPaint = getBoldFont();
        TextPaint plainPaint = getPlainFont();
        boldPaint.getTextBounds(time, 0, time.length(), rect);
        // The time is right-aligned with one pixel to spare, and the sender is later cut to end
        // where the time begins.
        dateX = width - rect.width() - 1;

        // Items flagged important get a "> " prefix, so subject "Hi" and text "See you" become ">
        // Hi - See you" before fitting.
        String prioIndicator = "";
        if (data.priorityInboxFlag == GmailInfo.PRIORITYFLAG_IMPORTANT)
            prioIndicator = "> ";

        snippet = TextUtils.ellipsize(prioIndicator + data.subject + " - " + data.text, plainPaint, width, TextUtils.TruncateAt.END).toString();
        sender = TextUtils.ellipsize(data.sender, boldPaint, dateX, TextUtils.TruncateAt.END).toString();
        // When the label is shown, only the part of the account before the first "@" is kept, so
        // account must be non-null in that case.
        if (!data.showAccountLabel) {
            accountName = "";
        } else {
            String[] accChunks = data.account.split("@");
            accountName = accChunks[0];
        }

        TextPaint accountPaint = getSmallFont();
        accountPaint.setTextSize((int) (SOURCE_TEXT_SIZE * style.scaleFactor));
        accountPaint.getTextBounds(accountName, 0, accountName.length(), rect);
        accountX = width - rect.width() - 1;
        int textMax = accountX - (int) (SPACER_TEXT_NAME * style.scaleFactor);
        // The snippet, first cut to the full width, is cut again to end a scaled spacer before the
        // account label. Width 320, a 50-wide label and scale 2 give accountX 269 and textMax 249.
        snippet = TextUtils.ellipsize(snippet, plainPaint, textMax, TextUtils.TruncateAt.END).toString();

        return HEIGHT;
    }

    @Override
    public void paint(Canvas canvas) {
        Style style = Style.getStyle();

        Paint boldPaint = getBoldFont();
        boldPaint.setColor(Color.WHITE);

        Paint plainPaint = getPlainFont();
        plainPaint.setColor(ItemView.COLOR_GRAY);

        canvas.drawText(sender, 0, (int) (LINE_1_Y * style.scaleFactor), boldPaint);
        canvas.drawText(time, dateX, (int) (LINE_1_Y * style.scaleFactor), boldPaint);
        canvas.drawText(snippet, 0, style.scale(LINE_2_Y), plainPaint);

        Paint smallPaint = getSmallFont();
        smallPaint.setColor(ItemView.COLOR_GRAY);
        canvas.drawText(accountName, accountX, style.scale(LINE_2_Y), smallPaint);
    }

    public Intent[] getItemIntents() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The intent names its target component directly rather than relying on intent resolution,
        // and carries the item's account under the "account" extra key.
        intent.setData(Uri.parse("content://gmail-ls/conversations/messages"));
        intent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");

        Util.debug(Constants.TAG_BASE, "Account is " + data.account);
        intent.putExtra("account", data.account);

        return new Intent[]{intent};
    }
}
