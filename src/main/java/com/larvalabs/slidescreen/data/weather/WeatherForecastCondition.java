package com.larvalabs.slidescreen.data.weather;

/**
 * One day of the forecast; temperatures are kept in Celsius.
 */
public class WeatherForecastCondition {

    private String dayofWeek;
    private String condition;
    private int tempMinCelsius;
    private int tempMaxCelsius;

    public String getDayofWeek() {
        return dayofWeek;
    }

    public void setDayofWeek(String dayofWeek) {
        this.dayofWeek = dayofWeek;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getTempMinCelsius() {
        return tempMinCelsius;
    }

    public void setTempMinCelsius(int tempMinCelsius) {
        this.tempMinCelsius = tempMinCelsius;
    }

    public int getTempMaxCelsius() {
        return tempMaxCelsius;
    }

    public void setTempMaxCelsius(int tempMaxCelsius) {
        this.tempMaxCelsius = tempMaxCelsius;
    }

    public boolean isChanceOfRain() {
        return condition != null && condition.toLowerCase().contains("rain");
    }
}
