/*
 * Wraps the ad library's AdManager to show a banner ad, with a house ad view as fallback. The
 * constructor creates and configures the manager. initialize must run before any failure callback,
 * because onDownloadFailed and onNoAdsAvailable use the banner and houseAd fields that only
 * initialize sets. resume, pause and destroy pass through to the manager, while start and stop
 * only log. The two views swap visibility: initialize shows the banner, and the failure callbacks
 * show the house ad.
 */
package com.larvalabs.slidescreen;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.medialets.advertising.AdListener;
import com.medialets.advertising.AdManager;
import com.medialets.advertising.AdView;
import com.medialets.advertising.BannerAdView;
import com.medialets.analytics.MMEvent;

public class MedialetsAds implements AdListener {


    private AdManager adManager;
    private View houseAd;
    private BannerAdView banner;

    /**
     * Create the ad manager.  This is called by the service.
     */
    public MedialetsAds() {
        Log.d("Medialets", "** Constructor (called by service).");
        // Start up the ad manager.
        adManager = AdManager.getInstance("YOUR_MEDIALETS_APP_ID", "1.22");
        // Registering this object sends download results to the callbacks below.
        adManager.setAdListener(this);
        adManager.useTestServers();
    }

    /**
     * Initialize the ad manager.
     */
    public void initialize(View view, View houseAd, Activity activity) {
        long start = System.currentTimeMillis();
        Log.d("Medialets", "** Initialize (called by activity upon service bind)");
        this.houseAd = houseAd;
        // The view must be a BannerAdView, or this cast throws ClassCastException.
        banner = (BannerAdView) view;
        // Standard IAB banner size.
        banner.width = 320;
        banner.height = 50;
        Log.d("Medialets", "Banner size is " + banner.width + " by " + banner.height);
        banner.slotName = "ViewOneBottom";

        Log.d("Medialets", "-- START(ACTIVITY) CALLED");

        // The manager is started with the activity before loadWhenReady and prepare. Each step's
        // elapsed time since the start of this method is logged.
        adManager.start(activity);
        Log.d("Medialets", "Time spent after start: " + (System.currentTimeMillis() - start));
        banner.loadWhenReady(true);
        Log.d("Medialets", "Time spent after loadWhenReady: " + (System.currentTimeMillis() - start));
        adManager.trackEvent(new MMEvent("Banner-SlideScreen"));
        Log.d("Medialets", "Time spent after trackevent: " + (System.currentTimeMillis() - start));
        // The banner is shown before any ad has loaded. onDownloadFailed or onNoAdsAvailable swaps
        // it back to the house ad.
        houseAd.setVisibility(View.GONE);
        banner.setVisibility(View.VISIBLE);
        adManager.prepare(banner);
        Log.d("Medialets", "Time spent after prepare: " + (System.currentTimeMillis() - start));
    }
    
    public void start(Activity activity) {
        Log.d("Medialets", "** Start (called by activity's onStart -- no-op");
    }

    public void resume(Activity activity) {
        Log.d("Medialets", "** Resume (called by activity's onResume)");
        if (adManager != null) {
            try {
                adManager.resume(activity);
                // The listener is set again after resume, so callbacks keep reaching this
                // instance.
                adManager.setAdListener(this);
            } catch (NullPointerException e) {
                // Workaround bug in adManager.
            }
        }
        Log.d("Medialets", "Ad resuming...");

    }

    public void pause() {
        Log.d("Medialets", "** Pause (called by activity's onPause)");
        if (adManager != null) {
            try {
                adManager.pause();
            } catch (NullPointerException e) {
                // Workaround bug in adManager.
            }
        }
    }

    public void destroy() {
        Log.d("Medialets", "** Destroy (called by activity's onDestroy)");

        if (adManager != null) {
            try {
                adManager.stop();
            } catch (NullPointerException e) {
                // Workaround bug in adManager.
            }
        }
    }

    public void stop() {
        Log.d("Medialets", "** Stop (called by activity's onStop)");
    }

    public void onDownloadFailed(int errorCode) {
        Log.d("Medialets", "Download failed: " + errorCode);
        // Every download failure leads to the same fallback. The error code is only logged.
        banner.setVisibility(View.GONE);
        houseAd.setVisibility(View.VISIBLE);
    }

    public void onNoAdsAvailable() {
        Log.d("Medialets", "No ads available!");
        banner.setVisibility(View.GONE);
        houseAd.setVisibility(View.VISIBLE);

    }

    public void onFinishedLoadingView(AdView adView) {
        Log.d("Medialets", "Finished loading!");
    }

    public void onInterstitialDismissed() {
        Log.d("Medialets", "Interstitial dismissed.");
    }
}
