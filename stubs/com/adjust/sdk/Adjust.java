/*
 * Stand-in for the Adjust attribution SDK, whose server can't be had: it holds the attribution
 * that the server would deliver.
 */
package com.adjust.sdk;

public class Adjust {
    private static volatile AdjustAttribution attribution;

    /**
     * The attribution held; null until one has arrived.
     */
    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    /**
     * Delivers an attribution, as the attribution server would.
     */
    public static void setAttribution(AdjustAttribution delivered) {
        attribution = delivered;
    }
}
