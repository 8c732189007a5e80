package com.rennonix.dating;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventLogger {

    /**
     * Created when this class is first used, so App must already be constructed or getInstance
     * returns null.
     */
    private static final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(App.getInstance());

    public static void logLogin(){
        analytics.a("login", null);
    }

    public static void logRatedApp(String reminderStep){
        analytics.a("RATED_APP", null);
    }

    public static void logDontLikeApp(String reminderStep){
        analytics.a("DONT_LIKE_APP", null);
    }

    public static void logDontWantToRateApp(String reminderStep){
        analytics.a("DONT_WANT_TO_RATE_APP", null);
    }

    public static void logCheckPhotoClicked(){
        analytics.a("CHECK_PHOTO_CLICKED", null);
    }

    public static void logVkGroupClicked(){
        analytics.a("VK_GROUP_CLICKED", null);
    }
}
