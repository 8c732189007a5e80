// Stand-in for Google Mobile Ads' RewardedAdLoadCallback (com.google.android.gms.ads.rewarded), which no registry
// here serves. Only the type of RewardedAd.loadAd's second parameter; the app passes null.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
}
