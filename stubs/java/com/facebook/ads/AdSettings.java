/*
 * Stand-in for the Facebook Audience Network settings (com.facebook.ads): test devices are
 * ignored, since no ad ever loads.
 */
package com.facebook.ads;

public class AdSettings {

    public static void addTestDevice(String deviceHash) {
    }
}
