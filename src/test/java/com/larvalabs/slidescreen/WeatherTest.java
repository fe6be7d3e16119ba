package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.larvalabs.slidescreen.data.weather.WeatherForecastCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.WeatherService;
import com.larvalabs.slidescreen.ui.StatusBar;
import com.larvalabs.slidescreen.ui.WeatherPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private Host host;
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new WeatherServer();
        server.setCurrent("Boston, MA", "Sunny", 77)
                .addForecast("Boston, MA", "Sun", 59, 80, "Mostly Sunny")
                .addForecast("Boston, MA", "Mon", 50, 61, "Chance of Rain")
                .addForecast("Boston, MA", "Tue", 86, 95, "Sunny")
                .start();
        System.setProperty(WeatherService.SETTING_WEATHER_URL, server.getAddress() + "/ig/api");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, "Boston, MA").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text has real bounds, which size the forecast graph
    public void knownLocationsWeatherReachesTheStatusBarInBothUnits() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        StatusBar bar = (StatusBar) Host.field(screen, "statusBar");
        assertEquals(77, Host.field(bar, "temp"));
        WeatherSet shown = bar.getWeatherSet();
        assertEquals(3, shown.getWeatherForecastConditions().size());
        WeatherForecastCondition monday = shown.getWeatherForecastConditions().get(1);
        assertEquals("Mon", monday.getDayofWeek());
        // Monday's 50F and 61F convert to 10C exactly and 16.1C, shown as 16.
        assertEquals(10, monday.getTempMinCelsius());
        assertEquals(16, monday.getTempMaxCelsius());
        assertTrue(monday.isChanceOfRain());

        WeatherInfo stored = (WeatherInfo) host.service.getDatabase().getDataForType(WeatherInfo.class.getName()).get(0);
        assertEquals("Sunny", stored.weatherSet.getWeatherCurrentCondition().getCondition());
        // 77F converts to exactly 25C.
        assertEquals(25, stored.weatherSet.getWeatherCurrentCondition().getTempCelcius());
        assertEquals("Sun", stored.weatherSet.getWeatherForecastConditions().get(0).getDayofWeek());

        // Colder days hang below the graph's baseline, the warmer Tuesday stands on it.
        final Object forecastPaint = Host.field(bar, "forecastPaint");
        final List<RectF> bars = new ArrayList<RectF>();
        // The Canvas subclass records only the rectangles drawn with the status bar's own forecast
        // paint object, matched by identity, so other rectangles are ignored.
        bar.doDraw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint == forecastPaint) {
                    bars.add(new RectF(left, top, right, bottom));
                }
            }
        });
        assertEquals(3, bars.size());
        assertEquals(bars.get(0).top, bars.get(1).top, 0f);
        assertTrue(bars.get(0).bottom > bars.get(0).top);
        // Tuesday's bottom edge lies on the line Sunday's and Monday's bars hang from.
        assertEquals(bars.get(0).top, bars.get(2).bottom, 0f);
        assertTrue(bars.get(2).top < bars.get(2).bottom);

        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(PreferencesActivity.SETTING_WEATHER_TEMP_CELCIUS, true).commit();
        // Pumping lets the status bar react to the preference change; 77F is then shown as 25.
        host.pump();
        assertEquals(25, Host.field(bar, "temp"));
    }

    @Test
    public void unknownLocationIsNotFoundAndTheCheckButtonSaysSo() throws Exception {
        try {
            WeatherService.getWeather("Atlantis");
            fail("no exception for an unknown location");
        } catch (WeatherService.WeatherLocationNotFoundException expected) {
        }

        PreferencesActivity settings = host.openSettings(PreferencesActivity.WEATHER_PREFERENCE_SCREEN);
        WeatherPreference weather = (WeatherPreference) Host.field(settings, "weatherPref");
        weather.performClick(settings.getPreferenceScreen());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.weather_location)).setText("Atlantis");
        dialog.findViewById(R.id.check_button).performClick();
        TextView results = (TextView) dialog.findViewById(R.id.check_results);
        // The check runs in the background, so the host is pumped up to 50 times until the result
        // text appears; the assertion after it reports a lookup that never finished.
        for (int i = 0; i < 50 && !"Location not found.".equals(results.getText().toString()); i++) {
            host.pump();
        }
        assertEquals("Location not found.", results.getText().toString());

        ((EditText) dialog.findViewById(R.id.weather_location)).setText("Boston, MA");
        dialog.findViewById(R.id.check_button).performClick();
        for (int i = 0; i < 50 && !"Sunny, 77F".equals(results.getText().toString()); i++) {
            host.pump();
        }
        // A known location reports its condition and Fahrenheit temperature.
        assertEquals("Sunny, 77F", results.getText().toString());
    }
}
