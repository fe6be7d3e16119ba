/*
 * Builds one shared set of density-dependent sizes, text paints and date/time formats for drawing
 * the list screen. createStyle must run before getStyle returns anything but null, and
 * releaseStyle drops the instance again. The constructor picks pixel sizes from the display
 * density bucket, scales the remaining dimensions by the density factor, and loads four bundled
 * typefaces into the paints. computeItemHeight later fits a whole number of rows into the screen
 * and fills numItems, itemSize and usableScreenHeight. The format methods render times and dates
 * using the locale's day/month order and the system's time format.
 */
package com.larvalabs.slidescreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Style {

    public TextPaint boldfont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint font = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint bigDateFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint timeFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint AMPMFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint dowFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint networkFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint weatherfont= new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint locationfont= new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    public TextPaint circleFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
    /**
     * Created in the constructor, with or without anti-aliasing depending on the density bucket
     * and SDK level.
     */
    public TextPaint smallFont;
    public int screenHeight;
    public int screenWidth;
    /**
     * Display density from DisplayMetrics, e.g. 1.5 on a high-density screen; it multiplies the
     * base sizes below.
     */
    public float scaleFactor;
	/**
	 * Height in pixels of each item in the list.
	 */
	public int itemSize;
	/**
	 * Height in pixels of each ad in the list.
	 */
	public int adSize;
	/**
	 * Screen height minus the pixels left over after fitting whole rows; 0 until computeItemHeight
	 * runs.
	 */
	public int usableScreenHeight;
	/**
	 * Corner radius, a fixed 2 that is not scaled by density.
	 */
	public float roundRect;
    public int groupIconSize;
    public int globalRightMargin;
    public int groupIconPadding;
    public int groupLeftMargin;
    public int groupRightMargin;
    public int groupColorBarWidth;
    public int grayColor;
    public int progressHeight;
    public DateFormat dateFormat;
    public DateFormat timeFormat;
    /* Width of graph bars */
    public int graphBarWidth;
    /* Width of space between graph bars */
    public int graphSpacer;
    /* Offset of shadow displayed below items */
    public int shadowOffset;
    /**
     * Row height in raw pixels chosen by density bucket; computeItemHeight rounds the row count
     * around it.
     */
    public int idealItemSize;
    public int markReadXThreshold;
    public int markReadXRequired;
    public float unreadCircleFixY;
    public float unreadCircleFixX;
    public int bigListFontSize;

    /**
     * Per-bucket row heights already in pixels for their density, so they are never multiplied by
     * scaleFactor.
     */
    public static final int IDEAL_ITEM_SIZE_LDPI = 34;
    public static final int IDEAL_ITEM_SIZE_MDPI = 50;
    public static final int IDEAL_ITEM_SIZE_HDPI = 75;

    private static final int DEFAULT_AD_SIZE = 50;

    /**
     * Base sizes in density-independent units, multiplied by scaleFactor and truncated to whole
     * pixels.
     */
    private static final int SHADOW_SIZE = 10;
    private static final int LEFT_MARGIN = 20;
    private static final int RIGHT_MARGIN = 64;
    private static final int COLOR_WIDTH = 7;

    /**
     * Single shared instance; null before createStyle and after releaseStyle.
     */
    private static Style style;

    /**
     * Row count set by computeItemHeight; 0 until then.
     */
    public int numItems;

    

    /**
     * Returns null unless createStyle has run since the last releaseStyle.
     */
    public static Style getStyle(){
        return style;
    }

    public static void createStyle(Context context, DisplayMetrics displayMetrics){
        // Replaces any earlier instance, so every later getStyle caller sees the new sizes.
        style = new Style(context, displayMetrics);
    }

    public static void releaseStyle(){
        style = null;
    }

    public Style(Context context, DisplayMetrics dm){
        Util.debug("Creating style...");
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        this.scaleFactor = dm.density;

        // The array lists 'd', 'M' and 'y' in the user's preferred order; only whether the day
        // comes first is checked, giving e.g. 05 Mar versus Mar 05.
        char[] format = android.text.format.DateFormat.getDateFormatOrder(context);
        if (format[0] == 'd') {
            dateFormat = new SimpleDateFormat("dd MMM");
        } else {
            dateFormat = new SimpleDateFormat("MMM dd");
        }
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Only low and medium are matched exactly; every other density, including ones above high,
        // takes the high-density values in the last branch.
        if (dm.densityDpi == DisplayMetrics.DENSITY_LOW) {
            Util.debug("DPI: Low");
            groupIconSize = 22;
            groupIconPadding = 2;
            graphBarWidth = 2;
            graphSpacer = 1;
            shadowOffset = 1;
            idealItemSize = IDEAL_ITEM_SIZE_LDPI;
            markReadXThreshold = 10;
            markReadXRequired = 60;
            unreadCircleFixX = 0f;
            unreadCircleFixY = 0f;
            // On SDK level 4 and above the small text is drawn without anti-aliasing at low and
            // medium density; the high branch always anti-aliases it.
            if (SystemStatus.getSDKLevel() >= 4) {
                smallFont = new TextPaint();
            } else {
                smallFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
            }
            bigListFontSize = 16;
        } else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            Util.debug("DPI: Medium");
            groupIconSize = 32;
            groupIconPadding = 4;
            graphBarWidth = 3;
            graphSpacer = 1;
            shadowOffset = 1;
            idealItemSize = IDEAL_ITEM_SIZE_MDPI;
            markReadXThreshold = 20;
            markReadXRequired = 90;
            unreadCircleFixX = 0f;
            unreadCircleFixY = 0f;
            if (SystemStatus.getSDKLevel() >= 4) {
                smallFont = new TextPaint();
            } else {
                smallFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG );
            }
            bigListFontSize = 20;
        } else {
            Util.debug("DPI: high");
            groupIconSize = 48;
            groupIconPadding = 8;
            graphBarWidth = 4;
            graphSpacer = 2;
            shadowOffset = 1;
            idealItemSize = IDEAL_ITEM_SIZE_HDPI;
            markReadXThreshold = 30;
            markReadXRequired = 135;
            // Only the high branch offsets the unread circle; the other buckets leave both offsets
            // at zero.
            unreadCircleFixX = -1.5f;
            unreadCircleFixY = 2f;
            smallFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            bigListFontSize = 24;
        }

        // Default row height until computeItemHeight divides the real screen.
        itemSize = idealItemSize;
        // The cast truncates: at density 1.5 an ad is 75 px, and below the 7-unit color bar
        // becomes 10 px rather than 10.5.
        adSize = (int)(DEFAULT_AD_SIZE*scaleFactor);
        roundRect = 2;

        groupLeftMargin = (int)(LEFT_MARGIN * scaleFactor);
        groupRightMargin = (int)(RIGHT_MARGIN * scaleFactor);
        groupColorBarWidth = (int)(COLOR_WIDTH*scaleFactor);

        // Rounded up rather than truncated: 15 at density 1.5 gives 23 px.
        globalRightMargin = (int) Math.ceil(15 * scaleFactor);
        progressHeight = (int)(6 * scaleFactor);

        // The four typefaces are read from the app's assets on every construction and shared by
        // the paints below.
        final Typeface helveticaLight = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Lt.ttf");
        final Typeface helveticaRoman = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Roman.ttf");
        final Typeface helveticaThin = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Th.ttf");
        final Typeface helveticaMedium = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Md.ttf");

        boldfont.setTypeface(helveticaRoman);
        boldfont.setTextSize(13*scaleFactor);
        boldfont.setColor(Color.WHITE);

        font.setTypeface(helveticaRoman);
        font.setTextSize(13*scaleFactor);

        smallFont.setTypeface(helveticaRoman);
        smallFont.setTextSize(9*scaleFactor);

        // Opaque mid gray shared by the regular, small and AM/PM text.
        grayColor = Color.argb(255, 159, 159, 159);
        font.setColor(grayColor);
        smallFont.setColor(grayColor);

        circleFont.setTypeface(helveticaMedium);
        circleFont.setTextSize(13*scaleFactor);
        circleFont.setColor(Color.BLACK);

        bigDateFont.setTypeface(helveticaThin);
        bigDateFont.setTextSize(56*scaleFactor);
        bigDateFont.setColor(Color.WHITE);

        dowFont.setTypeface(helveticaRoman);
        dowFont.setTextSize(13*scaleFactor);
        dowFont.setColor(Color.WHITE);

        networkFont.setTypeface(helveticaRoman);
        networkFont.setTextSize(11*scaleFactor);
        networkFont.setColor(Color.WHITE);

        timeFont.setTypeface(helveticaLight);
        timeFont.setTextSize(20*scaleFactor);
        timeFont.setColor(Color.WHITE);

        AMPMFont.setTypeface(helveticaLight);
        AMPMFont.setTextSize(13*scaleFactor);
        AMPMFont.setColor(grayColor);

        // Both fields now refer to the same paint object, so changing either changes the other;
        // the paint created for weatherfont at field initialisation is dropped.
        weatherfont = dowFont;

        locationfont.setTypeface(helveticaRoman);
        locationfont.setTextSize(10*scaleFactor);
        locationfont.setColor(Color.WHITE);

        Util.debug("...end Style create.");
    }

    /** Scale drawing coordinate by the density */
    public int scale(int val) {
        // Rounds to nearest, unlike the truncating casts in the constructor: scale(7) at density
        // 1.5 is 11, while groupColorBarWidth is 10.
        return Math.round(val*scaleFactor);
    }

    public int getUsableScreenHeight() {
	    return usableScreenHeight;
	}

	public int getNumItems() {
	    return numItems;
	}

	/**
	 * @return The number of pixels of shadow to use.
	 */
	public int getShadowSize() {
	    // 10 units at density 1.5 gives 15 px; fractions are truncated.
	    return (int)(SHADOW_SIZE*scaleFactor);
	}

    public void computeItemHeight(int totalHeight, int statusBarHeight) {
        // Requires totalHeight - statusBarHeight to be at least half of idealItemSize; below that
        // numItems rounds to 0 and the next division throws ArithmeticException. Example: 800
        // total, 38 status bar, ideal 75 gives 762/75 = 10.16, rounded to 10 rows.
        numItems = Math.round((float)(totalHeight - statusBarHeight) / idealItemSize);
        // Stretches rows to share the space: 762/10 = 76 px, so a row can end up taller or shorter
        // than the ideal size.
        itemSize = (totalHeight - statusBarHeight) / numItems;
        int leftOver = totalHeight - statusBarHeight - numItems*itemSize;
        // Leftover is 762 - 760 = 2, so usable height is 798; the status bar is still included in
        // it.
        usableScreenHeight = totalHeight - leftOver;
    }

    public boolean isHighDPI() {
        // Tests the density factor rather than the bucket: 1.5 counts as high, 1.0 does not.
        return  scaleFactor > HDPIMIN;
    }

    public static final float HDPIMIN = 1.3f;

    public String formatTime(Date date) {
        return timeFormat.format(date);
    }

    public String formatTime(Calendar calendar) {
        return timeFormat.format(calendar.getTime());
    }

    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public String formatDate(Calendar calendar) {
        return dateFormat.format(calendar.getTime());
    }

    public String formatTimeAndDate(Date date) {
        return timeFormat.format(date) + " " + dateFormat.format(date);
    }

    public String formatTimeAndDate(Calendar calendar) {
        return timeFormat.format(calendar.getTime()) + " " + dateFormat.format(calendar.getTime());
    }

    public int getIdealItemSize() {
        return idealItemSize;
    }

    public String formatTimeAndDateIfNecessary(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Wraps the date in a default-zone Calendar so the day comparison can use calendar fields.
        calendar.setTime(date);
        return formatTimeAndDateIfNecessary(calendar);
    }

    public String formatTimeAndDateIfNecessary(Calendar calendar) {
        Calendar now = Calendar.getInstance();
        // Shows only the time when the calendar falls on today's day and year in the default time
        // zone; otherwise the date is appended after a space.
        if (now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
                    now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            return timeFormat.format(calendar.getTime());
        } else {
            return timeFormat.format(calendar.getTime()) + " " + dateFormat.format(calendar.getTime());
        }
    }
}
