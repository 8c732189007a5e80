// Stand-in for Parse's FCM module (com.parse.fcm.ParseFirebaseMessagingService), which no registry here serves.
// As the real module does, a new token is registered with ParseFCM, and a Parse push that arrives through FCM
// (data "push_id", "time", "channel", "data") goes to Parse's PushRouter, which broadcasts it to the
// ParsePushBroadcastReceiver.
package com.parse.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.PushRouter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ParseFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ParseFCM.register(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> message = remoteMessage.getData();
        String dataString = message.get("data");
        JSONObject data = null;
        if (dataString != null) {
            try {
                data = new JSONObject(dataString);
            } catch (JSONException e) {
                return;
            }
        }
        PushRouter.getInstance().handlePush(message.get("push_id"), message.get("time"), message.get("channel"), data);
    }
}
