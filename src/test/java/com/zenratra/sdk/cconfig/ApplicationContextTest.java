/*
 * Checks that when the remote config is initialised with the Application instead of an Activity,
 * no config request is sent until an activity starts. With auto update on, the test calls init,
 * waits, and expects no hits on /param/v1/. It then starts an activity through Robolectric and
 * waits up to ten seconds for the published value.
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationContextTest {

    @Test
    public void initWithTheApplicationFetchesAtTheFirstStartedActivity() throws Exception {
        ConfigServer server = ConfigServer.start();
        server.publishConfig(APP_ID, reply(1700000000L, 0, entries("configzx", "from_app_init")));
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        config.setConfigSettings(new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(true).build());

        config.init(RuntimeEnvironment.getApplication());
        // The half-second pause gives any request that init started time to reach the server, so a
        // count of zero means none was sent.
        Thread.sleep(500);
        assertEquals(0, server.hits("/param/v1/"));

        Robolectric.buildActivity(Activity.class).setup();
        await("config", 10000, () -> "from_app_init".equals(config.getConfigValue("configzx")));
        // Exactly one hit means that starting the activity sent a single request, and init sent
        // none of its own.
        assertEquals(1, server.hits("/param/v1/"));
    }
}
