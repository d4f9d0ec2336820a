/*
 * Runnable example rather than a check: it asserts nothing and prints every SDKTool result and log
 * line to standard output. It reads the app id from the manifest, so the local ConfigServer
 * publishes for the id the SDK will send. It then initializes, waits for the config and the
 * operation parameters, and goes through the privacy, purchase, data, attribution, region and
 * callback jobs in turn.
 */
package com.unity3d.player;

import static com.zenratra.sdk.cconfig.ConfigTestSupport.await;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.entries;
import static com.zenratra.sdk.cconfig.ConfigTestSupport.reply;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.utils.ParmUtils;
import com.zenratra.server.ConfigServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity scripts' part. It publishes a sample config, A/B experiment and
 * operation parameters for the manifest's app id, then calls each SDKTool job once and prints what
 * comes back and what is logged. Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends every log line to standard output, so the run shows what each job logged.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Read from the manifest so the published data matches the id that InitSdk's requests
        // carry.
        String appId = ParmUtils.getMetaData(activity, "EAS_APP_ID");

        ConfigServer server = ConfigServer.start();
        server.publishOperations(appId, 3, entries("notice", "Double coins this weekend"));
        // The timestamp is the current time in seconds.
        server.publishConfig(appId, reply(System.currentTimeMillis() / 1000, 3,
                entries("configzx", "{\"reward\":100,\"level\":5}")));
        server.publishExperiments(appId, new JSONArray().put(new JSONObject()
                .put("k", "configab").put("v", "{\"reward\":150,\"level\":5}").put("e", "reward_test/group_b")));

        SDKTool sdkTool = new SDKTool();
        sdkTool.InitSdk(activity);
        sdkTool.InitAbCfg();
        // Both waits allow up to 10000 ms, because fetching runs on background threads.
        await("the remote config", 10000, () -> sdkTool.GetPlayerRewardCfg() != null);
        await("the operation parameters", 10000,
                () -> YFRemoteConfig.getInstance().getOptConfigValue("notice") != null);

        System.out.println("GetPlayerRewardCfg -> " + sdkTool.GetPlayerRewardCfg());
        System.out.println("GetABPlayerRewardCfg -> " + sdkTool.GetABPlayerRewardCfg());
        System.out.println("experiment path of configab -> " + YFRemoteConfig.getInstance().getExperimentPath("configab"));
        System.out.println("operation parameter notice -> " + YFRemoteConfig.getInstance().getOptConfigValue("notice"));
        System.out.println("isPrivacySettingsButtonEnabled -> " + sdkTool.isPrivacySettingsButtonEnabled());
        sdkTool.OnshowPrivacyOptionsForm();
        // As in SDKToolTest, a token that was not marked paid gives a verifyError log line.
        sdkTool.verifyPurchase("inapp", "coins_500", "sample-token", 4990000, "USD", "coins_500", "GPA.1234", 1700000000L, "1700000000000");

        sdkTool.EventData("{\"level\":5,\"result\":\"win\"}", "level_end");
        sdkTool.EasProUserSetOnce("{\"first_level\":1}");
        sdkTool.EasProUserUpdate("{\"vip\":2}");
        sdkTool.EasProUserAdd("{\"coins\":500}");
        sdkTool.OnLoginData();
        // Called once before and once after setting an attribution, so both outcomes appear.
        sdkTool.EasProGetAdjustAttribution();
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        attribution.trackerName = "organic";
        Adjust.setAttribution(attribution);
        sdkTool.EasProGetAdjustAttribution();
        sdkTool.GetReg();
        // Flushing prints every record queued by the calls above.
        sdkTool.FlushData();

        Thread unityThread = new Thread(() -> sdkTool.onSDKCallback("{\"reward\":100}"));
        unityThread.start();
        unityThread.join();
        // Running the main looper delivers the callback that was posted from the other thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
