package com.larvalabs.slidescreen.exception;

/**
 * Thrown when work should be retried later; carries how many milliseconds to wait before retrying.
 */
public class NeedRescheduleException extends Exception {

    private long millisToReschdule;

    public NeedRescheduleException(String detailMessage, long millisToReschedule) {
        super(detailMessage);
        this.millisToReschdule = millisToReschedule;
    }

    public long getMillisToReschdule() {
        return millisToReschdule;
    }
}
