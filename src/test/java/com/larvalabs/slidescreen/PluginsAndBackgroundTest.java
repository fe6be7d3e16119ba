/*
 * Exercises, under Robolectric, two ways content reaches the screen from outside it: a notes
 * plugin served by a content provider, and alarms that update or trim groups while the activity is
 * paused. Each test gets a fresh Host with the device providers registered. It seeds rows through
 * host.insert or writes straight into the service database, starts SlideScreen, and calls
 * host.pump() before it reads segment descriptions or database contents. Plugin tests pass the
 * plugin's content URI string to requestUpdate as the group key, and alarm tests fire alarms named
 * by a content URI or an action string.
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.Segment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import standin.plugin.NotesPlugin;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PluginsAndBackgroundTest {

    /**
     * The notes provider's URI as a string serves as the group key given to requestUpdate and as
     * the prefix of the item ids the group describes, e.g. NOTES + "-1".
     */
    private static final String NOTES = NotesPlugin.CONTENT_URI.toString();

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.registerDeviceProviders();
    }

    private void addNote(String title, long minutesAgo) {
        // Minutes become milliseconds, so minutesAgo 5 gives a date 300000 ms before now; the same
        // value is written to both _date and _priority.
        long date = System.currentTimeMillis() - minutesAgo * 60000;
        // The VIEW intent is serialised with URI_INTENT_SCHEME so the row can store it as a
        // string, and the title makes each note's intent URI distinct.
        host.insert(NotesPlugin.CONTENT_URI, "_date", date, "_priority", date, "_title", title, "_text", "note text", "_label", "Notes",
                "_intent", new Intent(Intent.ACTION_VIEW, Uri.parse("http://notes.example/" + title)).toUri(Intent.URI_INTENT_SCHEME));
    }

    @Test
    public void aRegisteredPluginBecomesAGroupAndHearsOfSwipes() throws Exception {
        // The plugin is installed before the screen starts, and its group is then expected at
        // index 4 of the bottom segment.
        host.installPlugin();
        addNote("first", 5);
        addNote("second", 10);
        SlideScreen screen = host.start(SlideScreen.class).get();
        SlideScreen.requestUpdate(host.app, NOTES, false, null);
        host.pump();
        Segment bottom = (Segment) Host.field(screen, "bottomSegment");
        // describe yields one "Name: id id" string per group; the two notes appear as provider ids
        // -1 and -2.
        assertEquals("Notes: " + NOTES + "-1 " + NOTES + "-2", Host.describe(bottom).get(4));

        GroupView notes = bottom.getAllGroups().get(4);
        // Swiping the first note leaves one row in the plugin's provider, which shows that the
        // swipe reaches the plugin and does not only hide the item.
        host.swipe(notes.getItems().get(0));
        android.database.Cursor unread = host.app.getContentResolver().query(NotesPlugin.CONTENT_URI, null, null, null, null);
        assertEquals(1, unread.getCount());
        unread.close();
        // A second update re-reads the provider, after which only the -2 note is listed.
        SlideScreen.requestUpdate(host.app, NOTES, false, null);
        host.pump();
        assertEquals("Notes: " + NOTES + "-2", Host.describe(bottom).get(4));
    }

    @Test
    public void aPluginThatIsGoneIsDropped() throws Exception {
        host.installPlugin();
        ActivityController<SlideScreen> controller = host.start(SlideScreen.class);
        Segment bottom = (Segment) Host.field(controller.get(), "bottomSegment");
        // Five bottom groups while the plugin is installed; after resume the count drops to four.
        assertEquals(5, bottom.getAllGroups().size());

        // The plugin is removed while the activity is paused, so it is the resume that must drop
        // its group from the segment and the notes key from the service's active groups.
        controller.pause();
        host.uninstallPlugin();
        controller.resume();
        host.pump();
        assertEquals(4, bottom.getAllGroups().size());
        assertFalse(host.service.getActiveGroups().toString().contains(NOTES));
    }

    @Test
    public void aGroupsAlarmUpdatesItWhileTheScreenIsAwayAndTheScreenShowsItOnReturn() throws Exception {
        ActivityController<SlideScreen> controller = host.start(SlideScreen.class);
        controller.pause();
        // A missed call (type 3, new 1) is inserted while paused, and pumping alone leaves the
        // call database empty.
        host.insert(Uri.parse("content://call_log/calls"), "number", "555-0101", "date", System.currentTimeMillis(), "type", 3, "new", 1);
        host.pump();
        assertTrue(host.service.getDatabase().getDataForType(CallInfo.class.getName()).isEmpty());

        host.fireAlarm("content://" + CallInfo.class.getName());
        assertEquals(1, host.service.getDatabase().getDataForType(CallInfo.class.getName()).size());
        controller.resume();
        host.pump();
        // On resume the top segment's first group shows the count already held in the database.
        assertEquals("Phone Calls: 1", Host.describe((Segment) Host.field(controller.get(), "topSegment")).get(0));
    }

    @Test
    public void theCleanUpAlarmTrimsAGroupToItsMaximum() throws Exception {
        // 205 calls one second apart are written on the writer thread, five more than the 200
        // expected after cleanup.
        TestSupport.onWriter(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                for (int i = 0; i < 205; i++) {
                    host.service.getDatabase().addData(new CallInfo("call" + i, now - i * 1000L, null, "Caller", new Date(now - i * 1000L), "555"));
                }
            }
        });
        host.fireAlarm("com.larvalabs.slidescreen.DATABASE_CLEANUP");
        List<?> calls = host.service.getDatabase().getDataForType(CallInfo.class.getName());
        assertEquals(200, calls.size());
        // The item-id list is checked as well as the data list, so cleanup must trim both to 200.
        assertEquals(200, host.service.getDatabase().getItemIdsForType(CallInfo.class.getName()).size());
    }
}
