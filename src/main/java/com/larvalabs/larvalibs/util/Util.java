/*
 * Sends debug messages, and errors with their stack traces, to the Android log under one shared
 * tag.
 */
package com.larvalabs.larvalibs.util;

import android.util.Log;

/**
 * Logging helpers for the larvalibs classes.
 */
public class Util {

    public static final String TAG = "LarvaLibs";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
