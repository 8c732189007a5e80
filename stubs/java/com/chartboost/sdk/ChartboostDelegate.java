// Stand-in for the Chartboost SDK's ChartboostDelegate (com.chartboost.sdk), which no registry here serves.
package com.chartboost.sdk;

public abstract class ChartboostDelegate {

    public void didCloseRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didDismissRewardedVideo(String location) {
    }
}
