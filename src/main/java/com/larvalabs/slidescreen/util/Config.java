/*
 * Holds build-time switches and fixed settings as static fields; FREE_VERSION alone is mutable and
 * chooses which analytics profile getAnalyticsProfile returns.
 */
package com.larvalabs.slidescreen.util;

import java.util.Date;

public class Config {

    public static final boolean DEBUG = true;

    public static final boolean TESTING_STATIC = false;

    public static final boolean VERBOSE = false;

    public static final boolean SHOW_ADS = false;

    public static final boolean ADS_TESTING_MODE = false;

    public static final int AD_REFRESH_RATE = 5;

    public static final boolean CRASH_REPORTING_ENABLED = false;

    public static boolean FREE_VERSION = false;

    public static final boolean TESTING_OVERRIDE_ICON_TOUCH = false;

    /**
     * Parsed once, when the class loads, into milliseconds since the epoch by the deprecated
     * Date.parse.
     */
    public static final long EXPIRY_DATE = java.util.Date.parse("30 Sep 2020 23:59:00 EST");

    public static final String FREE_PROFILE = "UA-XXXXXXX-1";

    public static final String PRO_PROFILE = "UA-XXXXXXX-2";

    public static String getAnalyticsProfile() {
        // True gives FREE_PROFILE and false gives PRO_PROFILE.
        return FREE_VERSION ? FREE_PROFILE : PRO_PROFILE;
    }

}
