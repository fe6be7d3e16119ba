/*
 * Builds the home screen from eight built-in groups plus any plug-in groups, splits them between a
 * top and a bottom segment by each group's placement setting, and fills them from the database.
 * GroupUpdateService does the fetching. This activity starts it with intents to request updates or
 * to add and remove plug-ins, binds to it, and registers as its listener while resumed, so the
 * service's callbacks reload groups on the UI thread. Broadcast receivers feed battery, wifi and
 * time to the status bar, reload all groups on request, and collect plug-ins that answer the
 * discovery broadcast. The groupViews list is the shared record of every group, and segment moves,
 * plug-in removal and update callbacks all find groups in it by type ID.
 */
package com.larvalabs.slidescreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.ActivityNotFoundException;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.larvalabs.larvalibs.googleauth.AccountInfo;
import com.larvalabs.larvalibs.googleauth.AccountListener;
import com.larvalabs.larvalibs.googleauth.AccountUtils;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.groupview.ExternalGroupView;
import com.larvalabs.slidescreen.groupview.GoogleReaderGroupView;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.receiver.SignalStrengthReceiver;
import com.larvalabs.slidescreen.service.CalendarService;
import com.larvalabs.slidescreen.service.CallService;
import com.larvalabs.slidescreen.service.ExternalService;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.GmailService;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.service.SMSService;
import com.larvalabs.slidescreen.service.StockService;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.MainView;
import com.larvalabs.slidescreen.ui.Segment;
import com.larvalabs.slidescreen.ui.SetupWizard;
import com.larvalabs.slidescreen.ui.ShortcutGallery;
import com.larvalabs.slidescreen.ui.StatusBar;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home screen: the top and bottom segments of groups around the draggable status bar. It
 * binds GroupUpdateService and reloads a group from the database whenever the service has
 * updated it.
 */
public class SlideScreen extends Activity implements GroupUpdateServiceListener, SharedPreferences.OnSharedPreferenceChangeListener,
        SetupWizard.SetupWizardListener {

    /**
     * Broadcast action that makes the screen reload every group from the database; reloadReceiver
     * listens for it from onCreate onward.
     */
    public static final String ACTION_RELOAD_TOP_ITEMS = "com.larvalabs.slidescreen.RELOAD_TOP_ITEMS";
    /**
     * Item IDs for the options menu; onOptionsItemSelected tells items apart only by these, so
     * each must be distinct.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_PHONE_SETTINGS = 2;
    private static final int MENU_HELP = 3;

    /**
     * Opened once in onCreate and shared by every group view and by the item loading below.
     */
    private Database database;
    /**
     * Every group, built-in and plug-in; the position of the built-in groups decides which ones
     * default to the top segment when disabled, and checkPlugins is the only place that removes
     * entries.
     */
    private ArrayList<GroupView> groupViews = new ArrayList<GroupView>();
    private Segment topSegment;
    private Segment bottomSegment;
    private MainView mainView;
    private LinearLayout homeLayout;
    private ShortcutGallery shortcutGallery;
    private SetupWizard wizard;
    private StatusBar statusBar;
    private GroupUpdateService updateService;
    /**
     * True between onResume and onPause; a service connection that arrives while false leaves
     * attaching the listener to onResume.
     */
    private boolean resumed;
    /**
     * Set from outside through setReaderMode; onResume clears it and reloads the group that holds
     * lastItemClicked.
     */
    private boolean readerMode;
    private ItemView lastItemClicked;
    /**
     * Kept so onDestroy can pass the same listener to TelephonyManager with LISTEN_NONE.
     */
    private SignalStrengthReceiver signalStrengthReceiver;

    /**
     * Asks GroupUpdateService to update a group, or only to send its pending flags.
     */
    public static void requestUpdate(Context context, String typeId, boolean flagsOnly, String itemIdPending) {
        // The service reads the group type ID and the flags-only switch; the pending-flags item ID
        // is added only when given, so for a null ID the intent carries no such extra.
        Intent intent = new Intent(context, GroupUpdateService.class);
        intent.putExtra(Constants.EXTRA_GROUP_TYPEID, typeId);
        intent.putExtra(Constants.EXTRA_UPDATE_FLAGSONLY, flagsOnly);
        if (itemIdPending != null) {
            intent.putExtra(Constants.EXTRA_ITEM_ID_FOR_PENDING_FLAGS, itemIdPending);
        }
        // Each call delivers its own intent to the service, whether or not it is already running.
        context.startService(intent);
    }

    /**
     * Binding completes asynchronously, before or after onResume: if the screen is resumed it
     * attaches now, otherwise onResume attaches once updateService is set.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            updateService = ((GroupUpdateService.LocalBinder) service).getService();
            if (resumed) {
                listenToService();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that onResume, onPause and onDestroy skip their calls to a service that
            // is gone.
            updateService = null;
        }
    };

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadAllGroupsFromDatabase();
        }
    };

    private BroadcastReceiver pluginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addPlugin(intent.getExtras());
        }
    };

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Battery broadcasts are sticky, so registering in onCreate delivers the last one at
            // once and the bar shows a level right away.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The level is scaled to a percentage: level 45 with scale 50 gives 45 * 100 / 50
                // = 90. A missing scale counts as 100, and Math.max keeps a zero scale from
                // dividing by zero.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                statusBar.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / Math.max(scale, 1));
                // EXTRA_PLUGGED is zero on battery and nonzero for any power source, so any source
                // counts as charging.
                statusBar.setBatteryCharging(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing network info counts as disconnected.
                statusBar.setWifiConnected(info != null && info.isConnected());
                statusBar.invalidate();
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // calculateSignalLevel maps the RSSI to 0 through 4 bars; a missing RSSI defaults
                // to -200 dBm, which falls in the lowest bar.
                statusBar.setWifiSignalStrength(WifiManager.calculateSignalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200), 5));
                statusBar.invalidate();
            } else {
                // The remaining registered actions are time tick, time change and time zone
                // change, and all of them only refresh the clock.
                statusBar.updateTime();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView below, or the system throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Style is built first because the group views, the segments and loadTopItemsForSegment
        // read it.
        Style.createStyle(this, getResources().getDisplayMetrics());
        database = Database.getDatabase(this);

        // The order in which groups are added here matters, because a disabled group's default
        // segment below depends on its position in groupViews.
        groupViews.add(new GroupView<CallInfo>(this, database, CallInfo.class.getName(), "Phone Calls",
                R.drawable.icon_phone, R.drawable.icon_phone, true, true, CallInfo.class.getName(), true,
                CallService.getIntent()));
        groupViews.add(new GroupView<SenderTimeandTextInfo>(this, database, SenderTimeandTextInfo.class.getName(), "SMS and MMS",
                R.drawable.icon_sms, R.drawable.icon_sms, true, true, SenderTimeandTextInfo.class.getName(), true,
                SMSService.getIntent()));
        groupViews.add(new GroupView<GmailInfo>(this, database, GmailInfo.class.getName(), "Gmail",
                R.drawable.icon_email, R.drawable.icon_email, true, true, GmailInfo.class.getName(), true,
                GmailService.getIntents()));
        groupViews.add(new GroupView<CalendarInfo>(this, database, CalendarInfo.class.getName(), "Calendar",
                R.drawable.icon_calendar, R.drawable.icon_calendar, false, false, CalendarService.GROUP_KEY, true,
                CalendarService.getIntents()));
        groupViews.add(new GoogleReaderGroupView(this, database, GoogleReaderInfo.class, "Google Reader",
                R.drawable.icon_news, R.drawable.icon_news, true, false, GoogleReaderService.getIntent(),
                GoogleReaderService.GROUP_KEY));
        groupViews.add(new GroupView<StockInfo>(this, database, StockInfo.class.getName(), "Stocks",
                R.drawable.icon_stocks, R.drawable.icon_stocks, false, false, "stock_group", false,
                StockService.getIntent()));
        groupViews.add(new GroupView<TwitterInfo>(this, database, TwitterInfo.class.getName(), "Twitter",
                R.drawable.icon_twitter, R.drawable.icon_twitter, true, false, TwitterService.GROUP_KEY, false,
                TwitterService.getIntents()));
        groupViews.add(new GroupView<FacebookInfo>(this, database, FacebookInfo.class.getName(), "Facebook",
                R.drawable.icon_facebook, R.drawable.icon_facebook, true, false, FacebookService.GROUP_KEY, false,
                FacebookService.getIntents()));

        ArrayList<GroupView> top = new ArrayList<GroupView>();
        ArrayList<GroupView> bottom = new ArrayList<GroupView>();
        // Each group goes top or bottom by its placement setting; a disabled group defaults to top
        // only if it is among the first NUM_TOP_SERVICES in groupViews. indexOf finds the right
        // slot because each group object is added once.
        for (GroupView group : groupViews) {
            (isTopGroup(group, groupViews.indexOf(group) < PreferencesActivity.NUM_TOP_SERVICES) ? top : bottom).add(group);
        }
        // Segments get fixed arrays at build time; later moves go through addGroupToBottom and
        // removeGroup.
        topSegment = new Segment(this, true, this, top.toArray(new GroupView[0]));
        bottomSegment = new Segment(this, false, this, bottom.toArray(new GroupView[0]));
        // A segment with no saved order keeps list order and loads its items directly; a segment
        // with a saved order is handed to reorderGroups instead.
        orderAndLoad(topSegment, PreferencesActivity.SETTING_TOP_GROUP_ORDER);
        orderAndLoad(bottomSegment, PreferencesActivity.SETTING_BOTTOM_GROUP_ORDER);

        // The weather stored by an earlier update seeds the status bar before the service has run.
        mainView = new MainView(this, topSegment, bottomSegment, new FrameLayout(this), this, getStoredWeather());
        // statusBar must be set before statusReceiver is registered below, because the sticky
        // battery broadcast arrives at registration and its handler uses statusBar.
        statusBar = mainView.getStatusBar();
        homeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
        // The main view goes in at index 0 with height 0 and weight 1, so it takes the height the
        // layout's other children leave.
        homeLayout.addView(mainView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        shortcutGallery = (ShortcutGallery) homeLayout.findViewById(R.id.shortcut_gallery);
        // The app list is loaded only here, so apps installed later are missing until the activity
        // is created again.
        shortcutGallery.init(this, new ApplicationsAdapter(this, loadApplications(), this), this);
        setContentView(homeLayout);

        // BIND_AUTO_CREATE creates the service if it is not running; connection attaches the
        // listener once the bind completes.
        bindService(new Intent(this, GroupUpdateService.class), connection, Context.BIND_AUTO_CREATE);
        registerReceiver(reloadReceiver, new IntentFilter(ACTION_RELOAD_TOP_ITEMS));
        // pluginReceiver is registered before the discover broadcast goes out, so replies that
        // come back at once are not missed.
        registerReceiver(pluginReceiver, new IntentFilter(Constants.INTENT_ACTION_REGISTER_PLUGIN));
        sendBroadcast(new Intent(Constants.INTENT_ACTION_DISCOVER_PLUGINS));
        IntentFilter statusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        statusFilter.addAction(Intent.ACTION_TIME_TICK);
        statusFilter.addAction(Intent.ACTION_TIME_CHANGED);
        statusFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        statusFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        statusFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(statusReceiver, statusFilter);
        // The listener is given statusBar and names its own events through getListenConstant;
        // onDestroy stops it with LISTEN_NONE.
        signalStrengthReceiver = SignalStrengthReceiver.getInstance(statusBar, this);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(signalStrengthReceiver, signalStrengthReceiver.getListenConstant());

        // Registered only after both segments exist, since the callback reorders them.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // Runs last; the account work runs on its own thread and reaches the service only through
        // intents.
        loadGoogleAccounts();
    }

    /**
     * A new order from the settings reorders its segment; a new colour scheme repaints the groups.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these three keys are acted on; any other preference change is ignored here.
        if (PreferencesActivity.SETTING_TOP_GROUP_ORDER.equals(key)) {
            orderAndLoad(topSegment, key);
        } else if (PreferencesActivity.SETTING_BOTTOM_GROUP_ORDER.equals(key)) {
            orderAndLoad(bottomSegment, key);
        } else if (PreferencesActivity.SETTING_SELECTED_COLORING_METHOD.equals(key)) {
            // Every group is redrawn so that the new colouring method applies.
            for (GroupView group : groupViews) {
                group.invalidate();
            }
        }
    }

    /**
     * Puts the segment's groups in the saved order, if there is one, and loads their items.
     */
    private void orderAndLoad(Segment segment, String orderKey) {
        // Only the presence of the key is checked, not its value, so any stored order, even an
        // empty one, counts as a saved order.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains(orderKey)) {
            segment.reorderGroups();
        } else {
            loadTopItemsForSegment(segment, false);
        }
    }

    /**
     * The launchable apps, by label, for the shortcut bars.
     */
    private ArrayList<ApplicationInfo> loadApplications() {
        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities with MAIN and LAUNCHER resolve, which is the set a launcher shows.
        List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
        // Sorted by the labels the package manager loads, so the list is alphabetical by displayed
        // name.
        Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ResolveInfo info : launchables) {
            // Each entry's component pairs the owning app's package name with the activity class,
            // and ApplicationInfo builds its launch intent from that.
            apps.add(new ApplicationInfo(info.loadLabel(pm), info.loadIcon(pm),
                    new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name)));
        }
        return apps;
    }

    /**
     * A plug-in that answered the discover broadcast gets a group, placed as its setting says, and
     * a service in GroupUpdateService. Its icon and its receiver for mark-read notices come from
     * the package that holds its provider.
     */
    private void addPlugin(Bundle extras) {
        // A type ID already in groupViews means this plug-in answered before, so it is skipped and
        // no group or service is added twice.
        String typeID = extras.getString(Constants.EXTRA_EXTERNAL_GROUP_ID);
        for (GroupView group : groupViews) {
            if (group.getTypeID().equals(typeID)) {
                return;
            }
        }
        PackageManager pm = getPackageManager();
        // The app's own icon stays when no provider resolves for the type ID.
        Drawable icon = getResources().getDrawable(R.drawable.icon);
        String receiverClassName = null;
        // The type ID is parsed as a URI, and its authority names the plug-in's content provider.
        ProviderInfo provider = pm.resolveContentProvider(Uri.parse(typeID).getAuthority(), 0);
        if (provider != null) {
            icon = provider.loadIcon(pm);
            // Among all receivers of the mark-read action, only one in the provider's package is
            // kept; if that package has several, the last one listed wins, and with none the name
            // stays null.
            for (ResolveInfo receiver : pm.queryBroadcastReceivers(new Intent(Constants.INTENT_ACTION_PLUGIN_MARK_READ), 0)) {
                if (receiver.activityInfo.packageName.equals(provider.packageName)) {
                    receiverClassName = receiver.activityInfo.name;
                }
            }
        }
        GroupView group = new ExternalGroupView(this, database, typeID, extras.getString(Constants.EXTRA_EXTERNAL_GROUP_NAME),
                R.drawable.icon, icon, true, false, typeID, false, receiverClassName, ExternalService.getIntent());
        groupViews.add(group);
        // A disabled plug-in defaults to the bottom segment.
        Segment segment = isTopGroup(group, false) ? topSegment : bottomSegment;
        group.setSegment(segment);
        // New plug-in groups go to the end of their segment.
        segment.addGroupToBottom(group, true);
        // The plug-in's full reply extras are passed on unchanged to the service.
        Intent intent = new Intent(this, GroupUpdateService.class);
        intent.setAction(Constants.INTENT_ACTION_ADD_PLUGIN_TO_SERVICE);
        intent.putExtras(extras);
        startService(intent);
    }

    /**
     * Drops the groups of plug-ins whose provider is gone, in both segments and in the service.
     */
    private void checkPlugins() {
        // Each type ID that a segment's checkPlugins returns is dropped from groupViews and then
        // removed from the service.
        for (Segment segment : new Segment[]{topSegment, bottomSegment}) {
            for (String typeID : segment.checkPlugins()) {
                // Iterates over a copy because groups are removed from groupViews inside the loop;
                // removing while iterating the list itself would throw
                // ConcurrentModificationException.
                for (GroupView group : new ArrayList<GroupView>(groupViews)) {
                    if (group.getTypeID().equals(typeID)) {
                        groupViews.remove(group);
                    }
                }
                Intent intent = new Intent(this, GroupUpdateService.class);
                intent.setAction(Constants.INTENT_ACTION_REMOVE_PLUGIN_SERVICE);
                intent.putExtra(Constants.EXTRA_EXTERNAL_GROUP_ID, typeID);
                startService(intent);
            }
        }
    }

    /**
     * Shows the setup wizard, or the help pages, in place of the home screen.
     */
    private void showWizard(boolean setup) {
        // A fresh wizard is built each time; holding it in wizard stops onResume from starting the
        // setup wizard again while one is showing.
        wizard = (SetupWizard) getLayoutInflater().inflate(R.layout.wizard, null);
        if (setup) {
            wizard.setWizardMode();
        } else {
            wizard.setHelpMode();
        }
        wizard.init();
        wizard.setListener(this);
        // Replaces homeLayout as the content view; homeLayout stays built so setupWizardDone can
        // put it back.
        setContentView(wizard);
    }

    public void setupWizardDone() {
        // The flag is committed before the home screen returns, so later calls to onResume no
        // longer open the setup wizard.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        wizard = null;
        setContentView(homeLayout);
    }

    /**
     * The home key while this screen is already in front goes to the other home app, when home
     * switching is on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The switch happens only when the new home intent lacks FLAG_ACTIVITY_BROUGHT_TO_FRONT;
        // with that flag set the screen just stays.
        boolean alreadyInFront = (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0;
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME) && alreadyInFront
                && PreferencesActivity.isHomeSwitchingEnabled(prefs) && PreferencesActivity.getSelectedHomeApp(prefs) != null) {
            try {
                // NEW_TASK lets the other home app start in its own task when launched from this
                // activity.
                startActivity(PreferencesActivity.getSelectedHomeApp(prefs).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Util.debug("Other home app is gone.");
            }
        }
    }

    /**
     * Where the services setting puts a group: top or bottom; a disabled group stays in its
     * default segment.
     */
    private boolean isTopGroup(GroupView group, boolean defaultTop) {
        int state = group.getGroupState();
        // ENABLED_TOP returns true whatever the default, DISABLED returns defaultTop, and any
        // other state returns false, which puts the group at the bottom.
        return state == Constants.GROUP_STATE_DISABLED ? defaultTop : state == Constants.GROUP_STATE_ENABLED_TOP;
    }

    /**
     * Hands the Google account names to the service, then gets each account's tokens, which
     * AccountUtils stores where the data services read them.
     */
    private void loadGoogleAccounts() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs on a background thread so the account lookup and token requests stay off the UI
        // thread; prefs is fetched before the thread starts and handed in.
        new Thread(new Runnable() {
            public void run() {
                String[] accounts = AccountUtils.getGoogleAccounts(SlideScreen.this);
                // With no accounts, the service is never told and no tokens are requested.
                if (accounts == null || accounts.length == 0) {
                    return;
                }
                Intent intent = new Intent(SlideScreen.this, GroupUpdateService.class);
                intent.setAction(Constants.INTENT_ACTION_GOOGLE_ACCOUNTS);
                intent.putExtra(Constants.EXTRA_GOOGLE_ACCOUNT, accounts);
                startService(intent);
                AccountListener listener = new AccountListener() {
                    public void accountAuthenticated(AccountInfo accountInfo) {
                        // A READER token triggers an update of the Google Reader group; any other
                        // token type triggers an update of the Stocks group.
                        requestUpdate(SlideScreen.this, accountInfo.getService() == AccountUtils.TokenType.READER ?
                                GoogleReaderInfo.class.getName() : StockInfo.class.getName(), false, null);
                    }

                    // A failed token request is only logged, and no update is requested.
                    public void accountAuthenticationFailed(AccountInfo accountInfo) {
                        Util.debug("Google account token was not given.");
                    }
                };
                // Each account gets two token requests, one READER and one FINANCE, and both
                // report through the shared listener.
                for (String account : accounts) {
                    AccountUtils.getGoogleAccount(SlideScreen.this, prefs, SlideScreen.this, listener, account, AccountUtils.TokenType.READER);
                    AccountUtils.getGoogleAccount(SlideScreen.this, prefs, SlideScreen.this, listener, account, AccountUtils.TokenType.FINANCE);
                }
            }
        }, "Google accounts").start();
    }

    /**
     * Reads at most one weather row; an empty result or a null first row gives null.
     */
    private WeatherSet getStoredWeather() {
        List<WeatherInfo> weather = database.getDataForType(WeatherInfo.class.getName(), 1);
        return weather.size() > 0 && weather.get(0) != null ? weather.get(0).weatherSet : null;
    }

    /**
     * Takes the service's updates from now on, and shows what it wrote while nobody listened
     * (updates run by alarms while the screen was away, or while it was starting).
     */
    private void listenToService() {
        // Needs updateService to be set: onResume checks it first, and the connection callback
        // sets it just before calling.
        updateService.setListener(this);
        reloadAllGroupsFromDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Checking wizard == null keeps an open setup or help wizard from being replaced when the
        // screen resumes.
        if (wizard == null && !prefs.getBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, false)) {
            showWizard(true);
        }
        shortcutGallery.loadShortcuts();
        // Plug-ins whose groups are no longer valid are dropped each time the screen resumes.
        checkPlugins();
        PreferencesActivity.requestStatusBarChange(getWindow(), this, prefs.getBoolean(PreferencesActivity.SETTING_STATUS_BAR_ALWAYS_VISIBLE,
                PreferencesActivity.SETTING_STATUS_BAR_ALWAYS_VISIBLE_DEFAULT));
        setRequestedOrientation(prefs.getBoolean(PreferencesActivity.SETTING_SENSOR_ENABLED, PreferencesActivity.SETTING_SENSOR_ENABLED_DEFAULT) ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // When the bind has not finished yet, the connection callback attaches the listener
        // instead, since resumed is now true.
        if (updateService != null) {
            listenToService();
        }
        // Each resume asks the service to update all local groups.
        Intent intent = new Intent(this, GroupUpdateService.class);
        intent.setAction(Constants.INTENT_ACTION_ALL_LOCAL_GROUPS_UPDATE);
        startService(intent);
        // Groups marked as having just launched an intent are unmarked, and each gets its own full
        // update request.
        for (GroupView group : groupViews) {
            if (group.isJustLaunchedIntent()) {
                group.setJustLaunchedIntent(false);
                requestUpdate(this, group.getTypeID(), false, null);
            }
        }
        if (readerMode) {
            readerMode = false;
            if (lastItemClicked != null) {
                // Only the group of the last clicked item is reloaded; with no clicked item the
                // mode is just reset.
                reloadGroupFromDatabase(lastItemClicked.getParentGroup().getTypeID());
            }
        }
        statusBar.updateTime();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (updateService != null) {
            // Detaching the listener stops service callbacks from reloading groups while the
            // screen is paused; onResume reattaches it and reloads every group to catch up.
            updateService.setListener(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes everything onCreate set up: the service listener and binding, the preference
        // listener, the three receivers and the phone state listener.
        if (updateService != null) {
            updateService.setListener(null);
        }
        unbindService(connection);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(reloadReceiver);
        unregisterReceiver(pluginReceiver);
        unregisterReceiver(statusReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(signalStrengthReceiver, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the shortcut gallery's pick mode if it is in one; only otherwise does
        // the activity handle it.
        if (!shortcutGallery.cancelPickMode()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SETTINGS, 0, R.string.menu_home_settings);
        menu.add(0, MENU_PHONE_SETTINGS, 0, R.string.menu_phone_settings);
        menu.add(0, MENU_HELP, 0, R.string.menu_help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, PreferencesActivity.class));
        } else if (item.getItemId() == MENU_PHONE_SETTINGS) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        } else if (item.getItemId() == MENU_HELP) {
            showWizard(false);
        }
        // Returns true for every item, whether or not it matched one of the IDs.
        return true;
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * Builds each group's item views from its unread items in the database (the empty row for a
     * group with none), then has the segment lay them out again.
     */
    public void loadTopItemsForSegment(Segment segment, boolean animate) {
        // A positive style item count caps each group; zero or less falls back to
        // Database.MAX_ITEMS_PER_GROUP.
        int maxItems = Style.getStyle().getNumItems() > 0 ? Style.getStyle().getNumItems() : Database.MAX_ITEMS_PER_GROUP;
        for (GroupView group : segment.getAllGroups()) {
            // Each group is pointed at this segment, which keeps getSegment right after a group
            // moves between segments.
            group.setSegment(segment);
            List<InfoData> data = database.getDataForType(group.getTypeID(), maxItems);
            // The count is read separately from the rows, so it can exceed the rows loaded: a
            // group with 20 unread and a cap of 3 gets 3 rows and a count of 20.
            group.setData(data, database.getUnreadCount(group.getTypeID()));
        }
        // The animation request is set before the rebuild is requested so that the rebuild can use
        // it.
        segment.setAnimRequested(animate);
        segment.requestRebuildItemList();
        segment.requestLayout();
        segment.reloadFilterData();
    }

    public void setLastItemClicked(ItemView lastItemClicked) {
        this.lastItemClicked = lastItemClicked;
    }

    public void setReaderMode(boolean readerMode) {
        this.readerMode = readerMode;
    }

    /**
     * Moves groups whose placement setting changed to their segment, orders both segments and
     * reloads their items.
     */
    public void reloadAllGroupsFromDatabase() {
        // Posted to the UI thread because callers such as the service listener may run on another
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                statusBar.setInfoFromWeatherSet(getStoredWeather());
                for (GroupView group : groupViews) {
                    // The default passed in is the group's current segment, so a disabled group
                    // stays where it is.
                    Segment target = isTopGroup(group, group.getSegment() == topSegment) ? topSegment : bottomSegment;
                    // current is the other segment, and the group moves only if it sits there: a
                    // bottom group whose setting changed to ENABLED_TOP gets target top, is found
                    // in the bottom, and is moved.
                    Segment current = target == topSegment ? bottomSegment : topSegment;
                    if (current.getAllGroups().contains(group)) {
                        current.removeGroup(group, false);
                        target.addGroupToBottom(group, false);
                        group.setSegment(target);
                    }
                }
                // Both segments reorder or reload afterwards, moved groups included.
                orderAndLoad(topSegment, PreferencesActivity.SETTING_TOP_GROUP_ORDER);
                orderAndLoad(bottomSegment, PreferencesActivity.SETTING_BOTTOM_GROUP_ORDER);
            }
        });
    }

    public void reloadGroupFromDatabase(final String groupId) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Weather has no group; its type ID only refreshes the status bar.
                if (WeatherInfo.class.getName().equals(groupId)) {
                    statusBar.setInfoFromWeatherSet(getStoredWeather());
                    return;
                }
                // The whole segment holding the group is reloaded with animation, not just the
                // group; a group without a segment is skipped.
                for (GroupView group : groupViews) {
                    if (group.getTypeID().equals(groupId) && group.getSegment() != null) {
                        loadTopItemsForSegment(group.getSegment(), true);
                    }
                }
            }
        });
    }

    public void initializeAds(MedialetsAds medialetsAds) {
        // Ads are shown only in the free version, which this screen does not build.
    }

    public void dispatchAnalytics() {
        // Page views are tracked as they happen; nothing is batched here.
    }

    public void setGroupLoadingIndicator(final String id, final boolean loading) {
        runOnUiThread(new Runnable() {
            public void run() {
                for (GroupView group : groupViews) {
                    // A matching group toggles its own indicator; the status bar is pointed at the
                    // group when loading starts and stopped when it ends.
                    if (group.getTypeID().equals(id)) {
                        group.setLoading(loading);
                        if (loading) {
                            statusBar.setLoading(group);
                        } else {
                            statusBar.stopLoadingIndicator();
                        }
                    }
                }
            }
        });
    }
}
