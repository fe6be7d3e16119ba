/*
 * Stand-in for the Medialets SDK's AdManager (ad service): serves no ads.
 */
package com.medialets.advertising;

import android.app.Activity;

import com.medialets.analytics.MMEvent;

/**
 * All methods are empty: no ad loads, no listener is called.
 */
public class AdManager {

    private static AdManager instance;

    public static synchronized AdManager getInstance(String appId, String appVersion) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void setAdListener(AdListener listener) {
    }

    public void useTestServers() {
    }

    public void start(Activity activity) {
    }

    public void trackEvent(MMEvent event) {
    }

    public void prepare(BannerAdView banner) {
    }

    public void resume(Activity activity) {
    }

    public void pause() {
    }

    public void stop() {
    }
}
