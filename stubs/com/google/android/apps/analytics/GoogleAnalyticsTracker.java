/*
 * Stand-in for Google Analytics for Android v1's GoogleAnalyticsTracker (not served by any
 * registry): records nothing.
 */
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackPageView(String page) {
    }
}
