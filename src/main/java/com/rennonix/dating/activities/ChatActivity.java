package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rennonix.dating.R;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.ChatFragment;

import app.media.Prefs;

import dialogs.PhotoSourceDialog;

/**
 * Hosts the chat with one user. Results and permission answers that come back to the activity go
 * on to the chat fragment, whose attachment picker started them.
 */
public class ChatActivity extends NavigationViewActivity implements PhotoSourceDialog.PhotoSourceListener {

    private ChatFragment chatFragment;

    /**
     * isIncoming marks a chat opened from an income request; like a profile opened from one, it
     * counts down the income requests ad delay.
     */
    public static Intent newIntent(Context context, User user, boolean isIncoming) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("USER_ARG", user);
        intent.putExtra("IS_INCOMING", isIncoming);
        return intent;
    }

    public static void start(Activity activity, User user, boolean isIncoming) {
        activity.startActivity(newIntent(activity, user, isIncoming));
        NavigationViewActivity.applyStartTransition(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        User user = (User) getIntent().getSerializableExtra("USER_ARG");
        if (getIntent().getBooleanExtra("IS_INCOMING", false)) {
            Prefs.decrementIncomeRequestsAdsDelay(getApplicationContext());
        }

        showLabel();
        setTitleText(user.getFullName());
        // The partner's profile, whose chat button comes back here.
        getLabelsLayout().setOnClickListener(v -> UserDetailsActivity.startForUser(this, user, true, false));

        // A recreated activity finds the retained fragment under its tag and keeps it.
        chatFragment = (ChatFragment) findFragment(ChatFragment.class);
        if (chatFragment == null) {
            chatFragment = ChatFragment.newInstance(user);
            addFragment(chatFragment, R.id.chat_container);
        }
    }

    @Override
    public void onSelectPhoto() {
        chatFragment.selectPhoto();
    }

    @Override
    public void onMakePhoto() {
        chatFragment.makePhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chatFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
