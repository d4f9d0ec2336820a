/*
 * Stand-in for the analytics SDK, whose data server can't be had. Events and user profile changes
 * become records that carry the app key and, once set, the login account; they queue until
 * flushData, which writes each as one JSON line to the log in place of sending it.
 */
package com.zenratra.sdk.dataacqu;

import android.app.Application;
import android.util.Log;

import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack;
import com.zenratra.sdk.dataacqu.listener.RegionCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFDataAgent {
    private static final String TAG = "YFDataAgent";
    private static final YFDataAgent instance = new YFDataAgent();

    private static boolean logSwitch;
    private static Application application;
    private static String appKey;
    private static String account;
    private static String platform;
    private static final JSONObject profile = new JSONObject();
    private static final List<JSONObject> queue = new ArrayList<>();

    public static void setLogSwitch(boolean on) {
        logSwitch = on;
    }

    public static void init(Application app, AcquInitCallBack callBack) {
        if (app == null) {
            callBack.onInitFailed("application is null");
            return;
        }
        application = app;
        callBack.onInitSuccess();
    }

    public static YFDataAgent sharedInstance(String key) {
        appKey = key;
        return instance;
    }

    public void event(String eventData, String eventName) {
        JSONObject record = new JSONObject();
        try {
            record.put("event", eventName);
            record.put("properties", new JSONObject(eventData));
        } catch (JSONException e) {
            Log.e(TAG, "event " + eventName + ": " + e.getMessage());
            return;
        }
        queue("track", record);
    }

    public void userSetOnce(String properties) {
        updateProfile("user_set_once", properties);
    }

    public void userSet(String properties) {
        updateProfile("user_set", properties);
    }

    public void userAdd(String properties) {
        updateProfile("user_add", properties);
    }

    public static void setLoginAccount(String accountId, String accountPlatform) {
        synchronized (queue) {
            account = accountId;
            platform = accountPlatform;
        }
    }

    public static void trackAttributionUserOnce(String network, String trackerName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("network", network);
            properties.put("tracker_name", trackerName);
        } catch (JSONException e) {
            return;
        }
        updateProfile("user_set_once", properties.toString());
    }

    /**
     * Writes each queued record as one JSON line to the log and empties the queue.
     */
    public static void flushData() {
        synchronized (queue) {
            for (JSONObject record : queue) {
                Log.i(TAG, record.toString());
            }
            queue.clear();
        }
    }

    public static void getRegion(RegionCallback callback) {
        String country = application == null ? ""
                : application.getResources().getConfiguration().getLocales().get(0).getCountry();
        if (country.isEmpty()) {
            callback.onRegFailed("no region");
        } else {
            callback.onRegSuccess(country);
        }
    }

    /**
     * Applies a profile change: set-once keeps a property's first value, set overwrites, add adds
     * numbers. The record carries the profile as it stands after the change.
     */
    private static void updateProfile(String type, String properties) {
        synchronized (queue) {
            try {
                JSONObject changes = new JSONObject(properties);
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if ("user_set_once".equals(type)) {
                        if (!profile.has(key)) {
                            profile.put(key, changes.get(key));
                        }
                    } else if ("user_add".equals(type)) {
                        profile.put(key, profile.optDouble(key, 0) + changes.getDouble(key));
                    } else {
                        profile.put(key, changes.get(key));
                    }
                }
                JSONObject record = new JSONObject();
                record.put("profile", new JSONObject(profile.toString()));
                queue(type, record);
            } catch (JSONException e) {
                Log.e(TAG, type + ": " + e.getMessage());
            }
        }
    }

    private static void queue(String type, JSONObject record) {
        synchronized (queue) {
            try {
                record.put("type", type);
                record.put("app_key", appKey);
                if (account != null) {
                    record.put("account", account);
                    record.put("platform", platform);
                }
            } catch (JSONException e) {
                return;
            }
            queue.add(record);
            if (logSwitch) {
                Log.d(TAG, "queued " + type);
            }
        }
    }
}
