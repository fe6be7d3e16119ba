/*
 * Stand-in for the Medialets SDK's MMEvent (analytics event; nothing is sent).
 */
package com.medialets.analytics;

public class MMEvent {

    public MMEvent(String name) {
    }
}
