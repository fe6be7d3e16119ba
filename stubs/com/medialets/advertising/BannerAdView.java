/*
 * Stand-in for the Medialets SDK's BannerAdView (ad service): shows no ads.
 */
package com.medialets.advertising;

import android.content.Context;

public class BannerAdView extends AdView {

    public BannerAdView(Context context) {
        super(context);
    }

    public void loadWhenReady(boolean load) {
    }
}
