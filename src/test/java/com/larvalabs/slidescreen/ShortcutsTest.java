/*
 * Covers the ways the user points the app at other apps: shortcut-bar spots picked from the
 * all-apps list, the app picker that settings start for a result, and the home key sent to another
 * home app. It also walks the setup wizard's pages. setUp installs a launcher app labelled Notes,
 * whose ComponentName later tests compare with stored preferences and started intents.
 * chooseFromAllApps picks an app from the first bar's Apps dialog. pick runs AppPickerActivity
 * from the intent the caller started, clicks an entry by label and hands the result back to the
 * caller.
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.Segment;
import com.larvalabs.slidescreen.ui.SetupWizard;
import com.larvalabs.slidescreen.ui.ShortcutBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ShortcutsTest {

    private Host host;
    private SharedPreferences prefs;
    private ComponentName notes;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        notes = host.installApp("com.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
    }

    private ShortcutBar firstBar(Activity screen) {
        // The first bar is found by id inside the shortcut gallery.
        return (ShortcutBar) screen.findViewById(R.id.shortcut_gallery).findViewById(R.id.shortcut_bar);
    }

    @Test
    public void aPickedAppAndSpotBecomeAShortcutThatStaysAndLaunches() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        ShortcutBar bar = chooseFromAllApps(screen, "Notes");
        // In pick mode, clicking spot 1 stores the app's flattened component under the key for bar
        // 0, position 1.
        bar.getChildAt(1).performClick();
        assertEquals(notes.flattenToString(), prefs.getString(ShortcutBar.getShortcutKey(0, 1), null));

        // A second start reads the saved key back, so the shortcut outlives the activity instance
        // and launches Notes.
        SlideScreen restarted = host.start(SlideScreen.class).get();
        TextView spot = (TextView) firstBar(restarted).getChildAt(1);
        assertEquals("Notes", spot.getText().toString());
        spot.performClick();
        assertEquals(notes, shadowOf(restarted).getNextStartedActivity().getComponent());
    }

    /** Chooses an app from the first bar's "Apps" list, which puts every bar in pick mode. */
    private ShortcutBar chooseFromAllApps(Activity screen, String label) {
        ShortcutBar bar = firstBar(screen);
        bar.findViewById(R.id.all_apps).performClick();
        AlertDialog apps = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < apps.getListView().getAdapter().getCount(); i++) {
            // Entries are matched by their ApplicationInfo title; if none matches, nothing is
            // clicked.
            if (label.equals(((ApplicationInfo) apps.getListView().getAdapter().getItem(i)).title.toString())) {
                shadowOf(apps).clickOnItem(i);
                break;
            }
        }
        return bar;
    }

    @Test
    public void backCancelsPickModeAndIsUsedUpByIt() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        ShortcutBar bar = chooseFromAllApps(screen, "Notes");
        // Both the down and up events are dispatched; the screen must not finish, and the later
        // click on spot 1 must save nothing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        bar.getChildAt(1).performClick();
        assertNull(prefs.getString(ShortcutBar.getShortcutKey(0, 1), null));
    }

    @Test
    public void thePickerReturnsTheChosenAppToItsSetting() throws Exception {
        PreferencesActivity settings = host.openSettings(CallInfo.class.getName());
        PreferenceScreen calls = settings.getPreferenceScreen();
        for (int i = 0; i < calls.getPreferenceCount(); i++) {
            if ("Pick App for Shortcut".equals(calls.getPreference(i).getTitle())) {
                calls.getPreference(i).performClick(calls);
            }
        }
        pick(settings, "Notes");
        // The picked component is stored under the call group's _shortcutOverride key, and tapping
        // the call group's first item then starts that app.
        assertEquals(notes.flattenToString(), prefs.getString(CallInfo.class.getName() + "_shortcutOverride", null));

        SlideScreen screen = host.start(SlideScreen.class).get();
        GroupView callGroup = ((Segment) Host.field(screen, "topSegment")).getAllGroups().get(0);
        host.tap(callGroup.getItems().get(0));
        assertEquals(notes, shadowOf(screen).getNextStartedActivity().getComponent());
    }

    /** Chooses the app in the picker that the activity started, and hands the result back. */
    private void pick(Activity caller, String label) throws Exception {
        // Takes the caller's latest for-result request, which the preceding click must have
        // started.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        AppPickerActivity picker = Robolectric.buildActivity(AppPickerActivity.class, request.intent).setup().get();
        ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.content.pm.ResolveInfo info = (android.content.pm.ResolveInfo) list.getAdapter().getItem(i);
            // Entries without a non-localized label are skipped, and matching is by label text.
            if (info.nonLocalizedLabel != null && label.equals(info.nonLocalizedLabel.toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Clicking an entry must finish the picker, and its result code and intent are then
        // delivered to the caller.
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theWizardWalksItsPagesAndRecordsThatItWasShown() throws Exception {
        // Removing the shown flag makes the screen open the wizard on start.
        prefs.edit().remove(PreferencesActivity.SETTING_WIZARD_SHOWN).commit();
        SlideScreen screen = host.start(SlideScreen.class).get();
        SetupWizard wizard = (SetupWizard) Host.field(screen, "wizard");
        Button next = (Button) wizard.findViewById(R.id.wizard_next_button);
        Button back = (Button) wizard.findViewById(R.id.wizard_back_button);
        next.performClick();
        assertEquals(1, wizard.getIndex());
        // Page 1 labels its next button "I Agree"; enableNext(0) disables it and enableNext(1)
        // enables it again.
        assertEquals("I Agree", next.getText().toString());
        wizard.enableNext(0);
        host.pump();
        assertFalse(next.isEnabled());
        wizard.enableNext(1);
        host.pump();
        back.performClick();
        assertEquals(0, wizard.getIndex());
        // Starting from page 0, eight clicks reach the last page, whose button reads "Done"; the
        // shown flag stays false until Done is pressed.
        for (int i = 0; i < 8; i++) {
            next.performClick();
        }
        assertEquals("Done", next.getText().toString());
        assertFalse(prefs.getBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, false));
        next.performClick();
        assertTrue(prefs.getBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, false));
        // Finishing clears the wizard field and makes homeLayout the content view's first child
        // again.
        assertNull(Host.field(screen, "wizard"));
        assertEquals(Host.field(screen, "homeLayout"), ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void withHomeSwitchingTheHomeKeyOpensTheChosenHomeApp() throws Exception {
        ComponentName otherHome = host.installApp("com.example.home", "Other Home", Intent.CATEGORY_HOME);
        PreferencesActivity settings = host.openSettings(null);
        PreferenceScreen root = settings.getPreferenceScreen();
        // Home switching is turned on first, then the home selector opens the picker, where the
        // app installed under CATEGORY_HOME is chosen.
        root.findPreference("homeSwitchingEnabled").performClick(root);
        ((Preference) Host.field(settings, "selectHomePref")).performClick(root);
        pick(settings, "Other Home");

        ActivityController<SlideScreen> controller = host.start(SlideScreen.class);
        // A MAIN/HOME intent delivered to the running screen must start the chosen home app.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertEquals(otherHome, shadowOf(controller.get()).getNextStartedActivity().getComponent());
    }
}
