/*
 * Stand-in for the Facebook SDK sample's BaseRequestListener: a RequestListener that only logs
 * failures.
 */
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onFacebookError(FacebookError e) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onFileNotFoundException(FileNotFoundException e) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onIOException(IOException e) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onMalformedURLException(MalformedURLException e) {
        Log.e("Facebook", e.getMessage(), e);
    }
}
