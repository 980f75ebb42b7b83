package com.lorrelio.manly_pro.home;

/**
 * Reads the values of the home config (HomeConfigEntity.value, sent as strings).
 */
public class HomeConfigParser {

    /**
     * The value as an int; throws NumberFormatException (or NullPointerException) when it is not
     * one, so the callers keep their defaults.
     */
    public static int parseValue(String value) {
        return Integer.parseInt(value.trim());
    }
}
