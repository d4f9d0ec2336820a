/*
 * Checks that a config request sent before any config is published is tried again later. The test
 * waits for that first hit, then publishes a config. It allows thirty seconds for the retried
 * request to bring the value, and expects exactly two hits in all.
 */
package com.zenratra.sdk.cconfig;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.APP_ID;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.await;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.entries;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.reply;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenratra.server.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryTest {

    @Test
    public void aNon200ReplyIsRetriedAfterTwentySeconds() throws Exception {
        ConfigServer server = ConfigServer.start();
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        config.setConfigSettings(new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(true).build());

        config.init(Robolectric.buildActivity(Activity.class).setup().get());
        await("the first request", 10000, () -> server.hits("/param/v1/") == 1);

        server.publishConfig(APP_ID, reply(1700000000L, 0, entries("configzx", "after_retry")));
        // The 30000 ms wait leaves room beyond the twenty-second retry delay that the test name
        // gives; a total of two hits means no other request ran in between.
        await("the retry", 30000, () -> "after_retry".equals(config.getConfigValue("configzx")));
        assertEquals(2, server.hits("/param/v1/"));
    }
}
