/*
 * Debug log with one fixed tag for the config code.
 */
package com.zenratra.sdk.cconfig.utils;

import android.util.Log;

public class YLog {
    private static final String TAG = "cconfig";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
