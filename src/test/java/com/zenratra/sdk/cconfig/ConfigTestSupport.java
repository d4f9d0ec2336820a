/*
 * Builds the JSON that tests publish as config replies, and polls for conditions with a timeout.
 * entries turns key, value pairs into an array of {k, v} objects. reply puts such an array, as a
 * string, in the data field next to the timing fields. await checks a condition every 50 ms until
 * it holds or the time runs out.
 */
package com.zenratra.sdk.cconfig;

import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/**
 * What the tests publish on the config server stand-in, and waiting for what arrives.
 */
public final class ConfigTestSupport {
    /**
     * EAS_APP_ID in the manifest.
     */
    public static final String APP_ID = "YOUR_EAS_APP_ID";

    private ConfigTestSupport() {
    }

    /**
     * {k, v} entries from key, value pairs.
     */
    public static JSONArray entries(String... keyValues) throws JSONException {
        JSONArray array = new JSONArray();
        // Arguments must come in pairs: entries("a", "1", "b") would read keyValues[3] and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            array.put(new JSONObject().put("k", keyValues[i]).put("v", keyValues[i + 1]));
        }
        return array;
    }

    public static JSONObject reply(long updateTime, long optVersion, JSONArray data) throws JSONException {
        // data holds the array's text rather than a nested array, for example
        // "[{\"k\":\"configzx\",\"v\":\"auto\"}]"; version is always 1 and reqFrequency always 0.
        return new JSONObject().put("version", 1).put("updateTime", updateTime).put("reqFrequency", 0)
                .put("optVersion", optVersion).put("data", data.toString());
    }

    public static void await(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that turns true right at the
        // deadline still passes; the failure message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
