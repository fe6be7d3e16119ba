/*
 * Keeps the app's data services in a map keyed by type ID and runs their updates off the main
 * thread. Requests arrive as start intents, preference changes or content-provider change events,
 * and each becomes a message on one of two background handlers, chosen by the service's local
 * flag. A handler message fetches and processes data on its own thread, then posts the database
 * writes to the shared writer handler so they run one after another. Only after a write does it
 * tell the attached listener to reload. The listener field also acts as the sign that the activity
 * is attached, which decides whether observed changes update now or wait in a queue.
 */
package com.larvalabs.slidescreen;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.larvalabs.larvalibs.googleauth.AccountUtils;
import com.larvalabs.slidescreen.exception.NeedRescheduleException;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.CalendarService;
import com.larvalabs.slidescreen.service.CallService;
import com.larvalabs.slidescreen.service.DataService;
import com.larvalabs.slidescreen.service.ExternalService;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.GmailService;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.service.SMSService;
import com.larvalabs.slidescreen.service.StockService;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.service.WeatherService;
import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs group updates on background handler threads, one for local services and one
 * for remote services.
 * <p/>
 * Database writes are posted to the database writer thread so they occur one at a
 * time on a single thread. The listener is null when the main activity is not active.
 * In that case, content observer change events are only queued, and the queued groups
 * are updated once the activity asks for it.
 */
public class GroupUpdateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Wake lock lets us specify that the phone should not go to sleep while this process is busy.
    private PowerManager.WakeLock wakeLock;

    // Handlers for my scheduled thread -- one for each type of service.
    private UpdateHandler updateHandlerLocal;
    /**
     * Receives update messages for services whose isLocalService() is false, so a slow remote
     * fetch never delays a local update queued on updateHandlerLocal, and the reverse.
     */
    private UpdateHandler updateHandlerRemote;

    // Wake lock tag
    public static final String LOCK_NAME_LOCAL = "com.larvalabs.Homescreen.Local";

    // Map of data types to service descriptions.
    private Map<String, DataService> dataToServiceMap = Collections.synchronizedMap(new HashMap<String, DataService>());

    // Database connection
    private Database database;

    // Binder handed out to clients binding to this service.
    private final IBinder binder = new LocalBinder();

    // The listener, an activity, that receives notifications.
    private GroupUpdateServiceListener listener;

    /**
     * Kept as a field so onDestroy can hand the same instance back to TelephonyManager.listen with
     * LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Stored because the voicemail callback needs its type ID to tell the listener which group to
     * reload.
     */
    private CallService callService;

    private GmailService gmailService;

    /**
     * Stored so getActiveGroups can remove this exact instance from the list it returns.
     */
    private WeatherService weatherService;

    private GoogleReaderService googleReaderService;

    /**
     * Holds every observer registered with the content resolver so each can be unregistered later.
     * It covers only the observedServices entries whose service supplied a non-null URI.
     */
    private ArrayList<GroupContentObserver> contentObservers = new ArrayList<GroupContentObserver>();

    // List of group keys that we have registered content observers for.
    private HashSet<String> observedServices = new HashSet<String>();

    // List of local groups (observed via content observers) that should be updated on resume of activity.
    HashSet<String> localGroupsNeedingUpdate = new HashSet<String>();

    // A pending service that needs to indicate a loading status on activity load. (This is a hack)
    private String remoteGroupInProgress;

    /**
     * Handed to the listener in setListener whenever both are non-null.
     */
    private MedialetsAds ads;

    public GroupUpdateService() {
        Util.debug(Constants.TAG_LIFECYCLE, "GroupUpdateService constructor");
    }

    /**
     * Initialize a scheduled thread to execute updates in, return quickly from this
     * method to not hold up the UI thread.
     */
    public void onCreate() {
        super.onCreate();

        Util.debug(Constants.TAG_LIFECYCLE, "GroupUpdateSerivce onCreate");

        // Create a partial wake lock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the screen is off. Wake locks are
        // reference counted by default, so each acquire in onStart, the update handlers and the
        // writer runnables must be matched by its own release, as their finally blocks do.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_LOCAL);

        // Obtained before any service is built, because every service constructor receives it.
        database = Database.getDatabase(this);

        // Create and start up my thread for handling updates -- one for local service updates and one for remote
        HandlerThread updateThreadLocal = new HandlerThread("Update Service Thread: Local");
        // Both handler threads must be running before the first addToServiceMap call, because
        // addObserver binds each content observer to one of these handlers.
        updateThreadLocal.start();
        updateHandlerLocal = new UpdateHandler(updateThreadLocal.getLooper());
        // Try to make the processing threads run at a fairly low priority
        android.os.Process.setThreadPriority(updateThreadLocal.getThreadId(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Same setup for remote services: the thread is started first so its looper and thread ID
        // exist, then it is lowered to background priority.
        HandlerThread updateThreadRemote = new HandlerThread("Update Service Thread: Remote");
        updateThreadRemote.start();
        updateHandlerRemote = new UpdateHandler(updateThreadRemote.getLooper());
        // Try to make the processing threads run at a fairly low priority
        android.os.Process.setThreadPriority(updateThreadRemote.getThreadId(), android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Add services to the map.
        CalendarService calendarService = new CalendarService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        // Passing true asks addObserver to register a content observer, which happens only if the
        // service supplies a URI to observe.
        addToServiceMap(calendarService, true);

        callService = new CallService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        addToServiceMap(callService, true);

        // Watches the voicemail indicator and hands the flag write to the writer handler, so it
        // joins the same single-threaded queue as the update results.
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onMessageWaitingIndicatorChanged(final boolean voiceMailSet) {
                Util.debug(Constants.TAG_SERVICE, "HAS VOICEMAIL: " + voiceMailSet);
                // The try covers only building and posting the runnable. A failure inside
                // setVoicemail happens later on the writer thread and is not caught here.
                try {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            database.setVoicemail(voiceMailSet);
                            // A row that exists gets its flag from a write queued behind this job,
                            // so the listener is told from a job queued after that write.
                            Database.getWriterHandler().post(new Runnable() {
                                public void run() {
                                    notifyListener(callService.getTypeID());
                                }
                            });
                        }
                    };
                    Database.getWriterHandler().post(runnable);
                } catch (Exception e) {
                    Log.e(Constants.TAG_BASE, "Had a problem when setting the voicemail flag: " + e.getMessage(), e);
                }
            }

        };
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registration starts the indicator callbacks; onDestroy stops them with LISTEN_NONE.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR);

        gmailService = new GmailService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        addToServiceMap(gmailService, true);

        googleReaderService = new GoogleReaderService(database, this, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        // Passing false registers no content observer, so this service is refreshed through
        // explicit update requests rather than provider change events.
        addToServiceMap(googleReaderService, false);

        SMSService smsService = new SMSService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        addToServiceMap(smsService, true);

        // Add list of default tickers to monitor.
        ArrayList<String> tickers = new ArrayList<String>();
        // Default symbol list handed to the stock service when it is constructed.
        tickers.add("GOOG");
        tickers.add("AAPL");
        tickers.add("MSFT");
        tickers.add("SDS");
        tickers.add("RIMM");
        tickers.add("NOK");
        tickers.add("MOT");
        tickers.add("ORCL");
        tickers.add("FORD");
        tickers.add("GE");
        tickers.add(".GSPC");
        tickers.add(".DJI");

        StockService stockService = new StockService(database, this, tickers, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        addToServiceMap(stockService, false);

        TwitterService twitterService = new TwitterService(database, this, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        addToServiceMap(twitterService, false);

        FacebookService facebookService = new FacebookService(database, this, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        addToServiceMap(facebookService, false);

        // Gets its own default update frequency. It is added to the map like the others but is
        // left out of getActiveGroups.
        weatherService = new WeatherService(database, this, Constants.UPDATE_FREQ_WEATHER_DEFAULT);
        addToServiceMap(weatherService, false);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before startServicesIfEnabled runs. Any default value that call commits
        // therefore also reaches onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Set the enabled state of all services.
        startServicesIfEnabled(preferences);

        // Constructed only for what its constructor does with this service; no reference to it is
        // kept here.
        new CleanupScheduler(this);


    }

    /**
     * Registers a plugin-provided service under typeID, with a content observer, and queues a
     * first full update at once. put replaces any service already mapped to that ID. Rerunning
     * startServicesIfEnabled then writes a default enabled state for the new key if none is
     * stored. It also reapplies the stored state to every service.
     */
    public void addExternalService(String typeID, String name, Intent prefsIntent) {
        Util.debug(Constants.TAG_SERVICE, "Adding new external service to GUS with type " + typeID);
        ExternalService externalService = new ExternalService(database, this, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT,
                typeID, name,
                prefsIntent);
        addToServiceMap(externalService, true);
        // Scheduling after insertion matters: scheduleUpdateForGroup looks the ID up in the map
        // and only logs an error if it isn't there yet.
        scheduleUpdateForGroup(typeID, false, null);

        // Write initial preference value
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        startServicesIfEnabled(preferences);
    }

    /**
     * Applies each service's stored enabled state, writing a default first when the key is
     * missing. A local service gets GROUP_STATE_ENABLED_TOP and any other gets
     * GROUP_STATE_ENABLED_BOTTOM. The value is stored as a string because getIntValueForStringPref
     * parses strings back to int.
     */
    private void startServicesIfEnabled(SharedPreferences preferences) {
        Util.debug("GUS", "Start Services if Enabled...");
        for (DataService dataService : dataToServiceMap.values()) {
            String key = PreferencesActivity.getServiceKey(dataService.getTypeID());
            // The commit is synchronous, so the value read two lines below is the default just
            // written.
            if (!preferences.contains(key)) {
                preferences.edit().putString(key, "" + (dataService.isLocalService() ? Constants.GROUP_STATE_ENABLED_TOP : Constants.GROUP_STATE_ENABLED_BOTTOM)).commit();
            }
            try {
                int prefVal = Util.getIntValueForStringPref(preferences, key, Constants.GROUP_STATE_ENABLED_BOTTOM);
                dataService.setEnabled(prefVal);
            } catch (Exception e) {
                // Old config or something, reset.
                Util.removePreference(preferences, key);
                // When the stored value can't be read, the key is removed and the service falls
                // back to the bottom state. The next call to this method then writes a fresh
                // default for that key.
                dataService.setEnabled(Constants.GROUP_STATE_ENABLED_BOTTOM);
            }
        }
    }

    /**
     * Add a data service to the various tracking structs.
     *
     * @param group           The group to add.
     * @param registerContent If true, register content observer.
     */
    private void addToServiceMap(DataService group, boolean registerContent) {
        Util.debug("Adding service " + group.getTypeID());
        // put overwrites an earlier service with the same type ID; the observer step below is
        // skipped if that ID is already observed.
        dataToServiceMap.put(group.getTypeID(), group);
        if (registerContent) {
            addObserver(group);
        }
    }

    private void removeFromServiceMap(String externalServiceTypeID) {
        dataToServiceMap.remove(externalServiceTypeID);
        unregisterObserver(externalServiceTypeID);
    }

    /**
     * Add a content observer for the specified DataService to the map.
     */
    private void addObserver(DataService group) {
        String groupName = group.getTypeID();
        // The ID is recorded even when the URI turns out to be null, so a service without a URI is
        // never tried again here.
        if (!observedServices.contains(groupName)) {
            observedServices.add(groupName);
            Uri contentProviderUri = group.getContentProviderUriToObserve();
            if (contentProviderUri != null) {
                // Register content observer
                ContentResolver contentResolver = getContentResolver();
                GroupContentObserver contentObserver;
                // Each observer is bound to the handler its group's updates use, so its onChange
                // runs on that same thread.
                if (group.isLocalService()) {
                    contentObserver = new GroupContentObserver(group, this, updateHandlerLocal);
                } else {
                    contentObserver = new GroupContentObserver(group, this, updateHandlerRemote);
                }
                contentObservers.add(contentObserver);
                // notifyForDescendants is true, so changes under any URI nested below this one
                // also trigger the observer.
                contentResolver.registerContentObserver(contentProviderUri, true, contentObserver);
                Util.debug(Constants.TAG_SERVICE, "Registered listener for " + contentProviderUri.toString());
            }
        } else {
            Util.debug(Constants.TAG_SERVICE, "Listener already registered: " + groupName);
        }
    }

    private void unregisterObserver(String externalServiceTypeID) {
        // Only the first observer whose group matches is unregistered. The method returns right
        // after removing it from the list, so the loop never continues over the changed list.
        if (observedServices.contains(externalServiceTypeID)) {
            observedServices.remove(externalServiceTypeID);
            for (GroupContentObserver contentObserver : contentObservers) {
                if (contentObserver.group.getTypeID().equals(externalServiceTypeID)) {
                    Util.debug("  Found content observer for group " + externalServiceTypeID);
                    // Unregister content observer
                    ContentResolver contentResolver = getContentResolver();
                    contentResolver.unregisterContentObserver(contentObserver);
                    contentObservers.remove(contentObserver);
                    return;
                }
            }
        }
    }

    /**
     * Remove all existing content observers.
     */
    private void unregisterAllObservers() {
        // Called from onDestroy. Clearing observedServices along with the list means a later
        // addObserver for any ID would register again.
        for (GroupContentObserver contentObserver : contentObservers) {
            // Unregister content observer
            ContentResolver contentResolver = getContentResolver();
            contentResolver.unregisterContentObserver(contentObserver);
        }
        contentObservers.clear();
        observedServices.clear();
    }

    /**
     * Let the listening activity, if any, know to reload all the groups.
     */
    private void notifyListenerForAll() {
        // With no attached activity, the reload is sent as a broadcast so receivers outside the
        // bound activity still learn of it.
        if (listener != null) {
            Util.debug(Constants.TAG_SERVICE, "Listener being told to reload all groups.");
            listener.reloadAllGroupsFromDatabase();
        } else {
            Util.debug(Constants.TAG_SERVICE, "Listener is null, broadcasting update intent.");
            Intent reloadIntent = new Intent(SlideScreen.ACTION_RELOAD_TOP_ITEMS);
            sendBroadcast(reloadIntent);
        }
    }

    /**
     * Let the listening activity, if any, know about an updated group.
     *
     * @param groupName The group name to inform the activity about.
     */
    private void notifyListener(String groupName) {
        // Unlike notifyListenerForAll, nothing is broadcast when no listener is attached; the
        // single-group notice is simply dropped.
        if (listener != null) {
            Util.debug(Constants.TAG_SERVICE, "Listener being told to reload group " + groupName);
            listener.reloadGroupFromDatabase(groupName);
        } else {
            Util.debug(Constants.TAG_SERVICE, "Listener is null, not notifying of update for group: " + groupName);
        }
    }

    /**
     * Each incoming request spawns processing here, this is where we get group ID to run update on.
     */
    @SuppressWarnings("deprecation")
    public void onStart(final Intent intent, int startId) {
        // Dispatches on the intent's action, and falls through to a plain group update when no
        // known action matches. The wake lock covers only this dispatch. The real work runs later
        // on the handler or writer threads, which take their own lock.
        Util.debug(Constants.TAG_LIFECYCLE, "GroupUpdateSerivce onStart");
        // A null intent is skipped, but super.onStart still runs below.
        if (intent == null) {
            Util.debug(Constants.TAG_SERVICE, "onStart intent was null, skipping onStart.");
        } else {
            try {
                wakeLock.acquire();
                String action = intent.getAction();

                if (Constants.INTENT_ACTION_GOOGLE_ACCOUNTS.equals(action)) {
                    String[] accountNames = intent.getExtras().getStringArray(Constants.EXTRA_GOOGLE_ACCOUNT);
                    database.setGoogleAccounts(accountNames);
                } else if (Constants.INTENT_ACTION_GOOGLE_LOGIN.equals(action)) {
                    String serviceName = intent.getExtras().getString(Constants.EXTRA_GOOGLE_SERVICE_NAME);
                    final String googleAccount = intent.getExtras().getString(Constants.EXTRA_GOOGLE_ACCOUNT);
                    boolean doGetAuthToken = true;
                    // A null service name means the intent names the general account rather than
                    // one service's login.
                    if (serviceName == null) {
                        if (googleAccount != null) {
                            Util.debug(Constants.TAG_SERVICE, "Setting general Google account to " + googleAccount);
                            database.setGoogleAccount(googleAccount);
                            // Without AccountUtils account support, tokens for the two listed
                            // service names are fetched on a plain thread because the helper
                            // blocks. Each result is only checked for presence in a log line.
                            // Clearing doGetAuthToken skips the token branch below.
                            if (!AccountUtils.hasAccountSupport()) {
                                doGetAuthToken = false;
                                new Thread(new Runnable() {
                                    public void run() {
                                        String[] serviceNames = new String[]{Constants.SERVICE_NAME_READER, Constants.SERVICE_NAME_FINANCE};
                                        for (int i = 0; i < serviceNames.length; i++) {
                                            String serviceName = serviceNames[i];
                                            try {
                                                Util.debug("ABOUT TO GET AUTH TOKEN from blocking helper for '" + googleAccount + "' and service '" + serviceName + "'...");
                                                final String idlistToken = GoogleLoginServiceBlockingHelper.getAuthToken(GroupUpdateService.this, googleAccount, serviceName);
                                                Util.debug("GOT AUTH TOKEN: " + (idlistToken != null ? "yes" : "none"));
                                            } catch (GoogleLoginServiceBlockingHelper.AuthenticationException e) {
                                                Util.debug("Couldn't authenticate for reader on 1.x.");
                                            } catch (GoogleLoginServiceNotFoundException e) {
                                                Util.debug("Couldn't find '" + Constants.SERVICE_NAME_READER + "' service on 1.x.");
                                            }
                                        }
                                    }
                                }).start();
                            }
                        } else {
                            Util.debug(Constants.TAG_SERVICE, "Not setting general Google account, it was null.");
                        }
                    }
                    if (doGetAuthToken) {
                        intent.getExtras().getString(Constants.EXTRA_GOOGLE_TOKEN);
                        Util.debug(Constants.TAG_SERVICE, "Update Service received Google login account " + googleAccount + " for service name " + serviceName);
                    }
                } else if (Constants.INTENT_ACTION_DATABASE_RESET.equals(action)) {
                    // After the reset, reloadAllGroups(true) first tells the listener to reload
                    // each group from the reset database. It then queues a full update for every
                    // service.
                    database.resetDatabase(this);
                    reloadAllGroups(true);
                } else if (Constants.INTENT_ACTION_ALL_LOCAL_GROUPS_UPDATE.equals(action)) {
                    Util.debug(Constants.TAG_SERVICE, "Scheduling updates for local services that had suppressed updates:");
                    // Drains the groups that content observers queued while no listener was
                    // attached. Locking the set keeps an observer on a handler thread from adding
                    // entries during the loop, and the set is cleared before the lock is released.
                    // For example, if two observed groups each changed three times in the
                    // background, the set holds two IDs and two updates are queued.
                    synchronized (localGroupsNeedingUpdate) {
                        for (String localGroup : localGroupsNeedingUpdate) {
                            scheduleUpdateForGroup(localGroup, false, null);
                            Util.debug(Constants.TAG_SERVICE, "  " + localGroup + " scheduled.");
                        }
                        localGroupsNeedingUpdate.clear();
                    }
                } else if (Constants.INTENT_ACTION_ADD_PLUGIN_TO_SERVICE.equals(action)) {
                    Util.debug(Constants.TAG_SERVICE, "Received onStart with group add request");
                    Bundle extras = intent.getExtras();
                    // The extras supply the plugin's type ID, display name and a preferences
                    // intent; see addExternalService.
                    addExternalService(extras.getString(Constants.EXTRA_EXTERNAL_GROUP_ID), extras.getString(Constants.EXTRA_EXTERNAL_GROUP_NAME), (Intent) extras.getParcelable(Constants.EXTRA_EXTERNAL_PREFS_INTENT));
                } else if (Constants.INTENT_ACTION_REMOVE_PLUGIN_SERVICE.equals(action)) {
                    Util.debug(Constants.TAG_SERVICE, "Received onStart with group remove request");
                    // Drops the service and its observer. Messages already queued for it still
                    // run, but handleMessage finds no group in the map, logs and skips the update.
                    removeFromServiceMap(intent.getExtras().getString(Constants.EXTRA_EXTERNAL_GROUP_ID));
                } else if (intent.getExtras().getString(Constants.EXTRA_DATABASE_CLEANUP_FLAG) != null) {
                    doDatabaseCleanup();
                } else {
                    // Not a pre-defined request type, so regular request to update a specific group
                    String dataTypeClassName = intent.getExtras().getString(Constants.EXTRA_GROUP_TYPEID);
                    boolean flagsOnly = intent.getExtras().getBoolean(Constants.EXTRA_UPDATE_FLAGSONLY);
                    String updateFlagsItemId = intent.getExtras().getString(Constants.EXTRA_ITEM_ID_FOR_PENDING_FLAGS);
                    Util.debug(Constants.TAG_SERVICE, "Running update for group: " + dataTypeClassName + ", flags only = " + flagsOnly + " limit flags to item id: " + updateFlagsItemId);
                    scheduleUpdateForGroup(dataTypeClassName, flagsOnly, updateFlagsItemId);
                }
            } finally {
                // Released in finally so an exception in any branch can't leave the reference
                // count raised.
                wakeLock.release();
            }
        }
        super.onStart(intent, startId);
    }

    /**
     * Starts doing cleanup of the database by posting a Runnable to the
     * database writer thread.
     */
    private void doDatabaseCleanup() {
        // The cleanup runs on the writer thread so it never overlaps with update writes. It holds
        // the map's lock while iterating, as Collections.synchronizedMap requires for iteration,
        // and trims each group to its getMaxItems() limit.
        Util.debug("Running DB clean-up on database writer handler.");
        Runnable runnable = new Runnable() {
            public void run() {
                SystemStatus.setStatus("CleanUp_Runtime", new Date().toString());
                synchronized (dataToServiceMap) {
                    for (DataService group : dataToServiceMap.values()) {
                        database.cleanUp(group.getTypeID(), group.getMaxItems());
                    }
                }
            }
        };
        Database.getWriterHandler().post(runnable);
    }

    /**
     * When full is true, each group's listener reload is requested before its update is queued, so
     * the display first reflects the database as it stands. Every service in the map then gets a
     * full update request.
     */
    private void reloadAllGroups(boolean full) {
        Iterator<DataService> groupIt = dataToServiceMap.values().iterator();
        while (groupIt.hasNext()) {
            DataService dataService = groupIt.next();
            String className = dataService.getTypeID();
            if (full) {
                notifyListener(className);
            }
            scheduleUpdateForGroup(className, false, null);
        }
    }

    /**
     * Chooses the local or remote handler from the service's flag and sends it a message. arg1 is
     * 1 for flags-only requests and 0 for full ones. An optional item ID goes in the message's
     * data bundle. An unknown type ID is logged as an error and nothing is sent.
     */
    private void scheduleUpdateForGroup(String dataTypeClassName, boolean flagsOnly, String updateFlagsItemId) {
        Util.debug("GUS", "Doing the actual scheduling for " + dataTypeClassName);
        Util.debug(Constants.TAG_SERVICE, "Update Service received update request for " + dataTypeClassName);
        DataService group = dataToServiceMap.get(dataTypeClassName);
        if (group != null) {
            UpdateHandler handler;
            if (group.isLocalService()) {
                handler = updateHandlerLocal;
            } else {
                handler = updateHandlerRemote;
            }
            // what is the type ID's hashCode, so hasMessages can find a request for the same group
            // still waiting in the queue. obj carries the ID itself for handleMessage.
            Message msg = Message.obtain(handler, dataTypeClassName.hashCode(), 0, 0, dataTypeClassName);
            msg.arg1 = flagsOnly ? 1 : 0;
            if (updateFlagsItemId != null) {
                msg.getData().putString(Constants.EXTRA_ITEM_ID_FOR_PENDING_FLAGS, updateFlagsItemId);
            }
            // Full requests are merged: if a message with this what is still queued, the new one
            // is not sent. For example, two full requests for one group arriving before the
            // handler runs yield one update. Flags-only requests are always sent, since each may
            // name a different item. Content observer messages use what 0, so this check never
            // counts them.
            if (handler.hasMessages(dataTypeClassName.hashCode()) && (!flagsOnly)) {
                Util.debug(Constants.TAG_SERVICE, "GroupUpdateService Already have update pending for group " + dataTypeClassName + ", not scheduling new one.");
            } else {
                Util.debug(Constants.TAG_SERVICE, "GroupUpdateService Scheduling update for group " + dataTypeClassName + ".");
                handler.sendMessage(msg);
            }
        } else {
            Log.e(Constants.TAG_SERVICE, "Couldn't find service class for data type: " + dataTypeClassName);
        }
    }


    public List<DataService> getActiveGroups() {
        // A new list built from the map's values, so callers may change it without touching the
        // map. Its order follows HashMap iteration and is not fixed.
        List<DataService> groups = new ArrayList<DataService>(dataToServiceMap.values());
        // Removes the weather service by identity, the same instance stored in the map during
        // onCreate.
        groups.remove(weatherService);
        return groups;
    }

    public String getGroupName(String dataTypeClassName) {
        Util.debug("Getting group name for " + dataTypeClassName);
        // Callers must pass a registered type ID, since the lookup result is used directly.
        DataService group = dataToServiceMap.get(dataTypeClassName);
        return group.getName();
    }

    public Database getDatabase() {
        return database;
    }

    public IBinder onBind(Intent intent) {
        Util.debug(Constants.TAG_LIFECYCLE, "GroupUpdateService onBind");
        // Every bind returns the same LocalBinder; see getService.
        return binder;
    }

    public void onDestroy() {
        Util.debug(Constants.TAG_SERVICE, "Update Service destroyed.");
        Util.debug(Constants.TAG_LIFECYCLE, "GroupUpdateService onDestroy");
        // Quitting the loopers ends both handler threads; messages still queued on them are
        // discarded without running.
        updateHandlerLocal.getLooper().quit();
        updateHandlerRemote.getLooper().quit();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Removed here because onCreate registered this service as a preference listener.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        // Unregisters every content observer so the resolver holds no references to this service
        // after it is destroyed.
        unregisterAllObservers();
        super.onDestroy();
    }

    /**
     * If the main activity wants to let Service know it would like to get updates about
     * group updates.
     */
    public void setListener(GroupUpdateServiceListener listener) {
        // Passing null marks the activity as gone, which makes content observers queue their
        // groups instead of updating. A newly attached listener is shown the loading indicator for
        // a remote update already running. The handler's own indicator call happened before this
        // listener was attached.
        this.listener = listener;
        if (remoteGroupInProgress != null) {
            if (listener != null) {
                listener.setGroupLoadingIndicator(remoteGroupInProgress, true);
            }
        }
        if (listener != null && (ads != null)) {
            listener.initializeAds(ads);
        }
    }

    /**
     * Returns the service object itself, so a client bound within the same process can call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public GroupUpdateService getService() {
            return GroupUpdateService.this;
        }
    }

    /**
     * With a null groupKey, each group's preference screen that is not null is added to root, and
     * root is returned. With a key, the first group whose preferences key matches returns its own
     * screen. If none matches, root is returned unchanged.
     */
    public PreferenceScreen getPreferences(PreferenceScreen root, PreferenceManager preferenceManager,
                                           PreferencesActivity preferenceActivity, String groupKey) {
        if (groupKey != null) {
            Util.debug(Constants.TAG_SERVICE, "Getting preferences for group " + groupKey);
        }
        for (DataService group : dataToServiceMap.values()) {
            if (groupKey == null) {
                Util.debug(Constants.TAG_SERVICE, "Preferences adding " + group.getPreferencesGroupName());
                PreferenceScreen groupPrefs = group.getPreferences(preferenceManager, preferenceActivity);
                if (groupPrefs != null) {
                    root.addPreference(groupPrefs);
                }
            } else {
                if (groupKey.equals(group.getPreferencesGroupKey())) {
                    Util.debug(Constants.TAG_SERVICE, "Found requested preference screen.");
                    return group.getPreferences(preferenceManager, preferenceActivity);
                }
            }
        }
        return root;
    }

    /**
     * Keys of the form group_suffix refer to one group's settings, and other keys may name a
     * service's enabled state. For example, "abc_x" gives endIndex 3 and group "abc". If that
     * equals the group's update-frequency key, its alarms are rescheduled; otherwise a full update
     * is queued.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A group preference changed: either reschedule its alarms or schedule a new update.
        int endIndex = key.indexOf("_");
        // endIndex > 0 requires an underscore that is not the first character. So "_x" and "abc"
        // both go to the service-state branch below.
        if (endIndex > 0) {
            String groupName = key.substring(0, endIndex);
            Util.debug(Constants.TAG_SERVICE, "Key changed: " + key);
            if (groupName != null) {
                Util.debug(Constants.TAG_SERVICE, "Group name is " + groupName);
                DataService group = dataToServiceMap.get(groupName);
                if (group != null && key.equals(group.getUpdateFrequencyPreferenceKey())) {
                    Util.debug(Constants.TAG_SERVICE, "Saw an update frequency preference change, rescheduling alarms for group " + groupName);
                    group.rescheduleUpdateAlarms();
                } else {
                    Util.debug(Constants.TAG_SERVICE, "Normal preference change detected, rescheduling alarms for group " + groupName);
                    // If the prefix names no registered service, scheduleUpdateForGroup only logs
                    // an error.
                    scheduleUpdateForGroup(groupName, false, null);
                }
            }
        } else {
            // A non-null result is used directly as a key into the service map. A null result
            // means the key belongs to no service.
            String type = PreferencesActivity.getServiceType(key);
            if (type != null) {
                DataService group = dataToServiceMap.get(type);
                int enabledState = Util.getIntValueForStringPref(sharedPreferences, key, Constants.GROUP_STATE_ENABLED_BOTTOM);
                Util.debug("GUS", "Setting service enabled to " + enabledState + " for service: " + type);
                // The new placement is parsed with the same bottom-state fallback that
                // startServicesIfEnabled uses.
                group.setEnabled(enabledState);
                // Every group is reloaded, or a broadcast is sent if no activity is attached, not
                // just the changed one.
                notifyListenerForAll();
            } else {
                Util.debug(Constants.TAG_SERVICE, "Unable to parse group name from changed setting, ignoring.");
            }
        }
    }

    /**
     * Inner class that allows us to watch for group content provider changes, then
     * schedule the needed update appropriately. Updates are rate limited to a few
     * executions within a time window.
     */
    private class GroupContentObserver extends ContentObserver {

        /**
         * A window opens at the first change accepted after the last window has expired, and lasts
         * this many milliseconds.
         */
        public static final long UPDATE_MIN_TIME_MILLIS = 15000;
        /**
         * Further updates allowed inside a window after the one that opened it, so at most three
         * run per window.
         */
        public static final long UPDATE_MAX_EXECS_IN_WINDOW = 2;

        /**
         * Starting at Long.MIN_VALUE puts the first change outside any window. Adding 15000 to it
         * stays negative and does not overflow.
         */
        private long windowStartTime = Long.MIN_VALUE;
        private int execsInWindow = 0;
        private DataService group;
        private GroupUpdateService service;
        private UpdateHandler updateHandler;

        /**
         * Create a content observer.  Pass in a DataService and its context for easy
         * scheduling of update times.
         */
        private GroupContentObserver(DataService group, GroupUpdateService service, UpdateHandler updateHandler) {
            // Passing the handler to super makes onChange run on that handler's thread, so the
            // window counters are only touched from that one thread.
            super(updateHandler);
            this.updateHandler = updateHandler;
            this.group = group;
            this.service = service;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Self notifications are delivered, but onChange ignores them.
            return true;
        }

        public void onChange(boolean selfChange) {
            String dataTypeName = group.getTypeID();
            if (!selfChange) {
                // With no activity attached, the group is only recorded. The
                // INTENT_ACTION_ALL_LOCAL_GROUPS_UPDATE request in onStart schedules it later.
                if (listener == null) {
                    Util.debug(Constants.TAG_SERVICE, "NOT RUNNING LOCAL UPDATE: Listener is null, so Activity is not in foreground, adding to list of groups to update when Activity resumes. (Currently in ContentObserver)");
                    synchronized (localGroupsNeedingUpdate) {
                        localGroupsNeedingUpdate.add(dataTypeName);
                    }
                } else {
                    Util.debug(Constants.TAG_SERVICE, "Group " + dataTypeName + " received notice of content provider update.");
                    // Traced with windowStartTime 0: a change at 5000 runs, execsInWindow 1; one
                    // at 8000 runs, execsInWindow 2; one at 10000 is refused. One at 15001 opens a
                    // new window and runs.
                    long currTime = System.currentTimeMillis();
                    Util.debug(Constants.TAG_SERVICE, "Current: " + currTime + ", Window Start: " + windowStartTime + ", Exec Count: " + execsInWindow);
                    boolean doupdate = false;
                    if (currTime > windowStartTime + UPDATE_MIN_TIME_MILLIS) {
                        doupdate = true;
                        execsInWindow = 0;
                        windowStartTime = currTime;
                    } else if (currTime < windowStartTime + UPDATE_MIN_TIME_MILLIS) {
                        if (execsInWindow < UPDATE_MAX_EXECS_IN_WINDOW) {
                            doupdate = true;
                            execsInWindow++;
                        }
                    }
                    if (doupdate) {
                        // what 0 and arg1 0 make this a full update. It is sent straight to the
                        // handler, so it is not merged with a request that scheduleUpdateForGroup
                        // queued for the same group.
                        Message msg = Message.obtain(updateHandler, 0, 0, 0, dataTypeName);
                        updateHandler.sendMessage(msg);
                    } else {
                        Util.debug(Constants.TAG_SERVICE, "Group " + dataTypeName + " update requested too soon or too often, not running. Exec count in window = " + execsInWindow);
                    }
                }
            } else {
                Util.debug(Constants.TAG_SERVICE, "Group " + dataTypeName + " received self change provider update, not running update.");
            }
        }
    }

    /**
     * Once a data update is requested, this is where the service performs the actual
     * retrieval of the update and processing of its content into the database.
     */
    private class UpdateHandler extends Handler {

        private UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Declared outside the try so the finally block can clear the loading indicator and
            // the in-progress marker for this group.
            DataService group = null;
            try {
                // Taken for the whole run, including any network fetch in runUpdate, and released
                // in the finally block.
                wakeLock.acquire();
                // See if this update request is supposed to only process pending flag updates,
                // if not, go ahead and do a normal full update.
                boolean onlyRunPendingFlagsUpdates = msg.arg1 == 1;
                // obj is always the type ID string, whether the message came from
                // scheduleUpdateForGroup or a content observer.
                String dataTypeClassName = (String) msg.obj;
                Util.debug(Constants.TAG_SERVICE, "Updating group: " + dataTypeClassName + " on thread " + Thread.currentThread().getName());

                group = dataToServiceMap.get(dataTypeClassName);
                if (group != null) {
                    group.isFirstUpdateRun();
                    // Indicate to the main activity that this group is loading so there's a progress bar.
                    if (listener != null) {
                        listener.setGroupLoadingIndicator(group.getTypeID(), true);
                    }
                    if (!group.isLocalService()) {
                        // Remembered so setListener can show the indicator to an activity that
                        // attaches while this update is still running.
                        remoteGroupInProgress = dataTypeClassName;
                    }
                }
                if (group == null) {
                    Util.debug(Constants.TAG_SERVICE, "Warning, group is null, not updating!");
                } else {
                    try {
                        // Time the update run, do this right when it starts running, unlike the update times
                        // in the database.
                        long currTime = System.currentTimeMillis();

                        // Always get and process any pending system flags
                        Util.debug(Constants.TAG_SERVICE, "Getting items that need to be marked read on service.");
                        List<InfoData> infos;
                        // Check to see if only the pending flags for a particular item are being updated, if not, process all pending.
                        if (onlyRunPendingFlagsUpdates && msg.getData().containsKey(Constants.EXTRA_ITEM_ID_FOR_PENDING_FLAGS)) {
                            String idPending = msg.getData().getString(Constants.EXTRA_ITEM_ID_FOR_PENDING_FLAGS);
                            Util.debug(Constants.TAG_SERVICE, "Group Update service processing pending flags request only for item id " + idPending);
                            infos = new ArrayList<InfoData>();
                            infos.add(database.getData(idPending, group.getTypeID()));
                        } else {
                            // At most 50 pending items per run; any remainder waits for a later
                            // run of this group.
                            infos = database.getDataPendingUpdateOnService(group.getTypeID(), 50);
                            Util.debug(Constants.TAG_SERVICE, "Found " + infos.size() + " items with pending flags in database.");
                        }
                        try {
                            // Items are marked done only when processPendingUpdate returns true;
                            // on false or an exception they stay pending for a later run. Catching
                            // the exception here keeps a failed flag push from stopping the full
                            // update below.
                            boolean processedOK = group.processPendingUpdate(infos);
                            if (processedOK) {
                                Util.debug(Constants.TAG_SERVICE, "Service flags update successful, marking complete in database.");
                                for (InfoData info : infos) {
                                    database.markUpdateOnServiceSuccessful(info);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(Constants.TAG_SERVICE, "Exception when handling system flag marking, not marking as processed: " + e.getMessage(), e);
                        }

                        if (!onlyRunPendingFlagsUpdates) {
                            if (listener != null) {
                                listener.dispatchAnalytics();
                            }
                            // runUpdate runs on this handler thread, so a slow service delays only
                            // later messages on the same handler.
                            final List lastUpdateItems = group.runUpdate();
                            // A null update list indicates that the update did not return data successfully or something was wrong.
                            // So the currrent data should be preserved.
                            if (lastUpdateItems != null) {
                                // The writes run later on the writer thread, so the runnable takes
                                // its own wake lock; this handler's lock is released in finally
                                // before the writer gets to it. The runtime stamp uses currTime,
                                // captured before the fetch. The listener is told only after the
                                // rows are written, so it reads the new data.
                                final DataService groupFinal = group;
                                Runnable doWritesRunnable = new Runnable() {
                                    public void run() {
                                        try {
                                            wakeLock.acquire();
                                            groupFinal.runDatabaseUpdate(lastUpdateItems);
                                            database.setLastRuntimeForType(groupFinal.getTypeID(), currTime);
                                            notifyListener(dataTypeClassName);
                                        } finally {
                                            wakeLock.release();
                                        }
                                    }
                                };
                                Database.getWriterHandler().post(doWritesRunnable);
                            } else {
                                Log.i(Constants.TAG_SERVICE, "Skipping database update of data type " + group.getTypeID());
                            }
                        } else {
                            Util.debug(Constants.TAG_SERVICE, "  This update just for pending flags, not getting new items.");
                        }
                    } catch (NeedRescheduleException e) {
                        Log.w(Constants.TAG_BASE, e.getMessage());
                        // Removes any queued message with the same what and obj, then re-sends a
                        // copy of this one after the delay the exception gives, so the retry
                        // replaces those requests.
                        if (hasMessages(msg.what, msg.obj)) {
                            Util.debug(Constants.TAG_SERVICE, "Removing previously scheduled group udpate.");
                            removeMessages(msg.what, msg.obj);
                        }
                        // A new message is needed because the looper recycles msg after
                        // handleMessage returns. copyFrom carries over arg1 and the data bundle,
                        // so a flags-only request stays flags-only.
                        Message newMsg = obtainMessage();
                        newMsg.copyFrom(msg);
                        sendMessageDelayed(newMsg, e.getMillisToReschedule());
                    }
                }
            } finally {
                // Runs after a success, a null group or any exception, so the progress indicator
                // never stays on.
                if (listener != null) {
                    if (group != null) {
                        listener.setGroupLoadingIndicator(group.getTypeID(), false);
                    }
                }
                // Only remote groups set the marker, so only they clear it.
                if (group != null && !group.isLocalService()) {
                    remoteGroupInProgress = null;
                }
                // Matches the acquire at the top of handleMessage.
                wakeLock.release();
            }
        }
    }

}
