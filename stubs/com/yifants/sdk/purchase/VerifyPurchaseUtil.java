/*
 * Stand-in for the purchase verification service (a billing service, not rebuilt here): it holds
 * the listener that VerifyHelper reports to.
 */
package com.yifants.sdk.purchase;

import android.app.Activity;

public class VerifyPurchaseUtil {

    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase googlePurchase);

        void onVerifyError(int code, GooglePurchase googlePurchase);
    }

    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    volatile OnVerifyPurchaseListener listener;

    public static VerifyPurchaseUtil getInstance() {
        return instance;
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int times) {
        return this;
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Activity activity) {
        return this;
    }
}
