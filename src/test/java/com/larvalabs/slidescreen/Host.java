package com.larvalabs.slidescreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.shadows.ShadowAccountManager;

import standin.device.CalendarProvider;
import standin.device.CallLogProvider;
import standin.device.GmailProvider;
import standin.device.SmsProvider;
import standin.plugin.NotesPlugin;

import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.Segment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part that Robolectric leaves out: creates GroupUpdateService, connects binds to
 * it, hands it the intents that are started and the alarms that come due, and runs the loopers.
 */
public class Host {

    public final Application app;
    public GroupUpdateService service;
    /**
     * Counts every start handed to the service, so the first delivered intent gets id 1 and each
     * later one the next number.
     */
    private int startId;

    /** The servers' settings; until a test points one at its stand-in, it points at a closed local port. */
    private static final String[] SERVER_SETTINGS = {"slidescreen.weather.url", "slidescreen.reader.url", "slidescreen.finance.url",
            "slidescreen.clientlogin.url", "twitter4j.restBaseURL", "twitter4j.oauth.requestTokenURL",
            "twitter4j.oauth.authorizationURL", "twitter4j.oauth.accessTokenURL"};

    public Host() throws Exception {
        // The settings are written before the service is built, so anything that reads them from
        // then on gets the closed port until a test changes it.
        for (String setting : SERVER_SETTINGS) {
            System.setProperty(setting, "http://127.0.0.1:9/");
        }
        app = RuntimeEnvironment.getApplication();
        // The reset comes before the service is built, so the new service never sees an earlier
        // test's rows.
        TestSupport.resetDatabase();
        // A returning user: the setup wizard has been shown (tests of the wizard clear this).
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(com.larvalabs.slidescreen.preference.PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        // The service is only created here. Its onStart runs just when deliverStartedServices
        // hands it an intent.
        service = Robolectric.buildService(GroupUpdateService.class).create().get();
        // bindService for this component returns this same instance's binder, so activities and
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GroupUpdateService.class), service.onBind(null));
    }

    /** Registers the stand-ins for the phone's own providers. */
    public void registerDeviceProviders() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(GmailProvider.class, GmailProvider.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
    }

    /** Adds a Google account to the phone, with the tokens its services hand out. */
    public void addGoogleAccount(String name, String readerToken, String financeToken) {
        Account account = new Account(name, "com.google");
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        accounts.addAuthenticator("com.google");
        accounts.addAccount(account);
        AccountManager.get(app).setAuthToken(account, "reader", readerToken);
        AccountManager.get(app).setAuthToken(account, "finance", financeToken);
    }

    /** Installs an app whose activity answers MAIN in the given category (launcher or home). */
    public ComponentName installApp(String packageName, String label, String category) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(category);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);
        return new ComponentName(packageName, info.activityInfo.name);
    }

    /**
     * Arguments alternate between a column name and its value. Every value is stored as its
     * String.valueOf text, so 3 becomes "3" and null becomes "null". An odd count fails on the
     * last name.
     */
    public Uri insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return app.getContentResolver().insert(uri, values);
    }

    public <T extends Activity> ActivityController<T> start(Class<T> activityClass) throws Exception {
        // setup() takes the activity through create, start and resume. The pump then handles what
        // those steps started or scheduled.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        pump();
        return controller;
    }

    /** Lets the app run for a while: intents, due alarms, the database writer and the main looper. */
    public void pump() throws Exception {
        // Each of the 20 rounds lets later steps pick up what earlier ones caused, such as an
        // intent that sets an alarm. The 40 ms sleeps give other threads about 800 ms in all.
        for (int i = 0; i < 20; i++) {
            deliverStartedServices();
            fireDueAlarms();
            TestSupport.drainWriter();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /** Lets the app run for the given time, so that alarms come due as on a phone. */
    public void runFor(long millis) throws Exception {
        // Only whole pumps are run, so this can overrun by up to one pump. A zero or negative time
        // runs none.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
        }
    }

    /**
     * Drains the queue of started intents and hands each one meant for GroupUpdateService to the
     * single shared instance.
     */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService intents here too; Android only binds those.
            boolean bind = intent.getAction() == null && intent.getExtras() == null;
            // Intents for any other component are dropped.
            if (!bind && GroupUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStart(intent, ++startId);
            }
        }
    }

    /** Sends every alarm whose time has come, as the alarm manager would. */
    public void fireDueAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The loop walks a copy because a fired alarm can set or cancel alarms. Alarms set during
        // the loop wait for the next round.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
            // Due time is judged by the wall clock, and an alarm set for exactly now counts as
            // due.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        // Idling the main looper lets the broadcasts sent by the fired alarms be handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the item to the right, as a finger would. */
    public void swipe(View item) throws Exception {
        // Touches run from x 10 to 320 at 10 ms steps: DOWN at 10, MOVE at 60, 150 and 250, UP at
        // 320. That is 310 px to the right in 40 ms.
        touch(item, 10, 60, 150, 250, 320);
    }

    /** Taps the view. */
    public void tap(View view) throws Exception {
        // Two equal points give a DOWN and an UP with no move between them.
        touch(view, 10, 10);
    }

    /**
     * The first x is a DOWN, the last an UP and any between are MOVEs, all at y 20 in view
     * coordinates and 10 ms apart. A single x sends only a DOWN.
     */
    private void touch(View view, int... xs) throws Exception {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 20, 0));
        }
        pump();
    }

    /** Fires, as if its time had come, each alarm whose intent has this action or data. */
    public void fireAlarm(String actionOrData) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
            // Alarms match on their saved intent's action or data string and fire whatever their
            // trigger time. Several can fire at once, and no match fires none.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (actionOrData.equals(intent.getAction()) || actionOrData.equals(intent.getDataString())) {
                alarms.fireAlarm(alarm);
            }
        }
        pump();
    }

    /** Installs the stand-in plug-in: its provider, its receiver, and its package's entries. */
    public void installPlugin() {
        // The resolver entry lets queries reach the provider. The package manager entries let the
        // plug-in be found by its authority and by its receiver's action.
        Robolectric.setupContentProvider(NotesPlugin.Provider.class, NotesPlugin.AUTHORITY);
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = NotesPlugin.AUTHORITY;
        provider.packageName = NotesPlugin.PACKAGE;
        provider.name = NotesPlugin.Provider.class.getName();
        provider.applicationInfo = new android.content.pm.ApplicationInfo();
        provider.applicationInfo.packageName = NotesPlugin.PACKAGE;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        ComponentName receiver = new ComponentName(NotesPlugin.PACKAGE, NotesPlugin.class.getName());
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new android.content.IntentFilter(Constants.INTENT_ACTION_PLUGIN_MARK_READ));
        android.content.IntentFilter filter = new android.content.IntentFilter(Constants.INTENT_ACTION_DISCOVER_PLUGINS);
        filter.addAction(Constants.INTENT_ACTION_PLUGIN_MARK_READ);
        // It is this runtime registration that delivers discovery and mark-read broadcasts to a
        // NotesPlugin instance.
        app.registerReceiver(new NotesPlugin(), filter);
    }

    /** Removes the stand-in plug-in's provider, as uninstalling its app would. */
    public void uninstallPlugin() {
        // Only the resolver entry goes. The package manager entries and the registered receiver
        // stay.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(NotesPlugin.AUTHORITY, null);
    }

    /** The ids of the type's unread items in the database, nearest to now first. */
    public List<String> ids(Class<? extends com.larvalabs.slidescreen.info.InfoData> type) {
        List<String> ids = new ArrayList<String>();
        // The ids keep the order the database returns them in.
        for (Object data : service.getDatabase().getDataForType(type.getName())) {
            ids.add(((com.larvalabs.slidescreen.info.InfoData) data).id);
        }
        return ids;
    }

    /** Opens the settings, at the given group's screen or (null) at the top. */
    public com.larvalabs.slidescreen.preference.PreferencesActivity openSettings(String group) throws Exception {
        Intent intent = new Intent(app, com.larvalabs.slidescreen.preference.PreferencesActivity.class);
        if (group != null) {
            intent.putExtra(com.larvalabs.slidescreen.preference.PreferencesActivity.SETTING_GROUP_KEY, group);
        }
        com.larvalabs.slidescreen.preference.PreferencesActivity settings =
                Robolectric.buildActivity(com.larvalabs.slidescreen.preference.PreferencesActivity.class, intent).setup().get();
        pump();
        return settings;
    }

    /** The groups that show in the segment, in their order, each with its items' ids. */
    public static List<String> describe(Segment segment) {
        List<String> lines = new ArrayList<String>();
        for (GroupView group : segment.getAllGroups()) {
            // Groups whose service is off are left out, so an index into the result counts only
            // enabled groups. Each line reads "Name: id id".
            if (group.isServiceEnabled()) {
                StringBuilder line = new StringBuilder(group.getName()).append(":");
                for (Object item : group.getItems()) {
                    line.append(' ').append(((com.larvalabs.slidescreen.item.ItemView) item).getItemId());
                }
                lines.add(line.toString());
            }
        }
        return lines;
    }

    public static Object field(Object target, String name) throws Exception {
        // The search walks up from the runtime class, so private fields of superclasses are found.
        // On a shadowed name, the most derived class's field wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // A primitive field comes back boxed, for example an int as Integer.
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
