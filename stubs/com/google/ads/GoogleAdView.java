/*
 * Stand-in for AdSense for Mobile's GoogleAdView (ad service): an empty view that shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.view.View;

public class GoogleAdView extends View {

    public GoogleAdView(Context context) {
        super(context);
    }

    public void setAutoRefreshSeconds(int seconds) {
    }

    public void showAds(AdSenseSpec spec) {
    }

    public void setAdViewListener(AdViewListener listener) {
    }
}
