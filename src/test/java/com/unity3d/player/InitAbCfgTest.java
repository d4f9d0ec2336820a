/*
 * Robolectric test that drives SDKTool the way the game scripts do, against a local ConfigServer.
 * It publishes one config and one experiment, calls InitSdk and then InitAbCfg, and waits until
 * the config is activated and the experiment is loaded. It then checks the order of the logged
 * steps, the stored config keys, and that the experiment endpoint was hit once.
 */
package com.unity3d.player;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.APP_ID;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.await;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.entries;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.server.ConfigServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * InitAbCfg as the Unity scripts call it: the remote config and the A/B experiment arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class InitAbCfgTest {

    @Test
    public void initAbCfgFetchesActivatesAndReadsConfigAndExperiment() throws Exception {
        ConfigServer server = ConfigServer.start();
        // Two config keys plus one experiment key with a different value, so each read shows which
        // source answered.
        server.publishConfig(APP_ID, reply(1700000000L, 0, entries("configzx", "{\"reward\":10}", "level_cap", "30")));
        server.publishExperiments(APP_ID, new JSONArray().put(
                new JSONObject().put("k", "configab").put("v", "{\"reward\":20}").put("e", "reward_exp/group_b")));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKTool sdkTool = new SDKTool();
        sdkTool.InitSdk(activity);
        sdkTool.InitAbCfg();

        // Polls for up to 10000 ms, because fetch and activation finish on background threads.
        await("activation", 10000, () -> sdkTool.GetPlayerRewardCfg() != null);
        assertEquals("{\"reward\":10}", sdkTool.GetPlayerRewardCfg());
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YFRemoteConfig")) {
            // Only the config step lines are kept; there must be exactly the fetch line and the
            // activation line, in that order.
            if (item.msg.startsWith("在线参数")) {
                steps.add(item.msg);
            }
        }
        assertEquals(List.of("在线参数更新配置拉取成功，调用激活接口", "在线参数激活成功 onActiveComplete = "), steps);
        // Only config keys are listed, so the experiment key configab is not among them.
        assertEquals(Set.of("configzx", "level_cap"), Set.copyOf(YFRemoteConfig.getInstance().getAllConfigKey()));

        await("experiment", 10000, () -> "{\"reward\":20}".equals(sdkTool.GetABPlayerRewardCfg()));
        assertEquals("reward_exp/group_b", YFRemoteConfig.getInstance().getExperimentPath("configab"));
        // InitAbCfg asks the experiment endpoint exactly once.
        assertTrue(server.hits("/abtest/v1/") == 1);
    }
}
