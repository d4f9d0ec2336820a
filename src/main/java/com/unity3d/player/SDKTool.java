/*
 * Connects a Unity game to Android SDKs for analytics events, remote config with A/B tests, Google
 * Play purchase verification, Google UMP consent and Adjust attribution. InitSdk has to run first
 * with the host Activity. It stores that activity in a static field that the other methods share,
 * starts the data agent, builds the purchase verifier and starts the consent request. InitAbCfg
 * and the privacy-form methods use the stored activity, and the event and user-property methods
 * call the static yfDataAgent, which is set only once the data agent reports success.
 * onSDKCallback sends strings back to Unity on the UI thread.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.zenratra.sdk.cconfig.RemoteConfigSettings;
import com.zenratra.sdk.cconfig.YFRemoteConfig;
import com.zenratra.sdk.cconfig.listener.ABTestConfigChangedListener;
import com.zenratra.sdk.cconfig.listener.ConfigStatusChangedListener;
import com.zenratra.sdk.dataacqu.YFDataAgent;
import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack;
import com.zenratra.sdk.dataacqu.listener.RegionCallback;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyHelper;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKTool {
    /**
     * Static, so the activity that InitSdk assigns through an instance is seen by every instance
     * and by the static consent method.
     */
    public static Activity mActivity;
    protected static UnityPlayer mUnityPlayer;
    private static String TAG="---SDKTool";

    /**
     * Assigned by showGooglePrivacyPolicy, so isPrivacySettingsButtonEnabled needs InitSdk to have
     * run first or it dereferences null.
     */
    private static ConsentInformation consentInformation;
    /**
     * Caches the latest A/B value for key "configab". Both the A/B activation listener and
     * GetABPlayerRewardCfg write it.
     */
    private static String ab_reward_cfg="";
    /**
     * Null until the data agent's init success callback runs. EventData and the user-property
     * methods dereference it, so calling them earlier throws NullPointerException.
     */
    public static YFDataAgent yfDataAgent;
    public static YFRemoteConfig yfRemoteConfig;
    private Handler mHandler;
    private Runnable mRunnable;

    public VerifyPurchaseUtil verifyPurchaseUtil ;



    public void onPause() {

    }


    public void InitSdk(Activity mActivity) {


        // The parameter shadows the static field, and assigning through this writes the shared
        // static.
        this.mActivity = mActivity;


        YFDataAgent.setLogSwitch(true);
        // Init reports back through the callback. The shared instance is fetched only on success,
        // and a failure leaves yfDataAgent null with just a log line.
        YFDataAgent.init(this.mActivity.getApplication(), new AcquInitCallBack() {
            @Override
            public void onInitSuccess() {
                Log.d(">>> onInitSuccess", "onInitSuccess");

                yfDataAgent=YFDataAgent.sharedInstance("YOUR_YFDATA_APP_KEY");

            }

            @Override
            public void onInitFailed(String error) {
                Log.e(">>> onInitFailed", error);

            }
        });



        // Verification results come back through this listener: successes go to verifyFinished,
        // and failures go with their code to verifyError. The verifier is bound to the stored
        // activity.
        verifyPurchaseUtil=VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(2)
                .setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
                    @Override
                    public void onVerifyFinish(GooglePurchase googlePurchase) {
                        verifyFinished(googlePurchase);
                    }

                    @Override
                    public void onVerifyError(int code, GooglePurchase googlePurchase) {
                        verifyError(code, googlePurchase);
                    }
                })
                .build(this.mActivity);


        //添加隐私弹窗
        showGooglePrivacyPolicy(this.mActivity);

    }

    /**
     * Depends on the activity stored by InitSdk. Auto update is turned off here, so fetched values
     * are activated only by the fetch-complete listener below.
     */
    public void InitAbCfg() {

        YFRemoteConfig.getInstance().setABTestEnble(true);
        YFRemoteConfig.getInstance().init(this.mActivity);

        yfRemoteConfig = YFRemoteConfig.getInstance();

        YFRemoteConfig.getInstance().setConfigSettings(new RemoteConfigSettings.Builder()
                .setAutoUpdateModeEnabled(false)
                .build());

        //监听在线参数更新
        ConfigStatusChangedListener configStatusListener = new ConfigStatusChangedListener() {
            @Override
            public void onFetchComplete() {
                Log.i("YFRemoteConfig", "在线参数更新配置拉取成功，调用激活接口");
                // Activation is triggered by hand here because auto update mode was disabled
                // above.
                YFRemoteConfig.getInstance().activeFetchConfig();
            }

            @Override
            public void onActiveComplete() {
                Log.i("YFRemoteConfig", "在线参数激活成功 onActiveComplete = ");
            }
        };
        YFRemoteConfig.getInstance().setOnNewConfigfecthed(configStatusListener);
        YFRemoteConfig.getInstance().setABTestOnNewConfigfecthed(new ABTestConfigChangedListener() {
            @Override
            public void onActiveComplete() {
                // Refreshes the cached A/B value each time an A/B config finishes activating.
                ab_reward_cfg = YFRemoteConfig.getInstance().getABTestValue("configab", "");
            }
        });

    }

//    google支付相关函数
    public void verifyPurchase(String skuType, String sku, String purchaseToken, long priceAmountMicros, String priceCurrencyCode, String productId, String orderId, long dateSeconds, String purchaseTime)
    {
        // Passes the store fields straight through. priceAmountMicros is the price in millionths
        // of the currency unit, so 0.99 arrives as 990000.
        VerifyHelper.getInstance().verifyPurchase(skuType, sku,purchaseToken, priceAmountMicros, priceCurrencyCode,productId, orderId, dateSeconds, purchaseTime);
    }

    /**
     * Called from the verifier listener. It copies the purchase's type, product id and token into
     * JSON under the keys skuType, sku and purchaseToken.
     */
    private void verifyFinished(GooglePurchase googlePurchase)
    {
        Log.e(TAG, "verifyFinished");
        String skuType = googlePurchase.getSkuType();
        String product = googlePurchase.getProductId();
        String purchaseToken = googlePurchase.getPurchaseToken();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("skuType", skuType);
            jsonObj.put("sku", product);
            jsonObj.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the same JSON shape as verifyFinished, plus the responseCode received from
     * onVerifyError.
     */
    private void verifyError(int responseCode, GooglePurchase googlePurchase)
    {
        Log.e(TAG, "verifyError" + responseCode);
        String skuType = googlePurchase.getSkuType();
        String product = googlePurchase.getProductId();
        String purchaseToken = googlePurchase.getPurchaseToken();

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("responseCode", responseCode);
            jsonObj.put("skuType", skuType);
            jsonObj.put("sku", product);
            jsonObj.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

//数据助手相关
    public void EventData(String eventData,String eventName) {
        // Requires the agent instance from a successful init, like the three user-property methods
        // below.
        yfDataAgent.event(eventData,eventName);
    }

    public void EasProUserSetOnce(String eventData) {
        yfDataAgent.userSetOnce(eventData);
    }

    public void EasProUserUpdate(String eventData) {
        yfDataAgent.userSet(eventData);
    }

    public void EasProUserAdd(String eventData) {
        yfDataAgent.userAdd(eventData);
    }

    public void OnLoginData() {
        // The account values are the fixed strings "bid" and "platform", not caller data.
        YFDataAgent.setLoginAccount("bid","platform");
    }

    public void FlushData() {
        YFDataAgent.flushData();
    }

    public void GetReg(){
        // The region is only logged, not returned or sent on to Unity.
        YFDataAgent.getRegion(new RegionCallback() {
            @Override
            public void onRegSuccess(String region) {
                Log.d(TAG,"获取geo成功:"+region);
            }

            @Override
            public void onRegFailed(String error) {
                Log.e(TAG,error);
            }
        });
    }

    public interface FidCallback {
        void onFidReceived(String fid);
    }

//GDPR 数据隐私
    public static void showGooglePrivacyPolicy(Activity mActivity)
    {
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(mActivity.getBaseContext())
                .build();

        //指定是否针对未成年人  向管理同意的请求
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Assigned before the request starts, so the field is set even if the update later fails.
        consentInformation = UserMessagingPlatform.getConsentInformation(mActivity.getBaseContext());
        // On success, the consent form is shown only when UMP reports it is required, and the
        // status and canRequestAds are logged after it closes or is skipped. On failure, the error
        // is only logged and startup goes on without a form.
        consentInformation.requestConsentInfoUpdate(mActivity, params,
                () -> {

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(mActivity,formError -> {
                        // 当形式已关闭或不需要时调用
                        // 处理错误
                        if(formError != null)
                        {
                            Log.w("----startAdmobGDPR", "弹框加载失败" + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                        }else{
                            Log.w("----startAdmobGDPR", "弹框加载成功");
                        }
                        Log.w("----startAdmobGDPR", "当前状态：" + consentInformation.getConsentStatus());
                        if(consentInformation.canRequestAds())
                        {
                            Log.w("----startAdmobGDPR", "可以初始化广告");
                        }
                    });

                },
                formError -> {
                    Log.w(TAG, "权限验证失败" + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    Log.w(TAG, "CMP初始化失败直接进游戏");
                });

    }

    //是否需要重新打开隐私
    public boolean isPrivacySettingsButtonEnabled()
    {
        Log.w(TAG, "是否需要重新打开GDPR信息");

        // True only for REQUIRED; NOT_REQUIRED and UNKNOWN both give false.
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    // UI 支持调用
    public void OnshowPrivacyOptionsForm()
    {
        UserMessagingPlatform.showPrivacyOptionsForm(mActivity,formError -> {
            if(formError != null)
            {
                Log.w(TAG, "Handle the error");
            }

            // Sits outside the if, so it is logged even when formError is set.
            Log.w(TAG, "is Show ok!!!");
        });
    }

// 归因数据
    public void EasProGetAdjustAttribution() {
        // A null result is only logged. Otherwise network and tracker name go to the data agent
        // through trackAttributionUserOnce.
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution != null) {
            Log.w(TAG, "is getAttribution ok!!!" + attribution.trackerName);
            YFDataAgent.trackAttributionUserOnce(attribution.network, attribution.trackerName);
        }else{
            Log.w(TAG, "is getAttribution Fail!!!");
        }
    }

   public String GetPlayerRewardCfg()
   {
       // Reads key "configzx" from the activated config, so values fetched but not yet activated
       // are not returned.
       String ab_reward_cfgs =YFRemoteConfig.getInstance().getConfigValue("configzx");
       Log.i("YFRemoteConfig", "GetLevlConfigvalue = " + ab_reward_cfgs);
       return ab_reward_cfgs;
   }

    public String GetABPlayerRewardCfg()
    {
        // Reads the A/B value fresh instead of using the cache, then overwrites the shared field
        // with it.
        ab_reward_cfg = YFRemoteConfig.getInstance().getABTestValue("configab", "");
        Log.i("YFRemoteConfig", "ab_reward_cfg  = " + ab_reward_cfg);
        return ab_reward_cfg;
    }

    //unity 回调消息
    public void onSDKCallback(final String data) {
        // Posting to the UI thread lets callers on any thread use this method. UnitySendMessage
        // targets a GameObject named "Main Camera" and its OnDataReceived method.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage("Main Camera", "OnDataReceived", data);
            }
        });
    }
}
