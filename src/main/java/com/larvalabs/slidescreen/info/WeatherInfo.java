/*
 * Wraps a WeatherSet as a single InfoData item with a fixed id, priority 1 and intent id "None",
 * and passes the set through a Parcel as one Parcelable.
 */
package com.larvalabs.slidescreen.info;

import android.os.Parcel;

import com.larvalabs.slidescreen.data.weather.WeatherSet;

/**
 * Wrapper package for the weather data.
 */
public class WeatherInfo extends InfoData {

    public static final String ID_WEATHER = "com.larvalabs.weatherdata";

    public WeatherSet weatherSet;

    public WeatherInfo() {
    }

    public WeatherInfo(WeatherSet ws) {
        super(ID_WEATHER, 1, "None");
        this.weatherSet = ws;
    }

    @Override
    public boolean identical(InfoData otherData) {
        // Always false, so every comparison reports the weather as changed.
        return false;
    }

    public void writeExtrasToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(weatherSet, flags);
    }

    public void readExtrasFromParcel(Parcel parcel) {
        weatherSet = parcel.readParcelable(getClass().getClassLoader());
    }
}
