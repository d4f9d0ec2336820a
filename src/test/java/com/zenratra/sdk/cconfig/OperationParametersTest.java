/*
 * Checks that a reply carrying a new optVersion leads to a download of the operation parameters,
 * and that keys missing from a later download read as empty. Operations are published under
 * versions 1 and 2, each announced by a config reply with that optVersion. The listener's counter
 * marks each completed update, so the test can wait for the first and then the second.
 */
package com.zenratra.sdk.cconfig;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.APP_ID;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.await;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.entries;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.reply;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zenratra.server.ConfigServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OperationParametersTest {

    @Test
    public void optVersionDownloadsTheOperationParametersAndBlanksDroppedKeys() throws Exception {
        ConfigServer server = ConfigServer.start();
        server.publishOperations(APP_ID, 1, entries("notice", "hello", "banner", "b1"));
        server.publishConfig(APP_ID, reply(1700000000L, 1, new JSONArray()));
        // mLoopTime is static and is set before init, so the repeated request comes soon enough
        // for the version 2 reply to be seen within the ten-second wait.
        YFRemoteConfig.mLoopTime = 1000;
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        AtomicInteger updates = new AtomicInteger();
        config.setOptConfigChangedListener(updates::incrementAndGet);

        config.init(Robolectric.buildActivity(Activity.class).setup().get());

        await("first operation parameters", 10000, () -> updates.get() == 1);
        assertEquals("hello", config.getOptConfigValue("notice"));
        assertEquals("b1", config.getOptConfigValue("banner"));
        // The key list keeps the order in which the operations were published.
        assertEquals(List.of("notice", "banner"), config.getAllOptConfigKey());

        server.publishOperations(APP_ID, 2, entries("notice", "bye"));
        server.publishConfig(APP_ID, reply(1700000000L, 2, new JSONArray()));
        await("second operation parameters", 10000, () -> updates.get() == 2);
        assertEquals("bye", config.getOptConfigValue("notice"));
        // banner is absent from version 2: it now reads as the empty string rather than null, and
        // it no longer appears in getAllOptConfigKey.
        assertEquals("", config.getOptConfigValue("banner"));
        assertEquals(List.of("notice"), config.getAllOptConfigKey());
    }
}
