/*
 * Checks that defaults from an XML resource can be read right after init and stay in force until a
 * fetched config is activated. Auto update is off, so the fetch callback only flags that the
 * config arrived. The test expects the default value until it calls activeFetchConfig, and the
 * fetched value after. A key that only the defaults hold stays, and an unknown key stays null.
 */
package com.zenratra.sdk.cconfig;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.APP_ID;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.await;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.entries;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zenratra.sdk.cconfig.listener.ConfigStatusChangedListener;
import com.zenratra.server.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class XmlDefaultsTest {

    @Test
    public void xmlDefaultsStandUntilAFetchedValueOverridesThem() throws Exception {
        ConfigServer.start().publishConfig(APP_ID, reply(1700000000L, 0, entries("configzx", "remote_zx")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        // getIdentifier looks up res/xml/remote_config_defaults by name and returns 0 if no such
        // resource exists.
        config.setDefaults(activity.getResources().getIdentifier("remote_config_defaults", "xml", activity.getPackageName()));
        config.setConfigSettings(new RemoteConfigSettings.Builder().setAutoUpdateModeEnabled(false).build());
        AtomicBoolean fetched = new AtomicBoolean();
        config.setOnNewConfigfecthed(new ConfigStatusChangedListener() {
            @Override
            public void onFetchComplete() {
                fetched.set(true);
            }

            @Override
            public void onActiveComplete() {
            }
        });

        config.init(activity);
        // Read straight after init, these values come from the defaults; a key found in neither
        // place gives null rather than an empty string.
        assertEquals("default_zx", config.getConfigValue("configzx"));
        assertEquals("kept", config.getConfigValue("default_only"));
        assertNull(config.getConfigValue("a"));

        await("fetch", 10000, fetched::get);
        // Still the default: with auto update off, the fetched config can't be read until
        // activeFetchConfig is called.
        assertEquals("default_zx", config.getConfigValue("configzx"));
        config.activeFetchConfig();
        assertEquals("remote_zx", config.getConfigValue("configzx"));
        // Activation merges rather than replaces: default_only is absent from the fetched entries
        // and still reads "kept".
        assertEquals("kept", config.getConfigValue("default_only"));
        assertNull(config.getConfigValue("a"));
    }
}
