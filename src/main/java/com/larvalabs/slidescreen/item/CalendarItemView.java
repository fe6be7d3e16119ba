/*
 * Draws one calendar event as a two-line row: the title on top, and below it the time and/or date
 * on the left with the calendar name right-aligned. The constructor formats the dates once.
 * measureHeight fits the title and calendar name to the given width and fixes calX, and paint
 * draws those cached strings. Tapping opens the event through a view intent built from its id and
 * times.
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
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.service.CalendarService;

import java.util.Calendar;

public class CalendarItemView extends ItemView<CalendarInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;

    private int line1Height = 0;
    private int line2Height = 0;
    private int calX = 0;

    private long oneDay = 86400000;

    private String title;
    private boolean multiDay = false;
    private String time;
    private String formattedDate;
    private String truncatedCalendarName;

    private Calendar nowCal;
    private Calendar eventCal = Calendar.getInstance();

    public CalendarItemView(Context context, CalendarInfo data) {
        super(context, data);
        eventCal.setTime(data.date);
        nowCal = Calendar.getInstance();
        if (data.allDay) {
            formattedDate = Style.getStyle().formatDate(data.date);

            // The end date is stepped back one day before comparing. An all-day event starting 5
            // March with endDate 8 March compares 5 March with 7 March, so it is multi-day and
            // shows both dates joined by " - ". An endDate of 6 March gives 5 March, which shows a
            // single date.
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(data.endDate);
            cal2.add(Calendar.DAY_OF_MONTH, -1);

            if (eventCal.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR) || eventCal.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
                multiDay = true;
                formattedDate = formattedDate + " - " + Style.getStyle().formatDate(cal2);
            }
        } else {
            time = Style.getStyle().formatTime(data.date);
            formattedDate = Style.getStyle().formatDate(data.date);
        }
    }

    @Override
    public Class getInfoDataClass() {
        return CalendarInfo.class;
    }

    @Override
    public int measureHeight(int availableWidth) {
        Rect rect = new Rect();
        if (data.calendar != null) {
            // The calendar name may use at most half the width. Its measured width sets calX so
            // the name ends one pixel before the right edge. With no calendar the rect stays empty
            // and calX is availableWidth - 1.
            truncatedCalendarName = TextUtils.ellipsize(data.calendar, getSmallFont(), availableWidth / 2, TextUtils.TruncateAt.END).toString();
            getSmallFont().getTextBounds(data.calendar, 0, truncatedCalendarName.length(), rect);
        }
        calX = availableWidth - rect.width() - 1;

        if (data.title == null) {
            title = null;
        } else {
            title = TextUtils.ellipsize(data.title, getBoldFont(), availableWidth, TextUtils.TruncateAt.END).toString();
        }

        // The row height is a fixed 50 whatever the width.
        return HEIGHT;
    }


    public void paint(Canvas canvas) {
        // The current time is read on every paint, so the today check below follows the clock
        // rather than the construction time.
        nowCal.setTimeInMillis(System.currentTimeMillis());

        Style style = Style.getStyle();

        Paint boldPaint = getBoldFont();
        boldPaint.setColor(Color.WHITE);
        // A null title, including one left unset because measureHeight has not run, is drawn as
        // "(No Title)".
        canvas.drawText((title == null) ? "(No Title)" : title, 0, (int) (LINE_1_Y * style.scaleFactor), boldPaint);

        Paint plainPaint = getPlainFont();
        plainPaint.setColor(ItemView.COLOR_GRAY);
        if (data.allDay) {
            if (multiDay) {
                canvas.drawText(formattedDate, 0, style.scale(LINE_2_Y), plainPaint);
            } else {
                canvas.drawText(formattedDate, 0, style.scale(LINE_2_Y), plainPaint);
            }
        } else {
            // An event today shows only the time.
            if (nowCal.get(Calendar.YEAR) == eventCal.get(Calendar.YEAR) && nowCal.get(Calendar.DAY_OF_YEAR) == eventCal.get(Calendar.DAY_OF_YEAR)) {
                canvas.drawText(time, 0, style.scale(LINE_2_Y), plainPaint);
            } else {
                canvas.drawText(time + " " + formattedDate, 0, style.scale(LINE_2_Y), plainPaint);
            }
        }

        Paint smallPaint = getSmallFont();
        smallPaint.setColor(ItemView.COLOR_GRAY);
        if (truncatedCalendarName != null) {
            canvas.drawText(truncatedCalendarName, calX, style.scale(LINE_2_Y), smallPaint);
        }
    }

    public Intent[] getItemIntents() {
        Uri intentUri =
                Uri.parse("content://" + CalendarService.URL + "/events/" + data.eventID);
        Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("beginTime", data.date.getTime());
        intent.putExtra("endTime", data.endDate.getTime());

        return new Intent[]{intent};
    }

}
