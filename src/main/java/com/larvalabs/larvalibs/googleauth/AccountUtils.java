/*
 * Finds Google accounts on the device and obtains auth tokens for them through the platform
 * AccountManager, caching results in SharedPreferences via AccountInfo. Both token fetchers read a
 * token, invalidate it and request it again so that a freshly issued one is stored, then report to
 * an AccountListener. getGoogleAccount works synchronously for a named account.
 * getGoogleAccountOld does the same on a new thread through reflection and tries several token
 * types in turn. TokenType supplies the service codes used both in token requests and in
 * preference keys.
 */
package com.larvalabs.larvalibs.googleauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.larvalabs.larvalibs.util.Util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AccountUtils {

	/**
	 * Account type used both for account lookups and for invalidateAuthToken.
	 */
	private static final String ACCOUNT_TYPE = "com.google";

	/**
	 * Returns the names of all Google accounts, looked up reflectively. The result is null on a
	 * 1.x release or if any reflective step throws, and an empty array when there are no accounts.
	 */
	public static String[] getGoogleAccounts(Context ctx) {
        String rlt[] = null;
        if (hasAccountSupport()) {
            Util.debug("==> 2.x Android OS.");
            try {
                Class<?> accountManagerCls = Class.forName("android.accounts.AccountManager");
                Class<?> accountCls = Class.forName("android.accounts.Account");
                Field nameFld = accountCls.getField("name");
                Method getAcntMthd = accountManagerCls.getMethod("get", Context.class);
                Object acntManagerObj = getAcntMthd.invoke(null, ctx);
                Method getAcntsMthd = accountManagerCls.getMethod("getAccountsByType", String.class);
                // The result is a platform Account array, read through java.lang.reflect.Array
                // rather than cast.
                Object rltArr = getAcntsMthd.invoke(acntManagerObj, ACCOUNT_TYPE);
                String acntNm = null;
                int len = Array.getLength(rltArr);
                rlt = new String[len];
                Object acntObj;
                for (int i = 0; i < len; i++) {
                    acntObj = Array.get(rltArr, i);
                    // A null entry leaves acntNm at whatever the previous entry set, or null for
                    // the first slot.
                    if (acntObj != null) {
                        acntNm = (String) nameFld.get(acntObj);
                    }
                    else {
                        Util.debug(" Account name is null!");
                    }
                    rlt[i]=acntNm;
                }
            } catch (Exception e) {
                Util.debug("Error getting account for 2.x:");
                e.printStackTrace();
                rlt = null;
            }
        } else {
            Util.debug("==> 1.x Android OS.");
        }

        return rlt;
	}

	/**
	 * Only a 1.x release (major version "1") lacks account support.
	 */
	public static boolean hasAccountSupport() {
        // Splits the release string on a literal dot, so "2.3.7" gives "2" and "1.6" gives "1". A
        // release without a dot, such as "4", is compared whole.
        String major = Build.VERSION.RELEASE.split("\\.")[0];
        if ("1".equals(major)) {
            return false;
        }
		return true;
	}

    public static AccountInfo getAccountInfo(SharedPreferences prefs, TokenType tokenType, String accountName) {
        return AccountInfo.fromPrefs(prefs, tokenType, accountName);
    }

    /**
     * Fetches a token for the named account and token type, blocking the calling thread while
     * getResult waits for the platform. Exceptions other than the three caught below propagate to
     * the caller, and nothing is stored in that case.
     */
    public static void getGoogleAccount(final Context ctx, final SharedPreferences prefs, final Activity activity,
                                        final AccountListener listener, String accountName, TokenType tokenType) {
        AccountManager manager = AccountManager.get(ctx);
        // Passing activity lets the platform show the account permission prompt itself instead of
        // returning an intent in the bundle.
        final AccountManagerFuture<Bundle> future = manager
                .getAuthToken(new Account(accountName, ACCOUNT_TYPE), tokenType.getTypeCode(), null, activity, null, null);
        String originToken;
        try {
            Bundle bnd = future.getResult();
            originToken = bnd.getString("authtoken");
            Util.debug("Got auth-token, invalidating.");

            // Drop the cached token so the next request returns a fresh one
            manager.invalidateAuthToken(ACCOUNT_TYPE, originToken);

            // Second request for the same account and type. After the invalidation above, this
            // returns a newly issued token rather than the cached one.
            final AccountManagerFuture<Bundle> future2 = manager.getAuthToken
                    (new Account(accountName, ACCOUNT_TYPE), tokenType.getTypeCode(), null, activity, null, null);
            Bundle bnd2 = future2.getResult();
            String refreshedToken = bnd2.getString("authtoken");


            Util.debug("Got new auth-token, now storing.");
            // Stores the fresh token with the current time, so isTokenExpired measures one day
            // from now.
            AccountInfo accountInfo = new AccountInfo(accountName, tokenType, refreshedToken, false, System.currentTimeMillis());
            accountInfo.saveToPrefs(prefs);
            listener.accountAuthenticated(accountInfo);
            // Returning here keeps the failure record below from overwriting the success just
            // saved.
            return;
        } catch (final OperationCanceledException e) {
            // user canceled
            Util.debug("AuthToken operation cancelled.");
        } catch (final IOException e) {
            Util.error("Error getting auth token.", e);
        } catch (final AuthenticatorException e) {
            Util.error("Error getting auth token.", e);
        }
        // Reached only after cancellation or an I/O or authenticator error. Records the request as
        // denied with no token, so a later fromPrefs reports wasAuthReqDeniedByUser as true.
        AccountInfo accountInfo = new AccountInfo(accountName, tokenType, null, true, System.currentTimeMillis());
        accountInfo.saveToPrefs(prefs);
        listener.accountAuthenticationFailed(null);
    }

    /**
     * Runs the whole lookup on a new thread, so every listener callback arrives on that worker
     * thread rather than the caller's.
     */
    public static void getGoogleAccountOld(final Context ctx, final SharedPreferences prefs, final Activity activity,
                                           final AccountListener listener, final TokenType... tokenTypes) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String rlt = null;
                if (hasAccountSupport()) {

                    Util.debug("==> 2.x Android OS.");
                    try {
                        Class<?> accountManagerCls = Class.forName("android.accounts.AccountManager");
                        Class<?> accountCls = Class.forName("android.accounts.Account");
                        Class<?> accountManagerFutureCls = Class.forName("android.accounts.AccountManagerFuture");
                        Class<?> accountManagerCallbackCls = Class.forName("android.accounts.AccountManagerCallback");
                        Field nameFld = accountCls.getField("name");

                        Method getAcntMthd = accountManagerCls.getMethod("get", Context.class);
                        Object acntManagerObj = getAcntMthd.invoke(null, ctx);
                        Method getAcntsMthd = accountManagerCls.getMethod("getAccountsByType", String.class);
                        Method invalidateAuthTokenMethod = accountManagerCls.getMethod("invalidateAuthToken", String.class, String.class);
                        Object rltArr = getAcntsMthd.invoke(acntManagerObj, ACCOUNT_TYPE);
                        String acntNm;
                        int len = Array.getLength(rltArr);
                        // Each pass reads element 0, and a non-null account ends the method at the
                        // return below, so at most one account is tried.
                        if (len > 0) {
                            Object acntObj;
                            for (int i = 0; i < len; i++) {
                                acntNm = null;
                                acntObj = Array.get(rltArr, 0);
                                if (acntObj != null) {
                                    acntNm = (String) nameFld.get(acntObj);
                                    Method getAuthTokenMthd = accountManagerCls.getMethod("getAuthToken", accountCls, String.class, Bundle.class, Activity.class, accountManagerCallbackCls, Handler.class);
                                    // Token types are tried in the order given. The first one that
                                    // yields a bundle is stored and reported, and the remaining
                                    // types are skipped.
                                    for (TokenType tokenType : tokenTypes) {
                                        Util.debug("------> Trying for service: " + tokenType.getTypeCode());
                                        Object amFutureObj = getAuthTokenMthd.invoke(acntManagerObj, acntObj, tokenType.getTypeCode(), null, activity, null, null);
                                        Method getResultMthd = accountManagerFutureCls.getMethod("getResult");
                                        Bundle bundle = null;
                                        try {
                                            // Any failure of getResult, such as a cancelled
                                            // prompt, is swallowed here and leaves bundle null,
                                            // which is handled as a denial below.
                                            bundle = (Bundle) getResultMthd.invoke(amFutureObj);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (bundle != null) {
                                            String originToken = bundle.getString("authtoken");
                                            Util.debug("------>   Received token.");

                                            // Invalidates the token and requests it again so the
                                            // stored token is freshly issued. An exception from
                                            // this second request reaches the outer handler and
                                            // ends with the null failure callback.
                                            invalidateAuthTokenMethod.invoke(acntManagerObj, ACCOUNT_TYPE, originToken);
                                            amFutureObj = getAuthTokenMthd.invoke(acntManagerObj, acntObj, tokenType.getTypeCode(), null, activity, null, null);
                                            bundle = (Bundle) getResultMthd.invoke(amFutureObj);
                                            rlt = bundle.getString("authtoken");
                                            Util.debug("Google-Account: " + acntNm);
                                            AccountInfo accountInfo = new AccountInfo(acntNm, tokenType, rlt, false, System.currentTimeMillis());
                                            accountInfo.saveToPrefs(prefs);
                                            listener.accountAuthenticated(accountInfo);
                                            return;
                                        } else {
                                            // Records a denial for this type and reports it with
                                            // its AccountInfo, then moves on to the next token
                                            // type.
                                            AccountInfo accountInfo = new AccountInfo(acntNm, tokenType, null, true, System.currentTimeMillis());
                                            accountInfo.saveToPrefs(prefs);
                                            listener.accountAuthenticationFailed(accountInfo);

                                        }
                                    }
                                    // Every token type failed and each was already reported, so
                                    // the null failure callback below is skipped.
                                    return;
                                } else {
                                    Util.debug(" Account name is null!");
                                }
                            }
                        } else {
                            Util.debug(" Account array is empty!");
                        }



                    } catch (Exception e) {
                        Util.debug("Error getting account for 2.x:");
                        e.printStackTrace();
                    }
                } else {
                    Util.debug("==> 1.x Android OS.");
                }
                // Reached on a 1.x release, when there are no accounts, when element 0 is null, or
                // after a reflective error. Reports failure with no AccountInfo.
                listener.accountAuthenticationFailed(null);
            }
        });
        thread.start();
    }

    public static enum TokenType {
        EMPTY(""), FINANCE("finance"), READER("reader");

        private String typeCode;

        TokenType(String typeCode) {
            this.typeCode = typeCode;
        }

        public String getTypeCode() {
            return typeCode;
        }

        /**
         * Matches the name case-insensitively against each code, so "Reader" returns READER.
         * Returns null if nothing matches, and a null name throws NullPointerException.
         */
        public static TokenType typeForString(String name) {
            for (TokenType tokenType : values()) {
                if (tokenType.getTypeCode().toLowerCase().equals(name.toLowerCase())) {
                    return tokenType;
                }
            }
            return null;
        }
    }

}
