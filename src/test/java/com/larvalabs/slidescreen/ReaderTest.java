/*
 * Drives the Google Reader group against a local ReaderServer that setUp seeds with two entries
 * for one account, one two hours old and one ten minutes old. The server's address reaches the app
 * through a system property. Each test adds a Google account with tokens before starting
 * SlideScreen. It then checks which entries the group lists, what the service database stores, and
 * which states (read, starred) the server records per entry after taps, swipes or ReaderActivity
 * menu actions. tearDown stops the server, so each test runs against its own instance.
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.Segment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import standin.server.ReaderServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ReaderTest {

    private static final String ACCOUNT = "user@example.com";
    private static final String NEWER = "http://news.example/newer";
    private static final String OLDER = "http://news.example/older";

    private Host host;
    private ReaderServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Seconds, not milliseconds: now - 7200 is two hours ago and now - 600 ten minutes ago.
        long now = System.currentTimeMillis() / 1000;
        server = new ReaderServer().addAccount(ACCOUNT, "reader-token");
        server.addEntry(ACCOUNT, "tag:reader/item/1", "Older story", OLDER, "Example News", "<p>First</p>", now - 7200);
        server.addEntry(ACCOUNT, "tag:reader/item/2", "Newer story", NEWER, "Example News", "<p>Second</p>", now - 600);
        server.start();
        // Set before any screen starts, under GoogleReaderService's setting key, so the service
        // talks to the local server.
        System.setProperty(GoogleReaderService.SETTING_READER_URL, server.getAddress());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private GroupView readerGroup(SlideScreen screen) throws Exception {
        // The reader group is expected first in the bottom segment.
        return ((Segment) Host.field(screen, "bottomSegment")).getAllGroups().get(0);
    }

    @Test
    public void unreadEntriesBecomeTheNewsGroupsItems() throws Exception {
        host.addGoogleAccount(ACCOUNT, "reader-token", "finance-token");
        SlideScreen screen = host.start(SlideScreen.class).get();
        // NEWER precedes OLDER even though it was added to the server second, and each item id is
        // the entry's link.
        assertEquals("Google Reader: " + NEWER + " " + OLDER, Host.describe((Segment) Host.field(screen, "bottomSegment")).get(0));
        // The database is keyed by link and type; the HTML body <p>Second</p> comes back as the
        // plain text "Second".
        GoogleReaderInfo newer = (GoogleReaderInfo) host.service.getDatabase().getData(NEWER, GoogleReaderInfo.class.getName());
        assertEquals("Newer story", newer.title);
        assertEquals("Second", newer.text);
    }

    @Test
    public void starringAndMarkingReadInTheReaderReachTheServer() throws Exception {
        host.addGoogleAccount(ACCOUNT, "reader-token", "finance-token");
        SlideScreen screen = host.start(SlideScreen.class).get();
        // Tapping the first item, the newer entry, starts ReaderActivity, and the test builds that
        // activity itself from the captured intent.
        host.tap(readerGroup(screen).getItems().get(0));
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();

        // The next entry, gone from the database meanwhile, shows as a placeholder.
        TestSupport.onWriter(new Runnable() {
            public void run() {
                // cleanUp with a maximum of 1 leaves a single GoogleReaderInfo row.
                host.service.getDatabase().cleanUp(GoogleReaderInfo.class.getName(), 1);
            }
        });
        Object next = ((com.larvalabs.slidescreen.ui.ReaderActivityAdapter) Host.field(reader, "dataAdapter")).getItem(1);
        assertEquals("EmptyData", next.getClass().getSimpleName());

        shadowOf(reader).clickMenuItem(7); // Add Star
        host.pump();
        // Starring reaches the server as the only state of item 2, the newer entry.
        assertEquals(Collections.singleton("starred"), server.getStates(ACCOUNT, "tag:reader/item/2"));
        shadowOf(reader).clickMenuItem(2); // Mark as Read
        host.pump();
        // Copying the states into a list makes order part of the check: read must come before
        // starred.
        assertEquals(Arrays.asList("read", "starred"), new java.util.ArrayList<String>(server.getStates(ACCOUNT, "tag:reader/item/2")));
        // No GoogleReaderInfo rows are left pending for the service once both actions have been
        // sent.
        assertTrue(host.service.getDatabase().getDataPendingUpdateOnService(GoogleReaderInfo.class.getName(), 10).isEmpty());

        SlideScreen.requestUpdate(host.app, GoogleReaderInfo.class.getName(), false, null);
        host.pump();
        // After a fresh update the newer entry, now read, is no longer listed, and the older one
        // comes first.
        assertEquals(Arrays.asList(OLDER), Arrays.asList(((ItemView) readerGroup(screen).getItems().get(0)).getItemId()));
    }

    @Test
    public void swipingAnItemMarksItReadOnTheServer() throws Exception {
        host.addGoogleAccount(ACCOUNT, "reader-token", "finance-token");
        SlideScreen screen = host.start(SlideScreen.class).get();
        // Index 1 is the older entry, item 1; the server records read for it alone and leaves item
        // 2 untouched.
        host.swipe(readerGroup(screen).getItems().get(1));
        assertEquals(Collections.singleton("read"), server.getStates(ACCOUNT, "tag:reader/item/1"));
        assertEquals(Collections.emptySet(), server.getStates(ACCOUNT, "tag:reader/item/2"));
    }

    @Test
    public void withoutATokenTheGroupAsksForSettings() throws Exception {
        // No account is added here, so the group's only id is the settings-needed placeholder
        // joined to the group key.
        SlideScreen screen = host.start(SlideScreen.class).get();
        SlideScreen.requestUpdate(host.app, GoogleReaderInfo.class.getName(), false, null);
        host.pump();
        assertEquals("Google Reader: " + ItemView.ID_SETTINGS_NEEDED + "_" + GoogleReaderService.GROUP_KEY,
                Host.describe((Segment) Host.field(screen, "bottomSegment")).get(0));
    }
}
