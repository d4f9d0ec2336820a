/*
 * Stand-in for the purchase verification service (a billing service, not rebuilt here). It answers
 * unpaid: the listener gets onVerifyError. Only a purchase token that a test has marked paid
 * verifies.
 */
package com.yifants.sdk.purchase;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VerifyHelper {

    public static final int ERROR_NOT_PAID = 1;

    private static final VerifyHelper instance = new VerifyHelper();
    private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();

    public static VerifyHelper getInstance() {
        return instance;
    }

    /**
     * For tests only: marks a purchase token as paid.
     */
    public void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    public void verifyPurchase(String skuType, String sku, String purchaseToken, long priceAmountMicros,
                               String priceCurrencyCode, String productId, String orderId, long dateSeconds,
                               String purchaseTime) {
        VerifyPurchaseUtil.OnVerifyPurchaseListener listener = VerifyPurchaseUtil.getInstance().listener;
        if (listener == null) {
            return;
        }
        GooglePurchase purchase = new GooglePurchase(skuType, productId, purchaseToken);
        if (paidTokens.contains(purchaseToken)) {
            listener.onVerifyFinish(purchase);
        } else {
            listener.onVerifyError(ERROR_NOT_PAID, purchase);
        }
    }
}
