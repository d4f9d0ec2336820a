/*
 * Stand-in for the Adjust attribution SDK's attribution: the fields that the native side reads.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String trackerName;
}
