package com.larvalabs.slidescreen;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.larvalabs.slidescreen.ui.Segment;
import com.larvalabs.slidescreen.ui.StatusBar;
import com.larvalabs.slidescreenpro.SlideScreenPro;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.GoogleFinanceUtils;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.ui.GoogleAuthPreferenceDialog;
import com.larvalabs.slidescreen.ui.ShortcutBar;
import com.larvalabs.slidescreen.service.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.plugin.NotesPlugin;
import standin.server.FinanceServer;
import standin.server.LoginServer;
import standin.server.ReaderServer;
import standin.server.TwitterServer;
import standin.server.WeatherServer;

/**
 * Starts the app in Robolectric, its host here (not a test): see the README's start command.
 * -Dslidescreen.pro=true starts SlideScreenPro; -Dslidescreen.wizard=true starts as a first start, with the
 * setup wizard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // Current conditions of 68 degrees plus four forecast days, all for one location name.
        WeatherServer weather = new WeatherServer().setCurrent("New York, NY", "Partly Cloudy", 68)
                .addForecast("New York, NY", "Mon", 55, 70, "Sunny").addForecast("New York, NY", "Tue", 58, 72, "Chance of Rain")
                .addForecast("New York, NY", "Wed", 50, 63, "Cloudy").addForecast("New York, NY", "Thu", 52, 66, "Mostly Sunny");
        weather.start();
        // The weather property takes the full API path, not just the server address.
        System.setProperty(WeatherService.SETTING_WEATHER_URL, weather.getAddress() + "/ig/api");
        // Reader entry times are in seconds: item 1 is 1800 s (30 min) old and item 2 5400 s (90
        // min) old.
        long nowSeconds = System.currentTimeMillis() / 1000;
        ReaderServer reader = new ReaderServer().addAccount("user@example.com", "reader-token")
                .addEntry("user@example.com", "tag:reader/item/1", "City opens new park", "http://news.example/park", "Example News",
                        "<p>The park opens this weekend.</p>", nowSeconds - 1800)
                .addEntry("user@example.com", "tag:reader/item/2", "Rain expected", "http://news.example/rain", "Weather Desk",
                        "<p>Bring an umbrella.</p>", nowSeconds - 5400);
        reader.start();
        System.setProperty(GoogleReaderService.SETTING_READER_URL, reader.getAddress());
        // Closes come from history: GOOG trends down from 598 by 0.4 a day going back, AAPL trends
        // up from 321 by 0.6.
        FinanceServer finance = new FinanceServer()
                .setStock("GOOG", "NASDAQ", "Google Inc.", 612.40f, new java.util.Date(), history(598f, 0.4f))
                .setStock("AAPL", "NASDAQ", "Apple Inc.", 318.20f, new java.util.Date(), history(321f, -0.6f))
                .setPortfolio("finance-token", "GOOG", "AAPL");
        finance.start();
        System.setProperty(GoogleFinanceUtils.SETTING_FINANCE_URL, finance.getAddress());
        LoginServer login = new LoginServer().addUser("user@example.com", "password", "finance-token");
        login.start();
        System.setProperty(GoogleAuthPreferenceDialog.SETTING_LOGIN_URL, login.getAddress() + "/accounts/ClientLogin");
        TwitterServer twitter = new TwitterServer();
        twitter.start();
        twitter.configureTwitter4j();
        // Registers the pair saved to preferences below; the first status is 15 minutes old, the
        // second, flagged as a mention, 40 minutes old.
        twitter.addAccessToken("1-sample-token", "sample-secret")
                .addStatus(false, 101, "citydesk", "Park opening moved to Sunday", new java.util.Date(System.currentTimeMillis() - 900000))
                .addStatus(true, 102, "robin", "@user lunch at noon?", new java.util.Date(System.currentTimeMillis() - 2400000));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(TwitterService.SETTING_TOKEN, "1-sample-token")
                .putString(TwitterService.SETTING_SECRET, "sample-secret").commit();
        Facebook.clearStore();
        Facebook.addProfile("1", "Ann Lee", twitter.getAddress() + "/images/ann.png");
        Facebook.addPost("1_100", "1", nowSeconds - 1200, "Anyone up for a hike tomorrow?", "http://facebook.example/1_100");
        Facebook facebook = new Facebook();
        // The listener does nothing; the authorized object is only needed so SessionStore can save
        // a session before the app starts.
        facebook.authorize(host.app, "sample-app", FacebookService.PERMISSIONS, new Facebook.DialogListener() {
            public void onComplete(android.os.Bundle values) {
            }

            public void onFacebookError(com.facebook.android.FacebookError e) {
            }

            public void onError(com.facebook.android.DialogError e) {
            }

            public void onCancel() {
            }
        });
        SessionStore.save(facebook, host.app);
        // Only the browser is placed on the shortcut bar, in slot (0, 0), stored as its flattened
        // component name.
        ComponentName browser = host.installApp("com.example.browser", "Browser", Intent.CATEGORY_LAUNCHER);
        host.installApp("com.example.camera", "Camera", Intent.CATEGORY_LAUNCHER);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(ShortcutBar.getShortcutKey(0, 0), browser.flattenToString()).commit();
        // Removing the wizard-shown preference makes the start look like a first start.
        if (Boolean.getBoolean("slidescreen.wizard")) {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().remove(PreferencesActivity.SETTING_WIZARD_SHOWN).commit();
        }
        host.addGoogleAccount("user@example.com", "reader-token", "finance-token");
        host.registerDeviceProviders();
        long now = System.currentTimeMillis();
        host.installPlugin();
        // The note is seven minutes old, and its intent is stored as an intent URI string.
        host.insert(NotesPlugin.CONTENT_URI, "_date", now - 420000, "_priority", now - 420000, "_title", "Buy milk", "_text",
                "and bread", "_label", "Notes", "_intent", new Intent(Intent.ACTION_VIEW, Uri.parse("http://notes.example/1")).toUri(Intent.URI_INTENT_SCHEME));
        host.insert(Uri.parse("content://call_log/calls"), "number", "555-0101", "date", now - 600000, "type", 3, "new", 1, "name", "Ann Lee");
        host.insert(Uri.parse("content://sms/inbox"), "thread_id", 7, "address", "555-0102", "date", now - 300000, "body", "Lunch at noon?", "read", 0);
        host.insert(Uri.parse("content://gmail-ls/conversations/user@example.com"), "subject", "Quarterly plan", "snippet", "Draft attached",
                "fromAddress", "Robin", "date", now - 900000, "numMessages", 2, "labelIds", "^u ^i");
        host.insert(Uri.parse("content://com.android.calendar/calendars"), "displayName", "Work");
        // The event starts one hour from now and ends an hour later.
        host.insert(Uri.parse("content://com.android.calendar/events"), "calendar_id", 1, "title", "Design review",
                "dtstart", now + 3600000, "dtend", now + 7200000);
        // Boolean.getBoolean reads the system property, so the Pro class is used only when
        // slidescreen.pro is "true".
        Class<? extends SlideScreen> screen = Boolean.getBoolean("slidescreen.pro") ? SlideScreenPro.class : SlideScreen.class;
        SlideScreen activity = host.start(screen).get();
        // The groups' first alarms come due ten seconds after the start.
        host.runFor(12000);

        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out exactly 480x800 makes the view's size match the bitmap it is
        // drawn into; the mdpi qualifier keeps dp equal to pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("Started " + screen.getSimpleName());
        System.out.println("== Top ==");
        for (String line : Host.describe((Segment) Host.field(activity, "topSegment"))) {
            System.out.println("  " + line);
        }
        StatusBar statusBar = (StatusBar) Host.field(activity, "statusBar");
        System.out.println("== Status bar: " + Host.field(statusBar, "temp") + "F, " + Host.field(statusBar, "googleWeatherCondition") + " ==");
        System.out.println("== Bottom ==");
        for (String line : Host.describe((Segment) Host.field(activity, "bottomSegment"))) {
            System.out.println("  " + line);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Wrote target/screen.png");
        weather.stop();
        reader.stop();
        finance.stop();
        twitter.stop();
        login.stop();
    }

    /** 25 daily closes, newest first, moving by the step each day. */
    private static float[] history(float newest, float step) {
        float[] closes = new float[25];
        for (int i = 0; i < closes.length; i++) {
            // The (i % 3) term adds 0, 1.5 or 3 in turn on top of the straight trend: for GOOG,
            // newest 598 and step 0.4, the first four closes are 598, 599.1, 600.2 and 596.8.
            closes[i] = newest - i * step + (i % 3) * 1.5f;
        }
        return closes;
    }
}
