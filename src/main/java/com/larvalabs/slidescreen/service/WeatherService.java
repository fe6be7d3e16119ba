/*
 * Fetches current weather for a place name and stores it as a single WeatherInfo item through the
 * DataService base. On each update, if the location preference is on, it waits up to two minutes
 * for one network location fix delivered on its own looper thread, reverse-geocodes it to
 * "locality, admin area" and saves that into the location-name preference. It then reads the
 * preference back, so the fetch uses either the new name or the last saved one. getWeather builds
 * the request URL, parses the XML reply with a SAX handler and turns a location error into a
 * checked exception, while getGPSLocationString geocodes the last known fix without waiting or
 * saving.
 */
package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.data.weather.GoogleWeatherHandler;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WeatherService extends DataService<WeatherInfo> {

    /** Java system property naming the weather server's address. */
    public static final String SETTING_WEATHER_URL = "slidescreen.weather.url";

    public WeatherService(Database database, Context context,
                          DataService.UpdateFrequency updateFrequencyMillis) {
        super(database, true, WeatherInfo.class, context, updateFrequencyMillis, false,
                1, "Weather");
    }

    @Override
    protected void updateItems() throws Exception {
        Util.debug(Constants.TAG_SERVICE, "Running Weather Update.");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                getContext());
        // Read once per update; the listener below also uses this same preferences object to save
        // the geocoded name.
        boolean weatherUseGPS = preferences.getBoolean(PreferencesActivity.SETTING_WEATHER_GPS, PreferencesActivity.SETTING_WEATHER_GPS_DEFAULT);
        if (weatherUseGPS) {
            Util.debug(Constants.TAG_BASE, "Trying to load weather based on GPS position");
            // A count of one lets updateItems block until the first fix has been handled or the
            // wait times out.
            final CountDownLatch gpsLatch = new CountDownLatch(1);
            final LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Callbacks go to this thread's looper because the calling thread is blocked in await
            // and could not run them on its own looper.
            HandlerThread gpsThread = new HandlerThread("GPS Thread");
            gpsThread.start();
            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // A null location never counts down, so in that case the update waits the full
                    // timeout.
                    if (location != null) {
                        try {
                            double lat = location.getLatitude();
                            double lng = location.getLongitude();
                            String currentLocation = "The location is changed to Lat: " + lat + " Lng: " + lng;
                            Util.debug(Constants.TAG_BASE, "GPS result: " + currentLocation);
                            Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
                            // Asks for at most one address, so the loop below logs a single entry
                            // and the first one is used.
                            List<Address> addrList = gcd.getFromLocation(lat, lng, 1);
                            if (addrList.size() > 0) {
                                Util.debug(Constants.TAG_BASE, "All locations from GPS: ");
                                for (Address address : addrList) {
                                    Util.debug(Constants.TAG_BASE, "  " + address.getLocality() + " " + address.getAdminArea());
                                }
                                Address addr = addrList.get(0);
                                // For example, locality "Boston" and admin area "Massachusetts"
                                // give "Boston, Massachusetts".
                                String weatherLocation = addr.getLocality() + ", " + addr.getAdminArea();
                                Util.debug(Constants.TAG_BASE, "Got new GPS location: " + weatherLocation);
                                String lastWeatherLocation = preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME,
                                        PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
                                // This flag is cleared on every successful geocode, whether or not
                                // the name changed.
                                preferences.edit().putBoolean(PreferencesActivity.SETTING_WEATHER_DUMMY_REFRESH_WEATHER, false).commit();
                                // The name is written only when it differs, which avoids a
                                // needless commit.
                                if (!lastWeatherLocation.equals(weatherLocation)) {
                                    preferences.edit().putString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME,
                                            weatherLocation).commit();
                                }
                            } else {
                                Util.debug(Constants.TAG_BASE, "Failed to get GPS location, using previous setting.");
                            }
                        }
                        catch (IOException e) {
                            Log.e(Constants.TAG_BASE, "Failed during GPS location, reverting to last setting. " + e.getMessage(), e);
                        }
                        finally {
                            // Counted down even after an IOException, so a failed geocode releases
                            // the waiting thread right away instead of after the timeout.
                            gpsLatch.countDown();
                        }
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // Network provider with at least 1000 ms and 500 m between updates, delivered on
                // gpsThread's looper.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, locationListener,
                        gpsThread.getLooper());
                // The result of await is ignored; on timeout the update goes on with whatever name
                // is already saved.
                gpsLatch.await(120, TimeUnit.SECONDS);
            } finally {
                try {
                    gpsThread.getLooper().quit();
                } catch (Exception e) {
                    Log.e(Constants.TAG_BASE, "Failed to quit GPS location looper: " + e.getMessage(), e);
                }
                lm.removeUpdates(locationListener);
            }
        }
        // Read again so that a name just saved by the listener is used; otherwise the earlier
        // saved value or the default applies.
        String weatherLocation = preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME,
                PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
        WeatherSet weather = getWeather(weatherLocation);
        addItem(new WeatherInfo(weather));
        Util.debug(Constants.TAG_SERVICE, "Weather update completed.");
    }

    /**
     * Gets the weather for the given city.
     * @param cityName the name of the city (e.g. "Boston, MA")
     * @return an object representing the weather information, or null
     * @throws Exception if there is a network problem or other type of error
     */
    public static WeatherSet getWeather(String cityName) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        sp.getXMLReader();
        GoogleWeatherHandler gwh = new GoogleWeatherHandler();

        // A system property can replace the default base address. The city name is URI-encoded, so
        // "Boston, MA" becomes "Boston%2C%20MA".
        String weatherURL = System.getProperty(SETTING_WEATHER_URL, "http://www.google.com/ig/api") + "?weather="
                + Uri.encode(cityName) + "&hl=en";
        Util.debug("Getting weather with URL: " + weatherURL);
        URL url = new URL(weatherURL);
        InputStream in = url.openStream();
        try {
            // The reply is always decoded as ISO-8859-1.
            Xml.parse(in, Xml.findEncodingByName("ISO-8859-1"), gwh);
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }

        // Checked only after the whole reply is parsed; the exception carries no message.
        if (gwh.hadLocationError()) {
            throw new WeatherLocationNotFoundException();
        }

        WeatherSet ws = gwh.getWeatherSet();

        // A null set or a missing current condition is only logged; the caller still gets ws back,
        // which may be null.
        if (ws != null && ws.getWeatherCurrentCondition() != null) {
            Util.debug("Got temp of "
                    + ws.getWeatherCurrentCondition().getTempFahrenheit() + " F");
        }
        else {
            Util.debug("WARNING: weather is null");
        }
        return ws;
    }

    public static class WeatherLocationNotFoundException extends Exception {
    }

    /**
     * Returns "locality, admin area" from the last known network fix, or null when there is no
     * fix, no address or an IOException; unlike updateItems it saves nothing to preferences.
     */
    public static String getGPSLocationString(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastLocation != null) {
            try {
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();
                String currentLocation = "The location is changed to Lat: " + lat + " Lng: " + lng;
                Util.debug(Constants.TAG_BASE, "GPS result: " + currentLocation);
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                List<Address> addrList = gcd.getFromLocation(lat, lng, 1);
                if (addrList.size() > 0) {
                    Util.debug(Constants.TAG_BASE, "All locations from GPS: ");
                    for (Address address : addrList) {
                        Util.debug(Constants.TAG_BASE, "  " + address.getLocality() + " " + address.getAdminArea());
                    }
                    Address addr = addrList.get(0);
                    String weatherLocation = addr.getLocality() + ", " + addr.getAdminArea();
                    Util.debug(Constants.TAG_BASE, "Got new GPS location: " + weatherLocation);
                    return weatherLocation;
                } else {
                    Util.debug(Constants.TAG_BASE, "Failed to get GPS location, using previous setting.");
                }
            }
            catch (IOException e) {
                Log.e(Constants.TAG_BASE, "Failed during GPS location, reverting to last setting. " + e.getMessage(), e);
            }
        }
        return null;
    }

}
