/*
 * Sends error messages to the Android log under one fixed tag for the A/B test code.
 */
package com.zenratra.sdk.cconfig.abtest.utils;

import android.util.Log;

public class ABLog {
    private static final String TAG = "abtest";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
