/*
 * Stand-in for AdSense for Mobile's AdViewListener (ad service).
 */
package com.google.ads;

public interface AdViewListener {
    void onStartFetchAd();

    void onFinishFetchAd();

    void onClickAd();
}
