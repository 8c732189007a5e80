// Stand-in for Google Mobile Ads' RewardedAdCallback (com.google.android.gms.ads.rewarded), which no registry here serves.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public abstract void onUserEarnedReward(RewardItem rewardItem);

    public void onRewardedAdClosed() {
    }
}
