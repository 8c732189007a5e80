/*
 * Shows one pager page per user, with the current user's name and online status in the header and
 * a meet panel for sending that user a like or a message request. The user list comes either from
 * a serialized Intent extra or from a list held by the App, and the pager's current item indexes
 * it, so every handler acts on whichever user is on screen. Tapping the meet button empties the
 * panel into a progress state and asks UserSession for the request status; handling a
 * UserStateEvent then decides which actions appear. Handling a UserRequestResult updates request
 * lists through EventBus, may send the user a smile or show a match dialog, and schedules an ad.
 * Back first closes an open panel.
 */
package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.rennonix.dating.Ads;
import com.rennonix.dating.App;
import com.rennonix.dating.R;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.RequestListFragment;
import com.rennonix.dating.fragments.SearchListFragment;
import com.rennonix.dating.views.DoneView;
import com.rennonix.dating.views.SmileEditText;
import com.squareup.picasso.Picasso;

import app.adapters.UserDetailsPagerAdapter;

import app.media.CircleTransformation;
import app.media.MainThreadHelper;
import media.UserPageTransformer;
import app.media.Prefs;
import app.media.TimeAgo;
import app.media.Toasts;

import app.loader.UserSession;
import app.loader.VkApi;

import profile.ProfileOpener;

import dialogs.MatchDialog;
import dialogs.TipDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.util.AsyncExecutor;

/**
 * показывает полную информацию о пользователе и его фотографии
 */
public class UserDetailsActivity extends NavigationViewActivity {

    /**
     * One instance is reused for every photo load in loadPhoto.
     */
    private CircleTransformation circleTransformation = new CircleTransformation();
    /**
     * Either the list deserialized from USERS_ARG or the App's shared list itself, never empty
     * after onCreate; its indexes match pager pages.
     */
    private ArrayList<User> users;
    private UserDetailsPagerAdapter pagerAdapter;
    private ImageView meetUserImage;
    private View meetUserFab;
    private ViewPager viewPager;
    /**
     * When true, the go-to-chat button simply goes back instead of opening a new ChatActivity.
     */
    private boolean cameFromChat;
    private boolean adShown;
    private View likeButton;
    private View sendMessageButton;
    private View goToChatButton;
    private View progressBar;
    private View meetUserLayout;
    private View notAppUserWarning;
    private SmileEditText messageEdit;
    private View addSmileButton;
    private View smilesGridLayout;
    private DoneView doneView;
    private Spinner phrasesSpinner;
    private View sendMessageLayout;
    private View orLayout;
    private GridView smilesGrid;
    private View closeSmilesButton;
    private View addSmilesLayout;

    /**
     * Read once when the class loads, through the App instance; it is the first spinner entry and,
     * when selected, clears the message.
     */
    private static final String dontUseHint = App.getInstance().getString(R.string.dont_use);

    /**
     * Carries a status code and whether the user uses the app; onEventMainThread reads both fields
     * directly.
     */
    public static class UserStateEvent extends UserSession.BaseResult {

        private int code;
        private boolean appUser;

        public UserStateEvent(int code, boolean appUser) {
            this.code = code;
            this.appUser = appUser;
        }
    }

    /**
     * The list travels as a Serializable extra, matching the getSerializableExtra call in
     * onCreate.
     */
    public static Intent newIntentForUsers(ArrayList<User> users,
                                           int selectedUserIndex,
                                           boolean cameFromChat,
                                           Context context,
                                           boolean decreaseIncomeRequestsAdDelay) {
        Intent intent = new Intent(context, UserDetailsActivity.class);
        intent.putExtra("USERS_ARG", users);
        intent.putExtra("SELECTED_USER_ARG", selectedUserIndex);
        intent.putExtra("CAME_FROM_CHAT", cameFromChat);
        intent.putExtra("DECREASE_INCOME_REQUESTS_AD_DELAY", decreaseIncomeRequestsAdDelay);
        return intent;
    }

    /**
     * Puts no list in the Intent; the is_static_users flag tells onCreate to use the App's list,
     * which startForUsers fills.
     */
    public static Intent newIntentForStaticUsers(int selectedUserIndex,
                                                 boolean cameFromChat,
                                                 Context context) {
        Intent intent = new Intent(context, UserDetailsActivity.class);
        intent.putExtra("SELECTED_USER_ARG", selectedUserIndex);
        intent.putExtra("CAME_FROM_CHAT", cameFromChat);
        intent.putExtra("is_static_users", true);
        return intent;
    }

    /**
     * Only acts when the flag was set to true; without the extra it defaults to false.
     */
    private void handleAdDelay(Intent intent) {
        if (intent.getBooleanExtra("DECREASE_INCOME_REQUESTS_AD_DELAY", false)) {
            Prefs.decrementIncomeRequestsAdsDelay(getApplicationContext());
        }
    }

    /**
     * Returns true only when the panel is visible and its current animation, if any, has not
     * started; otherwise nothing runs and onBackPressed falls through to the normal back action.
     * The panel fades out first, and only when that ends is the close view slid out and the panel
     * set to GONE; the close view is hidden when its own slide ends.
     */
    private boolean hideMeetUserLayout() {
        if (meetUserLayout.getVisibility() == View.VISIBLE
                && (meetUserLayout.getAnimation() == null
                || !meetUserLayout.getAnimation().hasStarted())) {
            Animation animation = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.fade_out_fast);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation a = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.activity_finish_exit_right_side);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hideCloseView();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    getCloseView().startAnimation(a);
                    meetUserLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            meetUserLayout.startAnimation(animation);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The grid is set to GONE only when the slide-out ends, so the exit animation stays visible.
     */
    private void hideSmiles() {
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.activity_finish_exit_right_side);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                smilesGridLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        smilesGridLayout.startAnimation(animation);
    }

    /**
     * Needs the views that onCreate looks up, so onCreate calls it after those lookups and after
     * the pager adapter is set.
     */
    private void setupListeners() {
        // onPageSelected refreshes the header, the photo and the interstitial for whichever user the
        // pager now shows. The position argument is not read.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                updateUserInfo();
                loadPhoto();
                adShown = Ads.showInterstitial(UserDetailsActivity.this, adsManager);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Application context captured once for the request and smile-picker calls below.
        final Context context = getApplicationContext();

        // showProgress hides every action before the panel fades in, so only the status answer
        // brings actions back; the close view slides in once the fade ends.
        meetUserFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation a = AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.activity_start_enter_right_side);
                        getCloseView().startAnimation(a);
                        showCloseView();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                meetUserLayout.startAnimation(animation);
                meetUserLayout.setVisibility(View.VISIBLE);
                UserSession.fetchRequestStatusInBackground(getCurrentUser().getVkId());
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMeetUserLayout();
                // A like is sent with a null message and a last argument of 1, whereas the send
                // button passes the typed text and 0.
                UserSession.sendRequest(null, getCurrentUser(), context, 1);
            }
        });

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageEdit.getText().toString();
                // An empty message is not sent; focus moves to the field instead, and the text is
                // cleared only after a send.
                if (!TextUtils.isEmpty(message)) {
                    UserSession.sendRequest(message, getCurrentUser(),
                            context, 0);
                    hideMeetUserLayout();
                    messageEdit.setText(null);
                } else {
                    messageEdit.requestFocus();
                }
            }
        });

        goToChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameFromChat) {
                    // Calls the parent's back handling directly, skipping this class's override,
                    // so the panel check in hideMeetUserLayout is bypassed.
                    UserDetailsActivity.super.onBackPressed();
                } else {
                    hideMeetUserLayout();
                    ChatActivity.start(UserDetailsActivity.this,
                            getCurrentUser(), false);
                }
            }
        });

        phrasesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String phrase = phrasesSpinner.getSelectedItem().toString();
                // The hint entry maps to an empty message; any other phrase replaces whatever was
                // typed.
                messageEdit.setText(phrase.equals(dontUseHint) ? "" : phrase);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addSmileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the grid: a visible grid slides out, a hidden one slides in from the
                // right.
                if(smilesGridLayout.getVisibility() == View.VISIBLE) {
                    hideSmiles();
                } else {
                    Animation a = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.activity_start_enter_right_side);
                    smilesGridLayout.startAnimation(a);
                    smilesGridLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        closeSmilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSmiles();
            }
        });

        SmileEditText.bindSmilePicker(smilesGrid, messageEdit, context);

        // The close view hides the panel the same way the back key does.
        getCloseView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMeetUserLayout();
            }
        });
    }

    private void openProfile(View view) {
        ProfileOpener.show(getSupportFragmentManager(), getCurrentUser(), false);
    }

    /**
     * Scheduled two seconds after each successful request result in onEvent.
     */
    private void showAd() {
        Ads.showUserRequestInterstitial(this);
    }

    /**
     * Loads the current user's photo into the round image in the meet panel; it runs on create and
     * on each page change.
     */
    private void loadPhoto() {
        Picasso
                .with(getApplicationContext())
                .load(getCurrentUser().getPhotoUrl())
                .transform(circleTransformation)
                .into(meetUserImage);
    }

    /**
     * Only resets the panel contents; the panel's own visibility is left to the caller.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        notAppUserWarning.setVisibility(View.GONE);
        sendMessageButton.setVisibility(View.GONE);
        orLayout.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        sendMessageLayout.setVisibility(View.GONE);
        goToChatButton.setVisibility(View.GONE);
        addSmilesLayout.setVisibility(View.GONE);
    }

    /**
     * Wraps the single user in a one-item list at index 0. Because the list has one item, onCreate
     * then also clears that user from the new income requests.
     */
    public static void startForUser(final Activity activity, User user,
                                    boolean cameFromChat, boolean decreaseIncomeRequestsAdDelay) {
        ArrayList<User> users = new ArrayList<>();
        users.add(user);
        Intent intent = newIntentForUsers(users, 0, cameFromChat, activity,
                decreaseIncomeRequestsAdDelay);
        activity.startActivity(intent);
        NavigationViewActivity.applyStartTransition(activity);
    }

    /**
     * startActivity returns before the new activity is created, so the App list is cleared and
     * refilled with user.copy() of each entry before onCreate reads it.
     */
    public static void startForUsers(final Activity activity, ArrayList<User> users,
                                     int position, boolean cameFromChat) {
        Intent intent = newIntentForStaticUsers(position, cameFromChat, activity);
        activity.startActivity(intent);
        App app = App.getApp(activity);
        app.getUsers().clear();
        for(User user : users) {
            app.getUsers().add(user.copy());
        }
        NavigationViewActivity.applyStartTransition(activity);
    }

    /**
     * Relies on users and the pager pages sharing indexes.
     */
    public User getCurrentUser() {
        return users.get(viewPager.getCurrentItem());
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * With 3 users on page 1, the pager moves to page 2; on page 2, 2 < 2 fails, so a
     * ScrollToLastEvent is posted and the activity goes back.
     */
    public void showNextUser() {
        int page = viewPager.getCurrentItem();
        if (page < pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(++page);
        } else {
            EventBus.getDefault().post(new SearchListFragment.ScrollToLastEvent());
            onBackPressed();
        }
    }

    /**
     * Does nothing on the first page.
     */
    public void showPreviousUser() {
        int page = viewPager.getCurrentItem();
        if (page > 0) {
            viewPager.setCurrentItem(--page);
        }
    }

    public void updateUserInfo() {
        User user = users.get(viewPager.getCurrentItem());
        setTitleText(user.getFullName());
        onlineTextView.setVisibility(View.VISIBLE);
        if (user.isOnline()) {
            onlineTextView.setText(getString(R.string.online));
        } else if(user.getLastSeen() > 0) {
            // Last-seen is taken as seconds and multiplied by 1000 for Date; the long literal
            // keeps the product in long arithmetic even if the getter returns an int.
            onlineTextView.setText(TimeAgo.formatLastSeen(
                    new Date(user.getLastSeen() * 1000L), getApplicationContext(),
                    user.isFemale()));
        } else {
            onlineTextView.setVisibility(View.GONE);
        }

        // The phrases adapter is built only once, from the gender of the first user with a known
        // gender that reaches this method; later pages keep that list. A user with neither gender
        // hides the spinner.
        if(user.isMale() || user.isFemale()) {
            if(phrasesSpinner.getAdapter() == null) {
                ArrayList<String> phrasesList = new ArrayList<>(Arrays.asList(
                        getResources().getStringArray(user.isFemale() ? R.array.phrases_for_woman
                                : R.array.phrases_for_man)));
                // Inserted at index 0 so the hint is the default selection.
                phrasesList.add(0, dontUseHint);
                ArrayAdapter arrayAdapter = new ArrayAdapter(getApplicationContext(),
                        R.layout.spinner_background, phrasesList);
                arrayAdapter.setDropDownViewResource(
                        R.layout.spinner_drop_down_item);
                phrasesSpinner.setAdapter(arrayAdapter);
            }
        } else {
            phrasesSpinner.setVisibility(View.GONE);
        }
        User currentUser = UserSession.getCurrentUser(getApplicationContext());
        // The meet button is hidden when the page shows the logged-in user, compared by getVkId.
        meetUserFab.setVisibility(currentUser.getVkId().equals(user.getVkId())
                ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open meet panel; a later one leaves.
        if(!hideMeetUserLayout()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_details_activity);

        Intent intent = getIntent();
        // The is_static_users flag chooses the App's shared list over the serialized one.
        if(intent.getBooleanExtra("is_static_users", false)) {
            users = App.getApp(this).getUsers();
        } else {
            users = (ArrayList) intent.getSerializableExtra("USERS_ARG");
        }
        // Finishes and returns before any view lookup, so the code below can assume at least one
        // user.
        if(users == null || users.size() == 0) {
            finish();
            return;
        }
        cameFromChat = intent.getBooleanExtra("CAME_FROM_CHAT", false);

        handleAdDelay(intent);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        meetUserLayout = findViewById(R.id.meet_user_layout);
        likeButton = findViewById(R.id.like_iv);
        orLayout = findViewById(R.id.or_layout);
        sendMessageLayout = findViewById(R.id.send_message_layout);
        addSmilesLayout = findViewById(R.id.add_smiles_layout);
        addSmileButton = findViewById(R.id.add_smile_bt);
        smilesGridLayout = findViewById(R.id.smiles_grid_view_layout);
        smilesGrid = (GridView) findViewById(R.id.smiles_gv);
        smilesGrid.setAdapter(new SmileEditText.SmileAdapter(getApplicationContext()));
        closeSmilesButton = findViewById(R.id.close_smiles_layout_bt);
        sendMessageButton = findViewById(R.id.send_message_bt);
        goToChatButton = findViewById(R.id.go_to_chat_bt);
        progressBar = findViewById(R.id.progress_bar);
        meetUserImage = (ImageView) findViewById(R.id.meet_user_iv);
        messageEdit = (SmileEditText) findViewById(R.id.message_et);
        notAppUserWarning = findViewById(R.id.not_app_user_warning_tv);
        meetUserFab = findViewById(R.id.meet_user_fab);
        doneView = (DoneView) findViewById(R.id.done_view);
        phrasesSpinner = (Spinner) findViewById(R.id.meet_phrases_sp);

        pagerAdapter = new UserDetailsPagerAdapter(getSupportFragmentManager(), users);
        viewPager.setAdapter(pagerAdapter);
        // Opens on the requested user, or the first one when no index was passed.
        viewPager.setCurrentItem(getIntent().getIntExtra("SELECTED_USER_ARG", 0));
        viewPager.setPageTransformer(false, new UserPageTransformer());

        showLabel();
        showMoreView();

        getMoreView().setOnClickListener((view) -> this.openProfile(view));

        updateUserInfo();
        setupListeners();
        loadPhoto();
        // A single-user screen removes that user's id from the new income requests and posts the
        // value Prefs returns in an IncomeRequestsChangedEvent.
        if(users != null && users.size() == 1) {
            EventBus.getDefault().post(new NavigationViewActivity.IncomeRequestsChangedEvent(
                    Prefs.removeNewIncomeRequest(getCurrentUser().getVkId(),
                            getApplicationContext())));
        }
        // An interstitial is also attempted on opening, besides each page change.
        Ads.showInterstitial(UserDetailsActivity.this, adsManager);
        UserSession.getUserDetailsBannerInterval();
    }

    /**
     * Has no thread mode, so EventBus runs it on the thread that posted the result, unlike
     * onEventMainThread.
     */
    @Subscribe
    public void onEvent(final UserSession.UserRequestResult result) {
        final Context context = getApplicationContext();
        if(result.hasError()) {
            Toasts.showError(context, result.getErrorMessage());
            return;
        }
        // The user is whoever is on the current page when the result arrives, not
        // result.getUser(), which is only forwarded in the update events.
        final User user = getCurrentUser();
        final int requestSourceType = result.getRequestSourceType();

        // The ad is scheduled for every non-error result, whatever its code.
        MainThreadHelper.runAfterDelay(2000L, () -> showAd());

        // Codes 0 to 3 play the done animation. Code 0 posts update type 0, codes 1 to 3 post type
        // 1, code 4 posts type 2 with a match dialog, and code 5 only shows a toast. Any other
        // code does nothing here.
        switch (result.getResult()) {
            case 0:
                doneView.playFadeAnimation();
                EventBus.getDefault().post(new RequestListFragment.FragmentUpdateEvent(
                        requestSourceType, 0, result.getUser()));
                break;
            case 1:
            case 2:
                doneView.playFadeAnimation();
                EventBus.getDefault().post(new RequestListFragment.FragmentUpdateEvent(
                        requestSourceType, 1, result.getUser()));
                break;
            case 3:
                doneView.playFadeAnimation();
                EventBus.getDefault().post(new RequestListFragment.FragmentUpdateEvent(
                        requestSourceType, 1, result.getUser()));
                // Code 3 also sends the like smile: as a private message when allowed, otherwise
                // as the text of a friend request. The id and smile are read here, before the
                // background task runs.
                final String vkId = user.getVkId();
                final String likeSmile = SmileEditText.getLikeSmile();
                if(user.canWritePrivateMessage()) {
                    AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
                        @Override
                        public void run() {
                            VkApi.sendMessage(likeSmile, vkId, context, null);
                        }
                    });
                } else if (user.canSendFriendRequest()) {
                    AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
                        @Override
                        public void run() throws IOException {
                            VkApi.addFriend(context, vkId, likeSmile);
                        }
                    });
                }
                break;
            case 4:
                EventBus.getDefault().post(new RequestListFragment.FragmentUpdateEvent(
                        requestSourceType, 2, result.getUser()));
                MatchDialog.showForUser(this, user);
                break;
            case 5:
                Toasts.showMessage(context, R.string.already_matched);
                break;
        }
    }

    /**
     * Runs on the main thread because it changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserStateEvent event) {
        Context context = getApplicationContext();
        if(event.hasError()) {
            Toasts.showError(context, event.getErrorMessage());
            return;
        }
        int code = event.code;
        boolean isAppUser = event.appUser;
        User user = getCurrentUser();
        // The app-user flag is stored on the current user before the buttons are chosen.
        if(user != null) {
            user.setAppUser(isAppUser);
        }
        notAppUserWarning.setVisibility(isAppUser ? View.GONE : View.VISIBLE);
        // Codes 1 and 5 offer only the chat button. Code 6 offers a like for app users plus the
        // message controls when the user accepts messages or friend requests. Codes 0 and 7 offer
        // a like for app users plus chat. Other codes show no action.
        switch (code) {
            case 1:
            case 5:
                goToChatButton.setVisibility(View.VISIBLE);
                break;
            case 6:
                if(isAppUser) {
                    likeButton.setVisibility(View.VISIBLE);
                    // The tip is shown only while the RequestUserTip flag is unset.
                    if(!Prefs.getFlag(getApplicationContext(), "RequestUserTip")) {
                        TipDialog.showTip(this, R.string.request_user_tip_title,
                                R.string.request_user_tip_text, "RequestUserTip");
                    }
                }
                if(getCurrentUser().canWritePrivateMessage() ||
                        getCurrentUser().canSendFriendRequest()) {
                    sendMessageLayout.setVisibility(View.VISIBLE);
                    sendMessageButton.setVisibility(View.VISIBLE);
                    addSmilesLayout.setVisibility(View.VISIBLE);
                }
                break;
            case 0:
            case 7:
                if(isAppUser) {
                    likeButton.setVisibility(View.VISIBLE);
                }
                goToChatButton.setVisibility(View.VISIBLE);
                break;
        }

        // The "or" divider appears only when both the like and the message choices are visible.
        if(likeButton.getVisibility() == View.VISIBLE
                && sendMessageLayout.getVisibility() == View.VISIBLE) {
            orLayout.setVisibility(View.VISIBLE);
        }
        // Progress ends here for every code, including those that show no action.
        progressBar.setVisibility(View.GONE);
    }
}
