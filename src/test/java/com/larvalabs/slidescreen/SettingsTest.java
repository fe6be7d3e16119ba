/*
 * Checks that preference changes reach the running screen and the service: service placement,
 * group order, colour scheme, per-group reload, database reset and update frequency. Some tests
 * write SharedPreferences directly and pump. Others open PreferencesActivity through
 * host.openSettings and click preferences and dialog buttons as a user would. The confirm helper
 * clicks a preference by key and then the positive button of the latest AlertDialog, so it serves
 * any setting that asks for confirmation. Results are read back through Host.describe on a
 * segment, host.ids for a type's stored item ids, or Robolectric's shadow alarm manager.
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.widget.ListView;

import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.Segment;
import com.larvalabs.slidescreen.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SettingsTest {

    /**
     * Call-log rows inserted here are what a call group reload is expected to pick up.
     */
    private static final Uri CALLS = Uri.parse("content://call_log/calls");

    private Host host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.registerDeviceProviders();
        // Tests commit to the default preferences, the same ones the app is expected to read, so
        // each commit acts as a user's change.
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private void confirm(PreferencesActivity settings, String key) throws Exception {
        // The click opens a confirmation dialog; the action runs only after its positive button is
        // pressed and the host is pumped.
        settings.getPreferenceScreen().findPreference(key).performClick(settings.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void placingAServiceBottomOrDisabledMovesOrHidesItsGroup() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        // Value "1" moves the call group out of the top segment, which keeps three groups, and
        // into index 4 of the bottom segment.
        prefs.edit().putString(PreferencesActivity.getServiceKey(CallInfo.class.getName()), "1").commit();
        host.pump();
        assertEquals(Arrays.asList("SMS and MMS: *EMPTY*", "Gmail: *EMPTY*", "Calendar: *EMPTY*"), Host.describe((Segment) Host.field(screen, "topSegment")));
        assertEquals("Phone Calls: *EMPTY*", Host.describe((Segment) Host.field(screen, "bottomSegment")).get(4));

        // Value "2" hides the group: the bottom segment falls back to four groups and the top
        // stays at three.
        prefs.edit().putString(PreferencesActivity.getServiceKey(CallInfo.class.getName()), "2").commit();
        host.pump();
        assertEquals(4, Host.describe((Segment) Host.field(screen, "bottomSegment")).size());
        assertEquals(3, Host.describe((Segment) Host.field(screen, "topSegment")).size());
    }

    @Test
    public void aNewOrderReordersTheSegment() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        // The saved order names three of the four top groups, and the one left out, SMS and MMS,
        // is expected after them.
        prefs.edit().putString(PreferencesActivity.SETTING_TOP_GROUP_ORDER, Util.combineStrings(Arrays.asList(
                "com.larvalabs.slidescreen.info.CalendarInfo", CallInfo.class.getName(), "com.larvalabs.slidescreen.info.GmailInfo"))).commit();
        host.pump();
        assertEquals(Arrays.asList("Calendar: *EMPTY*", "Phone Calls: *EMPTY*", "Gmail: *EMPTY*", "SMS and MMS: *EMPTY*"),
                Host.describe((Segment) Host.field(screen, "topSegment")));
    }

    @Test
    public void withNoOrderSavedTheReorderDialogsListTheGroupsAsTheScreenShowsThem() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        PreferencesActivity settings = host.openSettings(null);
        for (String segment : new String[]{"top", "bottom"}) {
            // The field name is built from the segment string, e.g. "topOrderListPref".
            Preference order = (Preference) Host.field(settings, segment + "OrderListPref");
            order.performClick(settings.getPreferenceScreen());
            Adapter listed = (Adapter) Host.field(order, "listAdapter");
            List<Object> shown = new ArrayList<Object>();
            List<Object> listedNames = new ArrayList<Object>();
            for (GroupView group : ((Segment) Host.field(screen, segment + "Segment")).getAllGroups()) {
                shown.add(group.getName());
                // Each listed entry is read at the index equal to the count gathered so far, so
                // the nth listed name is paired with the nth shown group; the count check then
                // rules out extra entries.
                listedNames.add(listed.getItem(listedNames.size()));
            }
            assertEquals(shown, listedNames);
            assertEquals(shown.size(), listed.getCount());
        }
    }

    @Test
    public void aChosenColourSchemeRecoloursTheGroups() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        GroupView calls = ((Segment) Host.field(screen, "topSegment")).getAllGroups().get(0);
        // Colour of the first top group under the default scheme.
        assertEquals(0xffb81e5f, calls.getColor());

        PreferencesActivity settings = host.openSettings(null);
        settings.getPreferenceScreen().findPreference(PreferencesActivity.SETTING_SELECTED_COLORING_METHOD).performClick(settings.getPreferenceScreen());
        ListView schemes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(schemes).performItemClick(5); // Red to Black
        assertEquals("Red to Black", prefs.getString(PreferencesActivity.SETTING_SELECTED_COLORING_METHOD, null));
        // The same GroupView object is checked again, so the chosen scheme must recolour views
        // that already exist.
        assertEquals(0xffff0000, calls.getColor());
    }

    @Test
    public void reloadGroupRunsTheGroupsUpdateEachTimeItIsChosen() throws Exception {
        PreferencesActivity settings = host.openSettings(CallInfo.class.getName());
        // Each group's reload preference key is its info class name plus _reloadGroup.
        String reload = CallInfo.class.getName() + "_reloadGroup";
        host.insert(CALLS, "number", "555-0101", "date", System.currentTimeMillis(), "type", 3, "new", 1);
        confirm(settings, reload);
        // The one call inserted so far is stored as id "1"; a second insert and reload gives two
        // ids, so reload runs again on each confirmation.
        assertEquals(Arrays.asList("1"), host.ids(CallInfo.class));

        host.insert(CALLS, "number", "555-0102", "date", System.currentTimeMillis(), "type", 3, "new", 1);
        confirm(settings, reload);
        assertEquals(2, host.ids(CallInfo.class).size());
    }

    @Test
    public void databaseResetEmptiesAndReloadsTheGroups() throws Exception {
        // An unread SMS goes into the provider and a stale call straight into the database; after
        // the reset only what the providers hold comes back.
        host.insert(Uri.parse("content://sms/inbox"), "thread_id", 7, "address", "555-0103", "date", System.currentTimeMillis(), "body", "hi", "read", 0);
        TestSupport.onWriter(new Runnable() {
            public void run() {
                host.service.getDatabase().addData(new CallInfo("stale", System.currentTimeMillis(), null, "Old", new java.util.Date(), "555-0100"));
            }
        });
        PreferencesActivity settings = host.openSettings(null);
        Preference reset = null;
        android.preference.PreferenceScreen system = (android.preference.PreferenceScreen) settings.getPreferenceScreen().findPreference("system_preference_screen");
        // Database Reset is looked up by title among the system screen's preferences.
        for (int i = 0; i < system.getPreferenceCount(); i++) {
            if ("Database Reset".equals(system.getPreference(i).getTitle())) {
                reset = system.getPreference(i);
            }
        }
        reset.performClick(system);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();

        // The stale call is gone and the SMS group reloads as "sms-1".
        assertTrue(host.ids(CallInfo.class).isEmpty());
        assertEquals(Arrays.asList("sms-1"), host.ids(SenderTimeandTextInfo.class));
    }

    @Test
    public void anUpdateFrequencyChangeReschedulesTheGroupsAlarm() throws Exception {
        // The frequency is stored as a string of milliseconds; 3600000 is one hour.
        prefs.edit().putString(StockInfo.class.getName() + "_updateFreq", "3600000").commit();
        host.pump();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        long interval = -1;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (("content://" + StockInfo.class.getName()).equals(shadowOf(alarm.operation).getSavedIntent().getDataString())) {
                interval = alarm.getIntervalMs();
            }
        }
        assertEquals(3600000, interval);
    }
}
