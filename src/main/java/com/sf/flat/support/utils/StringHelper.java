/*
 * Treats null, empty and whitespace-only strings such as "  " alike as empty content.
 */
package com.sf.flat.support.utils;

public class StringHelper {

    public static boolean isEmptyContent(String str) {
        return str == null || str.trim().isEmpty();
    }
}
