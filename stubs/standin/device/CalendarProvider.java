/*
 * Stand-in for the phone's calendar provider (authority "com.android.calendar"): calendars,
 * events and calendar_alerts tables, "events/<id>", and "instances/when/<begin>/<end>", which
 * returns each event that overlaps the asked window with its Julian start and end days (all-day
 * events are stored from UTC midnight, as the platform does).
 */
package standin.device;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.format.Time;

import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends TableProvider {

    public static final String AUTHORITY = "com.android.calendar";
    private static final String[] INSTANCE_COLUMNS = {"calendar_id", "event_id", "title", "allDay", "eventTimezone", "begin", "startDay", "endDay", "end"};

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE calendars (_ID INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, allDay INTEGER DEFAULT 0,"
                        + " eventTimezone TEXT, dtstart INTEGER, dtend INTEGER)",
                "CREATE TABLE calendar_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, alarmTime INTEGER,"
                        + " begin INTEGER, end INTEGER, state INTEGER)"};
    }

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("instances".equals(path.get(0))) {
            return watch(instances(Long.parseLong(path.get(2)), Long.parseLong(path.get(3)), projection), uri);
        }
        if ("events".equals(path.get(0)) && path.size() > 1) {
            return watch(db.query("events", projection, and("_id = ?", selection), with(selectionArgs, path.get(1)),
                    null, null, sortOrder), uri);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    private Cursor instances(long begin, long end, String[] projection) {
        MatrixCursor instances = new MatrixCursor(INSTANCE_COLUMNS);
        // Each stored event gives exactly one row, since there is no repeat rule to expand, and
        // the projection argument is ignored, so all nine INSTANCE_COLUMNS come back; the
        // platform's instances table expands recurring events and honours the projection.
        Cursor events = db.query("events", new String[]{"calendar_id", "_id", "title", "allDay", "eventTimezone", "dtstart", "dtend"},
                "dtstart < ? AND dtend > ?", new String[]{"" + end, "" + begin}, null, null, "dtstart");
        try {
            while (events.moveToNext()) {
                boolean allDay = events.getInt(3) != 0;
                long start = events.getLong(5);
                long stop = events.getLong(6);
                long offset = allDay ? 0 : TimeZone.getDefault().getOffset(start) / 1000;
                instances.addRow(new Object[]{events.getLong(0), events.getLong(1), events.getString(2), allDay ? 1 : 0,
                        events.getString(4), start, Time.getJulianDay(start, offset),
                        Time.getJulianDay(allDay ? stop - 1 : stop, offset), stop});
            }
        } finally {
            events.close();
        }
        return instances;
    }
}
