/*
 * Thin static wrapper that logs named events to Firebase Analytics, each without parameters.
 */
package com.rennonix.dating;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventLogger {

    /**
     * The instance is obtained when the class loads, so the first call must come after the App
     * object has been constructed.
     */
    private static final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(App.getInstance());

    public static void logLogin(){
        analytics.logEvent("login", null);
    }

    public static void logRatedApp(String reminderStep){
        analytics.logEvent("RATED_APP", null);
    }

    public static void logDontLikeApp(String reminderStep){
        analytics.logEvent("DONT_LIKE_APP", null);
    }

    public static void logDontWantToRateApp(String reminderStep){
        analytics.logEvent("DONT_WANT_TO_RATE_APP", null);
    }

    public static void logCheckPhotoClicked(){
        analytics.logEvent("CHECK_PHOTO_CLICKED", null);
    }

    public static void logVkGroupClicked(){
        analytics.logEvent("VK_GROUP_CLICKED", null);
    }
}
