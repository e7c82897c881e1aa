/*
 * isEmpty treats null or zero length as empty. isBlank also counts whitespace-only strings, so "
 * " is blank but not empty.
 */
package com.torlavio.di3xian.c.utils;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
