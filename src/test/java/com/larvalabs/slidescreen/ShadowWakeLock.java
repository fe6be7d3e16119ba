package com.larvalabs.slidescreen;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The host's part: a wake lock is thread-safe on Android, but Robolectric's acquire() is not, and
 * GroupUpdateService's update threads share one lock.
 */
@Implements(PowerManager.WakeLock.class)
public class ShadowWakeLock extends ShadowPowerManager.ShadowWakeLock {

    @Implementation
    @Override
    protected synchronized void acquire() {
        // Synchronized on the shadow, so update threads sharing one lock never overlap inside
        // Robolectric's acquire.
        super.acquire();
    }
}
