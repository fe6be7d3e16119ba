package com.larvalabs.slidescreen.data.weather;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the weather API's XML: a current_conditions element and forecast_conditions elements,
 * each child carrying its value in a "data" attribute. Forecast highs and lows come in the unit
 * system that forecast_information names (US: Fahrenheit). A problem_cause element means the
 * location was not found.
 */
public class GoogleWeatherHandler extends DefaultHandler {

    private WeatherSet weatherSet;
    private WeatherCurrentCondition current;
    private WeatherForecastCondition forecast;
    private boolean usUnits = true;
    private boolean locationError;

    public WeatherSet getWeatherSet() {
        return weatherSet;
    }

    public boolean hadLocationError() {
        return locationError;
    }

    @Override
    public void startDocument() {
        weatherSet = new WeatherSet();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        String data = attributes.getValue("data");
        if ("problem_cause".equals(name)) {
            locationError = true;
        } else if ("unit_system".equals(name)) {
            usUnits = !"SI".equals(data);
        } else if ("current_conditions".equals(name)) {
            current = new WeatherCurrentCondition();
        } else if ("forecast_conditions".equals(name)) {
            forecast = new WeatherForecastCondition();
        } else if (data != null) {
            if (current != null) {
                if ("condition".equals(name)) {
                    current.setCondition(data);
                } else if ("temp_f".equals(name)) {
                    current.setTempFahrenheit(Integer.parseInt(data));
                } else if ("temp_c".equals(name)) {
                    current.setTempCelcius(Integer.parseInt(data));
                }
            } else if (forecast != null) {
                if ("day_of_week".equals(name)) {
                    forecast.setDayofWeek(data);
                } else if ("condition".equals(name)) {
                    forecast.setCondition(data);
                } else if ("low".equals(name)) {
                    forecast.setTempMinCelsius(toCelsius(Integer.parseInt(data)));
                } else if ("high".equals(name)) {
                    forecast.setTempMaxCelsius(toCelsius(Integer.parseInt(data)));
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName != null && localName.length() > 0 ? localName : qName;
        if ("current_conditions".equals(name)) {
            weatherSet.setWeatherCurrentCondition(current);
            current = null;
        } else if ("forecast_conditions".equals(name)) {
            weatherSet.getWeatherForecastConditions().add(forecast);
            forecast = null;
        }
    }

    private int toCelsius(int temp) {
        return usUnits ? WeatherUtils.fahrenheitToCelsius(temp) : temp;
    }
}
