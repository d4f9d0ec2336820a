/*
 * A single callback that takes no data, so the listener must read the new values itself.
 */
package com.zenratra.sdk.cconfig.listener;

public interface OptConfigChangedListener {

    void onActiveComplete();
}
