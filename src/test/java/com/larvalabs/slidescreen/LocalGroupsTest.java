package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.telephony.PhoneStateListener;

import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.service.CalendarService;
import com.larvalabs.slidescreen.ui.Segment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LocalGroupsTest {

    private static final Uri CALLS = Uri.parse("content://call_log/calls");
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final Uri GMAIL = Uri.parse("content://gmail-ls/conversations/user@example.com");
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    /**
     * One hour in milliseconds; the event and call times below are offsets from now in these
     * units.
     */
    private static final long HOUR = 3600000L;

    private Host host;
    private long now;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.addGoogleAccount("user@example.com", "reader-token", "finance-token");
        host.registerDeviceProviders();
        now = System.currentTimeMillis();
        // The events below give calendar_id 1 and expect to show in this calendar.
        host.insert(Uri.parse("content://com.android.calendar/calendars"), "displayName", "Work");
    }

    @Test
    public void providerRowsBecomeTheTopGroupsItems() throws Exception {
        // Only the rows of type 3 are expected as items (ids 1 and 3, the one with no number
        // included); the type-1 row is left out.
        host.insert(CALLS, "number", "555-0101", "date", now - HOUR, "type", 3, "new", 1, "name", "Ann");
        host.insert(CALLS, "number", "555-0102", "date", now - 2 * HOUR, "type", 1, "new", 1);
        host.insert(CALLS, "date", now - 3 * HOUR, "type", 3, "new", 1); // a withheld caller
        // Only the row with read 0 is expected, as sms-1.
        host.insert(SMS_INBOX, "thread_id", 7, "address", "555-0103", "date", now - HOUR, "body", "hi", "read", 0);
        host.insert(SMS_INBOX, "thread_id", 8, "address", "555-0104", "date", now - HOUR, "body", "old", "read", 1);
        // Only the conversation whose labels include "^u" is expected, carrying its subject and
        // message count.
        host.insert(GMAIL, "subject", "Plan", "snippet", "Draft", "fromAddress", "Robin", "date", now - HOUR, "numMessages", 2, "labelIds", "^u ^i");
        host.insert(GMAIL, "subject", "Done", "snippet", "Read", "fromAddress", "Sam", "date", now - HOUR, "numMessages", 1, "labelIds", "^i");
        host.insert(EVENTS, "calendar_id", 1, "title", "Review", "dtstart", now + HOUR, "dtend", now + 2 * HOUR);

        SlideScreen screen = host.start(SlideScreen.class).get();

        assertEquals(Arrays.asList("1", "3"), host.ids(CallInfo.class));
        assertEquals(Arrays.asList("sms-1"), host.ids(SenderTimeandTextInfo.class));
        assertEquals(Arrays.asList("gmail-user@example.com-1"), host.ids(GmailInfo.class));
        GmailInfo mail = host.service.getDatabase().<GmailInfo>getDataForType(GmailInfo.class.getName()).get(0);
        assertEquals("Plan", mail.subject);
        assertEquals(2, mail.numMessages);
        assertEquals(1, host.ids(CalendarInfo.class).size());
        // The top segment lists the groups in this order: calls, SMS, Gmail, calendar.
        assertEquals(Arrays.asList("Phone Calls: 1 3", "SMS and MMS: sms-1", "Gmail: gmail-user@example.com-1",
                "Calendar: " + host.ids(CalendarInfo.class).get(0)), Host.describe((Segment) Host.field(screen, "topSegment")));
    }

    @Test
    public void aMessageReadOnThePhoneLeavesTheGroup() throws Exception {
        host.insert(SMS_INBOX, "thread_id", 7, "address", "555-0103", "date", now - HOUR, "body", "hi", "read", 0);
        SlideScreen screen = host.start(SlideScreen.class).get();
        assertEquals(Arrays.asList("sms-1"), host.ids(SenderTimeandTextInfo.class));

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Marks the stored row read on the provider side; the pump then lets the app notice the
        // change.
        host.app.getContentResolver().update(SMS_INBOX, read, "_id = ?", new String[]{"1"});
        host.pump();

        assertTrue(host.ids(SenderTimeandTextInfo.class).isEmpty());
        // Index 1 is the SMS group, shown as *EMPTY* once its last item leaves.
        assertEquals("SMS and MMS: *EMPTY*", Host.describe((Segment) Host.field(screen, "topSegment")).get(1));
    }

    @Test
    public void theVoicemailIndicatorAddsAndClearsTheVoicemailRow() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        // The listener is read from a private field through Host.field.
        PhoneStateListener phone = (PhoneStateListener) Host.field(host.service, "phoneStateListener");

        phone.onMessageWaitingIndicatorChanged(true);
        host.pump();
        assertEquals(Arrays.asList("*VOICEMAIL*"), host.ids(CallInfo.class));
        assertEquals("Phone Calls: *VOICEMAIL*", Host.describe((Segment) Host.field(screen, "topSegment")).get(0));

        phone.onMessageWaitingIndicatorChanged(false);
        host.pump();
        assertTrue(host.ids(CallInfo.class).isEmpty());

        // The screen must be told only once the flag is written: record what it would read then.
        final List<List<String>> seen = new CopyOnWriteArrayList<List<String>>();
        // A proxy listener records the call ids present at each reloadGroupFromDatabase. Exactly
        // two reloads are expected, one seeing the voicemail row and one seeing none.
        host.service.setListener((GroupUpdateServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GroupUpdateServiceListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("reloadGroupFromDatabase")) {
                            seen.add(host.ids(CallInfo.class));
                        }
                        return null;
                    }
                }));
        phone.onMessageWaitingIndicatorChanged(true);
        host.pump();
        phone.onMessageWaitingIndicatorChanged(false);
        host.pump();
        assertEquals(Arrays.asList(Arrays.asList("*VOICEMAIL*"), Arrays.<String>asList()), seen);
    }

    @Test
    public void calendarShowsEventsInsideTheWindowAndOngoingAllDayEvents() throws Exception {
        // It is afternoon here, and the holiday's fired alarm names the same midnight start.
        TimeZone zone = TimeZone.getDefault();
        // Picks a whole-hour zone where it is 15:00 now. At UTC hour 9, offset 6 gives Etc/GMT-6,
        // which is UTC+6 because Etc names invert the sign. At UTC hour 0, offset 15 becomes -9,
        // which gives Etc/GMT+9 and 15:00 the day before.
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        if (offset > 14) {
            offset -= 24;
        }
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        // finally restores the zone even if an insert or the start fails; the checks below read
        // only titles.
        try {
            // Soon starts in 2 hours and Ongoing spans now, so both are expected. Past ended 2
            // hours ago and Later starts in 30 hours, so both are expected out.
            host.insert(EVENTS, "calendar_id", 1, "title", "Soon", "dtstart", now + 2 * HOUR, "dtend", now + 3 * HOUR);
            host.insert(EVENTS, "calendar_id", 1, "title", "Ongoing", "dtstart", now - HOUR, "dtend", now + HOUR);
            host.insert(EVENTS, "calendar_id", 1, "title", "Past", "dtstart", now - 3 * HOUR, "dtend", now - 2 * HOUR);
            host.insert(EVENTS, "calendar_id", 1, "title", "Later", "dtstart", now + 30 * HOUR, "dtend", now + 31 * HOUR);
            long today = utcMidnightOfLocalDate(0);
            Uri holiday = host.insert(EVENTS, "calendar_id", 1, "title", "Holiday", "allDay", 1, "dtstart", today, "dtend", today + 24 * HOUR);
            // A fired alert from an hour ago whose begin and end match the holiday's stored times.
            host.insert(Uri.parse("content://com.android.calendar/calendar_alerts"), "event_id", holiday.getLastPathSegment(),
                    "alarmTime", now - HOUR, "begin", today, "end", today + 24 * HOUR, "state", CalendarService.ALARM_FIRED);
            long inThreeDays = utcMidnightOfLocalDate(3);
            // An all-day event three local days ahead is expected out.
            host.insert(EVENTS, "calendar_id", 1, "title", "Trip", "allDay", 1, "dtstart", inThreeDays, "dtend", inThreeDays + 24 * HOUR);

            host.start(SlideScreen.class);
        } finally {
            TimeZone.setDefault(zone);
        }

        List<String> titles = new ArrayList<String>();
        for (InfoData data : host.service.getDatabase().getDataForType(CalendarInfo.class.getName())) {
            titles.add(((CalendarInfo) data).title);
        }
        assertTrue(titles.containsAll(Arrays.asList("Soon", "Ongoing", "Holiday")));
        assertFalse(titles.contains("Past"));
        assertFalse(titles.contains("Later"));
        assertFalse(titles.contains("Trip"));
        // Exactly Soon, Ongoing and Holiday.
        assertEquals(3, titles.size());
    }

    /**
     * Copies the local calendar date onto a cleared UTC calendar, giving midnight UTC of that date
     * whatever the zone. clear zeroes the time fields, which would otherwise keep the current
     * time.
     */
    private static long utcMidnightOfLocalDate(int daysAhead) {
        Calendar local = Calendar.getInstance();
        local.add(Calendar.DAY_OF_YEAR, daysAhead);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }
}
