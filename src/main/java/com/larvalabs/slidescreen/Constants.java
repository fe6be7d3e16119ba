/*
 * Collects app-wide constants in one static class: log tags, intent action names and extra keys
 * passed between the activity, service and plugins, short network labels, group state codes,
 * shortcut counts, default update frequencies and load limits. Every member is static, so callers
 * read values directly without creating an instance. The default frequencies are
 * DataService.UpdateFrequency values, so loading this class also loads that enum.
 */
package com.larvalabs.slidescreen;

import android.os.Build;

import com.larvalabs.slidescreen.service.DataService;

public class Constants {

    /* Identifier for the TAGs used across the app */
    public static final String TAG_BASE = "SlideScreen";
    /**
     * Each subsystem tag is TAG_BASE plus a suffix, so this one is "SlideScreen.DB" and all log
     * lines share the same prefix for filtering.
     */
    public static final String TAG_DATABASE = TAG_BASE + ".DB";
    public static final String TAG_LAYOUT = TAG_BASE + ".Layout";
    public static final String TAG_SERVICE = TAG_BASE + ".Service";
    public static final String TAG_LIFECYCLE = TAG_BASE + ".Lifecycle";

    /* Set of TAGs to include in the error report */
    public static final String[] ERROR_REPORT_INCLUDE_TAGS = {TAG_BASE, TAG_DATABASE, TAG_SERVICE, TAG_LIFECYCLE};

    public static final String CLIENT = "SlideScreen";

    /**
     * Spelled out as literal strings that match the platform's action names for apps on external
     * storage becoming available or unavailable.
     */
    public static final String ACTION_EXTERNAL_APPLICATIONS_AVAILABLE =
            "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE";
    public static final String ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE =
            "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE";
    public static final String EXTRA_CHANGED_PACKAGE_LIST = "android.intent.extra.changed_package_list";

    /**
     * Parsed once, when the class is loaded, from the string form of the SDK level; for example
     * "4" becomes 4. The field is not final, so any code can reassign it.
     */
    public static int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

    /* Set of connection types */
    public static final String NETWORK_NAME_3G = "3G";
    /**
     * Labels of at most two characters, one for each connection type.
     */
    public static final String NETWORK_NAME_EDGE = "E";
    public static final String NETWORK_NAME_GPRS = "G";
    public static final String NETWORK_NAME_WIFI = "WF";
    public static final String NETWORK_NAME_UNKNOWN = "1x";

    public static final String SERVICE_NAME_READER = "reader";
    public static final String SERVICE_NAME_FINANCE = "finance";

    /**
     * The three group states are distinct codes 0, 1 and 2. Code that stores or compares them
     * depends on these exact numbers, so changing a value changes what any saved state means.
     */
    public static final int GROUP_STATE_ENABLED_TOP = 0;
    public static final int GROUP_STATE_ENABLED_BOTTOM = 1;
    public static final int GROUP_STATE_DISABLED = 2;

    public static final int NUM_SHORTCUTS = 8;
    public static final int NUM_SHORTCUT_PANELS = 4;

    /**
     * Keys for intent extras. The sender and the receiver must use the identical string, so
     * renaming a value breaks any component, including an external plugin, that still uses the old
     * key.
     */
    public static final String EXTRA_GROUP_TYPEID = "groupClass";
    public static final String EXTRA_EXTERNAL_PREFS_INTENT = "externalPrefsIntent";
    public static final String EXTRA_EXTERNAL_GROUP_ID = "externalGroupID";
    public static final String EXTRA_EXTERNAL_GROUP_NAME = "externalGroupName";
    public static final String EXTRA_MARK_READ_ID = "markReadId";
    public static final String EXTRA_GOOGLE_SERVICE_NAME = "googleServiceName";
    public static final String EXTRA_GOOGLE_ACCOUNT = "googleAccount";
    public static final String EXTRA_GOOGLE_TOKEN = "token";
    public static final String EXTRA_DATABASE_CLEANUP_FLAG = "cleanUp";
    public static final String EXTRA_ITEM_ID_FOR_PENDING_FLAGS = "itemIdPending";
    public static final String EXTRA_UPDATE_FLAGSONLY = "flagsOnly";

    /**
     * Custom actions all start with the package name, which keeps them apart from actions defined
     * by other apps.
     */
    public static final String INTENT_ACTION_ADD_PLUGIN_TO_SERVICE = "com.larvalabs.slidescreen.ADD_PLUGIN_SERVICE";
    public static final String INTENT_ACTION_REMOVE_PLUGIN_SERVICE = "com.larvalabs.slidescreen.REMOVE_PLUGIN_SERVICE";
    public static final String INTENT_ACTION_GROUP_UPDATE = "com.larvalabs.slidescreen.UPDATE";
    public static final String INTENT_ACTION_ALL_LOCAL_GROUPS_UPDATE = "com.larvalabs.slidescreen.UPDATE_ALL_LOCAL_GROUPS";
    public static final String INTENT_ACTION_DISCOVER_PLUGINS = "com.larvalabs.slidescreen.DISCOVER_PLUGINS";
    public static final String INTENT_ACTION_REGISTER_PLUGIN = "com.larvalabs.slidescreen.REGISTER_PLUGIN";
    public static final String INTENT_ACTION_GOOGLE_ACCOUNTS = "com.larvalabs.slidescreen.GOOGLE_ACCOUNTS";
    public static final String INTENT_ACTION_GOOGLE_LOGIN = "com.larvalabs.slidescreen.GOOGLE_LOGIN";
    public static final String INTENT_ACTION_DATABASE_CLEANUP = "com.larvalabs.slidescreen.DATABASE_CLEANUP";
    public static final String INTENT_ACTION_DATABASE_RESET = "com.larvalabs.slidescreen.DATABASE_RESET";
    public static final String INTENT_ACTION_PLUGIN_MARK_READ = "com.larvalabs.slidescreen.PLUGIN_MARK_READ";

    /**
     * Top groups default to MIN15, bottom groups to MIN30 and weather to HOUR.
     */
    public static final DataService.UpdateFrequency UPDATE_FREQ_TOPGROUPS_DEFAULT = DataService.UpdateFrequency.MIN15;
    public static final DataService.UpdateFrequency UPDATE_FREQ_BOTTOMGROUPS_DEFAULT = DataService.UpdateFrequency.MIN30;
    public static final DataService.UpdateFrequency UPDATE_FREQ_WEATHER_DEFAULT = DataService.UpdateFrequency.HOUR;

    /* Maximum number of items to pull from a data source */
    public static final int MAX_ITEMS_TO_LOAD_FROM_SOURCE = 50;

    /* Maximum number of items to load from the database */
    public static final int MAX_ITEMS_TO_LOAD_FROM_DB = 50;
    
    public static final int MAX_IMAGE_LOAD_DIMENSION = 600;

    public static final float WIGGLE_AMOUNT = 0.02f;

}
