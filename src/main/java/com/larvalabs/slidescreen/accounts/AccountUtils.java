/*
 * Reaches the platform AccountManager by reflection and works only with accounts of the fixed
 * Google type. getGoogleAccounts returns their names synchronously, while getGoogleAccount fetches
 * an auth token on a new thread and reports it through the listener. Both first call
 * hasAccountSupport, which reads the release version string. Both answer with null on a 1.x
 * release or when a reflective call throws, either as the return value or through the listener.
 */
package com.larvalabs.slidescreen.accounts;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.larvalabs.slidescreen.util.Util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Uses reflection to call the AccountManager APIs so that the code still
 * loads on Android 1.x, where they are not available.
 */
public class AccountUtils {

    private static final String ACCOUNT_TYPE = "com.google";

    /**
     * Fetches a list of all Google accounts on the device.
     * 
     * @param context Your app or activity's context
     * @return A list of all Google accounts on the device
     */
    public static String[] getGoogleAccounts(Context context) {
        // Returns null both on 1.x and on any reflection error, and an empty array when no
        // accounts of this type exist, so callers must tell null apart from empty.
        if (hasAccountSupport()) {
            Util.debug("==> 2.x Android OS.");
            try {
                Class<?> acctMgrClass = Class.forName("android.accounts.AccountManager");
                Class<?> accountClass = Class.forName("android.accounts.Account");
                Field nameField = accountClass.getField("name");
                Method get = acctMgrClass.getMethod("get", Context.class);
                // get is a static method, so the receiver passed to invoke is null.
                Object accountMgr = get.invoke(null, context);
                Method getAccountsByType = acctMgrClass.getMethod("getAccountsByType", String.class);
                // The result is an Account array, read through java.lang.reflect.Array because the
                // Account type is not known at compile time.
                Object result = getAccountsByType.invoke(accountMgr, ACCOUNT_TYPE);
                String acct_name = null;
                int length = Array.getLength(result);
                String[] names = new String[length];
                Object accountObject;
                for (int i = 0; i < length; i++) {
                    accountObject = Array.get(result, i);
                    if (accountObject != null) {
                        // The public name field of each Account holds the account's name string.
                        acct_name = (String) nameField.get(accountObject);
                    } else {
                        Util.debug(" Account name is null!");
                    }
                    names[i] = acct_name;
                }
                return names;
            } catch (Exception e) {
                Util.debug("Error getting account for 2.x:");
                e.printStackTrace();
                return null;
            }
        } else {
            Util.debug("==> 1.x Android OS.");
            return null;
        }
    }

    /**
     * Indicates whether the OS version supports the AccountManager (anything
     * other than 1.x).
     */
    public static boolean hasAccountSupport() {
        String version = Build.VERSION.RELEASE;
        // Only the major version is checked; an empty release string counts as supported.
        String ver = version.split("\\.")[0];
        // For example 2.3.3 splits to 2 and counts as supported, while 1.6 splits to 1 and does
        // not.
        return !ver.equals("1");
    }

    /**
     * Runs account task in a separate thread, returning result via listener.
     *
     * @param listener Listener receiving callback on a successful authentication.
     * @param services Name of the service(s) the security token is needed for.
     */
    public static void getGoogleAccount(final Context context, final Activity activity, final String accountType, final AccountListener listener, final String... services) {

        // AccountManagerFuture.getResult blocks until the token request finishes and must not be
        // called on the main thread, so the whole lookup runs on a new thread; the listener is
        // therefore called on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (hasAccountSupport()) {
                    Util.debug("==> 2.x Android OS.");
                    try {
                        Class<?> acctMgrClass = Class.forName("android.accounts.AccountManager");
                        Class<?> accountClass = Class.forName("android.accounts.Account");
                        Class<?> accountFutureClass = Class.forName("android.accounts.AccountManagerFuture");
                        Class<?> accountCallbackClass = Class.forName("android.accounts.AccountManagerCallback");
                        Field nameField = accountClass.getField("name");
                        Method get = acctMgrClass.getMethod("get", Context.class);
                        Object accountMgr = get.invoke(null, context);
                        Method getAccountsByType = acctMgrClass.getMethod("getAccountsByType", String.class);
                        // Used below to drop the cached token so that a second request returns a
                        // freshly issued one.
                        Method invalidateAuthToken = acctMgrClass.getMethod("invalidateAuthToken", String.class, String.class);
                        Object result = getAccountsByType.invoke(accountMgr, ACCOUNT_TYPE);
                        int length = Array.getLength(result);
                        // With no accounts, control falls through to the null callback at the end.
                        if (length > 0) {
                            Object accountObject;
                            for (int i = 0; i < length; i++) {
                                accountObject = Array.get(result, 0);
                                if (accountObject != null) {
                                    String acct_name = (String) nameField.get(accountObject);
                                    // Passing the activity lets AccountManager start any
                                    // credentials or permission prompt itself; with no callback
                                    // and no handler, the result is read through the returned
                                    // future.
                                    Method getAuthToken = acctMgrClass.getMethod("getAuthToken", accountClass, String.class, Bundle.class, Activity.class, accountCallbackClass, Handler.class);
                                    // Services are tried in the order given; the first one that
                                    // yields a result bundle ends the search.
                                    for (String service : services) {
                                        Util.debug("------> Trying for service: "+service);
                                        Object future = getAuthToken.invoke(accountMgr, accountObject, service, null, activity, null, null);
                                        Method getResult = accountFutureClass.getMethod("getResult");
                                        Bundle bundle = null;
                                        try {

                                            bundle = (Bundle) getResult.invoke(future);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (bundle != null) {
                                            String tokenString = bundle.getString("authtoken");
                                            // The first token may be a cached one; invalidating it
                                            // under the Google account type before asking again
                                            // makes the second request issue a current token. An
                                            // exception here or in the second getResult goes to
                                            // the outer catch, so the listener receives null.
                                            invalidateAuthToken.invoke(accountMgr, ACCOUNT_TYPE, tokenString);
                                            future = getAuthToken.invoke(accountMgr, accountObject, service, null, activity, null, null);
                                            bundle = (Bundle) getResult.invoke(future);
                                            tokenString = bundle.getString("authtoken");
                                            Util.debug("Google-Account: " + acct_name);
                                            // service records which of the requested services this
                                            // token belongs to.
                                            AccountInfo accountInfo = new AccountInfo(acct_name, service, tokenString);
                                            listener.accountAuthenticated(accountInfo);
                                            return;
                                        }
                                    }
                                    // No service produced a token for this account.
                                    listener.accountAuthenticated(null);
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
                // Fail, so invoke callback with null info.
                listener.accountAuthenticated(null);

            }
        }).start();
    }

}
