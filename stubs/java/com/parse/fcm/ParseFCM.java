// Stand-in for Parse's FCM module (com.parse.fcm.ParseFCM), which no registry here serves.
// As the real module does, the token is saved into the current installation with push type "gcm".
package com.parse.fcm;

import com.parse.ParseInstallation;

public class ParseFCM {
    // Parse Server's push adapter sends to "gcm" installations through FCM.
    private static final String PUSH_TYPE = "gcm";

    public static void register(String token) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.setDeviceToken(token);
        installation.setPushType(PUSH_TYPE);
        installation.saveInBackground();
    }
}
