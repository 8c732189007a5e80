/*
 * Manages banner, interstitial and rewarded ads from Google Mobile Ads, plus Chartboost rewarded
 * video caching, through static state shared by the whole app. initialize reads the banner size
 * and the saved interstitial countdown, then requests preloads for three interstitial slots. Each
 * slot is created lazily by its getter and reloads itself when closed. showInterstitial counts
 * calls down and shows the main interstitial only when the counter reaches zero, then resets the
 * counter to the session interval and persists it. initAds must run before any load, and
 * startChartboost configures the Chartboost and AdColony SDKs.
 */
package com.rennonix.dating;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.rennonix.dating.fragments.dialogs.TwoButtonsDialog;

import app.loader.UserSession;
import app.media.BillingManager;
import app.media.Prefs;

import java.lang.ref.WeakReference;

public class Ads {
    private static InterstitialAd interstitialAd;
    private static InterstitialAd userRequestInterstitialAd;
    private static InterstitialAd altInterstitialAd;
    private static RewardedAd rewardedAd;
    private static RewardCallback rewardListener;
    /**
     * Defaults to 3, which createBannerAdView maps to MEDIUM_RECTANGLE, unless the session
     * supplies a banner type.
     */
    private static int bannerSize = 3;
    /**
     * Calls to showInterstitial still to be skipped before the next show. It is persisted through
     * Prefs so the countdown survives restarts.
     */
    private static int interstitialsLeft;
    /**
     * Weak references keep this static class from holding the activity alive. They are read only
     * in showDisableAdsDialog, after an interstitial closes.
     */
    private static WeakReference<FragmentActivity> activityRef;
    private static WeakReference<BillingManager> billingManagerRef;

    public static void initialize(Context context) {
        Integer bannerType = UserSession.getSearchListBannerType();
        if (bannerType != null) bannerSize = bannerType;
        // Restores the countdown saved by an earlier session.
        interstitialsLeft = Prefs.getInterstitialShowDelay(context);
        loadInterstitial(context);
        loadAltInterstitial(context);
        loadUserRequestInterstitial(context);
    }

    /**
     * Runs at most once per install because the flag is set before the dialog is shown. It is
     * skipped silently if the activity or billing manager has been collected.
     */
    private static void showDisableAdsDialog() {
        FragmentActivity activity = activityRef.get();
        final BillingManager billingManager = billingManagerRef.get();
        if (!Prefs.getFlag("DISABLE_ADS_DIALOG_SHOWN") && activity != null && billingManager != null) {
            Prefs.setFlag("DISABLE_ADS_DIALOG_SHOWN");
            TwoButtonsDialog.show(R.string.yes, R.string.no, R.string.disable_ads, R.string.disable_ads_message, new TwoButtonsDialog.TwoButtonsDialogListener() {
                @Override
                public void onSubmit() {
                    billingManager.disableAds(activity);
                }
            }, activity);
        }
    }

    /**
     * Returns true only when an ad was actually shown. With interval 3 the calls go: counter 0
     * resets to 3 and shows; the next three calls save 2, 1 and 0 and return false; the fourth
     * shows again. An interval of -1 leaves the counter at or below zero, so nothing is shown.
     */
    public static boolean showInterstitial(FragmentActivity activity, BillingManager billingManager) {
        activityRef = new WeakReference<FragmentActivity>(activity);
        billingManagerRef = new WeakReference<BillingManager>(billingManager);
        if (UserSession.adsEnabled()) {
            if (interstitialsLeft <= 0) {
                int interval = UserSession.getInterstitialInterval();
                if (interval != -1) {
                    interstitialsLeft = interval;
                    Prefs.saveInterstitialShowDelay(interval, activity);
                    InterstitialAd ad = getInterstitialAd(activity);
                    if (ad.isLoaded()) {
                        ad.show();
                        return true;
                    }
                    // The counter has already been reset, so a missed show waits a full interval;
                    // this only requests a load for that next turn.
                    loadInterstitial(activity);
                }
            } else {
                // The decrement happens inside the call, so the saved value is the new count.
                Prefs.saveInterstitialShowDelay(interstitialsLeft -= 1, activity);
            }
        }
        return false;
    }

    /**
     * If no ad is ready, this starts a load and returns false so the caller can try again later.
     */
    public static boolean showRewardedAd(final Activity activity, final RewardCallback rewardCallback) {
        RewardedAd ad = getRewardedAd(activity);
        if (ad.isLoaded()) {
            ad.show(activity, new RewardedAdCallback() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // With a null callback the reward is ignored, and the ad is reset only when
                    // onRewardedAdClosed fires.
                    if (rewardCallback == null) return;
                    rewardCallback.onRewarded();
                    Ads.resetRewardedAd(activity);
                }

                @Override
                public void onRewardedAdClosed() {
                    Ads.resetRewardedAd(activity);
                }
            });
            return true;
        } else {
            loadRewardedAd(activity);
            return false;
        }
    }

    /**
     * Has no countdown, so an ad is shown on every call once one is loaded and ads are enabled.
     */
    public static void showUserRequestInterstitial(Context context) {
        if (!UserSession.adsEnabled()) return;
        InterstitialAd ad = getUserRequestInterstitialAd(context);
        if (ad.isLoaded()) ad.show();
        else loadUserRequestInterstitial(context);
    }

    static void reloadRewardedVideo() {
        cacheChartboostVideo();
    }

    private static void cacheChartboostVideo() {
        Chartboost.cacheRewardedVideo("Default");
    }

    private static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /**
     * Clearing the field makes getRewardedAd construct a fresh instance before the next load.
     */
    private static void resetRewardedAd(final Activity activity) {
        rewardedAd = null;
        loadRewardedAd(activity);
    }

    public static AdView createBannerAdView(Context context) {
        AdView bottomBannerView = new AdView(context);

        AdSize size = AdSize.BANNER;
        // A bannerSize of 1 gives LARGE_BANNER, 2 gives SMART_BANNER and 3 gives MEDIUM_RECTANGLE.
        // Any other value, such as 0, keeps the standard BANNER.
        switch (bannerSize) {
            case 1:
                size = AdSize.LARGE_BANNER;
                break;
            case 2:
                size = AdSize.SMART_BANNER;
                break;
            case 3:
                size = AdSize.MEDIUM_RECTANGLE;
                break;
        }
        bottomBannerView.setAdSize(size);
        bottomBannerView.setAdUnitId(context.getString(R.string.search_list_banner_id));
        return bottomBannerView;
    }

    /**
     * The ad is created once and bound to the first context passed in. Its listener captures that
     * context for later reloads.
     */
    private static InterstitialAd getAltInterstitialAd(final Context context) {
        if (altInterstitialAd == null) {
            altInterstitialAd = new InterstitialAd(context);
            altInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadAltInterstitial(context);

                }
            });
            altInterstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        }
        return altInterstitialAd;
    }

    private static InterstitialAd getInterstitialAd(final Context context) {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadInterstitial(context);
                    // Queues the next ad first, then may offer the one-time disable-ads dialog.
                    showDisableAdsDialog();

                }
            });
            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        }
        return interstitialAd;
    }

    private static RewardedAd getRewardedAd(final Activity activity) {
        if (rewardedAd == null) {
            rewardedAd = new RewardedAd(activity, activity.getString(R.string.rewarded_video_id));
        }
        return rewardedAd;
    }

    private static InterstitialAd getUserRequestInterstitialAd(final Context context) {
        if (userRequestInterstitialAd == null) {
            userRequestInterstitialAd = new InterstitialAd(context);
            userRequestInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    loadUserRequestInterstitial(context);
                }
            });
            userRequestInterstitialAd.setAdUnitId(context.getString(R.string.user_request_interstitial_id));
        }
        return userRequestInterstitialAd;
    }

    /**
     * Re-caches the Chartboost rewarded video on both close and dismiss. On completion,
     * rewardListener is notified if one is set.
     */
    private static void registerChartboostDelegate() {
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didCloseRewardedVideo(String location) {
                super.didCloseRewardedVideo(location);
                reloadRewardedVideo();
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                super.didCompleteRewardedVideo(location, reward);
                if (rewardListener != null)
                    rewardListener.onRewarded();
            }

            @Override
            public void didDismissRewardedVideo(String location) {
                super.didDismissRewardedVideo(location);
                reloadRewardedVideo();
            }
        });
    }

    /**
     * Called from App.onCreate so the SDK is initialised before any load request.
     */
    static void initAds(Context context) {
        MobileAds.initialize(context);
        registerChartboostDelegate();
    }

    public static void loadBanner(AdView adView, Context context) {
        if (UserSession.adsEnabled() && !adView.isLoading()) adView.loadAd(buildAdRequest(context));
    }


    /**
     * Replaces any listener already on the view. The callback runs on every successful load and
     * must not be null.
     */
    public static void loadBannerWithCallback(AdView adView, Context context, final Runnable callback) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                callback.run();
            }
        });
        loadBanner(adView, context);
    }

    private static void loadAltInterstitial(Context context) {
        if (context != null) getAltInterstitialAd(context).loadAd(buildAdRequest(context));
    }

    /**
     * An interval of -1 disables the main interstitial. No request is made when ads are off or the
     * context is null.
     */
    private static void loadInterstitial(Context context) {
        if (UserSession.getInterstitialInterval() != -1 && context != null && UserSession.adsEnabled())
            getInterstitialAd(context).loadAd(buildAdRequest(context));
    }

    public static void loadRewardedAd(final Activity activity) {
        // No load callback is passed, so showRewardedAd relies on isLoaded to detect readiness.
        getRewardedAd(activity).loadAd(buildAdRequest(activity), null);
    }

    private static void loadUserRequestInterstitial(Context context) {
        if (context == null || !UserSession.adsEnabled()) return;
        getUserRequestInterstitialAd(context).loadAd(buildAdRequest(context));
    }

    /**
     * Hands the back press to Chartboost and passes on its boolean result.
     */
    public static boolean onBackPressed() {
        return Chartboost.onBackPressed();
    }

    /**
     * Caches at the "Default" location, which is the same one cacheChartboostVideo uses.
     */
    public static void startChartboost(Activity activity) {
        Chartboost.startWithAppId(activity.getApplicationContext(), "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.cacheMoreApps("Default");
        Chartboost.cacheInterstitial("Default");
        cacheChartboostVideo();
        AdColony.configure(activity, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
    }

    public interface RewardCallback {
        void onRewarded();
    }
}
