/*
 * Stand-in for the analytics SDK's string helper.
 */
package com.zenratra.sdk.dataacqu.utils;

public class StringUtil {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
