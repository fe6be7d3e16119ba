/*
 * Checked exception that carries, alongside its message, a delay in milliseconds that the catcher
 * reads back through getMillisToReschedule.
 */
package com.larvalabs.slidescreen.exception;

public class NeedRescheduleException extends Exception {

    private long millisToReschedule;

    public NeedRescheduleException(String detailMessage, long millisToReschedule) {
        super(detailMessage);
        this.millisToReschedule = millisToReschedule;
    }

    public long getMillisToReschedule() {
        return millisToReschedule;
    }
}
