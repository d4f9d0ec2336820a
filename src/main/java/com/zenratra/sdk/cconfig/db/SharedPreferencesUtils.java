/*
 * Opens the one private preferences file, so every caller reads and writes the same store.
 */
package com.zenratra.sdk.cconfig.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String NAME = "cconfig_sp";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
