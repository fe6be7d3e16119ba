package com.larvalabs.slidescreen.preference;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.larvalabs.slidescreen.service.TwitterService;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/**
 * Runs Twitter's OAuth sign-in in a web view: gets a request token, shows the authorization page
 * and, once Twitter sends the browser to the callback, trades the verifier for the access token
 * and secret.
 */
public class TwitterAuthDialog extends Dialog {

    public static final String CALLBACK_URL = "slidescreen://twitter-callback";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onError(DialogError e);

        void onCancel();
    }

    public static class DialogError extends Exception {
        public DialogError(String message) {
            super(message);
        }
    }

    private final DialogListener listener;
    private final Handler handler = new Handler();
    private final Twitter twitter;
    private ProgressDialog spinner;
    private WebView webView;
    private RequestToken requestToken;

    public TwitterAuthDialog(Context context, DialogListener listener) {
        super(context);
        this.listener = listener;
        this.twitter = new TwitterFactory(new ConfigurationBuilder().build()).getOAuthAuthorizedInstance(TwitterService.CONSUMER_KEY, TwitterService.CONSUMER_SECRET);
        setTitle("Twitter Login");
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(CALLBACK_URL)) {
                    finish(Uri.parse(url).getQueryParameter("oauth_verifier"));
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(android.content.DialogInterface dialog) {
                TwitterAuthDialog.this.listener.onCancel();
            }
        });
    }

    /**
     * Shows a spinner while the request token is fetched, then the authorization page.
     */
    public void showWithSpinner() {
        spinner = ProgressDialog.show(getContext(), null, "Loading...", true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    handler.post(new Runnable() {
                        public void run() {
                            spinner.dismiss();
                            webView.loadUrl(requestToken.getAuthorizationURL());
                            show();
                        }
                    });
                } catch (Exception e) {
                    fail(e);
                }
            }
        }, "Twitter request token").start();
    }

    private void finish(final String verifier) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    final Bundle values = new Bundle();
                    values.putString("token", accessToken.getToken());
                    values.putString("secret", accessToken.getTokenSecret());
                    handler.post(new Runnable() {
                        public void run() {
                            dismiss();
                            listener.onComplete(values);
                        }
                    });
                } catch (Exception e) {
                    fail(e);
                }
            }
        }, "Twitter access token").start();
    }

    private void fail(final Exception e) {
        handler.post(new Runnable() {
            public void run() {
                if (spinner != null) {
                    spinner.dismiss();
                }
                dismiss();
                listener.onError(new DialogError(e.getMessage()));
            }
        });
    }
}
