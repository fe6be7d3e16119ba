/*
 * Loads stock quotes for the user's Google Finance portfolio and adds one StockInfo item per
 * ticker to the DataService base. updateItems first picks an auth token, either from the selected
 * account or from a saved override when that setting is on. It then fetches the portfolio's
 * tickers into the shared tickers list. For each ticker it combines a current quote with a trimmed
 * daily history. addCustomPreferences supplies the override checkbox and login dialog whose saved
 * token updateItems reads, and getIntent opens the Google Finance app.
 */
package com.larvalabs.slidescreen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.larvalabs.larvalibs.googleauth.AccountUtils;
import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.TickerInfo;
import com.larvalabs.slidescreen.item.StockItemView;
import com.larvalabs.slidescreen.ui.GoogleAuthPreferenceDialog;
import com.larvalabs.slidescreen.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class StockService extends DataService<StockInfo> {

    /**
     * Number of daily history rows kept for each ticker; updateItems fetches two more than this
     * before trimming.
     */
    public static final int NUM_DAYS_TO_LOAD = 23;
    private static DateFormat histDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static DateFormat currDateFormat = new SimpleDateFormat("\"MM/dd/yyyy\" \"h:mma\"");
    private static HashMap<String,String> INDEX_MAP = new HashMap<String,String>();

    static {
        INDEX_MAP.put(".DJI", "Dow Jones");
        INDEX_MAP.put(".FTSE", "FTSE 100");
        INDEX_MAP.put(".IXIC", "NASDAQ");
        INDEX_MAP.put(".GDAXI", "DAX");
        INDEX_MAP.put(".INX", "S&P 500");
        INDEX_MAP.put(".HSI", "HANG SENG");
        INDEX_MAP.put(".N225", "NIKKEI 225");
        INDEX_MAP.put(".FCHI", "CAC 40");
        INDEX_MAP.put(".DJA", "Dow Jones Comp.");
        INDEX_MAP.put(".NYA", "NYSE");
    }


    private static final String SETTING_AUTH_TOKEN = "authToken";
    private static final String SETTING_LOGINOVERRIDE_USERNAME = "financeUsername";
    private static final String SETTING_AUTH_OVERRIDE_ENABLED = "authOverrideEnabled";

    private int stockDownColor;

    /**
     * Replaced wholesale by updateItems on every run, so the symbols given to the constructor only
     * last until the first update.
     */
    private List<TickerInfo> tickers = new ArrayList<TickerInfo>();

	/**
	 * Wraps each given symbol as a TickerInfo with an empty name, with the symbol in both the
	 * first and third fields.
	 */
	public StockService(Database database, Context context, List<String> tickers, DataService.UpdateFrequency updateFrequencyMillis) {
		super(database, true, StockInfo.class, context, updateFrequencyMillis, false, 100, "Stocks");
        for (String t : tickers) {
            this.tickers.add(new TickerInfo(t, "", t));
        }
	}

    public void updateItems() {
        Util.debug(Constants.TAG_SERVICE, "** Stock Update");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default token comes from the account chosen in the account selector setting; the
        // override below can replace it.
        String authToken = getGoogleTokenForSelectedAccount(AccountUtils.TokenType.FINANCE);

        // The override applies only when the checkbox is on and a token has been saved under the
        // prefixed key; turning it on with nothing saved keeps the account token.
        if (preferences.getBoolean(getPreferenceKey(SETTING_AUTH_OVERRIDE_ENABLED), false) &&
                preferences.contains(getPreferenceKey(SETTING_AUTH_TOKEN))) {
            Util.debug(Constants.TAG_SERVICE, "Finance using override auth token");
            authToken = preferences.getString(getPreferenceKey(SETTING_AUTH_TOKEN), null);
        }
        // With no token the update is aborted by throwing, before any network call or change to
        // the tickers list.
        if (authToken == null) {
            throw new RuntimeException("Failed gracefully due to no google auth token yet, ignore.");
        }

        Util.debug(Constants.TAG_SERVICE, "** Getting ticker symbols from Google Finance");
        try {
            // The list is cleared before the fetch, so if getPortfolioTickers throws, the list is
            // left empty and the rethrown exception stops this update.
            tickers.clear();
            TickerInfo[] tickersArray = GoogleFinanceUtils.getPortfolioTickers(authToken);
            for (int i = 0; i < tickersArray.length; i++) {
                TickerInfo ticker = tickersArray[i];
                tickers.add(ticker);
                Util.debug(Constants.TAG_SERVICE, "FINANCE: " + ticker);
            }
        } catch (Exception e) {
            Log.e(Constants.TAG_SERVICE, "Failed to get tickers from Googs Finance, not doing any update.", e);
            throw new RuntimeException("Failed to get tickers from Googs Finance, not doing any update.");
        }

        // Each ticker is handled in its own try, so a failing quote or history fetch is only
        // logged and the remaining tickers are still added.
        for (TickerInfo ticker : tickers) {

            try {
                StockItemView.StockPriceData currPrice = GoogleFinanceUtils.getCurrentPrice(ticker.ticker);
                // Fetches NUM_DAYS_TO_LOAD+2 (25) rows, newest first. One may be dropped as
                // today's row, and one extra older row gives the last kept row a previous close to
                // use as its open.
                ArrayList<StockItemView.StockPriceData> histPriceData = GoogleFinanceUtils.getHistoricalPricesScraper(ticker.ticker, NUM_DAYS_TO_LOAD+2);
                // Stops one short of the end because the oldest row has no older close; with 25
                // rows, rows 0 to 23 take their opens from rows 1 to 24.
                for (int i = 0; i < histPriceData.size()-1; i++) {
                    // Simulate the open values from close values
                    histPriceData.get(i).setOpen(histPriceData.get(i+1).getClose());
                }

                Calendar currCal = Calendar.getInstance();
                currCal.setTime(currPrice.getDate());
                Calendar lastCal = Calendar.getInstance();
                lastCal.setTime(histPriceData.get(0).getDate());
                // If the newest history row falls on the same day of year as the live quote, it is
                // dropped so that day is not counted twice. An empty history throws here, and the
                // catch skips the ticker.
                if (currCal.get(Calendar.DAY_OF_YEAR) == lastCal.get(Calendar.DAY_OF_YEAR)) {
                    histPriceData.remove(0);
                }
                // Trims from the oldest end down to 23 rows. For example, 25 rows with no same-day
                // match lose rows 24 and 23, while 24 rows lose only row 23.
                while (histPriceData.size() > NUM_DAYS_TO_LOAD) {
                    histPriceData.remove(histPriceData.size()-1);
                }
                // The live quote's open becomes the latest previous close, so open-to-close is the
                // change since the prior session.
                currPrice.setOpen(histPriceData.get(0).getClose());

                // Priority is the absolute move per thousand of the current price, truncated: open
                // 100 and close 102 give 2*1000/102.001 = 19.6, so 19. The added 0.001 keeps a
                // zero close from dividing by zero.
                long prio = (long) (Math.abs(currPrice.getClose() - currPrice.getOpen()) * 1000f / (currPrice.getClose()+0.001));
                Util.debug(Constants.TAG_SERVICE, "Adding " + ticker.ticker + " with priority " + prio);
                // The name may contain HTML entities. Html.fromHtml decodes them, and any leftover
                // "&amp;" is replaced afterwards.
                Spanned spanned = Html.fromHtml(ticker.name);
                ticker.name = spanned.toString();
                ticker.name = ticker.name.replace("&amp;","&");
                addItem(new StockInfo(ticker.ticker, currPrice.getDate().getTime(), null, currPrice.getDate(), ticker.name, histPriceData, currPrice.getOpen(), currPrice.getClose()));
            } catch (Exception e) {
                Log.e(Constants.TAG_SERVICE, e.getMessage(), e);
            }
        }
    }


    public boolean needsGoogleAccountSelectorSetting() {
        return true;
    }

    public String getPreferencesGroupName() {
        return "Stocks";
    }

    public String getPreferencesGroupKey() {
        return "stock_group";
    }

    /**
     * Builds the account override settings. The login dialog stores a username and the token under
     * the same prefixed key that updateItems reads, and the checkbox turns that dialog on and off.
     */
    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager preferenceManager, Context context) {

        final GoogleAuthPreferenceDialog loginDialog = new GoogleAuthPreferenceDialog(context, null, "Finance Login",
                "Username and password information.", getPreferenceKey(SETTING_LOGINOVERRIDE_USERNAME),
                getPreferenceKey(SETTING_AUTH_TOKEN), Constants.SERVICE_NAME_FINANCE, GoogleAuthPreferenceDialog.AuthType.AUTH);

        // Now set up the override pref
        CheckBoxPreference overrideEnabledPref = new CheckBoxPreference(context);
        overrideEnabledPref.setKey(getPreferenceKey(SETTING_AUTH_OVERRIDE_ENABLED));
        overrideEnabledPref.setDefaultValue(false);
        overrideEnabledPref.setTitle("Override Google Account");
        overrideEnabledPref.setSummary("Specify Google Account to use when getting portfolio.");
        // Returning true lets the checkbox save its new value, while the dialog's enabled state
        // follows it at once.
        overrideEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                loginDialog.setEnabled((Boolean)newValue);
                return true;
            }
        });
        // The initial dialog state is read from the stored setting with the same false default as
        // the checkbox, since the listener only fires on changes.
        loginDialog.setEnabled(preferenceManager.getSharedPreferences().getBoolean(getPreferenceKey(SETTING_AUTH_OVERRIDE_ENABLED), false));
        preferenceScreen.addPreference(overrideEnabledPref);
        preferenceScreen.addPreference(loginDialog);
    }

	/**
	 * Names the finance app's home activity explicitly with ACTION_MAIN; starting it fails with
	 * ActivityNotFoundException if that app is not installed.
	 */
	public static Intent getIntent() {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.google.android.apps.finance",
				"com.google.android.apps.finance.HomeActivity");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_MAIN);
		return intent;
	}

}
