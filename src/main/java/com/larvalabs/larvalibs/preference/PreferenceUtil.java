/*
 * Builds a standalone Preference row that, when tapped, opens the system chooser to share a
 * plain-text subject and message with any app that accepts a send intent. The caller only adds the
 * returned Preference to a screen.
 */
package com.larvalabs.larvalibs.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

public class PreferenceUtil {

    public static Preference getShareAppPreference(final Context ctx, final String prefTitle,
                                            final String prefSummary, final String shareSubject,
                                            final String shareMessage, final String chooserTitle) {
        Preference pref = new Preference(ctx);
        pref.setTitle(prefTitle);
        pref.setSummary(prefSummary);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                ctx.startActivity(Intent.createChooser(sendIntent, chooserTitle));
                // Returning true marks the click as handled, so no further click processing runs
                // for this preference.
                return true;
            }
        });
        return pref;
    }

}
