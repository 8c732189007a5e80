/*
 * Firebase messaging service on top of the Parse FCM base class. fetchToken asks Firebase for the
 * current token and reports it only on success. onMessageReceived lets the base class run first,
 * then copies the data map into a Bundle and forwards only "msg" pushes to PushHandlerService.
 * onNewToken registers each refreshed token through VkApi after the base class has seen it.
 */
package com.rennonix.dating.services;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.fcm.ParseFirebaseMessagingService;

import app.loader.VkApi;

import java.util.Map;

public class FcmListenerService extends ParseFirebaseMessagingService {

  /**
   * Asynchronous: the callback fires later on Firebase's completion listener, not before this
   * method returns.
   */
  public static void fetchToken(final TokenCallback callback) {
    FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(task -> FcmListenerService.deliverToken(callback, task));
  }

  private static void deliverToken(TokenCallback callback, Task<String> task) {
    // A failed token request is silently ignored, so the callback is never invoked in that case.
    if (!task.isSuccessful()) {
      return;
    }
    String token = task.getResult();
    callback.onToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    Bundle pushData = new Bundle();
    // All data values stay strings, so numeric fields such as the request source type arrive as
    // string extras.
    for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
      pushData.putString(entry.getKey(), entry.getValue());
    }
    final String type = pushData.getString("type");
    // Only "msg" pushes are forwarded from here; other types such as "like" reach the handler only
    // through the Parse receiver.
    if (type != null && !TextUtils.isEmpty(type) && type.equals("msg")) {
      PushHandlerService.enqueue(getApplicationContext(), pushData);
    }
  }

  @Override
  public void onNewToken(String s) {
    super.onNewToken(s);
    VkApi.registerDevice(getApplicationContext(), s);
  }

  public interface TokenCallback {
    void onToken(String token);
  }
}
