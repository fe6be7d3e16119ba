package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.GoogleFinanceUtils;
import com.larvalabs.slidescreen.ui.GoogleAuthPreferenceDialog;
import com.larvalabs.slidescreen.ui.Segment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import standin.server.FinanceServer;
import standin.server.LoginServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StocksTest {

    /**
     * Preference key the finance token is stored under: StockInfo's class name plus "_authToken".
     */
    private static final String TOKEN_KEY = StockInfo.class.getName() + "_authToken";

    private Host host;
    private FinanceServer finance;
    private LoginServer login;
    private SlideScreen screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        float[] closes = new float[25];
        for (int i = 0; i < closes.length; i++) {
            // Closes run 100, 99, down to 76, newest first.
            closes[i] = 100 - i;
        }
        finance = new FinanceServer()
                .setStock("GOOG", "NASDAQ", "Google Inc.", 105f, new Date(), closes)
                .setStock("MSFT", "NASDAQ", "Microsoft", 20f, new Date(), 25f, 24f)
                .setPortfolio("finance-token", "GOOG")
                .setPortfolio("override-token", "MSFT");
        finance.start();
        login = new LoginServer().addUser("trader@example.com", "secret", "override-token");
        login.start();
        System.setProperty(GoogleFinanceUtils.SETTING_FINANCE_URL, finance.getAddress());
        System.setProperty(GoogleAuthPreferenceDialog.SETTING_LOGIN_URL, login.getAddress() + "/accounts/ClientLogin");
        host.addGoogleAccount("user@example.com", "reader-token", "finance-token");
        screen = host.start(SlideScreen.class).get();
    }

    @After
    public void tearDown() {
        finance.stop();
        login.stop();
    }

    private String stockGroup() throws Exception {
        return Host.describe((Segment) Host.field(screen, "bottomSegment")).get(1);
    }

    @Test
    public void thePortfolioBecomesItemsWithChangeAndHistory() throws Exception {
        assertEquals("Stocks: NASDAQ:GOOG", stockGroup());
        StockInfo goog = (StockInfo) host.service.getDatabase().getData("NASDAQ:GOOG", StockInfo.class.getName());
        assertEquals(105f, goog.currentPrice, 0.001f);
        // Today's open equals the newest close, 100, not the current price of 105.
        assertEquals(100f, goog.todayOpen, 0.001f);
        // Only 23 of the 25 closes are kept: entry k holds 100 - k, so the last one, k = 22, is
        // 78, written as 101 - 23.
        assertEquals(23, goog.priceData.size());
        assertEquals(100f, goog.priceData.get(0).getClose(), 0.001f);
        assertEquals(101f - 23, goog.priceData.get(23 - 1).getClose(), 0.001f);
    }

    @Test
    public void theFinanceLoginsTokenReplacesTheAccountsOne() throws Exception {
        login("trader@example.com", "secret");
        assertEquals("override-token", PreferenceManager.getDefaultSharedPreferences(host.app).getString(TOKEN_KEY, null));
        // The override token's portfolio, MSFT, replaces the account's GOOG.
        assertEquals("Stocks: NASDAQ:MSFT", stockGroup());
    }

    @Test
    public void aRefusedLoginStoresNothing() throws Exception {
        login("trader@example.com", "wrong");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains(TOKEN_KEY));
        // With the login refused the account's finance-token stays in use, so GOOG is still shown.
        assertEquals("Stocks: NASDAQ:GOOG", stockGroup());
    }

    private void login(String user, String password) throws Exception {
        PreferencesActivity settings = host.openSettings("stock_group");
        PreferenceScreen stocks = settings.getPreferenceScreen();
        GoogleAuthPreferenceDialog dialogPreference = null;
        for (int i = 0; i < stocks.getPreferenceCount(); i++) {
            Preference preference = stocks.getPreference(i);
            // The override checkbox, found by its key suffix, is clicked before the dialog so the
            // entered login is used.
            if (preference instanceof CheckBoxPreference && preference.getKey().endsWith("_authOverrideEnabled")) {
                preference.performClick(stocks);
            } else if (preference instanceof GoogleAuthPreferenceDialog) {
                dialogPreference = (GoogleAuthPreferenceDialog) preference;
            }
        }
        dialogPreference.performClick(stocks);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // A second pass runs work the first pass queued.
        host.pump();
    }
}
