/*
 * A preference entry that edits the weather location stored under SETTING_WEATHER_LOCATIONNAME in
 * the default shared preferences, with the summary showing the saved value from construction on.
 * Its dialog holds a text field filled with the saved location and a check button. Check fetches
 * weather for the typed text on an AsyncTask and shows the current condition and temperature in
 * the saved unit, without saving anything. Only a positive close saves the text, replacing blank
 * input with the default, and updates the summary.
 */
package com.larvalabs.slidescreen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.data.weather.WeatherCurrentCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.WeatherService;
import com.larvalabs.slidescreen.util.Util;

public class WeatherPreference extends DialogPreference {

    private static final String TITLE = "Weather Location";
    /**
     * Reassigned each time a dialog is built; onDialogClosed reads it, so it refers to the latest
     * dialog's field.
     */
    private EditText location;

    public WeatherPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String currentLocation = prefs.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
        setTitle(TITLE);
        setCustomSummary(currentLocation);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(TITLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String currentLocation = prefs.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
        // Read once when the dialog is built, so check results use the unit saved at that moment.
        final boolean celsius = prefs.getBoolean(PreferencesActivity.SETTING_WEATHER_TEMP_CELCIUS, false);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View settingsViews = inflater.inflate(R.layout.weatherlocation, null);
        final View checkButton = settingsViews.findViewById(R.id.check_button);
        final TextView checkResults = (TextView) settingsViews.findViewById(R.id.check_results);

        location = (EditText) settingsViews.findViewById(R.id.weather_location);
        location.setText(currentLocation);
        checkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkResults.setText("Loading weather...");
                // Captured on the UI thread so the background task reads a plain string rather
                // than the view.
                final String locationText = location.getText().toString();
                AsyncTask<Object, Object, WeatherSet> task = new AsyncTask<Object, Object, WeatherSet>() {
                    @Override
                    protected WeatherSet doInBackground(Object... params) {
                        WeatherSet weather;
                        try {
                            // The location was read on the UI thread when check was pressed. Any
                            // failure turns into a null result.
                            weather = WeatherService.getWeather(locationText);
                        } catch (Exception e) {
                            Log.e(Constants.TAG_BASE, e.getMessage(), e);
                            weather = null;
                        }
                        return weather;
                    }

                    @Override
                    protected void onPostExecute(WeatherSet weatherSet) {
                        try {
                            // A null result from doInBackground or a missing condition throws here
                            // and is shown as "Location not found."
                            WeatherCurrentCondition currentCondition = weatherSet.getWeatherCurrentCondition();
                            checkResults.setText(currentCondition.getCondition() + ", " +
                                    (celsius ? "" + currentCondition.getTempCelcius() + "C" : currentCondition.getTempFahrenheit() + "F"));
                        } catch (Exception e) {
                            Log.e(Constants.TAG_BASE, e.getMessage(), e);
                            checkResults.setText("Location not found.");
                        }
                    }
                };
                task.execute();
            }
        });

        builder.setView(settingsViews);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String weatherLoc = location.getText().toString();
            // Blank or whitespace-only text, such as "   ", is saved as the default location name.
            if (weatherLoc == null || weatherLoc.trim().length() == 0) {
                weatherLoc = PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT;
            }
            Util.debug(Constants.TAG_BASE, "Setting weather location to " + weatherLoc);
            Toast toast = Toast.makeText(getContext(), "Weather set to " + weatherLoc, 1000);
            toast.show();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // commit writes before the summary is updated, so the summary matches the stored
            // value.
            prefs.edit().putString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, weatherLoc).commit();
            setCustomSummary(weatherLoc);
        }
        super.onDialogClosed(positiveResult);
    }

    /**
     * Used at construction and after each save, so the summary always carries the same prefix.
     */
    public void setCustomSummary(String currentLocation) {
        setSummary("Currently set to " + currentLocation);
    }
}
