// Stand-in for the AdColony SDK's AdColony (com.adcolony.sdk), which no registry here serves.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return true;
    }
}
