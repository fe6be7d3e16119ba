package com.larvalabs.slidescreen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtil {

    /**
     * Determine if the given action is available on the system.
     * @param action the intent action to check for
     * @param context the context
     * @return true if there is an activity for the given action
     */
    public static boolean isIntentAvailable(final Context context, final String action) {
        List<ResolveInfo> list = getActivitiesForIntent(action, null, context);
        // True when at least one default-category activity matches the bare action.
        return list.size() > 0;
    }

    public static boolean isIntentAvailable(Intent intent, Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that startActivity could launch with an
        // implicit intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Return a list of resolve infos for the given action and category.
     *
     * @param action the action to check available activities for
     * @param category optional category to check for (may be null)
     * @param context context to do this in
     * @return the list of resolve infos for the given action and category
     */
    public static List<ResolveInfo> getActivitiesForIntent(final String action, final String category, final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        if (category != null) {
            intent.addCategory(category);
        }
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list;
    }

    /**
     * Attempt to launch an activity for the passed-in intent.  If the activity fails to start, display a dialog describing this problem.
     * @param context the context to launch the intent in
     * @param intent the intent to try to launch
     * @return true if the intent launched successfully, false otherwise
     */
    public static boolean launchIntent(Context context, final Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            final AlertDialog alert = new AlertDialog.Builder(context)
                    .setTitle("Not Found")
                    .setMessage( "The application for this button was not found on the phone.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            alert.show();
        }
        return false;
    }
}
