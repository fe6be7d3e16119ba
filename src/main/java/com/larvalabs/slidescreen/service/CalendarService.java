/*
 * Builds calendar entries for the data service by reading the platform calendar content provider
 * over a user-chosen look-ahead window. updateItems first maps calendar IDs to display names, then
 * reads event instances between now and now plus the window, and then adds events whose alarm has
 * fired. Each pass keys entries by instance ID so repeats collapse, hands them to addItem, and
 * finally swaps in the new ID-to-name map. addCustomPreferences reads that map to build one
 * checkbox per calendar, and updateItems uses the same preference keys to skip calendars the user
 * turned off.
 */
package com.larvalabs.slidescreen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.util.Log;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * A {@link com.larvalabs.slidescreen.service.DataService} for getting calendar events.
 */
public class CalendarService extends DataService<CalendarInfo> {

    /**
     * Values compared with the state column of the calendar alerts query; only ALARM_FIRED changes
     * what updateItems does.
     */
    public static final int ALARM_SCHEDULED = 0;
    public static final int ALARM_FIRED = 1;
    public static final int ALARM_DISMISSED = 2;

    /**
     * Preference key for the look-ahead window, built from the CalendarInfo class name.
     */
    public static final String SETTING_CALENDAR_UPDATE_WINDOW = CalendarInfo.class.getName()+"_UPDATE_WINDOW";
    public static final String SETTING_CALENDAR_UPDATE_WINDOW_DEFAULT = "1 Day";
    public static final String[] SETTING_CALENDAR_UPDATE_WINDOWS = new String[] {"12 Hours", "1 Day", "2 Days", "3 Days", "5 Days", "7 Days"};
    /**
     * Keys must match the strings in SETTING_CALENDAR_UPDATE_WINDOWS, because the list preference
     * stores those strings as its values; a string with no entry here makes updateItems fall back
     * to 24 hours.
     */
    private static final HashMap<String, Integer> CALENDAR_UPDATE_TIMES = new HashMap<String, Integer>();  // Hours to update
    public static final String GROUP_NAME = "Calendar";
    public static final String GROUP_KEY = "calendar_group";

    public static final String HERO_CAL_PACKAGE = "com.htc.calendar";
    public static final String HERO_CAL_LAUNCH_ACTIVITY = "com.htc.calendar.MonthActivity";
    public static final String HERO_CAL_ADD_ACTIVITY = "com.htc.calendar.EditEvent";

    public static final String FROYO_CAL_PACKAGE = "com.google.android.calendar";
    public static final String FROYO_CAL_LAUNCH_ACTIVITY = "com.android.calendar.LaunchActivity";
    public static final String FROYO_CAL_ADD_ACTIVITY = "com.android.calendar.EditEvent";

    public static final String DEFAULT_CAL_PACKAGE = "com.android.calendar";
    public static final String DEFAULT_CAL_LAUNCH_ACTIVITY = "com.android.calendar.LaunchActivity";
    public static final String DEFAULT_CAL_ADD_ACTIVITY = "com.android.calendar.EditEvent";

    /**
     * Content provider authority used by every query here, picked by API level: API 8 and up use
     * the first, older devices the second.
     */
    public static final String URL  = Util.hasAPILevel(8) ? "com.android.calendar" : "calendar";

    /**
     * Filled only at the end of updateItems, so the calendar checkboxes appear in the preferences
     * only after at least one update has run.
     */
    private HashMap<String, String> calIDToDispName = new HashMap<String, String>();

    static {
        CALENDAR_UPDATE_TIMES.put("12 Hours", 12);
        CALENDAR_UPDATE_TIMES.put("1 Day", 24);
        CALENDAR_UPDATE_TIMES.put("2 Days", 48);
        CALENDAR_UPDATE_TIMES.put("3 Days", 72);
        CALENDAR_UPDATE_TIMES.put("5 Days", 120);
        CALENDAR_UPDATE_TIMES.put("7 Days", 168);
    }

    public CalendarService(Database db, Context context, UpdateFrequency updateFrequencyMillis) {
        super(db, true, CalendarInfo.class, context, updateFrequencyMillis, true, 200, GROUP_NAME);
    }


    @Override
    public void updateItems() throws Exception {
        Util.debug(Constants.TAG_SERVICE, "Updating calendar");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default string must be a key of CALENDAR_UPDATE_TIMES; the same value is the list
        // preference's default.
        String updateWindowString = settings.getString(SETTING_CALENDAR_UPDATE_WINDOW, SETTING_CALENDAR_UPDATE_WINDOW_DEFAULT);
        setStatusInfo("Window", updateWindowString);
        Integer window = CALENDAR_UPDATE_TIMES.get(updateWindowString);
        if (window == null) {
            Util.debug("Problem-- should not have null calendar update time setting-- using 24 hours.");
            window = 24;
        }
        final Calendar currTime = Calendar.getInstance();
        final Calendar endTime = Calendar.getInstance();
        // Adds the window in hours, so "2 Days" puts the end 48 hours after now.
        endTime.add(Calendar.HOUR_OF_DAY, window);
        HashMap<String, CalendarInfo> eventMap = new HashMap<String, CalendarInfo>();
        // Local map that shadows the field. It is assigned to the field only at the end, so an
        // exception thrown earlier leaves the previous names in place.
        HashMap<String, String> calIDToDispName = new HashMap<String, String>();
        final Calendar localCal = Calendar.getInstance();

        Uri caluri = Uri.parse("content://" + URL + "/calendars");
        Cursor calcursor = getContext().getContentResolver().query(caluri, null, null, null, null);
        // Without a cursor the events are still read, with no calendar names.
        if (calcursor != null) {
            calcursor.moveToFirst();
            while(!calcursor.isAfterLast()){
                String calID = calcursor.getString(calcursor.getColumnIndex("_ID"));
                getUniqueCalID(calID);
                String calDispName = calcursor.getString(calcursor.getColumnIndex("displayName"));
                calIDToDispName.put(calID, calDispName);
                calcursor.moveToNext();
            }
            calcursor.close();
        }


        // Instances URI with begin and end in epoch milliseconds, asking the provider for
        // occurrences in that range, one row per occurrence of a repeating event.
        Uri uri = Uri.parse("content://" + URL + "/instances/when/"
                + currTime.getTimeInMillis() + "/" + endTime.getTimeInMillis());
        String[] columnNames = new String[]{"calendar_id", "event_id", "title", "allDay", "eventTimezone", "begin", "startDay", "endDay", "end"};
        Cursor cursor = getContext().getContentResolver().query(uri, columnNames,
                null, null, null);
        if (cursor == null) {
            Util.debug(Constants.TAG_SERVICE, "No cursor for Calendar");
        } else {
            int eventCount = cursor.getCount();
            Util.debug(Constants.TAG_SERVICE, "There are " + eventCount + " calendar events in the result.");
            setStatusInfo("Count", "There are " + eventCount + " calendar events in the result.");
            cursor.moveToFirst();
            cursor.getColumnNames();
            while (!cursor.isAfterLast()) {
                String calid = cursor.getString(cursor.getColumnIndex("calendar_id"));
                String uniqueCalID = getUniqueCalID(calid);
                // Calendars with no stored preference count as enabled; the checkbox default in
                // addCustomPreferences is also true, so the two agree.
                boolean enabled = settings.getBoolean(uniqueCalID, true);
                if(!enabled) { cursor.moveToNext(); continue; }

                String eventID = cursor.getString(cursor.getColumnIndex("event_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                boolean allDay = cursor.getInt(cursor.getColumnIndex("allDay")) != 0;
                String timeZone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
                long startTime = cursor.getLong(cursor.getColumnIndex("begin"));
                int startDay = cursor.getInt(cursor.getColumnIndex("startDay"));
                int endDay = cursor.getInt(cursor.getColumnIndex("endDay"));
                Util.debug("CALStart day: "+startDay+", CALEnd day: "+endDay);
                long stopTime = cursor.getLong(cursor.getColumnIndex("end"));
                Time time;
                // A null time zone falls back to the device's default zone.
                if (timeZone == null) {
                    time = new Time();
                } else {
                    time = new Time(timeZone);
                }
                // All-day rows are rebuilt from the Julian day number instead of the begin time.
                // This puts the start at local midnight of that day in the default zone.
                if (allDay) {

                    time = new Time();
                    time.set(0, 0, 0, 0, 0, 0);

                     time.setJulianDay(startDay);
                    localCal.setTimeInMillis(time.toMillis(false));
                } else {
                    time.set(startTime);
                    localCal.setTimeInMillis(time.toMillis(false));
                }

                Util.debug(Constants.TAG_SERVICE, "Note: all-day check: " + title + ": " + startTime + ", " + timeZone + ", "+time.yearDay+", " + time.hour + " final: " + localCal);
                Date eventStartDate = new Date(localCal.getTimeInMillis());
                time.set(stopTime);
                if (allDay) {
                    Time tempTime = new Time();
                    tempTime.set(0, 0, 0, 0, 0, 0);
                    // Using endDay + 1 makes the end the midnight after the last day. A one-day
                    // event with startDay = endDay = N runs from midnight of N to midnight of N+1.
                    tempTime.setJulianDay(endDay+1);
                    localCal.setTimeInMillis(tempTime.toMillis(false));
                } else {
                    time.set(stopTime);
                    localCal.setTimeInMillis(time.toMillis(false));
                }
                Date eventEndDate = new Date(localCal.getTimeInMillis());
                // Appending the start millis keeps each occurrence of a repeating event separate.
                // For event 42 starting at 1000, the ID is "42-1000".
                String instanceID = eventID + "-" + eventStartDate.getTime();
                Util.debug(Constants.TAG_SERVICE, "  Cal event with id " + eventID + " instance id: " + instanceID + " title: " + title + ", start date: " + eventStartDate + ", end date: " + eventEndDate);
                // Keeps events that start in [now, now + window) or that began earlier and have
                // not ended yet. With a 24-hour window at 10:00, an event from 09:00 to 11:00
                // passes the second test, and one starting exactly 24 hours later fails both.
                if ((eventStartDate.getTime() >= currTime.getTimeInMillis() && eventStartDate.getTime() < endTime.getTimeInMillis()) ||
                        (eventStartDate.getTime() < currTime.getTimeInMillis() && eventEndDate.getTime() >= currTime.getTimeInMillis())) {
                    Util.debug("Event: " + eventID + ", Instance: " + instanceID);
                    computePriority(eventStartDate);
                    CalendarInfo info = new CalendarInfo(instanceID, eventID,
                            eventStartDate.getTime(), null,
                            title, eventStartDate, eventEndDate, allDay, calIDToDispName.get(calid));
                    eventMap.put(instanceID, info);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Errors while reading alerts are logged and swallowed, so events already gathered from
        // the instances query are still added below.
        try {
            Util.debug(Constants.TAG_SERVICE, "CAL: Getting alarms.");
            uri = Uri.parse("content://" + URL + "/calendar_alerts/by_instance");
            columnNames = new String[]{"event_id", "alarmTime", "begin", "end", "state"};
            cursor = getContext().getContentResolver().query(uri, columnNames, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String eventID = cursor.getString(0);
                long alarmTime = cursor.getLong(1);
                long begin = cursor.getLong(2);
                long end = cursor.getLong(3);
                int state = cursor.getInt(4);
                Util.debug(Constants.TAG_SERVICE, "CAL: Alarm: " + eventID + ", " + new Date(alarmTime) + ", " + state);
                // Only alarms in the fired state can add an event; scheduled and dismissed alarms
                // are only logged.
                if (state == ALARM_FIRED) {
                    Util.debug(Constants.TAG_SERVICE, "CAL: Alarm fired: " + eventID);
                    if (eventMap.containsKey(eventID)) {
                        Util.debug(Constants.TAG_SERVICE, "CAL:   Event is already present.");
                    } else {
                        Util.debug(Constants.TAG_SERVICE, "CAL:   Event not present, adding!");
                        // Looks up the event row by ID to get the title, all-day flag and calendar
                        // ID, which the alerts query does not return.
                        Uri eventUri = Uri.parse("content://" + URL + "/events/" + eventID);
                        Cursor eventCursor = getContext().getContentResolver().query(eventUri, null, null, null, null);
                        if (eventCursor.getCount() > 0) {
                            eventCursor.moveToFirst();
                            String title = eventCursor.getString(eventCursor.getColumnIndex("title"));
                            boolean allDay = eventCursor.getInt(eventCursor.getColumnIndex("allDay")) != 0;
                            String calid = eventCursor.getString(eventCursor.getColumnIndex("calendar_id"));
                            Util.debug(Constants.TAG_SERVICE, "CAL:    Found: " + title);
                            int timeZoneIndex = cursor.getColumnIndex("eventTimezone");
                            String timeZone = null;
                            if (timeZoneIndex >= 0) {
                                timeZone = cursor.getString(timeZoneIndex);
                            }
                            Time t = null;
                            if (timeZone == null) {
                                t = new Time();
                            } else {
                                t = new Time(timeZone);
                            }
                            if (allDay) {
                                // All-day begin times are read in UTC, and their year and day are
                                // then copied into localCal at local midnight, so the date shown
                                // matches the stored date.
                                t = new Time(Time.TIMEZONE_UTC);
                                t.set(begin);
                                localCal.set(Calendar.YEAR, t.year);
                                // Time.yearDay counts from 0 and Calendar.DAY_OF_YEAR counts from
                                // 1, hence the +1.
                                localCal.set(Calendar.DAY_OF_YEAR, t.yearDay+1);
                                localCal.set(Calendar.HOUR_OF_DAY, 0);
                                localCal.set(Calendar.MINUTE, 0);
                                localCal.set(Calendar.SECOND, 0);
                                localCal.set(Calendar.MILLISECOND, 0);
                            } else {
                                t.set(begin);
                                localCal.setTimeInMillis(begin);
                            }
                            Util.debug(Constants.TAG_SERVICE, "Note: all-day check: " + title + ": " + begin+", "+timeZone+", "+t.yearDay+", "+t.hour+" final: "+localCal);
                            Date eventStartDate = new Date(localCal.getTimeInMillis());
                            // The end keeps the alert's duration but is shifted onto the adjusted
                            // start. A one-day all-day event therefore ends one day after the
                            // local midnight start.
                            Date eventEndDate = new Date((end - begin) + localCal.getTimeInMillis());
                            // Skips alerted events that have already ended; ones still running are
                            // kept even if they started before now.
                            if (currTime.getTimeInMillis() < eventEndDate.getTime()) {
                                String instanceID = eventID + "-" + eventStartDate.getTime();
                                Util.debug("Event: " + eventID + ", Instance: " + instanceID);
                                computePriority(eventStartDate);
                                Util.debug(Constants.TAG_SERVICE, "Diff check for : " + title + ": " + (currTime.getTimeInMillis() - eventStartDate.getTime()));
                                CalendarInfo info = new CalendarInfo(instanceID, eventID, eventStartDate.getTime(),
                                        null, title, eventStartDate, eventEndDate, allDay, calIDToDispName.get(calid));
                                eventMap.put(instanceID, info);
                            }
                        } else {
                            Util.debug(Constants.TAG_SERVICE, "CAL:    Not found!");
                        }
                        eventCursor.close();
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(Constants.TAG_SERVICE, "Error getting alerts for calendar service: " + e.getMessage(), e);
        }

        // One addItem call per distinct instance ID, after both queries have finished.
        for (CalendarInfo calendarInfo : eventMap.values()) {
            addItem(calendarInfo);
        }
        setStatusInfo("Add Count", "Added " + eventMap.size() + " calendar events.");

        // Publishes the freshly built names so the next preferences screen lists only calendars
        // present during this update.
        this.calIDToDispName = calIDToDispName;
    }

    /**
     * A later start gives a smaller value. With now at 1000 and a start at 1500, the result is
     * 2000 − 1500 = 500.
     */
    private long computePriority(Date eventStartDate) {
        return (2 * System.currentTimeMillis()) - eventStartDate.getTime();
    }

    /**
     * Single source of the per-calendar preference key. The filter in updateItems and the checkbox
     * keys in addCustomPreferences both go through it, so they always match.
     */
    private String getUniqueCalID(String calid) {
        return getPreferenceKey(CalendarInfo.class.getName() + "_CAL:" + calid);
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        // Root URI of the same authority the queries above use.
        return Uri.parse("content://" + URL);
    }

    /**
     * Returns the launch intents for the calendar (due to differences on different phones).
     *
     * @return An array of possible intents to try.
     */
    public static Intent[] getIntents() {
        Intent intentDefault = new Intent();
        ComponentName compDef =
                new ComponentName(DEFAULT_CAL_PACKAGE, DEFAULT_CAL_LAUNCH_ACTIVITY);
        intentDefault.setComponent(compDef);
        intentDefault.setAction(Intent.ACTION_MAIN);

        Intent intentFroyo = new Intent();
        ComponentName compFroyo =
                new ComponentName(FROYO_CAL_PACKAGE, FROYO_CAL_LAUNCH_ACTIVITY);
        intentFroyo.setComponent(compFroyo);
        intentFroyo.setAction(Intent.ACTION_MAIN);

        Intent htcIntent = new Intent();
        ComponentName htcComp =
                new ComponentName(HERO_CAL_PACKAGE, HERO_CAL_LAUNCH_ACTIVITY);
        htcIntent.setComponent(htcComp);
        htcIntent.setAction(Intent.ACTION_MAIN);
        // The HTC activity comes first and the stock calendar last in the returned array.
        return new Intent[]{htcIntent, intentFroyo, intentDefault};
    }

    /**
     * Same three packages as getIntents, but each points at an event editor activity with
     * ACTION_EDIT, in the same HTC, Froyo, default order.
     */
    public static Intent[] getLongPressIntents() {
        Intent intentDefault = new Intent();
        ComponentName compDef =
                new ComponentName(DEFAULT_CAL_PACKAGE, DEFAULT_CAL_ADD_ACTIVITY);
        intentDefault.setComponent(compDef);
        intentDefault.setAction(Intent.ACTION_EDIT);

        Intent intentFroyo = new Intent();
        ComponentName compFroyo =
                new ComponentName(FROYO_CAL_PACKAGE, FROYO_CAL_ADD_ACTIVITY);
        intentFroyo.setComponent(compFroyo);
        intentFroyo.setAction(Intent.ACTION_EDIT);

        Intent htcIntent = new Intent();
        ComponentName htcComp =
                new ComponentName(HERO_CAL_PACKAGE, HERO_CAL_ADD_ACTIVITY);
        htcIntent.setComponent(htcComp);
        htcIntent.setAction(Intent.ACTION_EDIT);
        return new Intent[]{htcIntent, intentFroyo, intentDefault};
    }

    @Override
    public String getPreferencesGroupName() {
        return GROUP_NAME;
    }

    @Override
    public String getPreferencesGroupKey() {
        return GROUP_KEY;
    }

    @Override
    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager preferenceManager, Context context) {
        ListPreference updateWindowPref = new ListPreference(context);
        updateWindowPref.setKey(SETTING_CALENDAR_UPDATE_WINDOW);
        // Matches the fallback string updateItems uses when nothing is stored yet.
        updateWindowPref.setDefaultValue(SETTING_CALENDAR_UPDATE_WINDOW_DEFAULT);
        updateWindowPref.setEntries(SETTING_CALENDAR_UPDATE_WINDOWS);
        // Entries and values are the same strings, so the stored value is the label itself, and
        // updateItems looks it up in CALENDAR_UPDATE_TIMES.
        updateWindowPref.setEntryValues(SETTING_CALENDAR_UPDATE_WINDOWS);
        updateWindowPref.setTitle("Notification Window");
        updateWindowPref.setSummary("How far ahead the calendar service should report events.");
        preferenceScreen.addPreference(updateWindowPref);

        // With an empty map, as before the first update, no category or checkboxes are added.
        if (calIDToDispName.size() > 0) {
            PreferenceCategory calendarSeparator = new PreferenceCategory(context);
            calendarSeparator.setTitle("Active Calendars");
            preferenceScreen.addPreference(calendarSeparator);
            // HashMap iteration order is not defined, so the checkboxes may not follow the
            // provider's order.
            for (String calID : calIDToDispName.keySet()) {
                String dispName = calIDToDispName.get(calID);
                CheckBoxPreference calToggle = new CheckBoxPreference(context);
                // Uses the same key updateItems reads, so unchecking a box makes later updates
                // skip that calendar's events.
                calToggle.setKey(getUniqueCalID(calID));
                calToggle.setTitle(dispName);
                calToggle.setDefaultValue(true);
                preferenceScreen.addPreference(calToggle);
            }
        }
    }
}
