/*
 * Shared text helpers for the parsers that turn bad numbers into sentinel values instead of
 * exceptions.
 */
package com.zalmevik.hitv.hicloud.parser;

class ParseUtil {

    public static String trim(String text) {
        return text.trim();
    }

    public static int parseInt(String text) {
        // Integer.MIN_VALUE is returned for null or non-numeric text such as "12a".
        int value = Integer.MIN_VALUE;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
        }
        return value;
    }

    public static long parseLong(String text) {
        long value = Long.MIN_VALUE;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
        }
        return value;
    }
}
