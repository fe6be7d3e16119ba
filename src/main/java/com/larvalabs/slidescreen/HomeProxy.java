/*
 * Activity that acts as a relay for the home button. On creation it reads up to ten recent tasks,
 * chooses either SlideScreen or the stock launcher, starts it and finishes itself. The list is
 * walked in order and the walk stops at the first task whose base component is one of the two
 * classes. If that task is SlideScreen, the stock launcher is started. If the stock launcher comes
 * first, or neither class is found, SlideScreen is started.
 */
package com.larvalabs.slidescreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.larvalabs.slidescreen.util.Util;

import java.util.List;

public class HomeProxy extends Activity {

    public static final String CLASS_US = "com.larvalabs.slidescreen.SlideScreen";
    public static final String CLASS_DEFAULTHOME = "com.android.launcher.Launcher";
    public static final String EXTRA_SOURCE = "callingSource";
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        boolean findUs = true;

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // RECENT_WITH_EXCLUDED also returns tasks hidden from the recents list. A match older than
        // the tenth task is not seen, so SlideScreen is launched.
        List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);
        Util.debug(Constants.TAG_BASE, "Recent tasks size is " + list.size());
        for (ActivityManager.RecentTaskInfo taskInfo : list) {
            Util.debug(Constants.TAG_BASE, "  Intent: " + taskInfo.baseIntent);
        }

        // Launch our home unless the default launcher shows up in the recent tasks before us
        Util.debug(Constants.TAG_BASE, "Looking for recent apps:");
        for (ActivityManager.RecentTaskInfo taskInfo : list) {
            Util.debug(Constants.TAG_BASE, "  Intent: " + taskInfo.baseIntent);
            if (taskInfo.baseIntent != null) {
                ComponentName componentName = taskInfo.baseIntent.getComponent();
                if (componentName != null) {
                    // Example: for the list [SlideScreen, Launcher], findUs becomes false and the
                    // stock launcher opens. For [Launcher, SlideScreen], SlideScreen opens.
                    if (componentName.getClassName().equals(CLASS_US)) {
                        findUs = false;
                        break;
                    } else if (componentName.getClassName().equals(CLASS_DEFAULTHOME)) {
                        break;
                    }
                }
            }
            if (taskInfo.origActivity != null) {
                Util.debug(Constants.TAG_BASE, "  Activity: " + taskInfo.origActivity.getClassName());
            }
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (findUs) {
            intent.setComponent(new ComponentName("com.larvalabs.slidescreen", CLASS_US));
        } else {
            intent.setComponent(new ComponentName("com.android.launcher", CLASS_DEFAULTHOME));
        }
        startActivity(intent);
        // Finishing right away keeps the proxy out of the back stack.
        finish();
    }

}
