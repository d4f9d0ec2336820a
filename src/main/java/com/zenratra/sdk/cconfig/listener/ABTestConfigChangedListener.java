/*
 * A single callback that takes no data, so the listener must read the new experiment values
 * itself.
 */
package com.zenratra.sdk.cconfig.listener;

public interface ABTestConfigChangedListener {

    void onActiveComplete();
}
