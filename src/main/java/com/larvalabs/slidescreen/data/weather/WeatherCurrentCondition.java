package com.larvalabs.slidescreen.data.weather;

/**
 * The weather now: condition text and temperature.
 */
public class WeatherCurrentCondition {

    private String condition;
    private int tempCelcius;
    private int tempFahrenheit;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getTempCelcius() {
        return tempCelcius;
    }

    public void setTempCelcius(int tempCelcius) {
        this.tempCelcius = tempCelcius;
    }

    public int getTempFahrenheit() {
        return tempFahrenheit;
    }

    public void setTempFahrenheit(int tempFahrenheit) {
        this.tempFahrenheit = tempFahrenheit;
    }
}
