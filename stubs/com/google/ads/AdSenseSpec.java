/*
 * Stand-in for AdSense for Mobile's AdSenseSpec (ad service, not served by any registry): it only
 * holds the settings it is given.
 */
package com.google.ads;

public class AdSenseSpec {

    public enum AdType { TEXT, IMAGE, TEXT_IMAGE }

    private final String clientId;
    private String keywords;

    public AdSenseSpec(String clientId) {
        this.clientId = clientId;
    }

    /**
     * These setters drop their value, unlike AdSenseSpec, which keeps each setting.
     */
    public AdSenseSpec setCompanyName(String companyName) {
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        return this;
    }

    public AdSenseSpec setAdType(AdType adType) {
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean enabled) {
        return this;
    }

    public AdSenseSpec setAlternateColor(String color) {
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }
}
