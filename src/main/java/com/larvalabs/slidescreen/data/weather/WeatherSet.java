package com.larvalabs.slidescreen.data.weather;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The current condition and the forecast days for one location.
 */
public class WeatherSet implements Parcelable {

    private WeatherCurrentCondition weatherCurrentCondition;
    private ArrayList<WeatherForecastCondition> weatherForecastConditions = new ArrayList<WeatherForecastCondition>();

    public WeatherCurrentCondition getWeatherCurrentCondition() {
        return weatherCurrentCondition;
    }

    public void setWeatherCurrentCondition(WeatherCurrentCondition weatherCurrentCondition) {
        this.weatherCurrentCondition = weatherCurrentCondition;
    }

    public ArrayList<WeatherForecastCondition> getWeatherForecastConditions() {
        return weatherForecastConditions;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(weatherCurrentCondition != null ? 1 : 0);
        if (weatherCurrentCondition != null) {
            out.writeString(weatherCurrentCondition.getCondition());
            out.writeInt(weatherCurrentCondition.getTempCelcius());
            out.writeInt(weatherCurrentCondition.getTempFahrenheit());
        }
        out.writeInt(weatherForecastConditions.size());
        for (WeatherForecastCondition forecast : weatherForecastConditions) {
            out.writeString(forecast.getDayofWeek());
            out.writeString(forecast.getCondition());
            out.writeInt(forecast.getTempMinCelsius());
            out.writeInt(forecast.getTempMaxCelsius());
        }
    }

    public static final Parcelable.Creator<WeatherSet> CREATOR = new Parcelable.Creator<WeatherSet>() {
        public WeatherSet createFromParcel(Parcel in) {
            WeatherSet set = new WeatherSet();
            if (in.readInt() == 1) {
                WeatherCurrentCondition current = new WeatherCurrentCondition();
                current.setCondition(in.readString());
                current.setTempCelcius(in.readInt());
                current.setTempFahrenheit(in.readInt());
                set.setWeatherCurrentCondition(current);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                WeatherForecastCondition forecast = new WeatherForecastCondition();
                forecast.setDayofWeek(in.readString());
                forecast.setCondition(in.readString());
                forecast.setTempMinCelsius(in.readInt());
                forecast.setTempMaxCelsius(in.readInt());
                set.getWeatherForecastConditions().add(forecast);
            }
            return set;
        }

        public WeatherSet[] newArray(int size) {
            return new WeatherSet[size];
        }
    };
}
