/*
 * Application subclass that stores itself in a static field from its constructor, so getInstance
 * works before onCreate; EventLogger depends on this. onCreate initialises ads and the user
 * session, registers on the default EventBus for AuthRequiredEvent, and creates the push
 * notification channels. It also holds a shared in-memory list of users.
 */
package com.rennonix.dating;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.loader.UserSession;

import com.rennonix.dating.activities.SignInActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.services.PushHandlerService;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class App extends Application {

    private static App instance;
    private ArrayList<User> users = new ArrayList<>();

    public App() {
        instance = this;
    }

    public static App getApp(Activity context) {
        return (App) context.getApplication();
    }

    public static App getInstance() {
        return instance;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * The flags clear the existing task so sign-in becomes the only activity. The session is
     * logged out after the activity has been started.
     */
    public void restartToSignIn() {
        Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        UserSession.logout(getApplicationContext());
    }

    /**
     * restartToSignIn already calls logout; logoutWithCookies is then called as an extra step.
     */
    public void logoutAndRestart() {
        restartToSignIn();
        UserSession.logoutWithCookies(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Ads.initAds(this);
        UserSession.initParse(getApplicationContext());
        EventBus.getDefault().register(this);
        PushHandlerService.initChannels(this);
    }

    /**
     * Any AuthRequiredEvent posted on the default bus sends the user back to sign-in.
     */
    @Subscribe
    public void onEvent(UserSession.AuthRequiredEvent event){
        restartToSignIn();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        EventBus.getDefault().unregister(this);
    }
}
