/*
 * Draws a home-screen status strip with the date, the time, and either the weather or the icon of
 * a filtered group. The weather area holds the temperature, a four-bar forecast graph and a
 * condition icon. Below these sit the cell or Wi-Fi signal bars, the network name and a battery
 * gauge. onDraw passes itself as the CacheDrawable to whichever of two ViewCache objects is
 * active, one for the pressed look and one for the normal look, and doDraw paints the content.
 * Most setters clear both caches and invalidate, so the next draw repaints from the current
 * fields. Touches on the right-hand icon area either cycle the filtered group (tap) or request a
 * reload of it (long press).
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.data.weather.WeatherForecastCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.drawable.BatteryLevel;
import com.larvalabs.slidescreen.drawable.IndeterminateProgress;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.CacheDrawable;
import com.larvalabs.slidescreen.util.Util;
import com.larvalabs.slidescreen.util.ViewCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class StatusBar extends View implements CacheDrawable {

    /**
     * FILTER_TOP picks and shows a group from the bottom segment, and FILTER_BOTTOM one from the
     * top segment (see setFilterMode and getFilterGroup). FILTER_NONE shows the weather area
     * instead.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_TOP = 1;
    public static final int FILTER_BOTTOM = 2;
    private static final char SYMBOL_DEGREE = (char) 0x00B0;
    private static final int HANDLER_WHAT_UPDATEWEATHER = 1;
    /**
     * Unscaled left edge of the large day number; the constructor multiplies it by the style scale
     * factor once.
     */
    private int bigDateLeftX = 14;

    /**
     * Colour of the offset copy that drawText paints under shadowed text.
     */
    private static final int SHADOW_COLOR = Color.argb(255, 89, 89, 89);
    /**
     * Used for forecast bars of days with a chance of rain, and for the secondary cell bars and
     * cell name shown while Wi-Fi is connected.
     */
    private static final int DARKER_BAR_COLOR = Color.argb(255, 153, 153, 153);

    private Drawable weatherCondition;

    /**
     * Patterns handed to android.text.format.DateFormat.format in updateTime; the day-of-week,
     * month and am/pm results are upper-cased there.
     */
    private static String ampmFormatter = "a";
    private static String dowFormatter = "EEE";
    private static String monthFormatter = "MMM";
    private static String dayMonthFormatter = "dd";

    private WeatherSet weatherSet;

    /**
     * Set in onLayout from the view width; every touch whose x is at or right of it counts as a
     * touch on the filter icon.
     */
    private int filterIconX;
    private boolean showLoading;
    private String dayOfWeek;
    private String dayOfMonth;
    private String month;
    private String time;
    private String ampm;
    /**
     * Trimmed, lower-cased condition text used as the key into the two condition maps.
     */
    private String googleWeatherCondition;
    /**
     * Set by updateTime from the hour; chooses the day or night icon map in loadConditionDrawable.
     */
    private boolean isDay;
    /**
     * Condition text to day icon resource; the night map below holds the same keys with night
     * icons.
     */
    private HashMap<String, Integer> conditionStringToResource = new HashMap<String, Integer>();
    private HashMap<String, Integer> conditionStringToNightResource = new HashMap<String, Integer>();
    private String cityName = "New York";
    /**
     * Integer.MIN_VALUE means no temperature is known yet, and doDraw then draws an empty
     * temperature string.
     */
    private int temp = Integer.MIN_VALUE;
    private boolean showTempInCelcius = false;
    private Paint graphPaint = new Paint();
    /**
     * Degrees of difference that fill the whole graph half-height, multiplied by the scale factor
     * in the constructor. With scale 1.5 it becomes 10.5, so a 10.5 degree gap reaches full
     * height.
     */
    public float graphBarScale = 7;
    public static final int GRAPH_NUM_BARS = 4;
    /**
     * Heights of signal bars 1 to 4, doubled on high-DPI screens; the drawing loops read entries 0
     * to n-1 for n bars.
     */
    private int[] barHeights = new int[] {2, 4, 6, 8};
    private int cellSignalStrength;
    private int wifiSignalStrength;
    private int batteryHeight = 9;
    private String cellNetworkName = "";
    private Paint forecastPaint = new Paint();
    /**
     * Current filter group of each segment, kept while the mode changes so that re-entering a
     * filter mode starts from the same group when it is still enabled.
     */
    private GroupView lastTopFilter;
    private GroupView lastBottFilter;
    private int filterMode = FILTER_NONE;
    private int batteryAdjustX = 0;
    private DateFormat dateFormat = new DateFormat();
    /**
     * onCache is used while the bar is pressed and offCache otherwise; cache always points at one
     * of the two, and clearCaches empties both.
     */
    private ViewCache onCache = new ViewCache();
    private ViewCache offCache = new ViewCache();
    private ViewCache cache = offCache;
    private Segment topSegment;
    private Segment bottSegment;
    private IndeterminateProgress progressBar;
    private Bitmap drawingCache;
    private String timeFormatter;
    private boolean use24HourTime;
    /**
     * Set by a long press on the icon so that the ACTION_UP ending the same gesture does not also
     * cycle the group; that ACTION_UP clears it again.
     */
    private boolean lastSequenceDidTriggerReload;
    private SlideScreen homescreen;

    private boolean wifiConnected;
    private GestureDetector longPressDetector;

    /**
     * The segments are the two rows whose groups can be filtered, startupSet (may be null) gives
     * initial weather, and homescreen supplies the database used when a filter group is applied.
     */
    public StatusBar(Context context, Segment topSegment, Segment bottSegment, WeatherSet startupSet, SlideScreen homescreen) {
        super(context);
        this.topSegment = topSegment;
        this.bottSegment = bottSegment;
        this.homescreen = homescreen;
        // In 24-hour mode "k:mm" shows hours 1 to 24 and doDraw skips the am/pm text; otherwise
        // "h:mm" is paired with the am/pm suffix.
        use24HourTime = DateFormat.is24HourFormat(context);
        if (use24HourTime) {
            timeFormatter = "k:mm";
        } else {
            timeFormatter = "h:mm";
        }
        // Set up size relavant variables.
        Style style = Style.getStyle();
        // Pixel values below are base values times the style scale factor, truncated to int.
        bigDateLeftX = (int) (bigDateLeftX * style.scaleFactor);
        graphBarScale *= style.scaleFactor;

        // Vertical offset of weather icon in the status bar.
        weatherGraphicTop = style.isHighDPI() ? 2 : 1;

        // With scale factor 1.5 the battery sits at x 187 (187.5 truncated) and y 39. setPosition
        // in doDraw later moves it to the am/pm column and status row.
        batteryStartX = (int)(125 * style.scaleFactor);
        batteryY = (int)(26 * style.scaleFactor);
        if (style.isHighDPI()) {
            barHeights = new int[] {4, 8, 12, 16};
        }
        batteryHeight = (int) (batteryHeight * style.scaleFactor);
        // Read once here; the long-press listener also keeps this reference to check the haptic
        // feedback setting.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        cityName = preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
        showTempInCelcius = preferences.getBoolean(PreferencesActivity.SETTING_WEATHER_TEMP_CELCIUS, false);
        // Keys must be lower case and untrimmed of nothing, because setCondition trims and
        // lower-cases the incoming text before lookup. Conditions with no key get no icon.
        conditionStringToResource.put("chance of rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("drizzle", R.drawable.wthr_rain);
        conditionStringToNightResource.put("drizzle", R.drawable.wthr_rain_night);
        conditionStringToResource.put("sunny", R.drawable.wthr_sunny);
        conditionStringToNightResource.put("sunny", R.drawable.wthr_sunny_night);
        conditionStringToResource.put("clear", R.drawable.wthr_sunny);
        conditionStringToNightResource.put("clear", R.drawable.wthr_sunny_night);
        conditionStringToResource.put("mostly sunny", R.drawable.wthr_sunny);
        conditionStringToNightResource.put("mostly sunny", R.drawable.wthr_sunny_night);
        conditionStringToResource.put("partly cloudy", R.drawable.wthr_partlycloudy);
        conditionStringToNightResource.put("partly cloudy", R.drawable.wthr_partlycloudy_night);
        conditionStringToResource.put("mostly cloudy", R.drawable.wthr_partlycloudy);
        conditionStringToNightResource.put("mostly cloudy", R.drawable.wthr_partlycloudy_night);
        conditionStringToResource.put("chance of storm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of storm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("light rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("light rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("showers", R.drawable.wthr_rain);
        conditionStringToNightResource.put("showers", R.drawable.wthr_rain_night);
        conditionStringToResource.put("chance of rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("chance of snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("chance of snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("cloudy", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("cloudy", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("overcast", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("overcast", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("mist", R.drawable.wthr_rain);
        conditionStringToNightResource.put("mist", R.drawable.wthr_rain_night);
        conditionStringToResource.put("storm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("storm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("thunderstorm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("thunderstorm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("chance of tstorm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of tstorm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("sleet", R.drawable.wthr_snow);
        conditionStringToNightResource.put("sleet", R.drawable.wthr_snow_night);
        conditionStringToResource.put("snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("light snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("light snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("snow showers", R.drawable.wthr_snow);
        conditionStringToNightResource.put("snow showers", R.drawable.wthr_snow_night);
        conditionStringToResource.put("blowing snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("blowing snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("icy", R.drawable.wthr_snow);
        conditionStringToNightResource.put("icy", R.drawable.wthr_snow_night);

        conditionStringToResource.put("dust", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("dust", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("fog", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("fog", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("smoke", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("smoke", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("haze", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("haze", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("flurries", R.drawable.wthr_snow);
        conditionStringToNightResource.put("flurries", R.drawable.wthr_snow_night);

        // The background bitmap's intrinsic height becomes both the minimum height and the value
        // getPreferredHeight reports.
        final BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_statusbar);
        setBackgroundResource(R.drawable.bg_statusbar);
        final int height = drawable.getIntrinsicHeight();
        setMinimumHeight(height);
        Util.debug("Status bar min height: " + height);
        this.height = height;
        // Passing this view lets the battery drawable call back into it; verifyDrawable accepts it
        // so its redraw requests reach this view.
        batteryLevel = new BatteryLevel(batteryStartX, batteryY, batteryHeight, this);
        // doDraw calls length() on the date and time strings, so they must be filled before the
        // first draw.
        updateTime();
        if (startupSet != null) {
            setInfoFromWeatherSet(startupSet);
        }

        // Only onLongPress acts; the other callbacks return false so that onTouchEvent goes on to
        // its own ACTION_DOWN and ACTION_UP handling.
        longPressDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
                    public boolean onDown(MotionEvent event) {
                        return false;
                    }

                    public void onShowPress(MotionEvent event) {
                    }

                    public boolean onSingleTapUp(MotionEvent event) {
                        // Only handle detected long presses.
                        return false;
                    }

                    public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
                        // We don't handle scrolls.
                        return false;
                    }

                    // In filter mode a long press on the icon asks for the filtered group's type
                    // to be refreshed, shows a toast and optionally vibrates. It then marks the
                    // gesture so that the following ACTION_UP does not also cycle to the next
                    // group.
                    public void onLongPress(MotionEvent event) {
                        // If the long press is over the filter icon, trigger toast message and reload group.
                        if (filterMode != FILTER_NONE && isTouchOnIcon(event.getX())) {
                            Util.debug("Trigger reload and reset touch location.");
                            SlideScreen.requestUpdate(getContext(), getFilterGroup().getTypeID(), false, null);
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.toast_reload_group), Toast.LENGTH_SHORT).show();
                            lastSequenceDidTriggerReload = true;
                            if (PreferencesActivity.isHapticFeedbackEnabled(preferences)) {
                                Util.buzz(getContext());
                            }
                        }

                    }

                    public boolean onFling(MotionEvent event, MotionEvent event1, float v, float v1) {
                        // We don't handle flings.
                        return false;
                    }
                }
        );

    }


    /**
     * Rereads the location and unit settings on every call, so a unit change takes effect with the
     * next weather set. The temperature is taken in Celsius or Fahrenheit to match. A null set, or
     * one without current conditions, leaves the shown values and weatherSet unchanged.
     */
    public void setInfoFromWeatherSet(WeatherSet newWeatherSet) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        cityName = preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
        showTempInCelcius = preferences.getBoolean(PreferencesActivity.SETTING_WEATHER_TEMP_CELCIUS, false);

        if (newWeatherSet != null && newWeatherSet.getWeatherCurrentCondition() != null) {
            Util.debug("Assigning new weather values");
            if (showTempInCelcius) {
                setTemp(newWeatherSet.getWeatherCurrentCondition().getTempCelcius(), true);
            } else {
                setTemp(newWeatherSet.getWeatherCurrentCondition().getTempFahrenheit(), false);
            }
            setCondition(newWeatherSet.getWeatherCurrentCondition().getCondition());
            weatherSet = newWeatherSet;
        } else {
            if (newWeatherSet == null) {
                Util.debug("WeatherSet was null");
            } else {
                Util.debug("Current conditions were null");
            }
        }

    }

    public int getPreferredHeight() {
        return height;
    }

    /**
     * Only the number is stored; the unit shown comes from showTempInCelcius. postInvalidate lets
     * callers on a non-UI thread request the redraw.
     */
    public void setTemp(int temp, boolean isCelcius) {
        this.temp = temp;
        clearCaches();
        postInvalidate();
    }

    /**
     * Unit letter appended after the degree sign, for example "72°F".
     */
    private String getUnitString(boolean showTempInCelcius) {
        String unitString = "F";
        if (showTempInCelcius) {
            unitString = "C";
        }
        return unitString;
    }

    /**
     * The text is normalised before lookup, so " Mostly Sunny " becomes "mostly sunny" and maps to
     * the sunny icon or its night version.
     */
    public void setCondition(String weatherCondition) {
        googleWeatherCondition = weatherCondition.trim().toLowerCase();
        Util.debug("Weather condition from Google: '" + weatherCondition + "'");
        loadConditionDrawable();
        clearCaches();
        postInvalidate();
    }

    /**
     * Picks the map by isDay. An unknown condition sets weatherCondition to null, and doDraw then
     * draws no condition icon.
     */
    private void loadConditionDrawable() {
        HashMap<String, Integer> resourceMap;
        if (isDay) {
            resourceMap = conditionStringToResource;
        } else {
            resourceMap = conditionStringToNightResource;
        }
        if (resourceMap.containsKey(googleWeatherCondition)) {
            Util.debug("Found condition graphic for google condition string.");
            weatherCondition = getResources().getDrawable(resourceMap.get(googleWeatherCondition));
        } else {
            Util.debug("Couldn't find condition in our graphics map.");
            weatherCondition = null;
        }
    }

    private int batteryY;
    private int batteryStartX;
    private int height;
    public int weatherGraphicTop;
    public BatteryLevel batteryLevel;


    /**
     * Returns the group from the segment opposite the mode: FILTER_TOP gives the bottom segment's
     * group. Both non-top modes, including FILTER_NONE, return the top group.
     */
    public GroupView getFilterGroup() {
        return filterMode == FILTER_TOP ? lastBottFilter : lastTopFilter;
    }

    public boolean isInFilterMode() {
        return filterMode != FILTER_NONE;
    }

    public int getFilterMode() {
        return filterMode;
    }

    /**
     * Sets the current filter mode to top or bottom, and makes sure that the current filter group for that row
     * is a valid row that's enabled. Otherwise it will clear the filter mode by setting it to FILTER_NONE and
     * throw an exception letting the caller know that there are no available groups to filter.
     *
     * @param newFilterMode The new filter mode, either FILTER_BOTTOM or FILTER_TOP.
     * @throws StatusBar.NoEnabledGroupsException If there are no groups available to filter in the given filter mode.
     */
    public void setFilterMode(int newFilterMode) throws NoEnabledGroupsException {
        // The mode is stored before the group search, so the helper can reset it to FILTER_NONE on
        // failure. FILTER_NONE itself leaves both filter groups untouched.
        this.filterMode = newFilterMode;
        if (newFilterMode == FILTER_TOP) {
            lastBottFilter = getLastFilterOrEnabledGroup(lastBottFilter, bottSegment.getAllGroups());
        } else if (newFilterMode == FILTER_BOTTOM) {
            lastTopFilter = getLastFilterOrEnabledGroup(lastTopFilter, topSegment.getAllGroups());
        }
    }

    /**
     * Keeps lastFilterGroup if it is enabled. Otherwise it steps forward cyclically from its index
     * (indexOf gives -1 for null or absent, so the search starts at index 0), trying at most size
     * groups. For [A,B,C] with last B, C disabled and A enabled, it checks C, then A, and returns
     * A. An empty list or no enabled group throws.
     */
    private GroupView getLastFilterOrEnabledGroup(GroupView lastFilterGroup, ArrayList<GroupView> allGroups) throws NoEnabledGroupsException {
        int baseIndex = allGroups.indexOf(lastFilterGroup);
        int infLoopAvoidanceCounter = 0; // We don't want a horrible infinite loop if there are no enabled groups.
        while ((lastFilterGroup == null || !lastFilterGroup.isServiceEnabled()) && infLoopAvoidanceCounter < allGroups.size()) {
            baseIndex = (baseIndex + 1) % allGroups.size();
            lastFilterGroup = allGroups.get(baseIndex);
            infLoopAvoidanceCounter++;
        }
        if (lastFilterGroup == null || !lastFilterGroup.isServiceEnabled()) {
            filterMode = FILTER_NONE;
            throw new NoEnabledGroupsException();
        }
        return lastFilterGroup;
    }

    /**
     * Both caches are emptied because the data change affects the pressed and the normal image
     * alike.
     */
    public void clearCaches() {
        offCache.clear();
        onCache.clear();
    }

    /**
     * Swaps to the pressed background and to the cache holding the pressed rendering; touchUp
     * reverses both.
     */
    public void touchDown() {
        setBackgroundResource(R.drawable.bg_statusbar_touchdown);
        cache = onCache;
    }

    public void touchUp() {
        setBackgroundResource(R.drawable.bg_statusbar);
        cache = offCache;
    }

    /**
     * Painting of the content itself happens in doDraw.
     */
    protected void onDraw(Canvas canvas) {
        cache.draw(this, getWidth(), getHeight(), canvas);
    }

    /**
     * Ignores the parent's measure specs and always takes the intrinsic size of the current
     * background drawable.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getBackground().getIntrinsicWidth(), getBackground().getIntrinsicHeight());
    }

    /**
     * The filter icon's left edge is set so the icon overhangs the right margin by 4 scaled pixels
     * short of its full size; it depends on the laid-out width.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        filterIconX = getWidth() - (Style.getStyle().groupIconSize - (int)(4 * Style.getStyle().scaleFactor))
                - Style.getStyle().globalRightMargin;
    }

    /**
     * Everything is positioned from base coordinates times the scale factor. The large day number
     * and the time share the baseline bigTimeY, which is 66 base pixels.
     */
    public void doDraw(Canvas canvas) {
        final Rect rect = new Rect();
        final Rect rectDayMonth = new Rect();

        final Style style = Style.getStyle();

        // The day number's bounds are used to centre the day-of-week and month line above it and
        // to place the signal row below.
        Style.getStyle().bigDateFont.getTextBounds(dayOfMonth, 0, dayOfMonth.length(), rectDayMonth);
        int bigTimeY = (int) (66 * style.scaleFactor);
        drawText(canvas, dayOfMonth, bigDateLeftX, bigTimeY, Style.getStyle().bigDateFont, false, true, Color.WHITE, SHADOW_COLOR);
        String dowText = dayOfWeek + " " + month;
        Style.getStyle().dowFont.getTextBounds(dowText, 0, dowText.length(), rect);
        int topLineY = (int) (18 * style.scaleFactor);
        // Centres the narrower line over the day number, averaging the two left bearings. For a
        // day width 40 with left 2 and line width 30 with left 1: 14 + 5 + 1 + 1 = 21.
        int combinedX = bigDateLeftX + (rectDayMonth.width() - rect.width()) / 2 + (rectDayMonth.left + rect.left) / 2 + 1;
        drawText(canvas, dowText, combinedX, topLineY, Style.getStyle().dowFont, false, false, Color.WHITE, SHADOW_COLOR);
        Style.getStyle().dowFont.getTextBounds(month, 0, month.length(), rect);
        int monthX = bigDateLeftX + rectDayMonth.left + rectDayMonth.width() - rect.width();

        // Measured so the am/pm text and the battery can start 5 scaled pixels after the time.
        Style.getStyle().timeFont.getTextBounds(time, 0, time.length(), rect);
        int timex = (int) (80 * style.scaleFactor);
        int timey = bigTimeY;
        drawText(canvas, time, timex, timey, Style.getStyle().timeFont, false, true, Color.WHITE, SHADOW_COLOR);

        // ampmX is computed even in 24-hour mode because the battery position is anchored to it.
        int ampmX = timex + rect.width() + (int) (5 * style.scaleFactor);
        if (!use24HourTime) {
            Style.getStyle().AMPMFont.getTextBounds(ampm, 0, ampm.length(), rect);
            drawText(canvas, ampm, ampmX, timey, Style.getStyle().AMPMFont, false, true, Style.getStyle().grayColor, SHADOW_COLOR);
        }

        // The weather block replaces the filter icon only when no filter mode is active.
        if (filterMode == FILTER_NONE) {

            int tempBaselineY = bigTimeY;
            // The sentinel value yields an empty string, so no temperature text is drawn.
            String tempString = temp + "\u00b0" + getUnitString(showTempInCelcius);
            if (temp == Integer.MIN_VALUE) {
                tempString = "";
            }
            Style.getStyle().weatherfont.getTextBounds(tempString, 0, tempString.length(), rect);

            int weatherGraphSpacer = (int) (5 * style.scaleFactor);
            int graphTotalWidth = (style.graphBarWidth + style.graphSpacer) * GRAPH_NUM_BARS;
            // Laid out from the right edge leftwards: margin, then four bars with spacing, then a
            // spacer, then the temperature text.
            int weatherStartX = getRight() - style.globalRightMargin - graphTotalWidth - rect.width() - weatherGraphSpacer;

            drawText(canvas, tempString, weatherStartX, tempBaselineY, Style.getStyle().weatherfont, false, true, Color.WHITE, SHADOW_COLOR);

            // Draw forecast graph
            int currTempC = 0;
            // Forecast bars are drawn relative to the current Celsius temperature; with no weather
            // set the reference is 0.
            if (weatherSet != null) {
                currTempC = weatherSet.getWeatherCurrentCondition().getTempCelcius();
            }
            int graphX = weatherStartX + rect.width() + weatherGraphSpacer;
            // The graph extends up to graphHeight above and below forecastGraphBaseline, which is
            // half the temperature text's height above the text baseline.
            int graphHeight = rect.height() / 2;
            int forecastGraphBaseline = bigTimeY - graphHeight;
            // For graphHeight 10 and graphBarScale 7, each degree of difference is about 1.43
            // pixels.
            float pixelsPerDegree = (graphHeight + 0f) / graphBarScale;
            if (weatherSet != null) {
                ArrayList<WeatherForecastCondition> weatherForecastConditions = weatherSet.getWeatherForecastConditions();
                for (int i = 0; i < weatherForecastConditions.size() && i < GRAPH_NUM_BARS; i++) {
                    WeatherForecastCondition forecast = weatherForecastConditions.get(i);
                    String dayText = forecast.getDayofWeek();
                    String conditionText = forecast.getCondition();
                    // Midpoint of the day's range with integer division: min 10 and max 15 give 10
                    // + 2 = 12.
                    int avgTemp = forecast.getTempMinCelsius() + (forecast.getTempMaxCelsius() - forecast.getTempMinCelsius()) / 2;
                    if (forecast.isChanceOfRain()) {
                        forecastPaint.setColor(DARKER_BAR_COLOR);
                    } else {
                        forecastPaint.setColor(Color.WHITE);
                    }
                    // Colder days get bars hanging below the baseline, and days as warm or warmer
                    // get bars rising above it. Both are at least 1 pixel and at most graphHeight.
                    // With current 20, forecast 12 and 1.43 px per degree, 11.4 is capped at 10.
                    if (avgTemp < currTempC) {
                        // Draw it below line
                        float height = Math.max((currTempC - avgTemp) * pixelsPerDegree, 1f);
                        if (height > graphHeight) {
                            canvas.drawRect(graphX, forecastGraphBaseline, graphX + style.graphBarWidth, forecastGraphBaseline + graphHeight, forecastPaint);
                        } else {
                            canvas.drawRect(graphX, forecastGraphBaseline, graphX + style.graphBarWidth, forecastGraphBaseline + height, forecastPaint);
                        }
                    } else {
                        // Forecast at or above the current temperature
                        float height = Math.max((avgTemp - currTempC) * pixelsPerDegree, 1f);
                        // Height is already clamped here, so the branch below draws the bar
                        // upward from the baseline by height.
                        height = Math.min(graphHeight, height);
                        if (height > graphHeight) {
                            canvas.drawRect(graphX, forecastGraphBaseline - graphHeight, graphX + style.graphBarWidth, forecastGraphBaseline, forecastPaint);
                        } else {
                            canvas.drawRect(graphX, forecastGraphBaseline - height, graphX + style.graphBarWidth, forecastGraphBaseline, forecastPaint);
                        }
                    }
                    // Bars advance by the same width and spacing used to reserve graphTotalWidth.
                    graphX += style.graphBarWidth + style.graphSpacer;
                }
            }

            // Draw weather image
            if (weatherCondition != null) {
                // The icon is right-aligned to the view edge and drawn at its intrinsic size,
                // weatherGraphicTop pixels from the top.
                weatherCondition.setBounds(getWidth() - weatherCondition.getIntrinsicWidth(), weatherGraphicTop,
                        getWidth(), weatherCondition.getIntrinsicHeight() + weatherGraphicTop);
                weatherCondition.setDither(false);
                weatherCondition.draw(canvas);
            }

        } else if (filterMode == FILTER_TOP && getLastBottFilterGroup() != null) {
            // In FILTER_TOP the bottom segment's current group icon is drawn vertically centred at
            // filterIconX. Any active progress indicator is drawn below it.
            Drawable icon = getLastBottFilterGroup().getIcon();
            icon.setBounds(filterIconX, getHeight() / 2 - style.groupIconSize / 2, filterIconX + style.groupIconSize, getHeight() / 2 -
                    style.groupIconSize / 2 + style.groupIconSize);
            icon.draw(canvas);
            if (progressBar != null) {
                progressBar.draw(canvas);
            }
        } else if (filterMode == FILTER_BOTTOM && getLastTopFilterGroup() != null) {
            // Same as above for FILTER_BOTTOM, using the top segment's current group.
            Drawable icon = getLastTopFilterGroup().getIcon();
            icon.setBounds(filterIconX, getHeight() / 2 - style.groupIconSize / 2, filterIconX + style.groupIconSize, getHeight() / 2 -
                    style.groupIconSize / 2 + style.groupIconSize);
            icon.draw(canvas);
            if (progressBar != null) {
                progressBar.draw(canvas);
            }
        }

        // Baseline of the network row, later used as the battery's vertical position.
        int statusY;
        // Cellular signal
        if (!wifiConnected) {
            // Without Wi-Fi, one row shows the cell bars rising from sbary with the carrier name
            // beside them.
            int numBars = getSignalStrengthInBars();
            int sbarx = timex + (int) (2 * style.scaleFactor);
            int sbary = bigTimeY - rectDayMonth.height() + (int) (10 * style.scaleFactor);
            for (int i = 0; i < numBars; i++) {
                drawBar(canvas, graphPaint, sbarx, sbary, barHeights[i], Color.WHITE, style.graphBarWidth);
                sbarx += style.graphBarWidth + style.graphSpacer;
            }
            // Text starts after the room for four bars and three gaps, plus 2 and 4 scaled pixels
            // of padding.
            final int networkX = (int) (2 * style.scaleFactor) + timex + style.graphBarWidth * 4 + style.graphSpacer * 3
                    + (int) (4 * style.scaleFactor);
            drawText(canvas, cellNetworkName, networkX, sbary, Style.getStyle().networkFont, false, true, Color.WHITE, SHADOW_COLOR);
            statusY = sbary;
        } else {
            // With Wi-Fi connected, the Wi-Fi bars rise from the row baseline with the Wi-Fi label
            // beside them. The cell bars hang below in the darker colour with the carrier name
            // under the label.
            int sbarx = timex + (int) (2 * style.scaleFactor);
            int sbary = bigTimeY - rectDayMonth.height() + (int) (8 * style.scaleFactor);
            for (int i = 0; i < wifiSignalStrength; i++) {
                drawBar(canvas, graphPaint, sbarx, sbary, barHeights[i], Color.WHITE, style.graphBarWidth);
                sbarx += style.graphBarWidth + style.graphSpacer;
            }
            final int networkX = (int) (2 * style.scaleFactor) + timex + style.graphBarWidth * 4 + style.graphSpacer * 3
                    + (int) (4 * style.scaleFactor);
            // The month text's height is used as the line step that places the carrier name below
            // the Wi-Fi label.
            Style.getStyle().dowFont.getTextBounds(month, 0, month.length(), rect);
            drawText(canvas, Constants.NETWORK_NAME_WIFI, networkX, sbary, Style.getStyle().networkFont, false, true, Color.WHITE, SHADOW_COLOR);
            statusY = sbary;

            int numBars = getSignalStrengthInBars();
            sbarx = timex + (int) (2 * style.scaleFactor);
            sbary += 2;
            for (int i = 0; i < numBars; i++) {
                // Negative heights make drawBar extend the bars downward from the baseline instead
                // of upward.
                drawBar(canvas, graphPaint, sbarx, sbary, -barHeights[i], DARKER_BAR_COLOR, style.graphBarWidth);
                sbarx += style.graphBarWidth + style.graphSpacer;
            }
            drawText(canvas, cellNetworkName, networkX, sbary + rect.height(), Style.getStyle().networkFont, false, true,
                    DARKER_BAR_COLOR, SHADOW_COLOR);
        }
        // Draw battery
        batteryLevel.setPosition(batteryAdjustX + ampmX, statusY);
        // The battery follows the am/pm column plus batteryAdjustX and sits on the network row.
        batteryLevel.draw(canvas);
    }

    /**
     * Refreshes every date and time string from the current clock. Hours 7 to 18 inclusive (07:00
     * to 18:59) count as day. The condition icon is reloaded so it switches between day and night
     * artwork.
     */
    public void updateTime() {
        final Calendar time1 = Calendar.getInstance();
        dayOfMonth = DateFormat.format(dayMonthFormatter, time1).toString();
        dayOfWeek = DateFormat.format(dowFormatter, time1).toString().toUpperCase();
        month = DateFormat.format(monthFormatter, time1).toString().toUpperCase();
        time = DateFormat.format(timeFormatter, time1).toString();
        ampm = DateFormat.format(ampmFormatter, time1).toString().toUpperCase();
        int hour = time1.get(Calendar.HOUR_OF_DAY);
        if (hour >= 7 && hour <= 18) {
            isDay = true;
        } else {
            isDay = false;
        }
        loadConditionDrawable();
        clearCaches();
        invalidate();
    }

    /**
     * A positive height draws a bar upward ending at the baseline; zero or negative draws it
     * downward from the baseline by -height. Both branches use the same colour.
     */
    private void drawBar(Canvas canvas, Paint graphPaint, int x, int baseLine, float height, int overColor, int barWidth) {
        if (height > 0) {
            graphPaint.setColor(overColor);
            canvas.drawRect(x, baseLine - height, x + barWidth, baseLine, graphPaint);
        } else {
            graphPaint.setColor(overColor);
            canvas.drawRect(x, baseLine, x + barWidth, -height + baseLine, graphPaint);
        }
    }

    /**
     * The gesture detector sees every event first so it can time long presses; events it reports
     * handled stop here.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (longPressDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true in filter mode claims the gesture so that the matching ACTION_UP
                // is delivered here. In FILTER_NONE the touch is declined.
                if (isTouchOnIcon(event.getX())) {
                    if (filterMode == FILTER_NONE) {
                        return false;
                    } else {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isTouchOnIcon(event.getX())) {
                    if (filterMode == FILTER_NONE) {
                        Util.debug("Statusbar not in filtermode");
                        return false;
                    }

                    // A plain tap cycles the filtered segment to its next enabled group. For
                    // [A,B,C] with A current and B disabled, the next group is C.
                    if (!lastSequenceDidTriggerReload) {
                        if (filterMode == FILTER_TOP) {
                            Segment filterSegment = bottSegment;
                            ArrayList<GroupView> allGroups = filterSegment.getAllGroups();
                            int i = allGroups.indexOf(lastBottFilter);
                            // Unlike getLastFilterOrEnabledGroup, this always advances at least
                            // once before checking isServiceEnabled.
                            do {
                                i = (i + 1) % allGroups.size();
                                lastBottFilter = allGroups.get(i);
                            } while (!lastBottFilter.isServiceEnabled());
                            // The bar is redrawn only when the segment reports that the filter
                            // group was applied.
                            if (filterSegment.setFilterGroup(lastBottFilter, homescreen.getDatabase())) {
                                clearCaches();
                                invalidate();
                            }
                            // The indicator follows the newly chosen group's loading state.
                            if (lastBottFilter.isLoading()) {
                                setLoading(lastBottFilter);
                            } else {
                                stopLoadingIndicator();
                            }
                        } else {
                            Segment filterSegment = topSegment;
                            ArrayList<GroupView> allGroups = filterSegment.getAllGroups();
                            int i = allGroups.indexOf(lastTopFilter);
                            do {
                                i = (i + 1) % allGroups.size();
                                lastTopFilter = allGroups.get(i);
                            } while (!lastTopFilter.isServiceEnabled());
                            if (filterSegment.setFilterGroup(lastTopFilter, homescreen.getDatabase())) {
                                clearCaches();
                                invalidate();
                            }
                            if (lastTopFilter.isLoading()) {
                                setLoading(lastTopFilter);
                            } else {
                                stopLoadingIndicator();
                            }
                        }
                        // Handled
                        return true;
                    } else {
                        // This up ends a long-press gesture that already reloaded the group, so it
                        // only clears the flag and falls through to the default handling.
                        lastSequenceDidTriggerReload = false;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Thrown by setFilterMode when the segment to filter has no enabled group; the mode has been
     * reset to FILTER_NONE by then.
     */
    public static class NoEnabledGroupsException extends Exception {
    }

    /**
     * Only the x coordinate is tested, so the whole height of the bar to the right of filterIconX
     * counts.
     */
    private boolean isTouchOnIcon(float touchX) {
        return touchX >= filterIconX;
    }

    /**
     * Requests are ignored outside filter mode, or when the group is neither current filter group.
     * Each accepted call creates a new indicator, centred horizontally under the icon and one
     * spacer below it.
     */
    public void setLoading(GroupView groupView) {
        Util.debug("Loading: Trying to start progress animation for group " + groupView.getName());
        if (filterMode == FILTER_NONE || (groupView != lastTopFilter && groupView != lastBottFilter)) {
            Util.debug("Loading: Not in filter mode, or loading group not a current filter group, ignoring loading request.");
            return;
        }
        showLoading = true;

        Style style = Style.getStyle();
        progressBar = new IndeterminateProgress(style.progressHeight, this);
        progressBar.setPosition(filterIconX + style.groupIconSize/2 - progressBar.getIntrinsicWidth()/2,
              getHeight() / 2 + style.groupIconSize / 2 + style.graphSpacer);
        
        invalidate();
    }

    /**
     * Stops the animation and drops the reference, so doDraw skips it and verifyDrawable no longer
     * matches it.
     */
    public void stopLoadingIndicator() {
        Util.debug("Loading: Stopping filter mode loading animation.");
        showLoading = false;
        if (progressBar != null) {
            progressBar.setAnimate(false);
            progressBar = null;
        }
        invalidate();
    }

    /**
     * Declares that the view covers its whole area, so views behind it need not be drawn first.
     */
    public boolean isOpaque() {
        return true;
    }

    /**
     * The shadow copy is painted first, offset by the style's shadowOffset on both axes, and the
     * text is drawn over it. Centred text is shifted left by half its measured width. The paint's
     * colour is left at textColor afterwards.
     */
    private void drawText(Canvas canvas, String s, int x, int y, Paint paint, boolean centered, boolean drawShadow, int textColor, int shadowColor) {
        int drawX = x;
        if (centered) {
            Rect r = new Rect();
            paint.getTextBounds(s, 0, s.length(), r);
            drawX = x - r.width() / 2;
        }
        if (drawShadow) {
            paint.setColor(shadowColor);
            canvas.drawText(s, drawX + Style.getStyle().shadowOffset, y + Style.getStyle().shadowOffset, paint);
        }
        paint.setColor(textColor);
        canvas.drawText(s, drawX, y, paint);
    }

    /**
     * Falls back to the first group of the bottom segment when no filter group has been chosen
     * yet; null if the segment is missing or empty.
     */
    public GroupView getLastBottFilterGroup() {
        if (lastBottFilter == null && bottSegment != null && bottSegment.getAllGroups().size() > 0) {
            lastBottFilter = bottSegment.getAllGroups().get(0);
        }
        return lastBottFilter;
    }

    /**
     * Same fallback as above for the top segment.
     */
    public GroupView getLastTopFilterGroup() {
        if (lastTopFilter == null && topSegment != null && topSegment.getAllGroups().size() > 0) {
            lastTopFilter = topSegment.getAllGroups().get(0);
        }
        return lastTopFilter;
    }

    public int getCellSignalStrength() {
        return cellSignalStrength;
    }

    public void setCellSignalStrength(int cellSignalStrength) {
        this.cellSignalStrength = cellSignalStrength;
        clearCaches();
        invalidate();
    }

    /**
     * Negative strengths are drawn as zero bars.
     */
    private int getSignalStrengthInBars() {
        return (cellSignalStrength < 0 ? 0 : cellSignalStrength);
    }

    public String getCellNetworkName() {
        return cellNetworkName;
    }

    /**
     * Clears the caches but does not invalidate, so the new name shows at the next redraw.
     */
    public void setCellNetworkName(String cellNetworkName) {
        this.cellNetworkName = cellNetworkName;
        clearCaches();
    }

    public int getWifiSignalStrength() {
        return wifiSignalStrength;
    }

    /**
     * The value is used directly as the number of Wi-Fi bars drawn.
     */
    public void setWifiSignalStrength(int wifiSignalStrength) {
        this.wifiSignalStrength = wifiSignalStrength;
        clearCaches();
        invalidate();
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * Switches the network row between the cell-only layout and the Wi-Fi layout.
     */
    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
        clearCaches();
        invalidate();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        Util.debug("Key changed: " + s);
        if (s.startsWith(PreferencesActivity.SETTING_WEATHER_PREFIX)) {

        }
    }

    public WeatherSet getWeatherSet() {
        return weatherSet;
    }

    /**
     * Forwards to the battery drawable and requests a redraw.
     */
    public void setBatteryCharging(boolean charging) {
        batteryLevel.setCharging(charging);
        invalidate();
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel.setBatteryLevel(batteryLevel);
        invalidate();
    }

    /**
     * Accepting the battery and progress drawables lets their invalidation and scheduling requests
     * act on this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == batteryLevel || who == progressBar || super.verifyDrawable(who);
    }

    /**
     * When is an uptime in milliseconds, so a value 50 ms ahead of SystemClock.uptimeMillis()
     * posts the runnable with a 50 ms delay.
     */
    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // when is an uptime, so the delay is what remains of it.
        postDelayed(what, when - SystemClock.uptimeMillis());
    }


}
