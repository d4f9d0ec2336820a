/*
 * Runs the request timer every second with auto update off, counting fetch callbacks and
 * activating each fetched config from inside the callback. After at least three requests with an
 * unchanged updateTime, it expects a single fetch and the first value. Publishing a later
 * updateTime must then bring a second fetch and the new value.
 */
package com.zenratra.sdk.cconfig;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.APP_ID;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.await;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.entries;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.reply;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenratra.sdk.cconfig.listener.ConfigStatusChangedListener;
import com.zenratra.server.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reply whose updateTime equals the stored one is not stored again; the timer's requests
 * carry on regardless.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    @Test
    public void aReplyWithTheStoredUpdateTimeIsNotStoredAgain() throws Exception {
        ConfigServer server = ConfigServer.start();
        server.publishConfig(APP_ID, reply(1700000000L, 0, entries("configzx", "first")));
        // A one-second loop time lets at least three timer requests reach the server within the
        // ten-second wait.
        YFRemoteConfig.mLoopTime = 1000;
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        config.setConfigSettings(new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(false).build());
        AtomicInteger fetches = new AtomicInteger();
        config.setOnNewConfigfecthed(new ConfigStatusChangedListener() {
            @Override
            public void onFetchComplete() {
                fetches.incrementAndGet();
                // With auto update off, activating here is what makes the fetched value readable
                // through getConfigValue.
                config.activeFetchConfig();
            }

            @Override
            public void onActiveComplete() {
            }
        });

        config.init(Robolectric.buildActivity(Activity.class).setup().get());

        // Three hits all carry updateTime 1700000000: the first is stored and reported, and the
        // two that follow are not, as the fetch count of 1 shows.
        await("three requests", 10000, () -> server.hits("/param/v1/") >= 3);
        assertEquals(1, fetches.get());
        assertEquals("first", config.getConfigValue("configzx"));

        // updateTime 1700000100 differs from the stored 1700000000, so this reply counts as new
        // even though optVersion is still 0.
        server.publishConfig(APP_ID, reply(1700000100L, 0, entries("configzx", "second")));
        await("second config", 10000, () -> "second".equals(config.getConfigValue("configzx")));
        assertEquals(2, fetches.get());
    }
}
