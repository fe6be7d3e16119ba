/*
 * Finds web URLs in plain text with Linkify and reports each one's URLSpan along with its start
 * and end offsets in that text.
 */
package com.larvalabs.slidescreen.service;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.ArrayList;
import java.util.List;

public class TwitterUtils {

    /**
     * Holds one URLSpan and its start and end offsets in the text given to getURLs.
     */
    public static class URLSpanLocation {
        public URLSpan span;
        public int start;
        public int end;

        public URLSpanLocation(URLSpan span, int start, int end) {
            this.span = span;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Walks the text from one span transition to the next and records the first URLSpan in each
     * segment. In "see example.com now" the segments are 0-4, 4-15 and 15-19, and only 4-15 yields
     * an entry. Empty text skips the loop and returns an empty list.
     */
    public static List<URLSpanLocation> getURLs(String text) {
        List<URLSpanLocation> result = new ArrayList<URLSpanLocation>();
        final Spannable spannable = new SpannableStringBuilder(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        int start = 0;
        int end = 0;
        URLSpan[] currentSpans;
        final int textLength = spannable.length();
        while (start != textLength) {
            end = spannable.nextSpanTransition(start, textLength, URLSpan.class);
            currentSpans = spannable.getSpans(start, end, URLSpan.class);
            // Segments between URLs carry no span and add nothing.
            if (currentSpans == null || currentSpans.length == 0) {
            } else {
                result.add(new URLSpanLocation(currentSpans[0], spannable.getSpanStart(currentSpans[0]), spannable.getSpanEnd(currentSpans[0])));
            }
            start = end;
        }

        return result;
    }

}
