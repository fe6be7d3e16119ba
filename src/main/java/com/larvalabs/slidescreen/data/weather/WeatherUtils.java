/*
 * Converts whole-degree temperatures between Fahrenheit and Celsius, truncating toward zero: 50°F
 * gives 10°C, and 33°F gives 0.
 */
package com.larvalabs.slidescreen.data.weather;

public class WeatherUtils {

    public static int fahrenheitToCelsius(int tFahrenheit) {
        return (int) ((tFahrenheit - 32) * (5f / 9f));
    }

    public static int celsiusToFahrenheit(int tCelsius) {
        return (int) (tCelsius * (9f / 5f) + 32);
    }
}
