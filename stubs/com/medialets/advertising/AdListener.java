/*
 * Stand-in for the Medialets SDK's AdListener (ad service, not served by any registry).
 */
package com.medialets.advertising;

public interface AdListener {
    void onDownloadFailed(int errorCode);

    void onNoAdsAvailable();

    void onFinishedLoadingView(AdView adView);

    void onInterstitialDismissed();
}
