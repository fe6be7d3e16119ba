/*
 * Holds one cached Google auth token for an account and service pair, together with whether the
 * request was denied and when the token was stored. All three settings keys follow the pattern
 * prefix + account name + "_" + service code, so saveToPrefs and fromPrefs read and write the same
 * entries. For example, account "acct" with READER uses the token key googleAuthToken_acct_reader.
 */
package com.larvalabs.larvalibs.googleauth;

import android.content.SharedPreferences;

import com.larvalabs.larvalibs.util.Util;

public class AccountInfo {

    /**
     * Tokens older than 86,400,000 ms (24 hours) count as expired in isTokenExpired.
     */
    private static final int TOKEN_EXPIRY_MILLIS = 1000 * 60 * 60 * 24; // one day
    private String accountName;
    private AccountUtils.TokenType service;
    private String token;
    private boolean authReqDeniedByUser = false;
    private long dateStored;

    public AccountInfo(String accountName, AccountUtils.TokenType service, String token, boolean authReqDeniedByUser,
                       long dateStored) {
        this.accountName = accountName;
        this.service = service;
        this.token = token;
        this.authReqDeniedByUser = authReqDeniedByUser;
        this.dateStored = dateStored;
    }

    public String getAccountName() {
        return accountName;
    }

    public AccountUtils.TokenType getService() {
        return service;
    }

    public String getToken() {
        return token;
    }

    public boolean wasAuthReqDeniedByUser() {
        return authReqDeniedByUser;
    }

    /**
     * Compares elapsed wall-clock time against the one-day limit. A record loaded by fromPrefs
     * with no stored date has dateStored -1, so it reads as expired.
     */
    public boolean isTokenExpired() {
        return System.currentTimeMillis() - dateStored > TOKEN_EXPIRY_MILLIS;
    }

    public static String SETTING_AUTH_HAVE_BEEN_DENIED_BASE = "haveBeenDeniedAuth_";
    public static String SETTING_AUTH_TOKEN_BASE = "googleAuthToken_";
    public static String SETTING_AUTH_STOREDATE_BASE = "googleAuthTokenStored_";

    public String getSettingsTokenKey() {
        return SETTING_AUTH_TOKEN_BASE + accountName + "_" + service.getTypeCode();
    }

    public String getSettingsStateKey() {
        return SETTING_AUTH_HAVE_BEEN_DENIED_BASE + accountName + "_" + service.getTypeCode();
    }

    public String getSettingsTokenStoredDateKey() {
        return SETTING_AUTH_STOREDATE_BASE + accountName + "_" + service.getTypeCode();
    }

    /**
     * Each value is written and committed on its own editor. The debug line logs the service and
     * account but not the token.
     */
    public void saveToPrefs(SharedPreferences prefs) {
        prefs.edit().putBoolean(getSettingsStateKey(), authReqDeniedByUser).commit();
        prefs.edit().putString(getSettingsTokenKey(), token).commit();
        prefs.edit().putLong(getSettingsTokenStoredDateKey(), dateStored).commit();
        Util.debug("Saving token for service/account: " + service.getTypeCode() + "/" + accountName);
    }

    /**
     * Builds a record for the given account and type, then fills in the token, the denied flag and
     * the date from prefs. Missing entries give a null token, false and -1.
     */
    public static AccountInfo fromPrefs(SharedPreferences prefs, AccountUtils.TokenType type, String accountName) {
        AccountInfo accountInfo = new AccountInfo(accountName, type, null, false, 0);
        accountInfo.token = prefs.getString(accountInfo.getSettingsTokenKey(), null);
        accountInfo.authReqDeniedByUser = prefs.getBoolean(accountInfo.getSettingsStateKey(), false);
        accountInfo.dateStored = prefs.getLong(accountInfo.getSettingsTokenStoredDateKey(), -1);
        return accountInfo;
    }
}
