// Stand-in for the Chartboost SDK's Chartboost (com.chartboost.sdk), which no registry here serves.
// Caching fills at once; the app never shows a Chartboost ad, so there is never one on screen for a back press to close.
package com.chartboost.sdk;

import android.content.Context;

public class Chartboost {
    private static ChartboostDelegate delegate;

    public static void startWithAppId(Context context, String appId, String appSignature) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(String location) {
    }

    public static void cacheMoreApps(String location) {
    }

    public static void cacheRewardedVideo(String location) {
    }

    /**
     * True only when an ad on screen was closed by the press; none is ever shown here.
     */
    public static boolean onBackPressed() {
        return false;
    }
}
