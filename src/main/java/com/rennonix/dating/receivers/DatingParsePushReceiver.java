/*
 * Turns a Parse push broadcast into a Bundle for PushHandlerService. The JSON payload is read from
 * the KEY_PUSH_DATA extra. Payloads with "type" carry a sender id and a request source type, and
 * payloads with "alert" carry text and an optional url. Because super.onReceive is never called,
 * the base receiver's own handling does not run.
 */
package com.rennonix.dating.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rennonix.dating.services.PushHandlerService;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class DatingParsePushReceiver extends ParsePushBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent dataIntent) {
    try {

      final String jsonData = dataIntent.getStringExtra(KEY_PUSH_DATA);
      if (jsonData == null) {
        // A broadcast with no push payload is dropped before any parsing.
        return;
      }
      JSONObject json = new JSONObject(jsonData);
      Bundle pushData = new Bundle();
      if (json.has("type")) {
        pushData.putString("type", json.getString("type"));
        // getString and getInt throw JSONException when a key is missing, so a typed push lacking
        // senderVkId or requestSourceType is dropped at the catch below without being enqueued.
        pushData.putString("senderVkId", json.getString("senderVkId"));
        pushData.putInt(PushHandlerService.REQUEST_SOURCE_TYPE_EXTRA, json.getInt("requestSourceType"));
      } else if (json.has("alert")) {
        pushData.putString("type", "alert");
        if (json.has("url")) {
          pushData.putString("url", json.getString("url"));
        }
        pushData.putString("alert", json.getString("alert"));
      }
      // A payload with neither key still enqueues an empty Bundle, which the service ignores
      // because its type is null.
      PushHandlerService.enqueue(context, pushData);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
