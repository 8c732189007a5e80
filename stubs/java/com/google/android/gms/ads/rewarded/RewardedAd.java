// Stand-in for Google Mobile Ads' RewardedAd (com.google.android.gms.ads.rewarded), which no registry here serves.
// Every request fills at once (posted to the main thread); show() reports the reward and then the close at once.
// Nothing is drawn.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        handler.post(() -> loaded = true);
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) return;
        // A shown rewarded ad is used up, as with the real SDK.
        loaded = false;
        handler.post(() -> {
            callback.onUserEarnedReward(new RewardItem() {
            });
            callback.onRewardedAdClosed();
        });
    }
}
