package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.ui.FilterListAdapter;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.MainView;
import com.larvalabs.slidescreen.ui.Segment;
import com.larvalabs.slidescreen.ui.StatusBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MainScreenTest {

    private Host host;
    private SlideScreen screen;
    private Segment top;
    private Segment bottom;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        final Database database = Database.getDatabase(host.app);
        final long now = System.currentTimeMillis();
        // The rows are added on the writer thread. call-new (1 min old) is expected ahead of
        // call-old (1 h old).
        TestSupport.onWriter(new Runnable() {
            public void run() {
                database.addData(new CallInfo("call-old", now - 3600000, null, "Ann", new Date(now - 3600000), "555-0101"));
                database.addData(new CallInfo("call-new", now - 60000, null, "Bob", new Date(now - 60000), "555-0102"));
                database.addData(new TwitterInfo("http://twitter.example/status/1", now - 120000, null, "carol", new Date(now - 120000), "hello", null));
            }
        });
        screen = host.start(SlideScreen.class).get();
        layout();
        top = (Segment) Host.field(screen, "topSegment");
        bottom = (Segment) Host.field(screen, "bottomSegment");
    }

    private void layout() throws Exception {
        View decor = screen.getWindow().getDecorView();
        // These are the same 480×800 the qualifiers give. Without a layout the groups have no
        // height and lists have no children to touch.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        host.pump();
    }

    @Test
    public void showsTheGroupsWithTheirUnreadItems() {
        assertEquals(Arrays.asList("Phone Calls: call-new call-old", "SMS and MMS: *EMPTY*", "Gmail: *EMPTY*", "Calendar: *EMPTY*"),
                Host.describe(top));
        assertEquals(Arrays.asList("Google Reader: *EMPTY*", "Stocks: *EMPTY*", "Twitter: http://twitter.example/status/1", "Facebook: *EMPTY*"),
                Host.describe(bottom));
        GroupView calls = top.getAllGroups().get(0);
        // Two calls need at least two item rows.
        assertTrue(calls.getHeight() >= 2 * Style.getStyle().itemSize);
    }

    @Test
    public void swipingAnItemMarksItRead() throws Exception {
        GroupView calls = top.getAllGroups().get(0);
        ItemView item = calls.getItems().get(0);
        assertEquals("call-new", item.getItemId());
        host.swipe(item);

        assertFalse(calls.getItems().contains(item));
        assertEquals(1, screen.getDatabase().getUnreadCount(CallInfo.class.getName()));
        assertEquals("call-old", screen.getDatabase().getDataForType(CallInfo.class.getName()).get(0).id);
    }

    @Test
    public void anItemSwipedInFilterViewIsGoneFromItsGroupAfterLeaving() throws Exception {
        MainView main = (MainView) Host.field(screen, "mainView");
        StatusBar bar = main.getStatusBar();
        // A drag from just under the status bar's top to near the 800 px bottom opens the bottom
        // filter view on the top segment.
        drag(main, bar.getTop() + 10, 795);
        assertNotNull(top.getFilterGroup());
        assertEquals(StatusBar.FILTER_BOTTOM, bar.getFilterMode());
        ListView filterList = (ListView) Host.field(top, "filterListView");
        ItemView row = ((FilterListAdapter.FilterRow) filterList.getChildAt(0)).getItemView();
        assertEquals("call-new", row.getItemId());
        // The writer is busy when the swipe comes, so the read flag is written after it.
        Database.getWriterHandler().post(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        host.swipe(row);
        FilterListAdapter adapter = (FilterListAdapter) filterList.getAdapter();
        // The row is already gone from the adapter while its write is still pending.
        assertEquals(1, adapter.getCount());
        assertEquals("call-old", ((CallInfo) adapter.getItem(0)).id);

        // Dragging back up to 300 closes the filter view. The group must show the row gone,
        // whether or not the write has landed.
        drag(main, bar.getTop() + 10, 300);
        assertNull(top.getFilterGroup());
        assertEquals(StatusBar.FILTER_NONE, bar.getFilterMode());
        assertEquals("Phone Calls: call-old", Host.describe(top).get(0));
        // The field comes back as a boxed Integer, so it is compared with a boxed 1.
        assertEquals(1, Host.field(top.getAllGroups().get(0), "unreadCount"));
    }

    @Test
    public void homeKeyProxyStartsTheHomeScreen() throws Exception {
        // With no recent tasks, the proxy starts SlideScreen and finishes.
        HomeProxy proxy = org.robolectric.Robolectric.buildActivity(HomeProxy.class).setup().get();
        assertEquals(SlideScreen.class.getName(),
                org.robolectric.Shadows.shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(proxy.isFinishing());

        // A recent task without a component is passed over; SlideScreen on top hands home to the launcher.
        ActivityManager.RecentTaskInfo none = new ActivityManager.RecentTaskInfo();
        none.baseIntent = new Intent(Intent.ACTION_MAIN);
        ActivityManager.RecentTaskInfo us = new ActivityManager.RecentTaskInfo();
        us.baseIntent = new Intent().setClassName("com.larvalabs.slidescreen", HomeProxy.CLASS_US);
        org.robolectric.Shadows.shadowOf((ActivityManager) proxy.getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(Arrays.asList(none, us));
        proxy = org.robolectric.Robolectric.buildActivity(HomeProxy.class).setup().get();
        assertEquals(HomeProxy.CLASS_DEFAULTHOME,
                org.robolectric.Shadows.shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
    }

    private void drag(MainView main, int fromY, int toY) throws Exception {
        // x stays at 200. Five MOVEs 200 ms apart lead to the UP at 1200 ms. With integer steps, a
        // drag from 100 to 795 passes 239, 378, 517, 656 and 795.
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, 200, fromY + (toY - fromY) * i / 5, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 200, toY, 0));
        // The drag changes the layout, so it is measured and laid out again.
        layout();
    }
}
