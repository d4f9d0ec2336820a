/*
 * Checks that with auto update mode on, a fetched config becomes readable without a call to
 * activeFetchConfig. A listener records the fetch and activation callbacks in a list. After init
 * with a started activity, the test waits for "active" and expects the published value.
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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    @Test
    public void autoUpdateActivatesTheFetchedConfigAtOnce() throws Exception {
        ConfigServer.start().publishConfig(APP_ID, reply(1700000000L, 0, entries("configzx", "auto")));
        // The callbacks arrive while the test thread sleeps in await, so they come from another
        // thread; the copy-on-write list allows adds and reads at the same time.
        List<String> events = new CopyOnWriteArrayList<>();
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        config.setConfigSettings(new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(true).build());
        config.setOnNewConfigfecthed(new ConfigStatusChangedListener() {
            @Override
            public void onFetchComplete() {
                events.add("fetch");
            }

            @Override
            public void onActiveComplete() {
                events.add("active");
            }
        });

        config.init(Robolectric.buildActivity(Activity.class).setup().get());

        await("activation", 10000, () -> events.contains("active"));
        // List.of("active") shows that in auto update mode only the activation is reported and
        // onFetchComplete is not called at all.
        assertEquals(List.of("active"), events);
        assertEquals("auto", config.getConfigValue("configzx"));
    }
}
