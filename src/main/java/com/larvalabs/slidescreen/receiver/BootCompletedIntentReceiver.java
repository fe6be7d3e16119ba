/*
 * Writes a debug log line on any broadcast it receives; it does not check the intent's action and
 * does nothing else.
 */
package com.larvalabs.slidescreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.slidescreen.util.Util;

/**
 * Catches broadcast intent for when system boot completes.
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Util.debug("BOOT RECEIVED!");
    }
}
