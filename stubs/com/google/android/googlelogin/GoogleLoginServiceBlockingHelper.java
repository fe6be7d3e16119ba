/*
 * Stand-in for the Android 1.x Google login service helper (sign-in, not served by any registry).
 * This device has no such service, so every call says so.
 */
package com.google.android.googlelogin;

import android.content.Context;

public class GoogleLoginServiceBlockingHelper {

    public static class AuthenticationException extends Exception {
        public AuthenticationException(String message) {
            super(message);
        }
    }

    public static String getAuthToken(Context context, String account, String service)
            throws AuthenticationException, GoogleLoginServiceNotFoundException {
        throw new GoogleLoginServiceNotFoundException("No Google login service on this device.");
    }
}
