/*
 * Holds one shared ad request configuration and creates ad views that use it. The spec is built
 * once when the class loads. setKeywords changes that same static object, so keywords should be
 * set before createAdView hands the spec to a new view.
 */
package com.larvalabs.slidescreen;

import android.content.Context;

import com.google.ads.AdSenseSpec;
import com.google.ads.AdViewListener;
import com.google.ads.GoogleAdView;
import com.larvalabs.slidescreen.util.Util;

/**
 * Adsense utilities.
 */
public class Adsense {

    private static final String CLIENT_ID = "ca-mb-app-pub-0000000000000000";
    private static final String CHANNEL_ID = "0000000000";
    private static final String APP_NAME = "SlideScreen";
    private static final String KEYWORDS = "android,design,apps";
    private static final String COMPANY_NAME = "Example Studio Ltd.";

    /**
     * Static and shared by every caller. Each builder-style setter returns the spec, so the whole
     * configuration is built in one expression at class load.
     */
    private static AdSenseSpec adSenseSpec =
            new AdSenseSpec(CLIENT_ID)
                    .setCompanyName(COMPANY_NAME)
                    .setAppName(APP_NAME)
                    .setChannel(CHANNEL_ID)
                    .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
                    .setAdTestEnabled(true)
                    .setAlternateColor("0000FF");


    public static void setKeywords(String keywords) {
        adSenseSpec.setKeywords(keywords);
    }

    public static GoogleAdView createAdView(Context context) {
        GoogleAdView adView = new GoogleAdView(context);
        // If the app includes multiple activities, you may want to modify this value on a
        // per-activity basis to prevent the same ad from being repeatedly displayed.
        adView.setAutoRefreshSeconds(180);
        adView.showAds(adSenseSpec);
        // The listener only logs fetch start, fetch finish and clicks under the Adsense tag. It
        // does not change the view.
        adView.setAdViewListener(new AdViewListener() {
                public void onStartFetchAd() {
                    Util.debug("Adsense", "Fetching ad.");
                }
                public void onFinishFetchAd() {
                    Util.debug("Adsense", "Finished fetching ad.");
                }
                public void onClickAd() {
                    Util.debug("Adsense", "Ad clicked.");
                }
            });
        return adView;
    }

}
