/*
 * Checks how A/B test values are converted to the type of the given default, and how the remote
 * config switches A/B testing off. Before each test, six experiments are published as {k, v, e}
 * objects, where e names an experiment path. initABTest then runs until its callback signals
 * activation. The tests read typed values, raw strings and experiment paths.
 */
package com.zenratra.sdk.cconfig.abtest;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.APP_ID;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.server.ConfigServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class YFABTestTest {

    @Before
    public void fetchExperiments() throws Exception {
        JSONArray experiments = new JSONArray();
        String[][] values = {{"count", "5"}, {"big", "9000000000"}, {"ratio", "1.5"}, {"rate", "2.25"},
                {"flag", "true"}, {"word", "abc"}};
        for (String[] value : values) {
            // e is "exp_" plus the key, for example exp_count, which getExperimentPath is expected
            // to return.
            experiments.put(new JSONObject().put("k", value[0]).put("v", value[1]).put("e", "exp_" + value[0]));
        }
        ConfigServer.start().publishExperiments(APP_ID, experiments);
        AtomicBoolean active = new AtomicBoolean();
        YFABTest.initABTest(RuntimeEnvironment.getApplication(), () -> active.set(true));
        // Waiting for the callback means the experiments are in place before either test reads
        // them through the shared instances.
        await("experiments", 10000, active::get);
    }

    @Test
    public void valuesConvertToTheDefaultsTypeOrGiveTheDefault() {
        YFABTest abTest = YFABTest.shareInstance();
        assertEquals(Integer.valueOf(5), abTest.getABTestValue("count", 0));
        // 9000000000 is above Integer.MAX_VALUE (2147483647), so it fits only because the default
        // 0L asks for a Long.
        assertEquals(Long.valueOf(9000000000L), abTest.getABTestValue("big", 0L));
        assertEquals(Float.valueOf(1.5f), abTest.getABTestValue("ratio", 0f));
        assertEquals(Double.valueOf(2.25), abTest.getABTestValue("rate", 0d));
        assertEquals(Boolean.TRUE, abTest.getABTestValue("flag", false));
        assertEquals("abc", abTest.getABTestValue("word", ""));
        // "abc" does not parse as a number, so the int default -1 comes back; for the boolean,
        // false is both the default and what "abc" parses to.
        assertEquals(Integer.valueOf(-1), abTest.getABTestValue("word", -1));
        assertEquals(Boolean.FALSE, abTest.getABTestValue("word", false));
        assertEquals(Integer.valueOf(7), abTest.getABTestValue("missing", 7));
        // Without a default, the raw string comes back: "5", not 5.
        assertEquals("5", abTest.getABTestValue("count"));
        assertEquals("exp_count", abTest.getExperimentPath("count"));
        assertNull(abTest.getExperimentPath("missing"));
    }

    @Test
    public void withAbTestingOffTheRemoteConfigGivesTheDefault() {
        YFRemoteConfig config = YFRemoteConfig.getInstance();
        config.setABTestEnble(false);
        // With A/B testing off, the remote config ignores the experiments and gives the default
        // when one is passed, or null otherwise; once it is switched back on, the experiment value
        // 5 returns.
        assertEquals(Integer.valueOf(0), config.getABTestValue("count", 0));
        assertNull(config.getABTestValue("count"));
        assertNull(config.getExperimentPath("count"));
        config.setABTestEnble(true);
        assertEquals(Integer.valueOf(5), config.getABTestValue("count", 0));
    }
}
