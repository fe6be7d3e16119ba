/*
 * Draws one stock row: the ticker on the first line, the current price and the day's change on the
 * second, and at the right a small bar chart of today's move followed by up to 23 earlier
 * open-to-close changes from the price data. The constructor formats the price and change text
 * once. measureHeight stores the container width, which paint uses as the graph's right edge, so
 * measureHeight must run before paint. Tapping the row yields one view intent for a quote page
 * keyed by the item id. StockPriceData carries one dated open/close pair and can be passed through
 * a Parcel.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.StockInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Views for individual stock items in the list.
 */
public class StockItemView extends ItemView<StockInfo> {
    private static final String GOOG_FINANCE_BASE_URL = "http://www.google.com/finance?q=";

    private static final int OVER_COLOR = 0xff94b6eb;
    private static final int UNDER_COLOR = 0xff296dd6;
    public static final int STOCK_GRAPH_SPACER = 1;
    public static final int BAR_WIDTH = 3;

    // Packing settings
    private static int LINE_1_Y  = 22;
    private static int LINE_2_Y  = 38;
    private static int HEIGHT = 50;
    public static final int STOCK_GRAPH_TOPY = 16;
    public static final int STOCK_GRAPH_HEIGHT = 16;
    public static final int GAINAMT_RIGHTX = 115;

    private static String dateFormatter = "h:mm a";
    /**
     * Always two decimals and no forced leading digit, so 0.5 formats as ".50" and 12.3 as
     * "12.30".
     */
    private static NumberFormat priceFormat = new DecimalFormat("#.00");
    private static NumberFormat diffFormat = new DecimalFormat("+#.00;-#.00");

    private int line1Height = 0;
    private int line2Height = 0;
    private int dateX = 0;
    private Paint graphPaint = new Paint();
    private int stockRightX = 0;
    private String formattedDiff;
    private String formattedPrice;
    private float dayDiff;

    public StockItemView(Context context, StockInfo data) {
        super(context, data);
        init();
    }

    private void init() {
        // The day's change is the current price minus today's open, so a price above the open
        // gives a positive value that later picks the over color and an upward bar.
        dayDiff = data.currentPrice - data.todayOpen;

        // The sign becomes an up or down arrow and the magnitude is formatted unsigned; zero gets
        // no arrow. Example: current 101.5 and open 100.25 give dayDiff 1.25 and "↑1.25"; current
        // 99 and open 100 give "↓1.00".
        formattedDiff = (dayDiff > 0 ? "\u2191" : (dayDiff < 0 ? "\u2193" : "")) + priceFormat.format(Math.abs(dayDiff));
        formattedPrice = priceFormat.format(data.currentPrice);
        graphPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public Class getInfoDataClass() {
        return StockInfo.class;
    }

    @Override
    public int measureHeight(int containerWidth) {
        // Saved because paint gets no width of its own and anchors the graph to this right edge;
        // the returned height is the same for any width.
        stockRightX = containerWidth;
        return HEIGHT;
    }

    @Override
    public void paint(Canvas canvas) {
        Style styles = Style.getStyle();
        TextPaint boldfont = getBoldFont();
        boldfont.setColor(Color.WHITE);
        Paint font = getPlainFont();
        font.setColor(Color.WHITE);

        // Paint price
        canvas.drawText(formattedPrice, 0, styles.scale(LINE_2_Y), font);
        // Only a negative change uses the under color; zero counts with gains.
        if (dayDiff < 0) {
            font.setColor(UNDER_COLOR);
        } else {
            font.setColor(OVER_COLOR);
        }
        // Paint amount change
        Rect bounds = new Rect();
        getBoldFont().getTextBounds(formattedDiff, 0, formattedDiff.length(), bounds);
        // Right-aligns the change text so it ends at GAINAMT_RIGHTX after scaling: at scale 1 a
        // text 30 px wide starts at x 85.
        canvas.drawText(formattedDiff, (int)(GAINAMT_RIGHTX*styles.scaleFactor)-bounds.width(), styles.scale(LINE_2_Y), font);

        // Float.MIN_VALUE is the smallest positive float, so the gain starts just above zero and
        // the range is never zero. The loss starts at zero, so with no loss the gains alone set it.
        float biggestGain = Float.MIN_VALUE;
        float biggestLoss = 0;
        // Uses the same 23-entry cap as the drawing loop below, so the range covers exactly the
        // historical bars that get drawn.
        for (int x = 0; x < data.priceData.size() && x < 23; x++) {
            StockPriceData dayData = data.priceData.get(x);
            float diff = dayData.getClose()-dayData.getOpen();
            if (diff < 0) {
                if (diff < biggestLoss) {
                    biggestLoss = diff;
                }
            } else {
                if (diff > biggestGain) {
                    biggestGain = diff;
                }
            }
        }

        // Bars are laid out from right to left; the first, rightmost bar is today's move.
        int x = stockRightX - styles.graphBarWidth;

        int graphHeight = (int)(STOCK_GRAPH_HEIGHT*styles.scaleFactor);
        // The axis splits the graph height in proportion to gains versus losses. Example at scale
        // 1: biggestGain 2, biggestLoss -1 and graphHeight 16 give axisY (2/3)*16, truncated to
        // 10, then 26 after adding the top offset 16; scaleFactor is 16/3, so a gain of 2 rises
        // about 10 px above the axis and a loss of 1 hangs about 5 px below it.
        int axisY = (int)((biggestGain/(biggestGain-biggestLoss))*graphHeight);
        axisY += (int)(STOCK_GRAPH_TOPY*styles.scaleFactor);
        // Pixels per unit of price change.
        float scaleFactor = graphHeight/(biggestGain-biggestLoss);

        drawBar(canvas, x, axisY, scaleFactor, dayDiff, UNDER_COLOR, OVER_COLOR);

        // Each step moves left by one bar plus the gap, so priceData index 0 sits next to today's
        // bar and later entries go further left.
        x -= styles.graphBarWidth + styles.graphSpacer;
        for (int i = 0; i < data.priceData.size() && i < 23; i++) {
            StockPriceData dayData = data.priceData.get(i);
            float diff = dayData.getClose()-dayData.getOpen();
            // Historical bars use gray for losses and white for gains, which sets them apart from
            // today's colored bar.
            drawBar(canvas, x, axisY, scaleFactor, diff, COLOR_GRAY, Color.WHITE);
            x -= styles.graphBarWidth + styles.graphSpacer;
        }

        // After the loop x is the left edge of the next unused slot, so the ticker is ellipsized
        // to end before the graph.
        String tickerText = TextUtils.ellipsize(data.ticker, boldfont, x-1, TextUtils.TruncateAt.END).toString();
        canvas.drawText(tickerText, 0, (int)(LINE_1_Y*styles.scaleFactor), boldfont);
    }

    /**
     * Draws one bar at column x: a loss hangs down from the axis and a gain or zero rises from it,
     * with height diff times pixels per unit but at least 1 px so a flat day still shows a mark.
     */
    private void drawBar(Canvas canvas, int x, int axisY, float scaleFactor, float diff, int underColor, int overColor) {
        Style styles = Style.getStyle();
        if (diff < 0) {
            graphPaint.setColor(underColor);
            float height = Math.max(- diff * scaleFactor, 1);
            canvas.drawRect(x, axisY, x + styles.graphBarWidth, axisY + height, graphPaint);
        } else {
            graphPaint.setColor(overColor);
            float height = Math.max(diff * scaleFactor, 1);
            canvas.drawRect(x, axisY-height, x + styles.graphBarWidth, axisY, graphPaint);
        }
    }

    @Override
    public Intent[] getItemIntents() {
        // The item id is appended to the quote page URL to form the single view intent.
        return new Intent[] {new Intent(Intent.ACTION_VIEW, Uri.parse(GOOG_FINANCE_BASE_URL + data.id))};
    }

    /**
     * One period's opening and closing price with its date; paint uses only close minus open.
     */
    public static class StockPriceData implements Parcelable {
        private Date date;
        private float open;
        private float close;

        public StockPriceData(Date date, float open, float close) {
            this.date = date;
            this.open = open;
            this.close = close;
        }

        public StockPriceData() {
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public float getOpen() {
            return open;
        }

        public void setOpen(float open) {
            this.open = open;
        }

        public float getClose() {
            return close;
        }

        public void setClose(float close) {
            this.close = close;
        }

        @Override
        public String toString() {
            return " Stock price data: " + this.date + ", " + this.open + ", " + this.close;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Field order here must match readFromParcel: date as epoch milliseconds, then open,
            // then close. The date must be set, since getTime is called on it.
            out.writeLong(this.date.getTime());
            out.writeFloat(open);
            out.writeFloat(close);
        }

        public void readFromParcel(Parcel in) {
            date = new Date(in.readLong());
            open = in.readFloat();
            close = in.readFloat();
        }

        /**
         * Rebuilds an instance by creating an empty one and filling it through readFromParcel.
         */
        public static final Parcelable.Creator<StockPriceData> CREATOR = new Parcelable.Creator<StockPriceData>() {
            public StockPriceData createFromParcel(Parcel in) {
                StockPriceData priceData = new StockPriceData();
                priceData.readFromParcel(in);
                return priceData;
            }

            public StockPriceData[] newArray(int size) {
                return new StockPriceData[size];
            }
        };
    }
}
