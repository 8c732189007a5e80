/*
 * Receives the outcome of VK sign-in. An error goes straight to the listener with error type 0. A
 * token triggers onTokenReceived and queues a ProfileFetchRunnable on the single-thread executor,
 * which continues the login chain off the main thread.
 */
package app.loader;

import android.app.Activity;
import android.content.Context;

class LoginCallback implements VkApi.AuthCallback {
    final UserSession.LoginListener listener;
    final Context context;
    final Activity activity;

    LoginCallback(UserSession.LoginListener listener, Context context, Activity activity) {
        this.listener = listener;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onError(String error) {
        listener.onFailure(error, 0);
    }

    @Override
    public void onSuccess(String token) {
        listener.onTokenReceived();
        UserSession.executor.execute(new ProfileFetchRunnable(this, token));
    }
}
