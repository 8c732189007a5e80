// Stand-in for FCM's token service (Google's instance id, reached through Play services), which this
// host lacks. firebase-messaging takes its token from a FirebaseInstanceIdInternal when one is present;
// this one issues a token made from the app's installation on this phone: an id drawn once and kept in
// the app's preferences until the token is deleted.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalInstanceId implements FirebaseInstanceIdInternal {
    private static final String ID = "id";

    private final SharedPreferences prefs;
    private final List<NewTokenListener> listeners = new CopyOnWriteArrayList<>();

    LocalInstanceId(Context context) {
        prefs = context.getSharedPreferences("local_instance_id", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized String getId() {
        String id = prefs.getString(ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(ID, id).commit();
            for (NewTokenListener listener : listeners) {
                listener.onNewToken(tokenOf(id));
            }
        }
        return id;
    }

    @Override
    public String getToken() {
        return tokenOf(getId());
    }

    @Override
    public Task<String> getTokenTask() {
        return Tasks.forResult(getToken());
    }

    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        prefs.edit().remove(ID).commit();
    }

    @Override
    public void addNewTokenListener(NewTokenListener listener) {
        listeners.add(listener);
    }

    private static String tokenOf(String id) {
        return "local-fcm:" + id;
    }
}
