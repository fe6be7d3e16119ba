/*
 * Stand-in for the v1 Facebook Android SDK's AsyncFacebookRunner: runs Facebook requests on a
 * background thread and hands the answer to a RequestListener.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onFileNotFoundException(FileNotFoundException e);

        void onMalformedURLException(MalformedURLException e);

        void onFacebookError(FacebookError e);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            public void run() {
                facebook.setAccessToken(null);
                facebook.setAccessExpires(0);
                SessionStore.clear(context);
                listener.onComplete("true");
            }
        }.start();
    }

    public void request(final Bundle parameters, final RequestListener listener) {
        new Thread() {
            public void run() {
                try {
                    listener.onComplete(facebook.request(parameters));
                } catch (IOException e) {
                    // Only onIOException is called here. The SDK's runner also calls
                    // onFileNotFoundException and onMalformedURLException.
                    listener.onIOException(e);
                }
            }
        }.start();
    }
}
