package com.larvalabs.slidescreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.slidescreen.receiver.SystemAlarmReceiver;
import com.larvalabs.slidescreen.util.Util;

import java.util.Calendar;

/**
 * This class simply schedules a daily alarm that wakes up the
 * SystemAlarmReceiver to perform background cleanup.
 */
public class CleanupScheduler {

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    public static final long UPDATE_FREQUENCY = 86400000; // Once per day

    private static void scheduleAlarm(Context ctx, long interval, long offset, Intent i) {
        // Request code 0 and the same intent resolve to the same PendingIntent, so cancelling it
        // below removes any earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, i, 0);
        // The first alarm goes off after the given offset from now.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The offset is cast to int, so it must stay below about 24.8 days (2^31 ms). One day
        // fits.
        calendar.add(Calendar.MILLISECOND, (int) offset);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means creating this object again reschedules the alarm instead of
        // stacking a second one.
        am.cancel(sender);
        // Schedule the alarm!
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, sender);
    }

    /**
     * Schedules the repeating database clean-up alarm.
     */
    public CleanupScheduler(Context ctx) {
        // Daily clean-up of the database.
        Intent i = new Intent(ctx, SystemAlarmReceiver.class);
        i.setAction(Constants.INTENT_ACTION_DATABASE_CLEANUP);
        i.putExtra(Constants.EXTRA_DATABASE_CLEANUP_FLAG, "TRUE");
        Util.debug("Scheduling database clean-up alarm for every " + (UPDATE_FREQUENCY / 1000) + " seconds.");
        // The first run is one full interval from now, not immediately.
        scheduleAlarm(ctx, UPDATE_FREQUENCY, UPDATE_FREQUENCY, i);
    }


}
