/*
 * Abstract base for one type of info item. It keeps the type's repeating update alarm in step with
 * its group state, reads the type's settings from preference keys prefixed with the type id, and
 * builds the type's settings screen. runUpdate clears the item, skip and delete buffers and then
 * runs the subclass's updateItems on a worker thread with a ten-minute limit. During that run the
 * subclass fills the buffers through addItem, removeItem and skipItem. The caller then passes the
 * returned copy to runDatabaseUpdate, which sends it to Database along with the delete and skip
 * sets.
 */
package com.larvalabs.slidescreen.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.larvalabs.larvalibs.googleauth.AccountInfo;
import com.larvalabs.larvalibs.googleauth.AccountUtils;
import com.larvalabs.slidescreen.AppPickerActivity;
import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.exception.NeedRescheduleException;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.receiver.SystemAlarmReceiver;
import com.larvalabs.slidescreen.util.ConfirmCancelPreference;
import com.larvalabs.slidescreen.util.StackTraceUtil;
import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Handles the lifecycle of a particular type info.
 */
public abstract class DataService<T extends InfoData> {

    /**
     * Suffix for the status entry written by setStatusInfo, so a failed update's stack trace lands
     * under "SimpleName:LastError".
     */
    private static final String KEY_LAST_ERROR = "LastError";
    private Database database;
    private String typeID;
    private Context context;
    private UpdateFrequency defaultUpdateFrequency;
    private boolean localService;
    private int maxItems;
    private String name;
    /**
     * Passed unchanged to Database.updateData on every write.
     */
    private boolean replaceMode;
    /**
     * Filled by addItem while updateItems runs; runUpdate empties it first and returns a copy.
     */
    private ArrayList<T> items = new ArrayList<T>();
    /**
     * Ids queued by removeItem; being a set, repeated removals of one id collapse to one entry.
     */
    private HashSet<String> itemsToDelete = new HashSet<String>();
    /**
     * Passed to updateData with each write and cleared right after it.
     */
    private HashSet<T> skipItems = new HashSet<T>();
    /**
     * Construction time; the status text's average interval between runs is measured from it.
     */
    private long startupTime;
    /**
     * Both counters only grow; their sum is the divisor of the average in runUpdate and the test
     * in isFirstUpdateRun.
     */
    private int totalFailedUpdatesRun;
    private int totalSuccessfulUpdatesRun;
    private long lastUpdateTime;
    private boolean overwriteMode = false;

    /**
     * Setting names are suffixes; getPreferenceKey joins them to the type id, e.g.
     * "<typeID>_updateFreq".
     */
    public static final String SETTING_SHORTCUT_OVERRIDE = "shortcutOverride";
    public static final String SETTING_UPDATE_FREQ = "updateFreq";

    private static final String SETTING_SELECTED_GOOGLE_ACCOUNT = "selectedGoogleAccount";

    /**
     * Starts disabled, so the first setEnabled with any other state schedules the alarm.
     */
    private int groupState = Constants.GROUP_STATE_DISABLED;

    /**
     * Each constant pairs an interval in milliseconds with a label. getEntries and getValues walk
     * values() in declaration order, so index i of both arrays names the same constant, as a
     * ListPreference needs.
     */
    public static enum UpdateFrequency {
        MIN2(1000 * 60 * 2, "Every 2 Minutes"),
        MIN5(1000 * 60 * 5, "Every 5 Minutes"),
        MIN15(15 * 60 * 1000, "Every 15 Minutes"),
        MIN30(30 * 60 * 1000, "Every 30 Minutes"),
        HOUR(60 * 60 * 1000, "Every Hour"),
        HOUR2(2 * 60 * 60 * 1000, "Every 2 Hours"),
        HOUR3(3 * 60 * 60 * 1000, "Every 3 Hours"),
        /**
         * Computed in int: the largest, DAY = 86,400,000 ms, stays well below the int limit before
         * widening to long.
         */
        HOUR12(12 * 60 * 60 * 1000, "Every 12 Hours"),
        DAY(24 * 60 * 60 * 1000, "Once a Day");

        private long updateMillis;
        private String description;

        private UpdateFrequency(long updateMillis, String desc) {
            this.updateMillis = updateMillis;
            this.description = desc;
        }

        public long getUpdateMillis() {
            return updateMillis;
        }

        public String getDescription() {
            return description;
        }

        public static CharSequence[] getEntries() {
            ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
            for (UpdateFrequency updateFrequency : UpdateFrequency.values()) {
                entries.add(updateFrequency.getDescription());
            }
            return entries.toArray(new CharSequence[]{});
        }

        /**
         * Values are the millisecond counts as decimal strings, e.g. HOUR gives "3600000";
         * getUpdateFrequency parses the stored string and matches it back to a constant.
         */
        public static CharSequence[] getValues() {
            ArrayList<CharSequence> values = new ArrayList<CharSequence>();
            for (UpdateFrequency updateFrequency : UpdateFrequency.values()) {
                values.add("" + updateFrequency.getUpdateMillis());
            }
            return values.toArray(new CharSequence[]{});
        }

    }

    /**
     * Subclasses return true to get the account selector in getPreferences.
     */
    public boolean needsGoogleAccountSelectorSetting() {
        return false;
    }

    public String[] getGoogleAccounts() {
        return database.getGoogleAccounts();
    }

    /**
     * Null when the database reports no accounts; otherwise the stored per-type choice, falling
     * back to the first account.
     */
    public String getSelectedGoogleAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return getGoogleAccounts() != null && getGoogleAccounts().length > 0 ?
                prefs.getString(getPreferenceKey(SETTING_SELECTED_GOOGLE_ACCOUNT), getGoogleAccounts()[0]) : null;
    }

    public String getGoogleTokenForSelectedAccount(final AccountUtils.TokenType serviceType) {
        return getGoogleToken(serviceType, getSelectedGoogleAccount());
    }

    /**
     * Null when AccountUtils has no stored info for that account and token type.
     */
    public String getGoogleToken(final AccountUtils.TokenType serviceType, String accountName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        AccountInfo accountInfo = AccountUtils.getAccountInfo(preferences, serviceType, accountName);
        return accountInfo != null ? accountInfo.getToken() : null;
    }

    /**
     * The PendingIntent is matched by the intent's action, data and component, so cancelling first
     * replaces any alarm already set for this same intent instead of adding a second one.
     */
    private static void scheduleAlarm(Context context, long frequencyMillis, long delayMillis, Intent intent) {
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // First trigger is now plus the delay; the delay is added as an int count of milliseconds.
        calendar.add(Calendar.MILLISECOND, (int) delayMillis);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        am.cancel(sender);
        // RTC_WAKEUP wakes the device at the first trigger, then the alarm repeats every
        // frequencyMillis.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), frequencyMillis, sender);
    }

    /**
     * Builds a PendingIntent equal to the scheduled one, which is what lets cancel find it.
     */
    private static void cancelAlarm(Context context, Intent intent) {
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public DataService(Database database, boolean replaceMode, Class type, Context context, UpdateFrequency defaultUpdateFreq, boolean localService, int maxItems, String name) {
        // The type id becomes the class's fully qualified name.
        this(database, replaceMode, type.getName(), context, defaultUpdateFreq, localService, maxItems, name);
    }

    public DataService(Database database, boolean replaceMode, String type, Context context, UpdateFrequency defaultUpdateFreq, boolean localService, int maxItems, String name) {
        this.database = database;
        this.replaceMode = replaceMode;
        this.typeID = type;
        this.context = context;
        this.defaultUpdateFrequency = defaultUpdateFreq;
        this.localService = localService;
        this.maxItems = maxItems;
        this.name = name;

        this.startupTime = System.currentTimeMillis();
    }

    /**
     * Alarms change only on a transition across the disabled state: enabling from disabled
     * schedules, disabling from any other state cancels, and other changes just store the state.
     */
    public void setEnabled(int newState) {
        if (newState != Constants.GROUP_STATE_DISABLED) {
            if (groupState == Constants.GROUP_STATE_DISABLED) {
                // was disabled and now enabled
                scheduleUpdates(database, typeID, context);
            }
        } else {
            // disabled
            if (groupState != Constants.GROUP_STATE_DISABLED) {
                cancelUpdates(typeID, context);
            }
        }
        // Stored only after the alarm decision, which compares against the old state; e.g. a
        // change from one enabled state to another stores the new value and leaves alarms
        // untouched.
        groupState = newState;
    }

    /**
     * Cancels, then schedules, so a changed frequency takes effect at once; it does not check
     * isEnabled.
     */
    public void rescheduleUpdateAlarms() {
        Util.debug(Constants.TAG_SERVICE, "Rescheduling alarms for service " + typeID);
        cancelUpdates(typeID, context);
        scheduleUpdates(database, typeID, context);
    }

    public boolean isEnabled() {
        return groupState != Constants.GROUP_STATE_DISABLED;
    }

    public int getMaxItems() {
        return maxItems;
    }

    protected boolean isReplaceMode() {
        return replaceMode;
    }

    protected void setReplaceMode(boolean replaceMode) {
        this.replaceMode = replaceMode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The first alarm fires at the last run time plus the interval, but no sooner than 10 s from
     * now. E.g. a run 20 min ago with a 15 min interval is overdue, so the alarm fires in 10 s; a
     * run 5 min ago with HOUR fires in 55 min.
     */
    private void scheduleUpdates(Database database, String type, Context context) {
        DataService.UpdateFrequency groupUpdateFrequency = getUpdateFrequency();
        long lastRunTime = database.getLastRuntimeForType(type);
        long nextScheduledUpdate = lastRunTime + groupUpdateFrequency.getUpdateMillis();
        long now = System.currentTimeMillis();
        long alarmTime = Math.max(now + 10 * 1000, nextScheduledUpdate);
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.setAction(Constants.INTENT_ACTION_GROUP_UPDATE);
        // Putting the type in the data URI makes each type's intent distinct, so alarms for
        // different types do not replace one another.
        intent.setData(Uri.parse("content://" + type));
        intent.putExtra(Constants.EXTRA_GROUP_TYPEID, type);

        Util.debug("Scheduling alarm for " + type + " to start " + ((alarmTime - now) / 1000) + " seconds from now, and then repeat every " + (groupUpdateFrequency.getUpdateMillis() / 1000) + " seconds.");

        scheduleAlarm(context, groupUpdateFrequency.getUpdateMillis(), alarmTime - now, intent);
    }

    /**
     * Must build the same action, data and component as scheduleUpdates, or cancel will miss the
     * alarm.
     */
    private void cancelUpdates(String type, Context context) {
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.setAction(Constants.INTENT_ACTION_GROUP_UPDATE);
        intent.setData(Uri.parse("content://" + type));
        intent.putExtra(Constants.EXTRA_GROUP_TYPEID, type);
        cancelAlarm(context, intent);
    }

    /**
     * The stored string must equal one constant's millisecond count exactly; a missing or
     * unmatched value falls to the default, and a non-numeric value throws from parseLong.
     */
    public UpdateFrequency getUpdateFrequency() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String updateFreqSetting = preferences.getString(getUpdateFrequencyPreferenceKey(), null);
        if (updateFreqSetting != null) {
            Util.debug(Constants.TAG_SERVICE, getClass().getName() + " update frequency from settings: " + updateFreqSetting);
            long updateFreq = Long.parseLong(updateFreqSetting);
            for (UpdateFrequency frequency : DataService.UpdateFrequency.values()) {
                if (frequency.getUpdateMillis() == updateFreq) {
                    Util.debug(Constants.TAG_SERVICE, "Found update frequency for " + getClass().getName() + ": " + frequency.getDescription());
                    return frequency;
                }
            }
        }
        Util.debug(Constants.TAG_SERVICE, "Couldn't find update frequency in settings, using default.");
        return defaultUpdateFrequency;
    }

    public String getUpdateFrequencyPreferenceKey() {
        return getPreferenceKey(SETTING_UPDATE_FREQ);
    }

    public List<T> runUpdate() throws NeedRescheduleException {

        Util.debug(Constants.TAG_SERVICE, "THREAD: " + Thread.currentThread().getName());


        // Set before the work, so the status text reports when this run started.
        lastUpdateTime = System.currentTimeMillis();

        // Each run starts from empty buffers, so the result holds only this run's items and
        // deletions.
        items.clear();
        skipItems.clear();
        itemsToDelete.clear();


        long startTime = System.currentTimeMillis();
        try {
            // Running updateItems through an executor lets get bound the wait to ten minutes.
            FutureTask updateTask = new FutureTask(new Callable() {
                public Object call() throws Exception {
                    updateItems();
                    return null;
                }
            });
            ExecutorService es = Executors.newSingleThreadExecutor();
            es.submit(updateTask);

            try {
                // A timeout throws TimeoutException, which the general catch below counts as a
                // failure; runUpdate then returns null.
                updateTask.get(10 * 60, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                Log.e(Constants.TAG_BASE, "Exception returned as cause of failure from FutureTask: " + e.getMessage(), e);
                // A reschedule request goes on to the caller as itself.
                if (e.getCause() instanceof NeedRescheduleException) {
                    throw (NeedRescheduleException) e.getCause();
                }
                // Any other cause is wrapped so the outer catch counts and records it.
                throw new Exception(e.getCause());
            } finally {
                // On success, failure or timeout alike the executor is shut down and its worker
                // interrupted.
                es.shutdownNow();
            }

            totalSuccessfulUpdatesRun++;
            Log.i(Constants.TAG_SERVICE, "Update for group " + getClass().getSimpleName() + " successful, now have " + items.size() + " items.");
            // A copy, so clearing items on the next run does not change the list handed to the
            // caller.
            return new ArrayList<T>(items);
        } catch (NeedRescheduleException nre) {
            // A reschedule request counts as a failure but records no last error, and is rethrown.
            totalFailedUpdatesRun++;
            throw nre;
        } catch (Exception e) {
            totalFailedUpdatesRun++;
            setStatusInfo(KEY_LAST_ERROR, StackTraceUtil.getStackTrace(e));
            Log.e(Constants.TAG_SERVICE, "Unable to run update for group.", e);
        } finally {
            // Runs on every path, including the rethrow; timing and status are filed under the
            // class's simple name.
            final String statKey = getClass().getSimpleName();
            final long duration = System.currentTimeMillis() - startTime;
            SystemStatus.setRuntime(statKey, duration);

            SimpleDateFormat sdf = new SimpleDateFormat();
            String systemStatus = "Started at " + sdf.format(new Date(startupTime)) + ". ";
            systemStatus += "Last update at " + sdf.format(new Date(lastUpdateTime)) + ". ";
            systemStatus += totalSuccessfulUpdatesRun + " successful updates run, " + totalFailedUpdatesRun + " total failed updates. ";
            // Whole minutes from construction to this run, divided by all runs so far; e.g. 90 min
            // after start with 3 runs gives 30.
            long runTimeInMins = (lastUpdateTime - startupTime) / 1000 / 60;
            long avgMinsBetweenRuns = runTimeInMins / (totalSuccessfulUpdatesRun + totalFailedUpdatesRun);
            systemStatus += "Averaging an update every " + avgMinsBetweenRuns + " mins.";
            SystemStatus.setStatus(statKey, systemStatus);
        }
        // Reached only after a recorded failure or timeout.
        return null;
    }

    protected void setStatusInfo(final String key, final String value) {
        SystemStatus.setStatus(getClass().getSimpleName() + ":" + key, value);
    }

    public boolean runDatabaseUpdate(List<T> itemsForDBUpdate) {
        // The delete and skip sets gathered during the last run go along with the given items;
        // skipItems is cleared afterwards and itemsToDelete is kept until the next runUpdate. The
        // items buffer is left alone: this runs on the writer thread, while the next run may
        // already be filling it, and runUpdate empties it before each run.
        boolean result = database.updateData(itemsForDBUpdate, itemsToDelete, skipItems, typeID, replaceMode);
        skipItems.clear();
        return result;
    }

    /**
     * Items without an id are dropped with an error log instead of being buffered.
     */
    public void addItem(T data) {
        if (data.id == null) {
            Log.e(Constants.TAG_SERVICE, "Rejecting data because ID was null.");
        } else {
            items.add(data);
        }
    }

    public void removeItem(String id) {
        itemsToDelete.add(id);
    }

    /**
     * Returns the live set, not a copy.
     */
    public HashSet<String> getItemsToDelete() {
        return itemsToDelete;
    }

    public void skipItem(T data) {
        skipItems.add(data);
    }

    /**
     * Runs on runUpdate's worker thread and reports results through addItem, removeItem and
     * skipItem; a NeedRescheduleException thrown here reaches runUpdate's caller.
     */
    protected abstract void updateItems() throws Exception;

    public Context getContext() {
        return context;
    }

    public String getTypeID() {
        return typeID;
    }

    /**
     * Null here; subclasses return the URI they read from.
     */
    public Uri getContentProviderUriToObserve() {
        return null;
    }

    /**
     * getPreferences builds a screen only when both this and the group key are non-null.
     */
    public String getPreferencesGroupName() {
        return null;
    }

    public String getPreferencesGroupKey() {
        return null;
    }

    /**
     * True until the first runUpdate has counted a success or a failure.
     */
    public boolean isFirstUpdateRun() {
        return totalFailedUpdatesRun + totalSuccessfulUpdatesRun == 0;
    }

    public boolean isLocalService() {
        return localService;
    }

    public void setLocalService(boolean localService) {
        this.localService = localService;
    }

    public boolean processPendingUpdate(List<T> items) throws Exception {
        return false;
    }

    public boolean exists(String id) {
        return database.hasData(id, typeID);
    }

    /**
     * Returns null when the group name or key is null. Otherwise the screen holds a reload entry,
     * the frequency list for non-local services, the account list when needed, a shortcut picker,
     * and then the subclass's entries.
     */
    public final PreferenceScreen getPreferences(PreferenceManager manager, final Activity prefActivity) {
        if (getPreferencesGroupName() != null && getPreferencesGroupKey() != null) {
            final SharedPreferences sharedPreferences = manager.getSharedPreferences();
            PreferenceScreen prefsGroup = manager.createPreferenceScreen(prefActivity);
            prefsGroup.setKey(getPreferencesGroupKey());
            prefsGroup.setTitle(getPreferencesGroupName());
            prefsGroup.setSummary("Set " + getPreferencesGroupName() + " preferences");

            // reload key
            final String reloadKey = getPreferenceKey("reloadGroup");
            ConfirmCancelPreference reloadPref = new ConfirmCancelPreference(prefActivity, null, "Reload Group", "This will load any new items for this group.") {
                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    if (positiveResult) {
                        Util.debug("Group reload requested.");
                        // Flips a flag under the type-scoped key, so every request is a change that
                        // the service's preference listener sees and answers with a reload.
                        sharedPreferences.edit().putBoolean(reloadKey, !sharedPreferences.getBoolean(reloadKey, false)).commit();
                        Toast toast = Toast.makeText(getContext(), "Reload scheduled.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            };
            reloadPref.setKey(reloadKey);
            reloadPref.setTitle("Reload Group");
            reloadPref.setSummary("Load any new items for this group.");
            prefsGroup.addPreference(reloadPref);

            // Local services get no frequency list. Its values come from getValues, so a chosen
            // entry parses back in getUpdateFrequency; the default is the service's default
            // interval.
            if (!localService) {
                ListPreference updateList = new ListPreference(prefActivity);
                updateList.setTitle("Update Frequency");
                updateList.setSummary("Set how often to update this group.");
                updateList.setEntries(DataService.UpdateFrequency.getEntries());
                updateList.setEntryValues(DataService.UpdateFrequency.getValues());
                updateList.setKey(getUpdateFrequencyPreferenceKey());
                updateList.setDefaultValue("" + defaultUpdateFrequency.getUpdateMillis());
                prefsGroup.addPreference(updateList);
            }

            // Shown only when the subclass asks for it and at least one account exists; it writes
            // the key getSelectedGoogleAccount reads.
            if (needsGoogleAccountSelectorSetting() && getGoogleAccounts() != null && getGoogleAccounts().length > 0) {
                ListPreference updateList = new ListPreference(prefActivity);
                updateList.setTitle("Select Google Account");
                updateList.setSummary("Select the system account to use for this group.");
                updateList.setEntries(getGoogleAccounts());
                updateList.setEntryValues(getGoogleAccounts());
                updateList.setKey(getPreferenceKey(SETTING_SELECTED_GOOGLE_ACCOUNT));
                updateList.setDefaultValue(getGoogleAccounts()[0]);
                prefsGroup.addPreference(updateList);
            }

            Preference selectHomePref = new Preference(prefActivity);
            selectHomePref.setTitle("Pick App for Shortcut");
            selectHomePref.setSummary("Select the an app to launch from the shortcut icon.");
            // Opens the app picker with this app's own package filtered out. The picker receives
            // the key "<typeID>_shortcutOverride" to store the choice under, and replies to the
            // preferences activity under APP_PICKER_REQUEST_CODE.
            selectHomePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getContext(), AppPickerActivity.class);
                    intent.putExtra(AppPickerActivity.EXTRA_SHOW_ITEM_TYPE, AppPickerActivity.TYPE_LAUNCHER);
                    intent.putExtra(AppPickerActivity.EXTRA_FILTER_PACKAGE_NAME, SlideScreen.class.getPackage().getName());
                    Util.debug("Filtering out items from package " + SlideScreen.class.getPackage().getName());
                    intent.putExtra(AppPickerActivity.EXTRA_PREF_KEY_PICKING_FOR, getPreferenceKey(SETTING_SHORTCUT_OVERRIDE));
                    prefActivity.startActivityForResult(intent, PreferencesActivity.APP_PICKER_REQUEST_CODE);
                    return false;
                }
            });
            prefsGroup.addPreference(selectHomePref);

            // Called last, so subclass entries appear after the common ones.
            addCustomPreferences(prefsGroup, manager, prefActivity);

            return prefsGroup;
        }

        return null;
    }

    /**
     * Static so other code can build keys without an instance; e.g. type "a.B" with "updateFreq"
     * gives "a.B_updateFreq".
     */
    public static String getPreferenceKeyForType(String typeID, String keyName) {
        return typeID + '_' + keyName;
    }

    public String getPreferenceKey(String keyName) {
        return getPreferenceKeyForType(typeID, keyName);
    }

    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager manager, final Context context) {
    }

    /**
     * Local services default to the top position, all others to the bottom.
     */
    public int getDefaultLocationConstant() {
        return isLocalService() ? Constants.GROUP_STATE_ENABLED_TOP : Constants.GROUP_STATE_ENABLED_BOTTOM;
    }
}
