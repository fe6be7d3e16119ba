package com.larvalabs.slidescreen.util;

/**
 * Base64 encoding without line breaks.
 */
public class Base64 {

    /**
     * The basic encoder pads with '=' and never inserts line separators.
     */
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
