/*
 * Checks that a stored request frequency stops the launch request when the last request was
 * recent. Both stored values are written through the activity before init, so init finds them.
 * After init and a one-second wait, the server must have had no hits on /param/v1/.
 */
package com.zenratra.sdk.cconfig;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.APP_ID;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.entries;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.reply;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenratra.sdk.cconfig.db.SharedPreferencesUtils;
import com.zenratra.server.ConfigServer;
import com.zenratra.utils.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReqFrequencyTest {

    @Test
    public void reqFrequencyHoldsBackTheLaunchRequest() throws Exception {
        ConfigServer server = ConfigServer.start();
        server.publishConfig(APP_ID, reply(1700000000L, 0, entries("configzx", "v")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the last run stored: an update ten minutes ago and a 60-minute request frequency.
        SharedPreferencesUtils.getSharedPreferences(activity).edit()
                .putLong("cconfig_sp_last_request_time", System.currentTimeMillis() / 1000 - 600).commit();
        // The frequency is written through CacheUtils and the last request time through
        // SharedPreferencesUtils; 600 seconds have passed of the 3600 that a 60-minute frequency
        // needs, so no request is expected.
        CacheUtils.get(activity).putLong("cconfig_sp_reqfrequency", 60);

        YFRemoteConfig.getInstance().init(activity);
        // The one-second wait gives a request time to arrive, so zero hits means none was made.
        Thread.sleep(1000);
        assertEquals(0, server.hits("/param/v1/"));
    }
}
