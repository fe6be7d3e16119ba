/*
 * Builds and runs the app's settings screen, and holds the preference keys and static helpers that
 * other code uses to read those settings. On creation the activity binds to GroupUpdateService and
 * registers itself as a shared-preference listener. The preference tree is built only when the
 * binding callback delivers the service, because the service position lists, the ordering dialogs
 * and the per-service screens all come from it. Position changes come back through
 * onSharedPreferenceChanged, which refreshes the top and bottom ordering dialogs in place.
 * Facebook login and logout results force a reload by toggling a dummy preference key, and
 * onDestroy undoes the binding and the listener registrations.
 */
package com.larvalabs.slidescreen.preference;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.larvalabs.slidescreen.AppPickerActivity;
import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.GroupUpdateService;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.color.AvailableColoringAlgorithms;
import com.larvalabs.slidescreen.color.ColorListPreference;
import com.larvalabs.slidescreen.color.ColoringAlgorithm;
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
import com.larvalabs.slidescreen.service.DataService;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.ui.ReorderListPreferenceDialog;
import com.larvalabs.slidescreen.ui.WeatherPreference;
import com.larvalabs.slidescreen.util.ConfirmCancelPreference;
import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Where a static reader below exists, it passes the same default as the matching checkbox, so
	 * an unset key reads the same as the checkbox's first state: for example, haptic feedback is
	 * true in both places.
	 */
	public static final String SETTING_SENDERRORS = "sendErrorReports";
	public static final String SETTING_HAPTIC_FEEDBACK = "doHapticFeedback";
    public static final String SETTING_SENSOR_ENABLED = "orientationSensorEnabled";
    public static final boolean SETTING_SENSOR_ENABLED_DEFAULT = false;
    public static final String SETTING_STATUS_BAR_ALWAYS_VISIBLE = "statusBarAlwaysVisible";
    public static final boolean SETTING_STATUS_BAR_ALWAYS_VISIBLE_DEFAULT = false;

    /**
     * These stay private; other classes read home switching only through isHomeSwitchingEnabled
     * and getSelectedHomeApp.
     */
    private static final String SETTING_HOME_SWITCHING_ENABLED = "homeSwitchingEnabled";
    private static final String SETTING_HOME_SWITCH_CLASS = "classNameHomeSwitcher";
    private static final boolean SETTING_HOME_SWITCHING_ENABLED_DEFAULT = false;

    public static final String SETTING_SELECTED_COLORING_METHOD = "selectedColoringMethod";

    /**
     * A change to this key is handled in onSharedPreferenceChanged exactly like a location change,
     * so writing it refreshes the weather summary without changing the location.
     */
    public static final String SETTING_WEATHER_DUMMY_REFRESH_WEATHER = "dummyRefreshWeather";

    /**
     * Every weather key starts with WeatherInfo's full class name plus an underscore; for example,
     * the location key is that name followed by "_location".
     */
    public static final String SETTING_WEATHER_PREFIX = WeatherInfo.class.getName() + "_";

    public static final String SETTING_WEATHER_TEMP_CELCIUS = SETTING_WEATHER_PREFIX + "tempInCelcius";
    public static final String SETTING_WEATHER_GPS = SETTING_WEATHER_PREFIX + "useGPSForWeatherLocation";
    public static final boolean SETTING_WEATHER_GPS_DEFAULT = false;
    public static final String SETTING_WEATHER_LOCATIONNAME = SETTING_WEATHER_PREFIX + "location";
    public static final String SETTING_WEATHER_LOCATIONNAME_DEFAULT = "New York, NY";

    /**
     * Names the intent extra that onCreate reads into groupToLaunch; its value is a preference
     * screen key, such as WEATHER_PREFERENCE_SCREEN.
     */
    public static String SETTING_GROUP_KEY = "launchSettingsGroupKey";
    public static String SETTING_WIZARD_SHOWN = "setupWizardShown";

    private static final int MESSAGEPUBLISHED = 2;
	private static final int PERMISSIONREQUESTCODE = 100;

	/**
	 * Each service's position is stored under this prefix plus its type ID, as the string "0", "1"
	 * or "2", matching Top, Bottom and -Disabled- in createPreferenceHierarchy.
	 */
	public static final String SETTING_SERVICES_PREFIX = "serviceEnabled2-";
    /**
     * The order of this array is the order used to sort services in addReorderPreference; a
     * service whose key is not listed here sorts after all of these.
     */
    public static final String[] SETTING_SERVICES = {
        getServiceKey(CallInfo.class.getName()),
        getServiceKey(SenderTimeandTextInfo.class.getName()),
        getServiceKey(GmailInfo.class.getName()),
        getServiceKey(CalendarInfo.class.getName()),
        getServiceKey(GoogleReaderInfo.class.getName()),
        getServiceKey(StockInfo.class.getName()),
        getServiceKey(TwitterInfo.class.getName()),
        getServiceKey(FacebookInfo.class.getName()),
	};
    /**
     * Entry i labels the key at index i of SETTING_SERVICES, so both arrays must keep the same
     * length and order.
     */
    public static final String[] SETTING_SERVICE_NAMES = {
        "Phone Calls",
        "SMS and MMS",
        "Gmail",
        "Calendar",
        "Google Reader",
        "Stocks",
        "Twitter",
        "Facebook",
    };

    /**
     * Splits the eight service slots: topPrefs gets 4 entries and bottomPrefs gets 8 - 4 = 4.
     */
    public static final int NUM_TOP_SERVICES = 4;
    public static final String SETTING_TOP_GROUP_ORDER = "topGroupOrder";
    public static final String SETTING_BOTTOM_GROUP_ORDER = "bottomGroupOrder";

    private CheckBoxPreference[] topPrefs = new CheckBoxPreference[NUM_TOP_SERVICES];
    private CheckBoxPreference[] bottomPrefs = new CheckBoxPreference[SETTING_SERVICES.length - NUM_TOP_SERVICES];
    /**
     * The two ordering dialogs are kept so that later regeneration updates them instead of adding
     * new copies to the screen.
     */
    private ReorderListPreferenceDialog topOrderListPref;
    private ReorderListPreferenceDialog bottomOrderListPref;

    public static final int APP_PICKER_REQUEST_CODE = 100;
    public static final String WEATHER_PREFERENCE_SCREEN = "weather_preference_screen";

	private static final String kGetSessionProxy = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; it is null before the first
	 * connection.
	 */
	private GroupUpdateService boundUpdateService;
	/**
	 * Links the bind in onCreate to the building of the preference tree, since the tree needs the
	 * service's active groups.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			boundUpdateService = ((GroupUpdateService.LocalBinder) service).getService();
            // Nothing is set as the preference screen before this callback, so the settings appear
            // only once the service is bound.
            Util.debug("Received group to launch: " + groupToLaunch);
            if (groupToLaunch != null) {
                // groupToLaunch was read from the launch intent in onCreate; if it is the weather
                // screen key, only the weather screen is shown.
                setPreferenceScreen(createPreferenceHierarchy(boundUpdateService, groupToLaunch));
            } else {
                setPreferenceScreen(createPreferenceHierarchy(boundUpdateService, null));
            }
            Util.debug("Service was bound successfully.");
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
            Util.debug("Unbinding service");
			// The service's listener is cleared before the reference is dropped, so the service
			// holds no callback into this activity after the connection ends.
			boundUpdateService.setListener(null);
			boundUpdateService = null;

		}
	};
    /**
     * Holds the screen key requested by the launch intent, or null for the full tree; onDestroy
     * clears it.
     */
    private String groupToLaunch = null;

    /**
     * For example, GmailInfo gives SETTING_SERVICES_PREFIX followed by GmailInfo's full class
     * name.
     */
    public static String getServiceKey(String type) {
        return SETTING_SERVICES_PREFIX + type;
    }
    /**
     * True for any key made by getServiceKey; onSharedPreferenceChanged uses the same prefix test
     * to spot position changes.
     */
    public static boolean isSettingGroupEnabledType(String settingKey) {
        return settingKey.startsWith(SETTING_SERVICES_PREFIX);
    }
    /**
     * The inverse of getServiceKey: it strips the prefix to give back the type ID, and returns
     * null for any key without the prefix.
     */
    public static String getServiceType(String key) {
        return key.startsWith(SETTING_SERVICES_PREFIX) ? key.substring(SETTING_SERVICES_PREFIX.length()) : null;
	}

    /**
     * Positions are stored as strings by ListPreference, so the default is turned into a string
     * and the result is parsed. For example, an unset key with default 1 gives "1" and then 1. A
     * stored value that is not numeric makes parseInt throw NumberFormatException.
     */
    public static int getGroupState(SharedPreferences prefs, String typeID, int defaultVal) {
        String prefVal = prefs.getString(getServiceKey(typeID), "" + defaultVal);
        return Integer.parseInt(prefVal);
    }

    /**
     * Flipping the dummy key wakes any change listener for that group, on every call.
     */
    public void scheduleGroupReload(Class<? extends InfoData> groupType) {
        Util.debug("Forcing group reload for group: " + groupType);
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		// The key is the group's class name plus "_dummyReload"; it lacks SETTING_SERVICES_PREFIX,
		// so onSharedPreferenceChanged here does not rebuild the ordering lists for it.
		String key = groupType.getName() + "_dummyReload";
		// The stored value is read (false if unset) and its negation is written, so every call
		// really changes the value and fires change events; commit writes it synchronously.
		preferences.edit().putBoolean(key, !preferences.getBoolean(key, false)).commit();
	}

    /**
     * The default of true matches the Haptic Feedback checkbox's default in
     * createPreferenceHierarchy.
     */
    public static boolean isHapticFeedbackEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(SETTING_HAPTIC_FEEDBACK, true);
    }

    public static boolean isHomeSwitchingEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(SETTING_HOME_SWITCHING_ENABLED, SETTING_HOME_SWITCHING_ENABLED_DEFAULT);
    }

    /**
     * Returns null until a home app has been picked. The stored string is the flattened component
     * that onActivityResult writes, and it is turned back into a HOME launch intent aimed at that
     * component.
     */
    public static Intent getSelectedHomeApp(SharedPreferences prefs) {
        Intent intent = null;
        if (prefs.contains(SETTING_HOME_SWITCH_CLASS)) {
            String homeComp = prefs.getString(SETTING_HOME_SWITCH_CLASS, "");
            ComponentName comp = ComponentName.unflattenFromString(homeComp);
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setComponent(comp);
        }
        return intent;
    }

    /**
     * The stored value is a color scheme description, not an index. For example, if the stored
     * description is no longer in the list, indexOf gives -1 and the first algorithm is used, the
     * same as when nothing is stored.
     */
    public static ColoringAlgorithm getSelectedColoringMethod(SharedPreferences prefs) {
        AvailableColoringAlgorithms algos = new AvailableColoringAlgorithms(prefs);
        String colorDescPref = prefs.getString(PreferencesActivity.SETTING_SELECTED_COLORING_METHOD, algos.getDescriptions().get(0));
        int index = algos.getDescriptions().indexOf(colorDescPref);
        if (index < 0) {
            index = 0;
        }
        return algos.getAvailableAlgos().get(index);
    }

    /**
     * Binds the service and records the requested group here; the screen itself is built later, in
     * the connection callback.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BIND_AUTO_CREATE starts GroupUpdateService if it is not running, so the connection
		// callback can arrive.
		bindService(new Intent(this, GroupUpdateService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Without extras, groupToLaunch is null and the full tree is built.
        if (getIntent().getExtras() != null) {
            groupToLaunch = getIntent().getExtras().getString(SETTING_GROUP_KEY);
        } else {
            groupToLaunch = null;
        }
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // Registered here and unregistered in onDestroy. It fires for every key change, including
        // writes made by this activity's own preferences and listeners.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	protected void onDestroy() {
        // Unbinding and unregistering undo the two registrations made in onCreate, and the
        // Facebook session listeners go with the activity.
        groupToLaunch = null;
		unbindService(mConnection);
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        SessionEvents.removeAuthListener(fbAuthListener);
        SessionEvents.removeLogoutListener(fbLogoutListener);
        super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker's remove-shortcut result deletes the stored choice instead of writing a
        // component.
        if (requestCode == APP_PICKER_REQUEST_CODE) {
            Util.debug("Received activity result from app picker: " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                // This key is the one the click listener passed in EXTRA_PREF_KEY_PICKING_FOR; for
                // the home picker it is SETTING_HOME_SWITCH_CLASS.
                String key = data.getExtras().getString(AppPickerActivity.EXTRA_PREF_KEY_PICKING_FOR);
                Util.debug("User picked app: " + data + " for pref key " + key);
                SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
                // The flattened component is the form that getSelectedHomeApp reads back with
                // ComponentName.unflattenFromString.
                preferences.edit().putString(key, data.getComponent().flattenToString()).commit();
            } else if (resultCode == AppPickerActivity.RESULT_REMOVE_SHORTCUT) {
                // Remove-shortcut result from the app picker
                String key = data.getExtras().getString(AppPickerActivity.EXTRA_PREF_KEY_PICKING_FOR);
                Util.debug("Received remove shortcut result from app picker.");
                SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
                preferences.edit().remove(key).commit();
            }
        }
    }

    /**
     * Builds the whole settings tree from the bound service. It returns either the full root or
     * only the weather screen, when requestedGroup names that screen. It also sets the fields that
     * the listeners and callbacks use later: selectHomePref, weatherPref, the ordering dialogs,
     * twitLoginPref, fbLoginPref and the Facebook listeners.
     */
    private PreferenceScreen createPreferenceHierarchy(GroupUpdateService dataService, String requestedGroup) {
		final SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();

		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle("Global Settings");
        root.addPreference(inlinePrefCat);

        // Checkboxes with keys save their state to shared preferences themselves, so no change
        // listener is needed for these three.
        CheckBoxPreference togglePref = new CheckBoxPreference(this);
        togglePref.setKey(SETTING_HAPTIC_FEEDBACK);
        togglePref.setDefaultValue(true);
        togglePref.setTitle("Haptic Feedback");
        togglePref.setSummary("Perform haptic feedback for actions.");
        inlinePrefCat.addPreference(togglePref);

        togglePref = new CheckBoxPreference(this);
		togglePref.setKey(SETTING_STATUS_BAR_ALWAYS_VISIBLE);
		togglePref.setDefaultValue(SETTING_STATUS_BAR_ALWAYS_VISIBLE_DEFAULT);
		togglePref.setTitle("Status Bar Visible");
		togglePref.setSummary("Status bar always visible.");
        inlinePrefCat.addPreference(togglePref);

        togglePref = new CheckBoxPreference(this);
        togglePref.setKey(SETTING_SENSOR_ENABLED);
        togglePref.setDefaultValue(SETTING_SENSOR_ENABLED_DEFAULT);
        togglePref.setTitle("Orientation Sensor");
        togglePref.setSummary("Allow interface to change based on orientation of phone.");
        inlinePrefCat.addPreference(togglePref);

        PreferenceScreen homePrefs = getPreferenceManager().createPreferenceScreen(this);
        homePrefs.setKey("home_preference_screen");
        homePrefs.setTitle("Home Switching");
        homePrefs.setSummary("Configure switching to other home screens.");
        root.addPreference(homePrefs);

        togglePref = new CheckBoxPreference(this);
         togglePref.setKey(SETTING_HOME_SWITCHING_ENABLED);
         togglePref.setDefaultValue(SETTING_HOME_SWITCHING_ENABLED_DEFAULT);
         togglePref.setTitle("Switch Homes");
         togglePref.setSummary("If enabled built in launcher will be disabled and home button will toggle between selected home.");
         // Returning true lets the checkbox save the new value, while the Select Other Home App
         // entry is enabled or disabled to match it.
         togglePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
 			public boolean onPreferenceChange(Preference preference, Object newValue) {
                 selectHomePref.setEnabled((Boolean)newValue);
 				return true;
 			}
 		});
         homePrefs.addPreference(togglePref);

         // The field is assigned after the listener above is created; the listener reads it only
         // on a later user change, when it is already set.
         selectHomePref = new Preference(this);

        selectHomePref.setTitle("Select Other Home App");
        selectHomePref.setSummary("Select the other home app to switch to.");
        // The first enabled state comes from the stored toggle, so it matches the checkbox when
        // the screen opens.
        selectHomePref.setEnabled(sharedPrefs.getBoolean(SETTING_HOME_SWITCHING_ENABLED, SETTING_HOME_SWITCHING_ENABLED_DEFAULT));
        selectHomePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(PreferencesActivity.this, AppPickerActivity.class);
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra(AppPickerActivity.EXTRA_SHOW_ITEM_TYPE, AppPickerActivity.TYPE_HOME);
                intent.putExtra(AppPickerActivity.EXTRA_FILTER_PACKAGE_NAME, SlideScreen.class.getPackage().getName());
                Util.debug("Filtering out items from package " + SlideScreen.class.getPackage().getName());
                intent.putExtra(AppPickerActivity.EXTRA_PREF_KEY_PICKING_FOR, SETTING_HOME_SWITCH_CLASS);
                // The picker's result comes back through onActivityResult under
                // APP_PICKER_REQUEST_CODE.
                startActivityForResult(intent, APP_PICKER_REQUEST_CODE);
                return false;
            }
        });
        homePrefs.addPreference(selectHomePref);

        // The entries are the algorithm objects and the entry values are their descriptions, so
        // the stored value is a description that getSelectedColoringMethod later looks up by
        // index.
        AvailableColoringAlgorithms algos = new AvailableColoringAlgorithms(sharedPrefs);
        ColorListPreference colorList = new ColorListPreference(this);
        colorList.setTitle("Colors");
        CharSequence[] descs = algos.getDescriptions().toArray(new CharSequence[0]);
        colorList.setSummary("Select a color scheme.");
        colorList.setEntries(algos.getAvailableAlgos().toArray(new ColoringAlgorithm[0]));
        colorList.setEntryValues(descs);
        colorList.setKey(SETTING_SELECTED_COLORING_METHOD);
        // Defaults to the first description, the same fallback getSelectedColoringMethod uses.
        colorList.setDefaultValue(descs[0]);
        colorList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The description is committed here as well, and returning true lets the list also
                // save it and update its selection.
                sharedPrefs.edit().putString(SETTING_SELECTED_COLORING_METHOD, (String)newValue).commit();
                return true;
            }
        });
        root.addPreference(colorList);

         PreferenceScreen enableAndPositionPrefs = getPreferenceManager().createPreferenceScreen(this);
         enableAndPositionPrefs.setKey("enableposition_preference_screen");
         enableAndPositionPrefs.setTitle("Services");
         enableAndPositionPrefs.setSummary("Position and disable services.");
         root.addPreference(enableAndPositionPrefs);

         PreferenceScreen servicePrefs = getPreferenceManager().createPreferenceScreen(this);
         servicePrefs.setKey("service_preference_screen");
         servicePrefs.setTitle("Service Status");
         servicePrefs.setSummary("Disable and pick section for services.");
         enableAndPositionPrefs.addPreference(servicePrefs);

        // Position values: top, bottom, disabled
        CharSequence[] vals = new CharSequence[3];
        // Each value is an index into descs1 below, so "0" shows Top, "1" shows Bottom and "2"
        // shows -Disabled-.
        vals[0] = "0";
        vals[1] = "1";
        vals[2] = "2";
        // Adds one position list per active service, keyed by getServiceKey, which is what
        // addReorderPreference and onSharedPreferenceChanged look for.
        for (final DataService service : dataService.getActiveGroups()) {
            final ListPreference updateList=new ListPreference(this);
            updateList.setTitle(service.getName());
            String key = getServiceKey(service.getTypeID());
            final CharSequence[] descs1 = {"Top", "Bottom", "-Disabled-"};
            // The summary is read from the stored position, falling back to the service's default.
            // For example, a stored "1" gives "(Bottom)".
            updateList.setSummary("(" + descs1[Integer.parseInt(sharedPrefs.getString(key, "" + service.getDefaultLocationConstant()))] + ")");
            updateList.setEntries(descs1);
            updateList.setEntryValues(vals);
            updateList.setKey(key);
            updateList.setDefaultValue("" + service.getDefaultLocationConstant());
            updateList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Updates the summary at once. The saved value then reaches
                    // onSharedPreferenceChanged through the prefix test, and that rebuilds both
                    // ordering dialogs.
                    updateList.setSummary("(" + descs1[Integer.parseInt((String)newValue)] + ")");
                    return true;
                }
            });
            servicePrefs.addPreference(updateList);
        }
        // On the first build the fields are null, so both ordering dialogs are created and added
        // under the Services screen after Service Status.
        regenerateOrderingLists(dataService, sharedPrefs, enableAndPositionPrefs);

        PreferenceScreen prefs;

        // The weather screen is always built because it may be the only screen returned.
        PreferenceScreen weatherPrefs = getPreferenceManager().createPreferenceScreen(this);
        weatherPrefs.setKey(WEATHER_PREFERENCE_SCREEN);
        weatherPrefs.setTitle("Weather");
        weatherPrefs.setSummary("Set weather preferences.");
        root.addPreference(weatherPrefs);

        togglePref = new CheckBoxPreference(this);
        togglePref.setKey(SETTING_WEATHER_TEMP_CELCIUS);
        togglePref.setDefaultValue(false);
        togglePref.setTitle("Show Temp in Celsius");
        weatherPrefs.addPreference(togglePref);

        // weatherPref is created before the GPS listener because that listener changes its enabled
        // state and summary.
        weatherPref = new WeatherPreference(this, null);
        final CheckBoxPreference gpsWeatherPref = new CheckBoxPreference(this);
        gpsWeatherPref.setKey(SETTING_WEATHER_GPS);
        gpsWeatherPref.setDefaultValue(SETTING_WEATHER_GPS_DEFAULT);
        gpsWeatherPref.setTitle("Use GPS");
        gpsWeatherPref.setSummary("Use GPS to load weather for current location. (Beta)");
        gpsWeatherPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean gpsEnabled = (Boolean) newValue;
				// With GPS on, the manual location entry is disabled and its summary shows a
				// searching message; turning GPS off enables it again.
				weatherPref.setEnabled(!gpsEnabled);
                if (gpsEnabled) {
                    weatherPref.setCustomSummary("(Finding via GPS...)");
                }
				return true;
			}
		});
         // The first enabled state follows the stored GPS flag, so the entry opens in the state
         // the listener would have set.
         weatherPref.setEnabled(!sharedPrefs.getBoolean(SETTING_WEATHER_GPS, SETTING_WEATHER_GPS_DEFAULT));

        weatherPrefs.addPreference(gpsWeatherPref);
        weatherPrefs.addPreference(weatherPref);

		// When the weather screen was requested, the System screen, the service settings and the
		// login entries are skipped, and the weather screen is returned alone.
		if (!WEATHER_PREFERENCE_SCREEN.equals(requestedGroup)) {
            prefs = getPreferenceManager().createPreferenceScreen(this);
            prefs.setKey("system_preference_screen");
            prefs.setTitle("System");
            prefs.setSummary("System settings and reset.");
            root.addPreference(prefs);

        	// Database reset
        	ConfirmCancelPreference dbReset = new ConfirmCancelPreference(this, null,
                    "Reset Database?", "This will cause all data to be reloaded.") {
                // Only a confirmed dialog starts the reset; cancelling just logs.
                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    if (positiveResult) {
                        Util.debug("Reset database requested");
                        // The reset is asked of GroupUpdateService through an intent action rather
                        // than through the bound reference.
                        Intent intent = new Intent(getContext(), GroupUpdateService.class);
                        intent.setAction(Constants.INTENT_ACTION_DATABASE_RESET);
                        getContext().startService(intent);
                        Toast toast = Toast.makeText(getContext(), "Database reset, reloading data.", 1000);
                        toast.show();
                    } else {
                        Util.debug("Reset database cancelled");
                    }
                }
            };
            dbReset.setTitle("Database Reset");
            dbReset.setSummary("Recreate database and reload data.");
            prefs.addPreference(dbReset);

            // Crash reporting
            CheckBoxPreference crashRepos = new CheckBoxPreference(this);
            // Defaults to true, so crash reports are on until the user clears this box.
            crashRepos.setKey(SETTING_SENDERRORS);
            crashRepos.setDefaultValue(true);
            crashRepos.setTitle("Report Crashes");
            crashRepos.setSummary("Send crash reports to support?");
            prefs.addPreference(crashRepos);

            // System report email
            ConfirmCancelPreference sendStatus = new ConfirmCancelPreference(this, null,
                    "Send System Report?",
                    "This will cause an email to be generated with the system status. Note: Crash log may contain any information shown on screen.") {
                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    // Any failure while building or sending the report is logged, and the dialog
                    // closes without the exception spreading.
                    if (positiveResult) {
                        try {
                            Toast toast = Toast.makeText(getContext(), "Generating email...", 1000);
                            toast.show();
                            // The placeholder line comes first so the user's text goes above the
                            // system status block.
                            String systemDescription = "\n\n[Please describe issue above here]\n\n" + SystemStatus.getSystemDescription(getContext());
                            Util.sendEmail(getContext(), "support@mail.example",
                                    "Homescreen System Status", systemDescription, "Send Error Report Via:", true);
                        } catch (Exception e) {
                            Log.e(Constants.TAG_BASE, e.getMessage(), e);
                        }
                    } else {
                        Util.debug("Cancelled sending system report");
                    }
                }
            };
            sendStatus.setTitle("Email System Report");
            sendStatus.setSummary("Send an email to support now.");
            prefs.addPreference(sendStatus);

            CheckBoxPreference setupWizard = new CheckBoxPreference(this);
            // Shares the key with the setup wizard; clearing the box stores false, which the
            // entry's summary says makes the wizard run again.
            setupWizard.setKey(SETTING_WIZARD_SHOWN);
            setupWizard.setDefaultValue(false);
            setupWizard.setTitle("Setup Complete");
            setupWizard.setSummary("Uncheck to re-run setup wizard.");
            prefs.addPreference(setupWizard);

            PreferenceCategory groupPrefs = new PreferenceCategory(this);
            groupPrefs.setTitle("Service Settings");
            root.addPreference(groupPrefs);
            // dataService may return a different root than the one passed in. Every later lookup
            // (the Twitter and Facebook groups) has to use the returned value.
            root = dataService.getPreferences(root, getPreferenceManager(), this, requestedGroup);

            // Twitter login
            PreferenceScreen twitPrefs = (PreferenceScreen) root.findPreference(TwitterService.GROUP_KEY);
            // The Twitter login entry is added only when the service placed a screen under
            // TwitterService.GROUP_KEY.
            if (twitPrefs != null) {
                twitLoginPref = new Preference(this);
                twitLoginPref.setTitle("Login");
                twitLoginPref.setSummary("Press to check/reset Twitter login.");
                twitLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the OAuth dialog; its result is saved by askOAuth's callback.
                        askOAuth();
                        return true;
                    }
                });
                twitPrefs.addPreference(twitLoginPref);
            }

            // Restores any saved session first, so the Login or Logout label reflects the current
            // state. The auth and logout listeners are added each time the hierarchy is built and
            // removed when the activity is destroyed.
            PreferenceScreen fbPrefs = (PreferenceScreen) root.findPreference(FacebookService.GROUP_KEY);
            if (fbPrefs != null) {
                // A new Facebook object is made on each build and shared by the listeners and the
                // click handler created here.
                final Facebook facebook = new Facebook();
                SessionStore.restore(facebook, this);
                fbAuthListener = new SampleAuthListener(facebook);
                fbLogoutListener = new SampleLogoutListener();
                SessionEvents.addAuthListener(fbAuthListener);
                SessionEvents.addLogoutListener(fbLogoutListener);
                fbLoginPref = new Preference(this);
                // The label is chosen once, from the restored session; after that,
                // updateFacebookPref changes it.
                if (!facebook.isSessionValid()) {
                    fbLoginPref.setTitle("Login");
                    fbLoginPref.setSummary("Press to log into Facebook.");
                } else {
                    fbLoginPref.setTitle("Logout");
                    fbLoginPref.setSummary("Press to log out of Facebook.");
                }
                fbLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // At click time the session is checked again, so the action follows the
                        // real session state and not the label.
                        if (facebook.isSessionValid()) {
                            // The start of logout is announced before the async request;
                            // LogoutRequestListener announces the finish.
                            SessionEvents.onLogoutBegin();
                            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                            asyncRunner.logout(preference.getContext(), new LogoutRequestListener());
                        } else {
                            String applicationId = "YOUR_FACEBOOK_APP_ID";
                            // The login dialog's result is turned into SessionEvents calls by
                            // LoginDialogListener.
                            facebook.authorize(preference.getContext(), applicationId, FacebookService.PERMISSIONS,
                                    new LoginDialogListener());
                        }
                        return true;
                    }
                });
                fbPrefs.addPreference(fbLoginPref);
            }

            // Reusing weatherPrefs makes the full root the return value in this branch.
            weatherPrefs = root;
        }

        return weatherPrefs;
	}

    /**
     * Refreshes both ordering dialogs from the current stored positions. With a null root, dialogs
     * that already exist are updated in place and none are added.
     */
    private void regenerateOrderingLists(GroupUpdateService dataService, SharedPreferences sharedPrefs, PreferenceScreen root) {
        topOrderListPref = addReorderPreference(dataService, sharedPrefs, root, Constants.GROUP_STATE_ENABLED_TOP,
                SETTING_TOP_GROUP_ORDER, "Order Top Section",
                "Reorder top screen items.", topOrderListPref);
        bottomOrderListPref = addReorderPreference(dataService, sharedPrefs, root, Constants.GROUP_STATE_ENABLED_BOTTOM,
                SETTING_BOTTOM_GROUP_ORDER, "Order Bottom Section",
                "Reorder bottom screen items.", bottomOrderListPref);
    }

    /**
     * Collects the active services whose stored position equals positionConstant, falling back to
     * the service's default when unset. A service set to 2 (disabled) appears in neither list. If
     * existingPref is non-null it is updated in place and root is ignored. They are listed as the
     * home screen shows them with no order saved: in SETTING_SERVICES order, plug-ins after.
     */
    private ReorderListPreferenceDialog addReorderPreference(GroupUpdateService dataService, SharedPreferences sharedPrefs, PreferenceScreen root, int positionConstant, String prefKey, String title, String summary, ReorderListPreferenceDialog existingPref) {
        // itemNames and itemIds stay parallel: index i of each describes the same service.
        ArrayList<String> itemNames = new ArrayList<String>();
        ArrayList<String> itemIds = new ArrayList<String>();
        List<DataService> services = dataService.getActiveGroups();
        // Collections.sort is stable, so services that are not in SETTING_SERVICES keep their
        // relative order after the listed ones.
        Collections.sort(services, new Comparator<DataService>() {
            public int compare(DataService a, DataService b) {
                return screenIndex(a) - screenIndex(b);
            }

            private int screenIndex(DataService service) {
                // For example, Gmail's key is at index 2 of SETTING_SERVICES, and a type that is
                // not listed gets 8, the array length.
                int index = Arrays.asList(SETTING_SERVICES).indexOf(getServiceKey(service.getTypeID()));
                return index < 0 ? SETTING_SERVICES.length : index;
            }
        });
        for (DataService service : services) {
            String typeID = service.getTypeID();
            String key = getServiceKey(typeID);
            // The stored position is read with the service default and compared with
            // positionConstant, so each service appears in at most one of the two lists.
            if (Util.getIntValueForStringPref(sharedPrefs, key, service.getDefaultLocationConstant()) == positionConstant) {
                itemNames.add(service.getName());
                itemIds.add(typeID);
            }
        }

        ReorderListPreferenceDialog reorderPref;
        // With no existing dialog and a null root, a new dialog is returned without being added to
        // any screen.
        if (existingPref == null) {
            reorderPref = new ReorderListPreferenceDialog(this, null, itemNames, itemIds, prefKey, title, summary);
            if (root != null) {
                root.addPreference(reorderPref);
            }
        } else {
            // Updating the existing dialog keeps its place on screen and only replaces its ids and
            // names.
            existingPref.setItemIdsAndNames(itemIds, itemNames);
            reorderPref = existingPref;
        }

        return reorderPref;
    }

    /**
     * Shows the Twitter OAuth dialog and, when it completes, saves or clears the token pair in the
     * default shared preferences.
     */
    private void askOAuth() {
		try {
			TwitterAuthDialog tad = new TwitterAuthDialog(this,
					new TwitterAuthDialog.DialogListener() {
			
						public void onComplete(Bundle values) {
							Util.debug("OnComplete of twitter dialog.");
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this);
							try {
                                String token = values.getString("token");
                                String secret = values.getString("secret");
                                // The token and secret are written only as a pair; if either is
                                // missing, both are removed, so a single leftover value is not
                                // kept.
                                if (token != null && secret != null) {
                                    preferences.edit().putString(TwitterService.SETTING_TOKEN, token).commit();
                                    preferences.edit().putString(TwitterService.SETTING_SECRET, secret).commit();
                                } else {
                                    preferences.edit().remove(TwitterService.SETTING_TOKEN).commit();
                                    preferences.edit().remove(TwitterService.SETTING_SECRET).commit();
                                }
							} catch (Exception e) {
								Util.debug("Exception completing twitter oauth");
								Log.e(Constants.TAG_BASE, "Twitter oauth: " + e.getMessage());
								Toast.makeText(PreferencesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}

						}

						// Errors and cancels leave any saved token and secret unchanged.
						public void onError(TwitterAuthDialog.DialogError e) {
						}

						public void onCancel() {
						}
					});
			tad.showWithSpinner();
		} catch (Exception e) {
			Util.debug("EXCEPTION OUTSIDE");
			Log.e(Constants.TAG_BASE, e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

    public enum FacebookState {
    	NO_SESSION,
    	CHECKING_PERMISSIONS,
    	REQUESTING_PERMISSIONS,
    	NO_PERMISSIONS,
    	OK,
    };
    private FacebookState currentFacebookState = FacebookState.NO_SESSION;
    private String lastFacebookLoginName;
    /**
     * Set when the Facebook screen is built; it is null until then, or if the service gave no
     * Facebook screen.
     */
    private Preference fbLoginPref;
    /**
     * The listener objects are kept so that onDestroy can remove the same instances it added.
     */
    private SessionEvents.AuthListener fbAuthListener;
    private SessionEvents.LogoutListener fbLogoutListener;
    private Preference selectHomePref;
    private Preference twitLoginPref;
    private WeatherPreference weatherPref;

    /**
     * Posts the label change to the UI thread because it is called from session callbacks. A null
     * title or summary leaves that part as it is.
     */
    private void updateFacebookPref(final String title, final String summary) {
        runOnUiThread(new Runnable() {
			public void run() {
                try {
                    Util.debug(Constants.TAG_BASE, "Setting facebook pref info to " + title + ", " + summary);
                    if (title != null) {
                        fbLoginPref.setTitle(title);
                    }
                    if (summary != null) {
                        fbLoginPref.setSummary(summary);
                    }
                } catch (Exception e) {
                    Log.e(Constants.TAG_BASE, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Trace of the cases: visible=true forces the status bar on; visible=false with always-visible
     * set changes nothing; visible=false with it unset sets fullscreen. Each branch clears the
     * opposite flag so the two flags do not fight.
     */
    public static void requestStatusBarChange(Window window, Context context, boolean visible) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (visible || prefs.getBoolean(PreferencesActivity.SETTING_STATUS_BAR_ALWAYS_VISIBLE,
                PreferencesActivity.SETTING_STATUS_BAR_ALWAYS_VISIBLE_DEFAULT)) {
            if (visible) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Handles only two kinds of key: weather location keys refresh the weather summary, and
     * service position keys rebuild the ordering dialogs. Every other key is ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME) ||
                key.equals(SETTING_WEATHER_DUMMY_REFRESH_WEATHER)) {
            Util.debug(Constants.TAG_BASE, "********* Received weather location name settings change");
            // weatherPref is null until the tree has been built, and then no summary needs
            // refreshing.
            if (weatherPref!= null) {
                final String newLoc = sharedPreferences.getString(SETTING_WEATHER_LOCATIONNAME, SETTING_WEATHER_LOCATIONNAME_DEFAULT);
                Util.debug(Constants.TAG_BASE, "  Loc now " + newLoc);
                // The summary change is posted so that it runs on the UI thread, whichever thread
                // wrote the value.
                runOnUiThread(new Runnable() {
                    public void run() {
                        weatherPref.setCustomSummary(newLoc);
                    }
                });
            }
        } else if (key.startsWith(SETTING_SERVICES_PREFIX)) {
            Util.debug("Regenerating list because of key change: " + key);
            Util.debug("  New key value: " + sharedPreferences.getString(key, ""));
            // The null root means the existing ordering dialogs are updated in place and not added
            // again.
            regenerateOrderingLists(boundUpdateService, sharedPreferences, null);
        }
    }

    /**
     * Handles login results for the Facebook session it was built with: success saves the session
     * and flips the label to Logout, failure clears the stored session. Both outcomes request a
     * Facebook group reload.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {
        Facebook mFb;

        public SampleAuthListener(Facebook fb) {
            mFb = fb;
        }

        public void onAuthSucceed() {
            Util.debug("Facebook login succeeded.");
            Toast.makeText(PreferencesActivity.this, "Facebook login succeeded!", Toast.LENGTH_LONG).show();
            updateFacebookPref("Logout", "Press to log out of Facebook.");
            // Saving the session lets SessionStore.restore bring it back the next time the tree is
            // built.
            SessionStore.save(mFb, PreferencesActivity.this);
            scheduleGroupReload(FacebookInfo.class);
        }

        public void onAuthFail(String error) {
            Util.debug("Facebook login Failed: " + error);
            Toast.makeText(PreferencesActivity.this, "Facebook login failed!", Toast.LENGTH_LONG).show();
            // Clearing the store means the next build shows the Login label.
            SessionStore.clear(PreferencesActivity.this);
            scheduleGroupReload(FacebookInfo.class);
        }
    }

    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
            Util.debug("Facebook logout succeeded.");
        }

        /**
         * Requests a Facebook group reload once logout has finished; the label is updated by
         * LogoutRequestListener.
         */
        public void onLogoutFinish() {
            Toast.makeText(PreferencesActivity.this, "You are now logged out of Facebook.", Toast.LENGTH_LONG).show();
            Util.debug("Facebook logout complete.");
            scheduleGroupReload(FacebookInfo.class);
        }
    }

    private class LogoutRequestListener extends BaseRequestListener {
        /**
         * The Handler is created when the click handler builds this listener, so it is tied to
         * that thread's looper.
         */
        Handler handler = new Handler();

        public void onComplete(String response) {
            // callback should be run in the original thread,
            // not the background thread
            Util.debug("Facebook logout complete.");
            handler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                    // The finish event and the label change run together on the posted thread.
                    updateFacebookPref("Login", "Press to log into Facebook.");
                }
            });
        }
    }

    private final class LoginDialogListener implements Facebook.DialogListener {

        /**
         * Passes each dialog outcome to SessionEvents, where the auth listener registered in
         * createPreferenceHierarchy is added.
         */
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            // A cancel goes down the same error path as a failure, with a fixed message.
            SessionEvents.onLoginError("Action Canceled");
        }
    }


     private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        public void onAuthSucceed() {

        }

        public void onAuthFail(String error) {

        }

        public void onLogoutBegin() {

        }

        public void onLogoutFinish() {

        }
     }


}
