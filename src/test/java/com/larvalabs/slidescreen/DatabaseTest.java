/*
 * Checks the database round trip for two item types: four call items and one text item are added,
 * read back in order, counted as unread per type, one is marked read, and the calls are cut to
 * two. Each write goes through TestSupport.onWriter or is followed by drainWriter before the
 * checks that depend on it.
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TextInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Database database;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        database = Database.getDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storesItemsPerTypeInPriorityOrderMarksReadAndCleansUp() throws Exception {
        final long now = System.currentTimeMillis();
        TestSupport.onWriter(new Runnable() {
            public void run() {
                for (int i = 0; i < 4; i++) {
                    // Call i is dated i+1 minutes before now, so call0 is the newest and call3 the
                    // oldest. The checks below expect that newest-first order.
                    Date date = new Date(now - (i + 1) * 60000L);
                    database.addData(new CallInfo("call" + i, date.getTime(), null, "Caller " + i, date, "555-010" + i));
                }
                database.addData(new TextInfo("text0", now, null, "hello"));
            }
        });

        List<InfoData> calls = database.getDataForType(CallInfo.class.getName());
        assertEquals(4, calls.size());
        assertEquals("call0", calls.get(0).id);
        assertEquals("call3", calls.get(3).id);
        assertEquals("Caller 0", ((CallInfo) calls.get(0)).title);
        assertEquals(4, database.getUnreadCount(CallInfo.class.getName()));
        // The text item is counted on its own: one unread, apart from the calls.
        assertEquals(1, database.getUnreadCount(TextInfo.class.getName()));

        database.markRead(calls.get(0));
        // markRead is followed by drainWriter, and the checks below need its write to be done.
        TestSupport.drainWriter();
        assertEquals(3, database.getUnreadCount(CallInfo.class.getName()));
        // Once call0 is read, call1 is expected at the head of the list.
        assertEquals("call1", database.getDataForType(CallInfo.class.getName()).get(0).id);

        TestSupport.onWriter(new Runnable() {
            public void run() {
                // After a cut to two calls, two ids remain with one of them unread, and the text
                // item is untouched.
                database.cleanUp(CallInfo.class.getName(), 2);
            }
        });
        assertEquals(2, database.getItemIdsForType(CallInfo.class.getName()).size());
        assertEquals(1, database.getUnreadCount(CallInfo.class.getName()));
        assertEquals(1, database.getUnreadCount(TextInfo.class.getName()));
    }
}
