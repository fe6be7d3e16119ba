/*
 * Static helpers grouped by use: debug logging, preference reads and removal, vibration, parcel
 * string transfer, joining and splitting lists on one separator, intent parsing, email, and
 * reading streams and images. combineStrings and stringsFromCombinedString are a matching pair,
 * and parseIntents reads lists joined by the first.
 */
package com.larvalabs.slidescreen.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Vibrator;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Small static helpers shared across the app.
 */
public class Util {

    public static final String TAG = "SlideScreen";

    // Neither class names nor content URIs hold this character.
    private static final String SEPARATOR = "|";

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        // Logs only while Config.DEBUG is true; otherwise the message is dropped.
        if (Config.DEBUG) {
            Log.d(tag, message);
        }
    }

    /**
     * Reads an int stored as a string preference; a value that is not a number throws.
     */
    public static int getIntValueForStringPref(SharedPreferences prefs, String key, int defaultValue) {
        // For example, a stored "12" gives 12, and a missing key gives defaultValue.
        String value = prefs.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static void removePreference(SharedPreferences prefs, String key) {
        // commit writes before returning, so a read right after sees the key gone.
        prefs.edit().remove(key).commit();
    }

    public static boolean hasAPILevel(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static void buzz(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The null check covers contexts that return no vibrator service; the buzz lasts 30 ms.
        if (vibrator != null) {
            vibrator.vibrate(30);
        }
    }

    public static void writeStringToParcelAsBytes(Parcel out, String value) {
        // A null string goes out as a null array, which readStringAsBytes turns back into null;
        // both sides use UTF-8.
        out.writeByteArray(value == null ? null : value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String readStringAsBytes(Parcel in) {
        byte[] bytes = in.createByteArray();
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String combineStrings(List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            // The separator goes in only once the builder holds text: ["a", "b", "c"] gives
            // "a|b|c", and an empty list gives "".
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static List<String> stringsFromCombinedString(String combined) {
        List<String> strings = new ArrayList<String>();
        if (combined != null && combined.length() > 0) {
            // split takes a regex, so the pipe is escaped; "a|b" gives [a, b], and null or ""
            // gives an empty list.
            for (String s : combined.split("\\" + SEPARATOR)) {
                strings.add(s);
            }
        }
        return strings;
    }

    /**
     * Intents combined as with combineStrings, each written as an intent URI.
     */
    public static List<Intent> parseIntents(String combinedIntents) {
        List<Intent> intents = new ArrayList<Intent>();
        for (String uri : stringsFromCombinedString(combinedIntents)) {
            try {
                // Flag 0 parses the plain intent URI form; a part that fails is logged and
                // skipped, so the list can be shorter than the number of parts.
                intents.add(Intent.parseUri(uri, 0));
            } catch (URISyntaxException e) {
                Log.w(TAG, "Skipping bad intent URI: " + uri);
            }
        }
        return intents;
    }

    public static String toProperCase(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        // "hELLO" becomes "Hello"; the case change uses the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    public static void sendEmail(Context context, String to, String subject, String body, String chooserTitle, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The email message MIME type steers the chooser toward mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (newTask) {
            // Starting an activity from a context that is not an activity needs this flag.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read fails, and the bytes are decoded as UTF-8 only
            // after all of them are read.
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Loads an image from a URL, scaled down to fit within the given bounds.
     */
    public static Bitmap getImageBitmap(String url, int maxWidth, int maxHeight) throws IOException {
        InputStream in = new URL(url).openStream();
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // Scales only when a side is too big, by the smaller ratio so the aspect ratio holds. For
        // example, 800x600 within 400x400 gives min(0.5, 0.667) = 0.5, or 400x300. Math.max keeps
        // a thin side from rounding to 0 pixels. A null result from a failed decode is returned as
        // is.
        if (bitmap != null && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }
}
