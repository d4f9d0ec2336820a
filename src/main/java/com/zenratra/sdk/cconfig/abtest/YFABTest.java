/*
 * Holds this device's A/B experiment values and paths in memory, first from preferences and then
 * from the experiment server. initABTest loads the stored JSON array, then posts the request body
 * from ParmUtils; on a good reply it parses the new array, stores it and tells the listener. The
 * reply handling runs on HttpUtil's worker thread. load builds new maps and swaps each one in
 * whole, so getABTestValue and getExperimentPath only ever read a finished map, whether they run
 * before, during or after the fetch.
 */
package com.zenratra.sdk.cconfig.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.db.SharedPreferencesUtils;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;
import com.zenratra.sdk.cconfig.utils.HttpUtil;
import com.zenratra.sdk.cconfig.utils.ParmUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This device's A/B experiments: each key's value and its experiment path, kept in preferences
 * between runs.
 */
public class YFABTest {

    /**
     * Preferences key for the last accepted data array as raw JSON text, which the next initABTest
     * reads back.
     */
    private static final String SP_DATA = "abtest_sp_data";
    /**
     * Created when the class loads, so shareInstance never returns null and needs no locking.
     */
    private static final YFABTest instance = new YFABTest();

    /**
     * Both maps are keyed by experiment key and are volatile because load swaps them from the
     * network thread while other threads read them. They start empty, so reads before any load
     * give null or the default.
     */
    private volatile Map<String, String> values = new HashMap<>();
    private volatile Map<String, String> paths = new HashMap<>();

    private YFABTest() {
    }

    public static YFABTest shareInstance() {
        return instance;
    }

    /**
     * Loads the experiments stored by the last run, then fetches this device's experiments, stores
     * them in place of the old ones and tells the listener.
     */
    public static void initABTest(Context context, ABTestConfigChangedListener listener) {
        final SharedPreferences prefs = SharedPreferencesUtils.getSharedPreferences(context);
        try {
            // Stored data is loaded first, so values from the previous run are served while the
            // request is in flight. With nothing stored, load returns at once; bad stored JSON is
            // only logged and leaves the maps empty.
            instance.load(prefs.getString(SP_DATA, null));
        } catch (JSONException e) {
            ABLog.e("YFABTest bad stored data " + e.getMessage());
        }

        // Without an app id no request is sent, the experiments loaded above stay in use and the
        // listener is never called.
        JSONObject body = ParmUtils.getConfigField(context);
        if (body == null) {
            ABLog.e("YFABTest no request body: EAS_APP_ID missing");
            return;
        }
        // YFRemoteConfig.isInland picks which of the two endpoints is asked.
        String url = YFRemoteConfig.isInland ? "https://config.inland.example/abtest/v1/"
                : "https://config.global.example/abtest/v1/";
        // The request has no extra headers and no gzip, and the callbacks run on the request's own
        // thread, not the caller's.
        HttpUtil.post(url, null, body.toString(), false, new HttpUtil.CallBack() {
            @Override
            public void onSuccess(HttpUtil.Response response) {
                // HttpUtil calls onSuccess for every HTTP reply, so a non-200 code has to be
                // filtered here, and it leaves the current data in place.
                if (response.responseCode != 200) {
                    ABLog.e("YFABTest request code " + response.responseCode);
                    return;
                }
                // The reply is Base64 text wrapping JSON whose data field holds the experiment
                // array as a string. A reply that fails to decode is parsed as empty text, which
                // throws and reaches the catch below.
                String reply = HttpUtil.decodeData(response.responseContent);
                try {
                    String data = new JSONObject(reply == null ? "" : reply).getString("data");
                    // load runs before the write, so an array that fails to parse is never stored.
                    // It also replaces both maps, so keys missing from the new array disappear.
                    instance.load(data);
                    // commit writes synchronously on this worker thread, and it finishes before
                    // the listener hears of the change.
                    prefs.edit().putString(SP_DATA, data).commit();
                } catch (JSONException e) {
                    ABLog.e("YFABTest bad reply " + e.getMessage());
                    return;
                }
                // Called only after a successful load and store, and on the worker thread, so a
                // listener that touches UI must switch threads itself.
                if (listener != null) {
                    listener.onActiveComplete();
                }
            }

            @Override
            public void onError(HttpUtil.Response response) {
                ABLog.e("YFABTest request fail " + response.errorMessage);
            }
        });
    }

    /**
     * Parses a JSON array of objects with k, v and e into fresh maps and swaps them in; null data
     * changes nothing. A missing k or a non-object element throws JSONException before the swap,
     * so the old maps survive. For a duplicate k the later element wins, and a missing v or e
     * stores null for that key.
     */
    private void load(String data) throws JSONException {
        if (data == null) {
            return;
        }
        Map<String, String> newValues = new HashMap<>();
        Map<String, String> newPaths = new HashMap<>();
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("k");
            newValues.put(key, object.optString("v", null));
            newPaths.put(key, object.optString("e", null));
        }
        // Each map is assigned whole, so a reader never sees a half-filled one.
        values = newValues;
        paths = newPaths;
    }

    /**
     * The stored value converted to the default's type (String, Integer, Long, Float, Double,
     * Boolean); the default where the key has none or the value does not convert.
     */
    @SuppressWarnings("unchecked")
    public <T> T getABTestValue(String key, T defaultValue) {
        // Example: the value " 12 " with default 5 gives 12 after trimming, while "12.5" or "abc"
        // with default 5 throws, is logged and gives 5.
        String value = values.get(key);
        // A null default returns null at once, because the target type cannot be known.
        if (value == null || defaultValue == null) {
            return defaultValue;
        }
        try {
            // Strings come back untrimmed, unlike the number and boolean cases.
            if (defaultValue instanceof String) {
                return (T) value;
            } else if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(value.trim());
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(value.trim());
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf(value.trim());
            } else if (defaultValue instanceof Double) {
                return (T) Double.valueOf(value.trim());
            } else if (defaultValue instanceof Boolean) {
                // Boolean.valueOf would read any other text as false, so only true or false, in
                // any case, convert; "yes" returns the default without a log line.
                if ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim())) {
                    return (T) Boolean.valueOf(value.trim());
                }
            }
        } catch (NumberFormatException e) {
            // Only number parsing can fail here, and the message names the expected type, taken
            // from the default.
            ABLog.e("YFABTest " + key + " is not a " + defaultValue.getClass().getSimpleName() + ": " + value);
        }
        return defaultValue;
    }

    /**
     * The raw stored text, or null where the key is unknown or had no v.
     */
    public String getABTestValue(String key) {
        return values.get(key);
    }

    /**
     * The e field for the key, or null where the key is unknown or had none.
     */
    public String getExperimentPath(String key) {
        return paths.get(key);
    }
}
