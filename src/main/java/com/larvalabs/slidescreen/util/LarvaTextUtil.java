package com.larvalabs.slidescreen.util;

public class LarvaTextUtil {

    /**
     * Filters out any text that will render with a missing character.  Also removes leading spaces if desired.
     * @param input the string to filter the special chars out of
     * @param removeLeadingSpaces do this for a cleanly formatted string
     * @return the string stripped of any dodgy characters (Japanese etc.)
     */
    public static String filterSpecialChars(String input, boolean removeLeadingSpaces) {
        // A null input throws here.
        char[] original = input.toCharArray();
        StringBuffer convertedText = new StringBuffer();
        boolean foundNonSpace = false;
		for (int i = 0; i < original.length; i++) {
            // Leading spaces are dropped only until the first kept character; a dropped non-ASCII
            // character does not end the leading run.
            if (original[i] == ' ' && !foundNonSpace && removeLeadingSpaces) continue;
            // Only printable ASCII, codes 32 to 126, is kept; tabs, newlines and every non-ASCII
            // character are removed.
            if (original[i] > 31 && original[i] < 127) {
                convertedText.append(original[i]);
                foundNonSpace = true;
            }
		}
        return convertedText.toString();
    }

}
