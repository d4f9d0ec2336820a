/*
 * Callbacks for the fetch stage and the activation stage of a remote config update.
 */
package com.zenratra.sdk.cconfig.listener;

public interface ConfigStatusChangedListener {

    void onFetchComplete();

    void onActiveComplete();
}
