/*
 * Stand-in for the weather API the app names (/ig/api?weather=<location>): answers in its XML
 * format from the weather it holds per location, in US units, and with the format's problem_cause
 * element for a location it does not know.
 */
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer extends StandInServer {

    private static class Day {
        String dayOfWeek;
        int lowF;
        int highF;
        String condition;
    }

    private static class Weather {
        String condition;
        int tempF;
        List<Day> forecast = new ArrayList<Day>();
    }

    private final Map<String, Weather> weather = new HashMap<String, Weather>();

    /** Sets the current weather of a location, dropping its forecast. */
    public synchronized WeatherServer setCurrent(String location, String condition, int tempF) {
        Weather w = new Weather();
        w.condition = condition;
        w.tempF = tempF;
        weather.put(location.toLowerCase(), w);
        return this;
    }

    /** Adds a forecast day to a location set before. */
    public synchronized WeatherServer addForecast(String location, String dayOfWeek, int lowF, int highF, String condition) {
        Day day = new Day();
        day.dayOfWeek = dayOfWeek;
        day.lowF = lowF;
        day.highF = highF;
        day.condition = condition;
        weather.get(location.toLowerCase()).forecast.add(day);
        return this;
    }

    @Override
    protected String answer(String method, String path, Map<String, String> params, Map<String, String> headers, Response response) throws IOException {
        response.contentType = "text/xml; charset=ISO-8859-1";
        String location = params.get("weather");
        Weather w = location == null ? null : weather.get(location.toLowerCase());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather module_id=\"0\" tab_id=\"0\">");
        if (w == null) {
            xml.append("<problem_cause data=\"\"/>");
        } else {
            xml.append("<forecast_information><city data=\"").append(xml(location)).append("\"/><unit_system data=\"US\"/></forecast_information>");
            xml.append("<current_conditions><condition data=\"").append(xml(w.condition)).append("\"/><temp_f data=\"").append(w.tempF)
                    .append("\"/><temp_c data=\"").append(Math.round((w.tempF - 32) * 5 / 9f)).append("\"/></current_conditions>");
            for (Day day : w.forecast) {
                xml.append("<forecast_conditions><day_of_week data=\"").append(day.dayOfWeek).append("\"/><low data=\"").append(day.lowF)
                        .append("\"/><high data=\"").append(day.highF).append("\"/><condition data=\"").append(xml(day.condition))
                        .append("\"/></forecast_conditions>");
            }
        }
        return xml.append("</weather></xml_api_reply>").toString();
    }
}
