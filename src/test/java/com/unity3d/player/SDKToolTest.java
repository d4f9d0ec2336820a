/*
 * Robolectric tests for each SDKTool job that goes through an outside SDK, checked through the log
 * lines and data records each job leaves. setUp builds a fresh Activity and SDKTool for each test
 * and clears the log, so only the test's own calls count. Queued data records are read by flushing
 * and parsing each YFDataAgent log line as JSON. Consent depends on the device locale, which the
 * @Config qualifiers set.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.yifants.sdk.purchase.VerifyHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDKTool jobs that go through the outside SDKs, called as the Unity scripts call them.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKToolTest {
    private Activity activity;
    private SDKTool sdkTool;

    @Before
    public void setUp() {
        // Resets the shared static so InitSdk must create the data agent again and no state
        // carries over between tests.
        SDKTool.yfDataAgent = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdkTool = new SDKTool();
        sdkTool.InitSdk(activity);
        // Drops the init log lines so each test starts from an empty log.
        ShadowLog.clear();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Flushes the queue and returns one JSONObject per record, in queue order; clearing the log
     * first leaves only the flush's own lines.
     */
    private List<JSONObject> flushed() throws Exception {
        ShadowLog.clear();
        sdkTool.FlushData();
        List<JSONObject> records = new ArrayList<>();
        for (String line : logs("YFDataAgent")) {
            records.add(new JSONObject(line));
        }
        return records;
    }

    @Test
    public void initSdkReadiesDataAgentAndChecksConsent() {
        // Robolectric builds the application class named in the manifest, so this checks the
        // manifest wiring.
        assertTrue(activity.getApplication() instanceof unityMyApplication);
        assertNotNull(SDKTool.yfDataAgent);
        // InitSdk has already finished the consent check, since ads can be requested at once.
        assertTrue(UserMessagingPlatform.getConsentInformation(activity).canRequestAds());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentInTheEeaIsObtainedByTheFormAndOffersPrivacyOptions() {
        // Under a German locale consent is required. The form run by InitSdk leaves it OBTAINED,
        // and the privacy options button and form then work.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        assertTrue(sdkTool.isPrivacySettingsButtonEnabled());
        sdkTool.OnshowPrivacyOptionsForm();
        assertFalse(logs("---SDKTool").contains("Handle the error"));
        assertTrue(logs("---SDKTool").contains("is Show ok!!!"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void consentElsewhereIsNotRequiredAndHasNoPrivacyOptions() {
        // Under a US locale no consent is needed, so there are no privacy options and showing the
        // form logs the error line.
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED,
                UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        assertFalse(sdkTool.isPrivacySettingsButtonEnabled());
        sdkTool.OnshowPrivacyOptionsForm();
        assertTrue(logs("---SDKTool").contains("Handle the error"));
    }

    @Test
    public void verifyPurchaseIsUnpaidUnlessMarkedPaid() {
        // A token not marked paid gives exactly one verifyError line carrying ERROR_NOT_PAID;
        // marking the token paid turns the next call into verifyFinished.
        sdkTool.verifyPurchase("inapp", "coins_100", "token-unpaid", 990000, "USD", "coins_100", "order-1", 1L, "1");
        assertEquals(List.of("verifyError" + VerifyHelper.ERROR_NOT_PAID), logs("---SDKTool"));

        ShadowLog.clear();
        VerifyHelper.getInstance().markPaid("token-paid");
        sdkTool.verifyPurchase("inapp", "coins_100", "token-paid", 990000, "USD", "coins_100", "order-2", 1L, "1");
        assertEquals(List.of("verifyFinished"), logs("---SDKTool"));
    }

    @Test
    public void dataCallsQueueUntilFlushed() throws Exception {
        // Empties the queue of records left by InitSdk.
        flushed();
        sdkTool.EventData("{\"level\":3}", "level_up");
        sdkTool.EasProUserSetOnce("{\"first_day\":\"d1\"}");
        sdkTool.EasProUserSetOnce("{\"first_day\":\"d2\"}");
        sdkTool.EasProUserUpdate("{\"vip\":1}");
        sdkTool.EasProUserUpdate("{\"vip\":2}");
        sdkTool.EasProUserAdd("{\"coins\":5}");
        sdkTool.EasProUserAdd("{\"coins\":7}");
        sdkTool.OnLoginData();
        sdkTool.EventData("{}", "after_login");

        List<JSONObject> records = flushed();
        // Nine calls give eight records, because OnLoginData makes no record of its own and only
        // sets the account used by later events.
        assertEquals(8, records.size());
        assertEquals("level_up", records.get(0).getString("event"));
        assertEquals(3, records.get(0).getJSONObject("properties").getInt("level"));
        assertEquals("YOUR_YFDATA_APP_KEY", records.get(0).getString("app_key"));
        // Events queued before OnLoginData carry no account.
        assertFalse(records.get(0).has("account"));
        // Record 6 comes from the last profile call and shows the merged profile: set-once keeps
        // d1, update keeps the latest vip 2, and add sums the coins, 5 + 7 = 12.
        JSONObject profile = records.get(6).getJSONObject("profile");
        assertEquals("d1", profile.getString("first_day"));
        assertEquals(2, profile.getInt("vip"));
        assertEquals(12, profile.getInt("coins"));
        assertEquals("after_login", records.get(7).getString("event"));
        assertEquals("bid", records.get(7).getString("account"));
        // A flush drains the queue, so a second flush finds nothing.
        assertTrue(flushed().isEmpty());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void getRegGivesTheDeviceCountry() {
        // The country comes from the French locale, giving a single log line that ends in FR.
        sdkTool.GetReg();
        assertEquals(List.of("获取geo成功:FR"), logs("---SDKTool"));
    }

    @Test
    public void adjustAttributionIsTrackedOnlyWhenThere() throws Exception {
        // Without an attribution only the failure line is logged and nothing is queued.
        Adjust.setAttribution(null);
        sdkTool.EasProGetAdjustAttribution();
        assertEquals(List.of("is getAttribution Fail!!!"), logs("---SDKTool"));
        assertTrue(flushed().isEmpty());

        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        attribution.trackerName = "organic_tracker";
        Adjust.setAttribution(attribution);
        sdkTool.EasProGetAdjustAttribution();
        List<JSONObject> records = flushed();
        // With an attribution, a single profile record holds its network and tracker name.
        assertEquals(1, records.size());
        assertEquals("Organic", records.get(0).getJSONObject("profile").getString("network"));
        assertEquals("organic_tracker", records.get(0).getJSONObject("profile").getString("tracker_name"));
    }

    @Test
    public void onSDKCallbackReachesUnityOnTheUiThread() throws Exception {
        // Called from a non-main thread, nothing reaches UnityPlayer until the main looper runs,
        // which shows the message is posted to the UI thread.
        Thread unityThread = new Thread(() -> sdkTool.onSDKCallback("{\"ok\":1}"));
        unityThread.start();
        unityThread.join();
        assertTrue(logs("UnityPlayer").isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // The payload reaches OnDataReceived on the Main Camera object unchanged.
        assertEquals(List.of("Main Camera.OnDataReceived({\"ok\":1})"), logs("UnityPlayer"));
    }
}
