/*
 * Reads the app's manifest meta-data and builds the JSON body sent with config requests.
 * getConfigField needs the EAS_APP_ID meta-data and adds the package name, the version and the
 * device's first locale. Every helper returns null or false instead of throwing when data is
 * missing.
 */
package com.zenratra.sdk.cconfig.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class ParmUtils {

    /**
     * The manifest's application meta-data bundle, or null when the manifest has none or the
     * lookup fails.
     */
    private static Bundle metaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean getBooleanMetaData(Context context, String key) {
        Bundle bundle = metaData(context);
        // False when the key is missing or holds something other than a boolean.
        return bundle != null && bundle.getBoolean(key, false);
    }

    /**
     * The meta-data value as text, or null where the manifest has none.
     */
    public static String getMetaData(Context context, String key) {
        Bundle bundle = metaData(context);
        // Any value type is turned into text, so an integer meta-data 123 gives "123".
        Object value = bundle == null ? null : bundle.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The body of a config request, or null where the manifest gives no app id.
     */
    public static JSONObject getConfigField(Context context) {
        String appId = getMetaData(context, "EAS_APP_ID");
        // A blank id counts as missing, so no request body is built.
        if (appId == null || appId.trim().isEmpty()) {
            return null;
        }
        try {
            // Only the first of the device's locales is sent.
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            JSONObject json = new JSONObject();
            json.put("app_id", appId);
            json.put("package_name", context.getPackageName());
            // JSONObject.put with a null versionName drops the app_version key instead of writing
            // null.
            json.put("app_version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
            json.put("language", locale.getLanguage());
            json.put("country", locale.getCountry());
            return json;
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
