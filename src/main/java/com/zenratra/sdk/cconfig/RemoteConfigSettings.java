/*
 * Immutable settings made through the nested Builder; the only setting is whether auto update mode
 * is on, and the getter reports it.
 */
package com.zenratra.sdk.cconfig;

public class RemoteConfigSettings {

    private final boolean autoUpdateModeEnabled;

    private RemoteConfigSettings(Builder builder) {
        // The builder's value is copied once here, so changing the builder after build() leaves
        // this object as it was.
        this.autoUpdateModeEnabled = builder.autoUpdateModeEnabled;
    }

    /**
     * When true, a fetched config is activated at once; when false, it waits for activeFetchConfig.
     */
    public boolean isAutoUpdateModeEnabled() {
        return autoUpdateModeEnabled;
    }

    public static class Builder {
        /**
         * Starts false, so build() with no setter call gives settings with auto update off.
         */
        private boolean autoUpdateModeEnabled;

        public Builder setAutoUpdateModeEnabled(boolean enabled) {
            this.autoUpdateModeEnabled = enabled;
            return this;
        }

        public RemoteConfigSettings build() {
            return new RemoteConfigSettings(this);
        }
    }
}
