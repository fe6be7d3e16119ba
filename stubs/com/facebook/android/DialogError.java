/*
 * Stand-in for the v1 Facebook Android SDK's DialogError.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
