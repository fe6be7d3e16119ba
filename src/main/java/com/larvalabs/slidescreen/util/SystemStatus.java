/*
 * Gathers named status lines and run times in two static maps and joins them, after device, OS and
 * app lines, into one text report. Every method that touches the maps is static synchronized, so
 * writers and the report builder share one class-wide lock.
 */
package com.larvalabs.slidescreen.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Map;
import java.util.TreeMap;

/**
 * Thread-safe store of status lines and run times, gathered into the emailed system report.
 */
public class SystemStatus {

    /**
     * TreeMap keeps keys sorted, so the report lists entries alphabetically rather than in the
     * order they were set.
     */
    private static final Map<String, String> statuses = new TreeMap<String, String>();
    private static final Map<String, Long> runtimes = new TreeMap<String, Long>();

    public static synchronized void setStatus(String key, String value) {
        // Setting a key again replaces its earlier value.
        statuses.put(key, value);
    }

    public static synchronized void setRuntime(String key, long millis) {
        runtimes.put(key, millis);
    }

    public static int getSDKLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static synchronized String getSystemDescription(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("OS: Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(getSDKLevel()).append(")\n");
        try {
            // Flag 0 asks only for basic package data; on any failure, the app line falls back to
            // the package name alone.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("App: ").append(info.packageName).append(' ').append(info.versionName).append('\n');
        } catch (Exception e) {
            sb.append("App: ").append(context.getPackageName()).append('\n');
        }
        // The blank line before each heading separates the sections in the report text.
        sb.append("\nStatus:\n");
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        sb.append("\nRuntimes (ms):\n");
        for (Map.Entry<String, Long> entry : runtimes.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }
}
