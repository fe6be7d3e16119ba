package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks for a Google username and password, signs in for one service with Google's ClientLogin and
 * stores the token it answers under the given key.
 */
public class GoogleAuthPreferenceDialog extends DialogPreference {

    /** Which line of the ClientLogin answer holds the token. */
    public enum AuthType {
        AUTH("Auth");

        private final String responseKey;

        AuthType(String responseKey) {
            this.responseKey = responseKey;
        }
    }

    /** Java system property naming the sign-in server's address. */
    public static final String SETTING_LOGIN_URL = "slidescreen.clientlogin.url";

    private final String usernamePrefKey;
    private final String tokenPrefKey;
    private final String service;
    private final AuthType authType;
    private EditText username;
    private EditText password;

    public GoogleAuthPreferenceDialog(Context context, AttributeSet attrs, String title, String summary,
                                      String usernamePrefKey, String tokenPrefKey, String service, AuthType authType) {
        super(context, attrs);
        this.usernamePrefKey = usernamePrefKey;
        this.tokenPrefKey = tokenPrefKey;
        this.service = service;
        this.authType = authType;
        setTitle(title);
        setDialogTitle(title);
        setSummary(summary);
        setDialogLayoutResource(R.layout.loginpreferences);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        username = (EditText) view.findViewById(R.id.login_username);
        password = (EditText) view.findViewById(R.id.login_password);
        username.setText(getSharedPreferences().getString(usernamePrefKey, ""));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        final String user = username.getText().toString().trim();
        final String pass = password.getText().toString();
        final SharedPreferences prefs = getSharedPreferences();
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                String token = null;
                try {
                    token = login(user, pass, service, authType);
                } catch (IOException e) {
                    Log.e(Constants.TAG_BASE, "Google login failed: " + e.getMessage(), e);
                }
                final boolean ok = token != null;
                if (ok) {
                    prefs.edit().putString(usernamePrefKey, user).putString(tokenPrefKey, token).commit();
                }
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(), ok ? "Login successful." : "Login failed.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "Google login").start();
    }

    /**
     * Returns the token for the service, or null when the server refuses the login.
     */
    public static String login(String user, String pass, String service, AuthType authType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(SETTING_LOGIN_URL, "https://www.google.com/accounts/ClientLogin")).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "accountType=HOSTED_OR_GOOGLE&Email=" + URLEncoder.encode(user, "UTF-8")
                    + "&Passwd=" + URLEncoder.encode(pass, "UTF-8") + "&service=" + URLEncoder.encode(service, "UTF-8")
                    + "&source=larvalabs-slidescreen";
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Util.debug("Google login refused: " + connection.getResponseCode());
                return null;
            }
            for (String line : Util.readFully(connection.getInputStream()).split("\n")) {
                if (line.startsWith(authType.responseKey + "=")) {
                    return line.substring(authType.responseKey.length() + 1).trim();
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
