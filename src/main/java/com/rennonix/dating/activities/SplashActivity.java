/*
 * Launch screen that decides where the app starts. onPreExecute clears the session when either
 * stored token is missing and reads the current user; doInBackground fetches the config and, when
 * online with both tokens, refreshes the user from VK, padding the run to at least one second.
 * onPostExecute initialises ads, finishes the splash and opens either sign-in or MainActivity.
 */
package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.rennonix.dating.Ads;
import com.rennonix.dating.R;
import com.rennonix.dating.adapters.User;
import com.parse.ParseException;

import app.loader.UserSession;
import app.media.NetworkUtils;
import app.media.Prefs;
import app.media.Toasts;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_layout);

        // Taken before the task starts, so the minimum display time counts from onCreate rather
        // than from doInBackground.
        final long startTime = System.currentTimeMillis();
        new AsyncTask<Void, Void, Void>() {

            private User user;
            private boolean showLoginAgain;
            private String errorMessage;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    UserSession.fetchConfig();

                    Context context = getApplicationContext();
                    if (NetworkUtils.isOnline(context) && Prefs.hasAuthToken(context) && Prefs.hasVkAccessToken(context)) {
                        UserSession.fetchUserFromVk(context);
                    }

                    // Keep the splash screen visible for at least one second
                    long delta = System.currentTimeMillis() - startTime;
                    // Example: if the work ends 400 ms after startTime, delta is 400 and the
                    // thread sleeps 600 ms; at 1000 ms or more there is no sleep.
                    if (delta < 1000) {
                        Thread.sleep(1000 - delta);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any failure, including an interrupted sleep, becomes the error message; a
                    // ParseException with code 404 is replaced by the account_deleted text.
                    errorMessage = e.getMessage();
                    if (e instanceof ParseException) {
                        if (((ParseException) e).getCode() == 404) {
                            errorMessage = getString(R.string.account_deleted);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Ads.initialize(getApplicationContext());

                SplashActivity.this.finish();

                Activity activity = SplashActivity.this;
                // An error takes priority over a user: even with a stored user the app goes to
                // sign-in after the message. user was read in onPreExecute, before the background
                // refresh.
                if (errorMessage != null) {
                    Toasts.showError(activity, errorMessage);

                    SignInActivity.openSignIn(activity);
                } else if (user != null) {
                    MainActivity.start(activity);
                } else {
                    if (showLoginAgain) {
                        Toasts.showSuccess(activity.getApplicationContext(), R.string.please_login_again);
                    }
                    SignInActivity.openSignIn(activity);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                BaseActivity.lockCurrentOrientation(SplashActivity.this);

                Context context = getApplicationContext();
                if (!Prefs.hasAuthToken(context) || !Prefs.hasVkAccessToken(context)) {
                    // True only when the auth token is missing and the VK token remains; it
                    // decides the please_login_again toast on the sign-in path.
                    showLoginAgain = Prefs.hasVkAccessToken(context);
                    UserSession.logout(context);
                }

                user = UserSession.getCurrentUser(getApplicationContext());

                // The progress bar appears only when online with a stored user; otherwise the
                // splash shows without it.
                if (!NetworkUtils.isOnline(getApplicationContext()) || user == null) {
                    return;
                }

                findViewById(R.id.horizontal_pb).setVisibility(View.VISIBLE);
            }
        }.execute();
    }
}
