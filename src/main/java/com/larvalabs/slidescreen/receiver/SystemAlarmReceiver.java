/*
 * Forwards two alarm broadcasts, group update and database clean-up, to GroupUpdateService by
 * starting it with a copy of the alarm's extras. Any other action is ignored.
 */
package com.larvalabs.slidescreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.GroupUpdateService;
import com.larvalabs.slidescreen.util.Util;

public class SystemAlarmReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Constants.INTENT_ACTION_GROUP_UPDATE)) {
            // This assumes the alarm intent carries extras; a missing group type extra gives null,
            // and null is only logged.
            String classname = intent.getExtras().getString(Constants.EXTRA_GROUP_TYPEID);
            Util.debug("Received group update alarm for group: " + classname);
            Intent serviceIntent = new Intent(context, GroupUpdateService.class);
            // The new intent carries no action, so only the copied extras, including the group
            // type, reach the service.
            serviceIntent.putExtras(intent.getExtras());
            context.startService(serviceIntent);
        } else if (action.equals(Constants.INTENT_ACTION_DATABASE_CLEANUP)) {
            Util.debug("Received database clean-up alarm.");
            Intent serviceIntent = new Intent(context, GroupUpdateService.class);
            // The clean-up branch starts the same service, and passes only the alarm's extras.
            serviceIntent.putExtras(intent.getExtras());
            context.startService(serviceIntent);
        }
    }

}
