/*
 * Keeps one process-wide remote configuration: defaults parsed from an XML resource are merged
 * with the last server payload stored in SQLite into configEntryMap, which getConfigValue reads.
 * init loads state in a fixed order (cached operation keys, xml defaults, stored row, merge) and
 * starts fetching either at once for an Activity context or on the first started activity. A fetch
 * posts a JSON body, retries on failure, and remoteConfigSucess saves version, updateTime, request
 * interval and new data, then runs activeFetchConfig or notifies the listener; a Timer repeats the
 * fetch every mLoopTime. A second set of operation parameters is downloaded by version and kept in
 * CacheUtils under a key prefix. Two fair read-write locks guard the two sets, and setDefaults and
 * the A/B listener must be set before init for init to use them.
 */
package com.zenratra.sdk.cconfig;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratra.sdk.cconfig.abtest.YFABTest;
import com.zenratra.sdk.cconfig.abtest.utils.ABLog;
import com.zenratra.sdk.cconfig.db.DBAdapter;
import com.zenratra.sdk.cconfig.db.SharedPreferencesUtils;
import com.zenratra.sdk.cconfig.entry.Entry;
import com.zenratra.sdk.cconfig.entry.SqlitTableKey;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;
import com.zenratra.sdk.cconfig.listener.ConfigStatusChangedListener;
import com.zenratra.sdk.cconfig.listener.OptConfigChangedListener;
import com.zenratra.sdk.cconfig.runnable.RunnableActivityData;
import com.zenratra.sdk.cconfig.utils.HttpUtil;
import com.zenratra.sdk.cconfig.utils.ParmUtils;
import com.zenratra.sdk.cconfig.utils.YLog;
import com.zenratra.sdk.dataacqu.utils.StringUtil;
import com.zenratra.utils.CacheUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A single instance is reached through getInstance; most state is static, so it is shared by the
 * whole process whatever instance touches it.
 */
public class YFRemoteConfig {

    public static final String TAG = "YFRemoteConfig";
    /**
     * Master switch: when false, setConfigSettings, setOnNewConfigfecthed, setDefaults, init,
     * activeFetchConfig and getConfigValue return at once, so nothing is loaded, fetched or read.
     */
    public static boolean isCcable = true;
    // 是否在国内地址
    public static boolean isInland = false;
    /**
     * Set by the first init call with a non-null context and never replaced; getConfigValue,
     * getOptConfigValue and activeFetchConfig treat null as not initialised.
     */
    private static Context context;
    /**
     * Resource id of the defaults XML; 0 or a negative id makes initxml skip loading, so
     * setDefaults has to run before init for defaults to exist.
     */
    private int xmlid;

    /**
     * Prefix for every operation parameter key in CacheUtils, and for the stored list of those
     * keys under the same prefix plus allkey.
     */
    private static final String opeKey = "operation_";

    private static CacheUtils cacheUtils;

    /**
     * A key must start with a letter or underscore followed by 1 to 255 letters, digits or
     * underscores, and matches() needs the whole string to fit: "ab" passes, while "a" and "1ab"
     * are rejected.
     */
    public static final Pattern PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]{1,255}");
    // 默认4小时请求在线参数
    public static long mLoopTime = 4 * 60 * 60 * 1000;
    /**
     * Minimum minutes between non-timer requests, loaded in getConfig; with 0 a request is held
     * back only while the stored updateTime is still in the future.
     */
    private static long reqFrequency = 0;

    /**
     * Read in remoteConfigSucess and activateConfig; without settings, neither the auto-update
     * branch nor the status listener callbacks there take place.
     */
    private RemoteConfigSettings remoteConfigSettings;
    private ConfigStatusChangedListener configStatusChangedListener;

    /**
     * Failure counter used by tryAgain.
     */
    private volatile static AtomicInteger failCount = new AtomicInteger(0);

    /**
     * Active configuration read by getConfigValue and getAllConfigKey; only initSqlite replaces
     * its contents, under the write lock of readWriteLock.
     */
    private static Map<String, Entry> configEntryMap = new HashMap<>();
    private static Map<String, String> xmlValueMap = new HashMap<>();
    /**
     * Staging map: initxml fills it with defaults, initSqlite overlays stored entries on it,
     * copies it into configEntryMap and empties it.
     */
    private static Map<String, Entry> xmlEntryMap = new HashMap<>();

    private ActivityLifecycleCallbackImpl mActivityLifecycleCallbacksImpl;

    private ABTestConfigChangedListener abTestConfigChangedListener;

    /**
     * Off by default; must be set true before setABTestOnNewConfigfecthed and before the first
     * launch for A/B setup and lookups to take place.
     */
    private boolean abTestEnble = false;
    /**
     * Set by whichever of init with an Activity or onActivityStarted gets there first, so later
     * calls skip the initial fetch and do not schedule another Timer.
     */
    private volatile boolean launch = false;

    // 所有运营参数的key
    private List<String> optKeyList = new ArrayList<>();

    // 运营参数配置监听器
    private OptConfigChangedListener optConfigChangedListener;

    private YFRemoteConfig() {
    }

    /**
     * Fair lock over configEntryMap and xmlEntryMap. readWriteLockope separately guards the
     * operation parameter cache.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final ReadWriteLock readWriteLockope = new ReentrantReadWriteLock(true);

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that creation happen once.
     */
    public static class YFRemoteConfigInstance {
        private final static YFRemoteConfig yfRemoteConfig = new YFRemoteConfig();
    }

    public static YFRemoteConfig getInstance() {
        return YFRemoteConfigInstance.yfRemoteConfig;
    }

    /**
     * A null argument is ignored and the previous settings stay.
     */
    public synchronized void setConfigSettings(RemoteConfigSettings configSettings) {
        if (!isCcable) {
            YLog.d(TAG + "remote __ts disable");
            return;
        }
        if (configSettings == null) {
            return;
        }
        remoteConfigSettings = configSettings;
    }

    /**
     * The listener is kept only when A/B testing is enabled and settings already exist, so
     * setABTestEnble(true) and setConfigSettings must come first; otherwise the call is dropped.
     */
    public synchronized void setABTestOnNewConfigfecthed(ABTestConfigChangedListener abTestConfigChangedListener) {
        if (!abTestEnble) {
            YLog.d(TAG + "abetst  disable");
            return;
        }
        if (remoteConfigSettings == null) {
            return;
        }
        this.abTestConfigChangedListener = abTestConfigChangedListener;
    }

    // 运营参数配置监听器
    public synchronized void setOptConfigChangedListener(OptConfigChangedListener configChangedListener) {
        this.optConfigChangedListener = configChangedListener;
    }

    public synchronized void setABTestEnble(boolean enble) {
        this.abTestEnble = enble;
    }

    /**
     * Null is ignored, so an installed listener cannot be cleared through this method.
     */
    public synchronized void setOnNewConfigfecthed(ConfigStatusChangedListener configStatusChangedListener) {
        if (!isCcable) {
            YLog.d(TAG + "remote __ts disable");
            return;
        }
        if (configStatusChangedListener == null) {
            return;
        }
        this.configStatusChangedListener = configStatusChangedListener;
    }

    public synchronized void setDefaults(int xmlid) {
        if (!isCcable) {
            YLog.d(TAG + "remote __ts disable");
            return;
        }
        YLog.d(TAG + "xmlid" + xmlid);
        this.xmlid = xmlid;
    }

    /**
     * May be called several times; each call reparses defaults and the stored row, but the fetch
     * starts only once because of launch.
     */
    public void init(Context ctx) {
        if (!isCcable) {
            return;
        }

        if (ctx == null) {
            return;
        }

        // Only the first non-null context is kept; later calls reuse it, including for the xml
        // load below.
        if (context == null) {
            context = ctx;
        }

        if (cacheUtils == null) {
            cacheUtils = CacheUtils.get(ctx);
        }

        // Read from manifest metadata on every call; it picks the regional endpoints for both the
        // config request and the operation parameter download.
        isInland = ParmUtils.getBooleanMetaData(ctx, "APP_INLAND");

        // 缓存里边读取所有的运营参数key，下次进行运营参数一致性对比
        try {
            // Restores the key list saved by initOperationConfig so keys dropped by the next
            // operation update can be blanked; a missing or unreadable entry keeps the empty list.
            List<String> tmplist = (ArrayList<String>) cacheUtils.getObject(opeKey + "allkey");
            if (tmplist != null) {
                optKeyList = tmplist;
            }
            YLog.d(TAG + "[getOperationConfig] 初始化获取缓存中的allkey:" + optKeyList.toString());

        } catch (Exception e) {

        }

        // Defaults must be parsed before initSqlite, which overlays stored entries on them and
        // then publishes the result.
        initxml(context, xmlid);

        // Reads the stored server row; its __c field carries the JSON array that initSqlite
        // merges.
        SqlitTableKey tableKey = DBAdapter.getInstance(context).getTableKeyInSqlite();

        YLog.d(TAG + "--cconfig version:" + getVersion() + " isInland是否使用国内地址:" + isInland);

        YLog.d(TAG + "entyOne __a：" + tableKey.__a + " __c" + tableKey.__c + " __ts" + tableKey.__ts);

        initSqlite(tableKey);

        // An Activity context starts the fetch now; any other context waits for the first started
        // activity through the lifecycle callbacks registered below.
        if (ctx instanceof Activity) {
            YLog.d(TAG + "context instanceof Activity");

            if (!launch) {
                launch = true;

                YLog.d(TAG + "Activity init 开始请求配置");

                try {
                    if (abTestEnble) {
                        YFABTest.initABTest(ctx, abTestConfigChangedListener);
                    } else {
                        YLog.d(TAG + " 当前abTest未打开");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ABLog.e(TAG + " YFABTest.initABTest error " + e.getMessage());
                }

                getConfig();
            }

        } else {
            YLog.d(TAG + "context instanceof not Activity");

            // Registered at most once; ICE_CREAM_SANDWICH is API 14, where
            // ActivityLifecycleCallbacks became available, and below it this path never starts a
            // fetch.
            if (mActivityLifecycleCallbacksImpl == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mActivityLifecycleCallbacksImpl = new ActivityLifecycleCallbackImpl();
                    ((Application) ctx.getApplicationContext())
                            .registerActivityLifecycleCallbacks(mActivityLifecycleCallbacksImpl);
                }
            }
        }
    }

    /**
     * Builds the request body from app fields, sends it once now and schedules the repeat; any
     * exception only gets printed.
     */
    private void getConfig() {
        try {
            JSONObject json = ParmUtils.getConfigField(context);
            // Last reqFrequency saved by remoteConfigSucess; 0 or missing leaves the current
            // interval, so a server change only applies when getConfig next runs.
            long rtime = cacheUtils.getLong("cconfig_sp_reqfrequency");
            if (rtime > 0) {
                YLog.d("当前服务器设置的请求间隔不为0:" + rtime);
                reqFrequency = rtime;
            }
            // The first request is throttled by isWithinInterval; the Timer is scheduled only when
            // a request body could be built.
            getRemoteConfig(json, "", false);
            if (json != null) {
                getRemoteConfigAgain(json, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run reuses the same json object, which getRemoteConfig refreshes with the current
     * version and times before sending.
     */
    private void getRemoteConfigAgain(final JSONObject json, String appId) {
        YLog.d("TEST--再次获取在线配置的间隔时间" + mLoopTime);

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                YLog.d("TEST--重新请求在线参数=======================");
                getRemoteConfig(json, appId, true);
            }
        };
        // 每mLoopTime 请求一次
        timer.schedule(task, mLoopTime, mLoopTime);
    }

    private boolean isWithinInterval(long time) {

        YLog.d(TAG + " 当前请求间隔时间:" + reqFrequency + " 分钟 time：" + time);
        // reqFrequency is in minutes and time is in epoch seconds, so the interval is scaled by 60.
        // Example: last update 1,000,000 and interval 30 give 1,001,800 as the next allowed time;
        // at 1,001,000 this returns true and the request is held back.
        long request_time = time + (reqFrequency * 60);
        long timeStamp = System.currentTimeMillis() / 1000;

        // 当前时间是否小于下次可以请求的时间
        boolean withinInterval = false;
        if (timeStamp < request_time) {
            withinInterval = true;
        }
        YLog.d(TAG + "[imprint] 下一次在线参数可以请求的时间 requestime: " + request_time + " currentime:" + timeStamp
                + " 当前时间是否小于下次能够请求时间：" + withinInterval);

        return withinInterval;
    }

    /**
     * Adds stored version, last updateTime and SDK version to the body, picks the regional URL,
     * and sends unless a non-timer call falls inside the interval.
     */
    private void getRemoteConfig(final JSONObject json, String appId, boolean isTimer) {

        if (json == null)
            return;
        // Starts false so that a failure reading the stored times never holds the request back.
        boolean withinInterval = false;
        try {

            final SharedPreferences prefs = SharedPreferencesUtils.getSharedPreferences(context);

            long version = prefs.getLong("cconfig_sp_last_version", 0);

            // 接口请求间隔时间
            long before_update_time = prefs.getLong("cconfig_sp_last_request_time", 0);

            withinInterval = isWithinInterval(before_update_time);
            // Written into the shared json on every call, so timer runs send current values rather
            // than those from the first request.
            json.put("version", version);
            json.put("before_update_time", before_update_time);
            json.put("config_version", getVersion());

        } catch (Exception e) {
            try {
                YLog.d(TAG + "[imprint] get version time fail" + e.getMessage());

            } catch (Exception ee) {

            }
        }
        try {
            YLog.d(TAG + "[imprint] send request. appid: " + appId);

            String URL = "https://config.global.example/param/v1/";
            if (isInland) {
                URL = "https://config.inland.example/param/v1/";
            }

            YLog.d(TAG + "[imprint] request url:" + URL + " reqData:" + json.toString());

            //非定时查询，需要判断某段时间间隔内查询是否有效，定时查询不需要该判断
            if(isTimer){
                YLog.d(TAG + "[imprint] 当前属于倒计时请求，不过滤间隔时间");
                withinInterval = false;
            }

            if(withinInterval){
                YLog.d(TAG + "[imprint] 不能请求在线配置，还在间隔时间内 ");
            }else{
                YLog.d(TAG + "[imprint] 开始请求在线配置");
                // Sends the body with the fields added above; the reply is handled in request's
                // callbacks.
                request(URL, json.toString());
            }

        } catch (Exception e) {
            YLog.d(TAG + "[imprint] fail" + e.getMessage());
        }
    }

    /**
     * Posts the body and routes a 200 reply to remoteConfigSucess; any other outcome goes to
     * tryAgain, which may call back into this method.
     */
    private void request(String url, String reqData) {
        try {

            YLog.d(TAG + "[imprint] one request" + url);

            HttpUtil.post(url, null, reqData, false, new HttpUtil.CallBack() {
                @Override
                public void onSuccess(HttpUtil.Response response) {
                    YLog.d(TAG + " request config onSuccess code：" + response.responseCode);

                    // A non-200 reply still arrives in onSuccess, so it is retried after 20
                    // seconds; errors in onError wait 60.
                    if (response.responseCode != 200) {
                        tryAgain(url, reqData, 20);
                        return;
                    }

                    String body = HttpUtil.decodeData(response.responseContent);
                    YLog.d(TAG + " request config onSuccess respse：" + body);

                    // Goes through the singleton with message code 1, which handlerMessageOne
                    // routes to remoteConfigSucess.
                    YFRemoteConfig.getInstance().handlerMessageOne(1, body);
                }

                @Override
                public void onError(HttpUtil.Response response) {
                    YLog.d(TAG + "[imprint] fail:" + response.errorMessage + " code:" + response.responseCode
                            + " " + response.responseContent);
                    tryAgain(url, reqData, 60);
                }
            });
        } catch (Exception e) {
        }
    }

    // 前3次失败按间隔秒数重试，之后等待5分钟再请求一次
    private void tryAgain(String url, String data, int inter) {
        YLog.d(TAG + "request error " + inter);

        try {
            // The counter is shared by every failed request and is never reset here. Failures 1 to
            // 3 (num 0 to 2) wait the given seconds and go through request, which can retry again.
            // From the fourth on, each waits five minutes and calls requestWithoutRetry, which
            // never retries.
            // The sleep blocks whichever thread delivered the callback.
            int num = failCount.getAndIncrement();
            if (num >= 3) {
                Thread.sleep(5 * 60 * 1000);
                requestWithoutRetry(url, data);
            } else {
                Thread.sleep(inter * 1000);
                YLog.d(TAG + " request agin num:" + failCount.get());
                request(url, data);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Single attempt used once the shared failure count reaches three; any reply reaching
     * onSuccess is handed to remoteConfigSucess whatever its code, and errors are only logged.
     */
    private void requestWithoutRetry(final String url, final String reqData) {

        try {
            HttpUtil.post(url, null, reqData, false, new HttpUtil.CallBack() {
                @Override
                public void onSuccess(HttpUtil.Response response) {
                    String body = HttpUtil.decodeData(response.responseContent);

                    YLog.d(TAG + "request2 code:" + response.responseCode + "\n reponse:" + body);

                    YFRemoteConfig.getInstance().handlerMessageOne(1, body);
                }

                @Override
                public void onError(HttpUtil.Response response) {
                    YLog.d(TAG + "[imprint] request2 fail:" + response.errorMessage + " code:"
                            + response.responseCode + " " + response.responseContent);
                }
            });
        } catch (Exception e) {
        }
    }

    // 判断是否是重复的请求 重复返回false
    private boolean isGetConfig(long newTimeStamp) {

        // Returns false for 0 or for an updateTime equal to the stored one. Otherwise it records
        // the new time and returns true. The stored value is also the base time that
        // isWithinInterval throttles from.
        final SharedPreferences prefs = SharedPreferencesUtils.getSharedPreferences(context);

        // 0 means the reply carried no updateTime.
        if (newTimeStamp == 0 || prefs == null) {
            return false;
        }

        // 相同的时间直接过滤掉
        long oldTimeStamp = prefs.getLong("cconfig_sp_last_request_time", 0);

        // A stored 0 means nothing recorded yet, so any non-zero time is accepted; e.g. stored
        // 1,000,000 and new 1,000,000 is rejected, new 1,000,500 is saved.
        if (oldTimeStamp != 0 && newTimeStamp == oldTimeStamp) {
            YLog.d(TAG + "[imprint] newTimeStamp.equals(oldTimeStamp)");

            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("cconfig_sp_last_request_time", newTimeStamp);
        // commit writes synchronously, so the new time is on disk before the caller inserts the
        // config row.
        editor.commit();

        return true;
    }

    /**
     * Same rule as isGetConfig applied to the version: 0 or an unchanged value is not stored; the
     * saved version is sent in the next request body.
     */
    private boolean setVersionToSp(long version) {
        final SharedPreferences prefs = SharedPreferencesUtils.getSharedPreferences(context);

        if (version == 0 || prefs == null) {
            return false;
        }

        long oldversion = prefs.getLong("cconfig_sp_last_version", 0);

        if (oldversion != 0 && version == oldversion) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        YLog.d(TAG + "[imprint]--save version :" + version);
        editor.putLong("cconfig_sp_last_version", version);
        editor.commit();

        return true;
    }

    /**
     * Overlays the stored array on the xml defaults in xmlEntryMap and publishes the result into
     * configEntryMap; a null row publishes the defaults alone.
     */
    private void initSqlite(SqlitTableKey tableKey) {

        YLog.d(TAG + "初始化数据库操作");
        if (tableKey != null) {
            // Array elements carry fields k, v, t, e and g, copied into Entry's key, value, type,
            // entry and g_name.
            String data = tableKey.__c;

            try {
                readWriteLock.writeLock().lock();

                if (!TextUtils.isEmpty(data)) {
                    JSONArray js = new JSONArray(data);
                    for (int i = 0, size = js.length(); i < size; i++) {
                        // Each element is read as a string and parsed again, so both embedded JSON
                        // text and nested objects are accepted. A malformed element throws to the
                        // outer catch, which skips the swap below and leaves configEntryMap as it
                        // was.
                        JSONObject object = new JSONObject(js.getString(i));

                        try {
                            Entry entry = new Entry();
                            String key = "";
                            if (object.has("k")) {
                                key = object.getString("k");
                                entry.key = key;
                            }

                            if (object.has("v")) {
                                entry.value = object.getString("v");
                            }

                            if (object.has("t")) {
                                entry.type = object.getString("t");
                            }

                            if (object.has("e")) {
                                entry.entry = object.getString("e");
                            }

                            if (object.has("g")) {
                                entry.g_name = object.getString("g");
                            }

                            // Elements without a k are dropped; a stored key equal to an xml key
                            // replaces the whole default Entry.
                            if (!TextUtils.isEmpty(key)) {
                                xmlEntryMap.put(object.getString("k"), entry);
                            }

                        } catch (Exception e) {
                            YLog.d(TAG + "[active] new __ts active false");
                        }
                    }
                }

                YLog.d(TAG + "xml默认配置与在线参数合并后的配置:" + toLog(xmlEntryMap));

                configEntryMap.clear();
                // configEntryMap is replaced as a whole, so keys missing from both the xml and the
                // stored data disappear. xmlEntryMap is emptied so the next initxml starts from
                // nothing.
                configEntryMap.putAll(xmlEntryMap);
                xmlEntryMap.clear();

                YLog.d(TAG + "[active] new __ts active success i");
            } catch (Exception e) {
                YLog.d(TAG + "[active] new __ts active false");
            } finally {

                readWriteLock.writeLock().unlock();
            }

        } else {
            // No stored row: the xml defaults alone become the active configuration.
            try {
                YLog.d(TAG + "远程数据为空，加载本地xml默认配置");
                readWriteLock.writeLock().lock();
                configEntryMap.clear();
                configEntryMap.putAll(xmlEntryMap);
                xmlEntryMap.clear();

                YLog.d(TAG + "[active] new __ts active success ii");

            } catch (Exception e) {

            } finally {
                readWriteLock.writeLock().unlock();
            }

        }
    }

    /**
     * Runs RunnableActivityData directly on the calling thread, not on a new thread; any exception
     * it throws is swallowed.
     */
    public void activeFetchConfig() {
        if (!isCcable) {
            YLog.d(TAG + "remote __ts disable");
            return;
        }

        if (context == null) {
            YLog.d(TAG + "UMRemoteConfig did not init");
            return;
        }
        try {
            RunnableActivityData activityData = new RunnableActivityData(context);

            activityData.run();
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when disabled, before init, or when the key is absent; the lookup holds the
     * read lock so it never sees configEntryMap half swapped.
     */
    public String getConfigValue(String key) {
        if (!isCcable) {
            YLog.d(TAG + "remote __ts disable");
            return null;
        }

        if (context == null) {
            YLog.d(TAG + "UMRemoteConfig did not init");
            return null;
        }

        String value = null;
        try {
            readWriteLock.readLock().lock();
            Entry entry = configEntryMap.get(key);
            if (entry != null) {
                value = entry.value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteLock.readLock().unlock();
        }
        return value;
    }

    /**
     * Delegates to YFABTest only when enabled; otherwise the caller's default comes back
     * unchanged.
     */
    public <T> T getABTestValue(String key, T defaultValue) {
        if (abTestEnble) {
            return YFABTest.shareInstance().getABTestValue(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns null when A/B testing is off.
     */
    public String getABTestValue(String key) {
        if (abTestEnble) {
            return YFABTest.shareInstance().getABTestValue(key);
        } else {
            return null;
        }
    }

    /**
     * Returns null when A/B testing is off.
     */
    public String getExperimentPath(String key) {
        if (abTestEnble) {
            return YFABTest.shareInstance().getExperimentPath(key);
        } else {
            return null;
        }
    }

    /**
     * A successful reply passes the original request body to handlerMessageTwo, where abtestSucess
     * stores it; errors are only logged.
     */
    private void requestAbLog(String url, final String reqData) {
        try {
            HttpUtil.post(url, null, reqData, false, new HttpUtil.CallBack() {
                @Override
                public void onSuccess(HttpUtil.Response response) {
                    YLog.d(TAG + " request abLog onSuccess code：" + response.responseCode);

                    String body = response.responseContent;

                    YFRemoteConfig.this.handlerMessageTwo(2, body, reqData);
                }

                @Override
                public void onError(HttpUtil.Response response) {
                    YLog.d(TAG + "[imprint] fail:" + response.errorMessage + " code:" + response.responseCode
                            + " " + response.responseContent);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Parses key and value pairs from the defaults resource into xmlValueMap and xmlEntryMap;
     * invalid ids or a null context load nothing.
     */
    private void initxml(Context context, int id) {
        YLog.d(TAG + "初始化xml操作");

        if (context == null) {
            return;
        }

        if (id <= 0) {
            return;
        }

        XmlResourceParser xmlParser = null;
        try {

            // Takes the write lock itself; when called from activateConfig the same thread already
            // holds it, which the reentrant lock allows.
            readWriteLock.writeLock().lock();

            // 获取xml文件
            xmlParser = context.getResources().getXml(id);

            String key = null;
            String value = null;
            String tag = null;
            // 开始解析
            int evtType = xmlParser.getEventType();
            // 一直循环，直到文档结束
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_DOCUMENT:
                        YLog.d(TAG + "xml解析开始");
                        break;
                    case XmlPullParser.START_TAG:
                        tag = xmlParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // Text is assigned according to the latest start tag, so <key> and <value>
                        // texts inside an <entry> are paired when </entry> arrives.
                        if ("key".equals(tag)) {
                            key = xmlParser.getText();
                        } else if ("value".equals(tag)) {
                            value = xmlParser.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:

                        // Only a closing entry tag stores a pair; key and value are not cleared
                        // afterwards, so each keeps its last text until the next key or value tag
                        // replaces it.
                        if (xmlParser.getName().equals("entry") && key != null && value != null) {
                            // The trimmed key is checked against PATTERN, but the key stored is
                            // the untrimmed text.
                            if (PATTERN.matcher(key.trim()).matches()) {
                                xmlValueMap.put(key, value);
                                Entry entry = new Entry();
                                entry.key = key;
                                entry.value = value;

                                xmlEntryMap.put(key, entry);
                            }
                        }
                        break;
                }
                evtType = xmlParser.next();
            }
            YLog.d(TAG + "xmlentyMap 当前默认配置:" + toLog(xmlEntryMap));

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            YLog.d(TAG + "[xmlLoad] xml load fail");
        } catch (IOException e) {
            e.printStackTrace();
            YLog.d(TAG + "[xmlLoad] xml load fail");

        } finally {
            // The parser is closed and the lock released even when parsing stops part way, leaving
            // the entries added so far in xmlEntryMap.
            if (xmlParser != null) {
                xmlParser.close();
            }
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Builds a multi-line log string with one K and V line per entry; null gives an empty string.
     */
    private String toLog(Map<String, Entry> map) {
        StringBuffer buffer = new StringBuffer();

        if (map != null) {
            Iterator<Map.Entry<String, Entry>> it = map.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, Entry> pair = it.next();
                String k = pair.getKey();
                Entry aEntry = pair.getValue();
                String v = aEntry.toString();

                buffer.append("\n[K] -> " + k + " ");
                buffer.append("[V] -> " + v + "\n");
            }
        }

        return buffer.toString();
    }

    /**
     * Sent to the server as config_version and written in logs.
     */
    public static String getVersion() {
        return "1.0.9";
    }

    /**
     * Handles a reply body under the write lock, so getConfigValue callers wait until the whole
     * update and any activation finish; a parse failure saves nothing.
     */
    public void remoteConfigSucess(String body) {
        if (TextUtils.isEmpty(body)) {
            return;
        }

        try {
            readWriteLock.writeLock().lock();

            JSONObject reData = new JSONObject(body);

            // Missing fields read as 0, which setVersionToSp and isGetConfig both ignore.
            setVersionToSp(reData.has("version") ? reData.getLong("version") : 0);

            long time = reData.has("updateTime") ? reData.getLong("updateTime") : 0;
            long rtime = reData.has("reqFrequency") ? reData.getLong("reqFrequency") : 0;
            if (cacheUtils != null) {
                // Stored even when 0; getConfig ignores 0 and keeps its current interval.
                cacheUtils.putLong("cconfig_sp_reqfrequency", rtime);
            }
            // The operation update runs before the updateTime check, so a changed optVersion is
            // fetched even when the main config is unchanged.
            long optVersion = reData.has("optVersion") ? reData.getLong("optVersion") : 0;
            // 更新运营参数
            getOperationConfig("", optVersion);
            // 保存配置
            if (isGetConfig(time)) {
                // isGetConfig has already saved the new updateTime; the data becomes a row with
                // __a set to 0 before deleteConfig runs.
                String data = reData.has("data") ? reData.getString("data") : "";

                insertConfigToDb(data, String.valueOf(time), "0");
                DBAdapter.getInstance(context).deleteConfig();

                YLog.d(TAG + "get new config success:" + remoteConfigSettings.isAutoUpdateModeEnabled());
                if (remoteConfigSettings != null) {

                    // Auto-update mode runs activeFetchConfig at once; otherwise the status
                    // listener only receives onFetchComplete.
                    if (remoteConfigSettings.isAutoUpdateModeEnabled()) {

                        activeFetchConfig();

                    } else {

                        if (configStatusChangedListener != null) {
                            configStatusChangedListener.onFetchComplete();
                        }
                    }
                }
            }

        } catch (Exception e) {

        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Inserts one row into table __cc inside a transaction; every error is swallowed and the
     * adapter is closed in all cases.
     */
    private void insertConfigToDb(String content, String time, String __a) {

        DBAdapter dbAdapter = DBAdapter.getInstance(context);
        try {

            dbAdapter.getWritableDatabase();
            // The transaction makes the insert all-or-nothing; setTransactionSuccessful is reached
            // only after insert returns.
            dbAdapter.database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("__ts", time);
            values.put("__c", content);
            values.put("__a", __a);

            YLog.d(TAG + "[DbManager] insert timeStamp: " + time + " content: " + content + " active: " + __a);

            dbAdapter.database.insert("__cc", null, values);
            dbAdapter.database.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {

            YLog.d(TAG + "[DbManager] insert failed");

        } catch (Throwable e) {

        } finally {
            try {
                if (dbAdapter.database != null) {
                    // endTransaction commits only if setTransactionSuccessful ran, otherwise the
                    // insert is rolled back.
                    dbAdapter.database.endTransaction();

                }
            } catch (Throwable ex) {

            }
            dbAdapter.close();
        }
    }

    /**
     * Stores timeStamp, the request body passed on by requestAbLog, under
     * abtest_sp_last_request_data; the early return on empty input still releases the lock in
     * finally.
     */
    private void abtestSucess(String object, String timeStamp) {
        YLog.d(TAG + " messagecode == 2 ");

        try {
            readWriteLock.writeLock().lock();

            if (TextUtils.isEmpty(object) || TextUtils.isEmpty(timeStamp)) {
                return;
            }
            final SharedPreferences prefs = SharedPreferencesUtils.getSharedPreferences(context);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("abtest_sp_last_request_data", timeStamp);
                editor.commit();
            }

        } catch (Exception e) {

        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Only code 1 is acted on; others are ignored.
     */
    public void handlerMessageOne(int messageCode, String object) {
        if (messageCode == 1) {
            remoteConfigSucess(object);
        }

    }

    public void handlerMessageTwo(int messageCode, String object, String timeStamp) {
        YLog.d(TAG + " handlerMessage messagecode: " + messageCode + " object: " + object + " timeStampa: " + timeStamp);

        if (messageCode == 2) {
            abtestSucess(object, timeStamp);
        }
    }

    /**
     * Only code 3 with true reloads the configuration; false or any other code changes nothing.
     */
    public void handlerMessageThree(int messageCode, boolean object) {
        if (messageCode == 3) {
            activateConfig(object);
        }
    }

    /**
     * Rebuilds configEntryMap from the defaults and the current stored row, then tells the status
     * listener when settings exist.
     */
    private void activateConfig(boolean activated) {

        try {
            readWriteLock.writeLock().lock();

            if (!activated)
                return;

            // Same order as init: defaults first, then the stored row overlaid on them.
            initxml(context, xmlid);

            SqlitTableKey key = DBAdapter.getInstance(context).getTableKeyInSqlite();

            initSqlite(key);

            YLog.d(TAG + "active new __ts success");

            if (remoteConfigSettings != null) {

                if (configStatusChangedListener != null) {
                    configStatusChangedListener.onActiveComplete();
                }
            }

        } catch (Exception e) {

        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Starts the first fetch when an activity starts, for init calls made with a non-Activity
     * context, and counts started minus stopped activities.
     */
    public class ActivityLifecycleCallbackImpl implements Application.ActivityLifecycleCallbacks {

        private int activitySize = 0;
        private long pauseTime = 0l;
        private final static int ACTIVITY_TIME_T = 15;
        private long startTime;

        ActivityLifecycleCallbackImpl() {
            startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Incremented before the launch check so the count includes the activity that triggers
            // the fetch.
            ++activitySize;

            if (!launch) {
                launch = true;

                YLog.d(TAG + "onActivityStarted 开始请求配置");
                try {
                    if (abTestEnble) {
                        YFABTest.initABTest(context, abTestConfigChangedListener);
                    } else {
                        YLog.d(TAG + " 当前abTest未打开");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ABLog.e(TAG + " YFABTest.initABTest error " + e.getMessage());
                }

                getConfig();

            }
            // startTime marks the moment the count went from no started activity to one.
            if (activitySize == 1) {
                startTime = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {

            // Clamped at 0 so a stop without a matching start, such as one from before
            // registration, cannot make the count negative.
            --activitySize;
            if (activitySize < 0) {
                activitySize = 0;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * 获取所有的key
     */
    public List<String> getAllConfigKey() {
        // Returns a copy taken under the read lock, so later swaps of configEntryMap do not change
        // the caller's list.
        List<String> allkeys = new ArrayList<>();

        readWriteLock.readLock().lock();
        try {
            if (configEntryMap != null && configEntryMap.size() > 0) {
                for (String key : configEntryMap.keySet()) {
                    allkeys.add(key);
                }
            }
        } finally {
            readWriteLock.readLock().unlock();
        }
        return allkeys;
    }

    private boolean isHttpOrHttps(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取运营参数
     **/
    private void getOperationConfig(String url, long version) {
        // Downloads the operation parameter file for a given version and hands its data array to
        // initOperationConfig; version 0, no cache, or the already stored version does nothing.
        try {
            // 运营参数地址根据运营参数版本号动态拼装
            if (version == 0 || cacheUtils == null) {
                YLog.d(TAG + "[getOperationConfig] 当前运营参数版本为0 不处理");
                return;
            }
            long lastOptVersion = cacheUtils.getLong("cconfig_sp_last_optversion",0);
            if (lastOptVersion != 0 && version == lastOptVersion) {
                YLog.d(TAG + "当前运营参数版本为0 或者版本相等 不处理 线上版本：" + version + " 本地版本：" + lastOptVersion );
                return;
            }

            // The only caller passes an empty url, so the region default chosen by isInland is
            // used.
            if (StringUtil.isBlank(url)) {
                YLog.d(TAG + "[getOperationConfig] 当前运营参数地址获取为空 使用默认值");
                if (isInland) {//国内
                    url = "https://param-cdn.inland.example";
                } else {
                    //默认是国外
                    url = "https://param-cdn.global.example";
                }
            }

            if (!isHttpOrHttps(url)){
                YLog.d(TAG + "[getOperationConfig] 当前运营参数地址不是http或者https开头 使用默认值");
                if (isInland) {//国内
                    url = "https://param-cdn.inland.example";
                } else {
                    //默认是国外
                    url = "https://param-cdn.global.example";
                }
            }
            // Builds base/appId/1/version.zip; for version 12 the path ends in /1/12.zip after the
            // EAS_APP_ID metadata value.
            url = url + "/" + ParmUtils.getMetaData(context, "EAS_APP_ID") + "/1" + "/" + version + ".zip";

            YLog.d(TAG + "[getOperationConfig] 开始获取运营参数 request url:" + url);

            // The reply body is read as JSON and only its data string is passed on; a blank body
            // or parse failure stops here without saving anything.
            HttpUtil.get(url, new HttpUtil.CallBack() {

                @Override
                public void onSuccess(HttpUtil.Response response) {
                    YLog.d(TAG + "getOperationConfig onSuccess code：" + response.responseCode);
                    YLog.d(TAG + "getOperationConfig onSuccess respse：" + response.responseContent);

                    String body = response.responseContent;
                    if (StringUtil.isBlank(body)) {
                        return;
                    }
                    String data = "";
                    try {
                        JSONObject reData = new JSONObject(body);
                        data = reData.has("data") ? reData.getString("data") : "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // 开始处理配置信息
                    initOperationConfig(data, version);
                }

                @Override
                public void onError(HttpUtil.Response response) {
                    YLog.d(TAG + "[getOperationConfig] fail:" + response.errorMessage + " code:" + response.responseCode + " " + response.responseContent);
                }
            });
        } catch (Exception e) {
        }
    }

    // 处理运营参数配置
    private void initOperationConfig(String data, long version) {
        // Writes each k and v pair to the cache, blanks keys no longer listed, then saves the new
        // key list and version, all under the operation write lock.
        YLog.d(TAG + "[getOperationConfig] 更新运营参数配置");
        try {
            readWriteLockope.writeLock().lock();

            if (!TextUtils.isEmpty(data)) {
                JSONArray js = new JSONArray(data);
                int size = js.length();
                List<String> tmpkeylist = new ArrayList<>(7);
                for (int i = 0; i < size; i++) {
                    // Elements are read as strings and parsed again; a malformed element throws to
                    // the outer catch and skips the key list and version save.
                    JSONObject object = new JSONObject(js.getString(i));

                    String key = "";
                    try {
                        Entry entry = new Entry();
                        if (object.has("k")) {
                            key = object.getString("k");
                            entry.key = key;
                            tmpkeylist.add(key);
                        }
                        if (object.has("v")) {
                            entry.value = object.getString("v");
                        }
                        // A key seen twice is stored with its last value but appears twice in the
                        // key list.
                        if (!TextUtils.isEmpty(key) && cacheUtils != null) {
                            cacheUtils.put(opeKey + entry.key, entry.value);
                            YLog.d(TAG + "更新运营参数到本地 key:" + entry.key + ",size:" + entry.value.getBytes().length);
                        }
                    } catch (Exception e) {
                        //记录异常信息
                        YLog.d(TAG + "处理在线参数异常："+ e.getMessage());
                    }
                }

                // 处理完之后remove在缓存中不在本次运营参数中的key
                YLog.d(TAG + "[getOperationConfig] 开始删除key处理");
                // Keys from the previous list that are absent now are overwritten with an empty
                // string rather than removed.
                for (String _key : optKeyList) {
                    // 在配置列表中查找不到的key从本地remove
                    if (!tmpkeylist.contains(_key)) {
                        cacheUtils.put(opeKey + _key, "");
                        YLog.d(TAG + "[getOperationConfig] 不在配置列表的key需要删除 keyname:" + _key);
                    }
                }

                // 最后再将allkey放到本地存储中
                YLog.d(TAG + "[getOperationConfig] 开始allkey保存处理");
                // The version is saved only after values and keys, so a failure before then keeps
                // the old version and the next reply with this optVersion triggers another
                // download.
                if (cacheUtils != null) {
                    cacheUtils.putObject(opeKey + "allkey", tmpkeylist);
                    optKeyList = tmpkeylist;
                    YLog.d(TAG + "[getOperationConfig] 更新运营参数key列表到缓存中:" + tmpkeylist.toString());
                }

                //保存当前运营参数版本号
                cacheUtils.putLong("cconfig_sp_last_optversion", version);


                // Called only when data was non-empty; empty data leaves cache, key list and
                // stored version as they were.
                if (optConfigChangedListener != null) {
                    optConfigChangedListener.onActiveComplete();
                }
            }
        } catch (Exception e) {

        } finally {
            readWriteLockope.writeLock().unlock();
        }

    }

    /**
     * 获取key对应的value
     *
     * @param key 取key对应的value值
     */
    public String getOptConfigValue(String key) {
        // Returns null before init; otherwise the cached string for the prefixed key.
        if (context == null) {
            return null;
        }
        String value = null;
        // Takes the write lock, not the read lock, so lookups exclude each other as well as
        // initOperationConfig.
        readWriteLockope.writeLock().lock();
        try {
            if (cacheUtils != null) {
                value = cacheUtils.getString(opeKey + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteLockope.writeLock().unlock();
        }
        return value;
    }

    /**
     * 获取所有的运营参数key
     */
    public List<String> getAllOptConfigKey() {
        // Returns the list object itself; an update assigns a new list instead of changing this
        // one, so a held reference keeps the keys from when it was obtained.
        return optKeyList;
    }


}
