/*
 * Runs a one-to-one chat with the user passed in the arguments: it loads the message history in
 * pages, sends text with an optional picked or captured photo, and shows smiles, a no-connection
 * view and a warning when the peer is not an app user. Loading and sending run elsewhere, and
 * their results come back as events on the default EventBus, which is registered in onCreate and
 * unregistered in onDestroy. The subscriber methods drop events for other chats. The instance is
 * retained, so the adapter, the paging flags and the attachment outlive view recreation, while
 * onCreateView and onActivityCreated bind fresh views to them.
 */
package com.rennonix.dating.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.rennonix.dating.R;
import com.rennonix.dating.activities.NavigationViewActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.views.SmileEditText;

import app.adapters.ChatMessageItem;
import app.adapters.ChatMessageAdapter;
import app.loader.UserSession;
import app.loader.VkApi;
import app.media.MediaAttachment;
import app.media.NetworkUtils;
import app.media.Prefs;
import app.media.Toasts;
import app.media.ViewAnimations;

import dialogs.PhotoSourceDialog;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.util.AsyncExecutor;

public class ChatFragment extends Fragment {

    private ListView listView;
    private GridView smilesGrid;
    private ChatMessageAdapter adapter;
    private View progressBar;
    private View progressFooter;
    private SmileEditText messageInput;
    /**
     * Static, so every instance shares it; it is true between onResume and onPause and is read
     * through isChatVisible.
     */
    private static boolean chatVisible;
    private View addImageButton;
    private View addSmileButton;
    private View smilesLayout;
    private View closeSmilesButton;
    private View sendButton;
    /**
     * Set only when the last page came back full; it also makes loadMessages skip the full-screen
     * progress.
     */
    private boolean hasMoreMessages;
    /**
     * Set by loadMessages and cleared when this user's MessagesLoadedEvent arrives, so
     * loadNextPage cannot start a second request while one is running.
     */
    private boolean loading;
    /**
     * Created once in onActivityCreated and kept across recreation; after that it is only bound to
     * the new preview view.
     */
    private MediaAttachment mediaAttachment;
    private View mediaPreviewLayout;
    private View noInternetLayout;
    private View wifiSettingsButton;
    private View notAppUserLayout;
    private View closeNotAppUserButton;
    private User user;

    private void addMessage(ChatMessageItem message) {
        adapter.addMessage(message);
    }

    /**
     * The bottom padding keeps the last messages clear of the input bar, and also of the
     * not-app-user warning while that is visible and hasWarning is true; for example, a 48 px
     * button and a visible 120 px warning give 120, and with hasWarning false the padding stays
     * 48.
     */
    private void updateListPadding(boolean hasWarning) {
        int padding = addImageButton.getHeight();

        if (notAppUserLayout.getVisibility() == View.VISIBLE && hasWarning) {
            int warningPadding = notAppUserLayout.getHeight();
            padding = Math.max(padding, warningPadding);
        }

        listView.setPadding(0, 0, 0, padding);
    }

    /**
     * The user travels as a Serializable under USER_ARG, which onCreate reads back, and a
     * recreated fragment gets the same arguments.
     */
    public static ChatFragment newInstance(User user) {
        ChatFragment chatFragment = new ChatFragment();

        Bundle args = new Bundle();
        args.putSerializable("USER_ARG", user);
        chatFragment.setArguments(args);

        return chatFragment;
    }

    /**
     * The layout is set to GONE only when the slide-out ends, so it stays visible during the
     * animation, and a tap on the smile button in that time hides it again instead of showing it.
     */
    private void hideSmilesLayout() {
        Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.activity_finish_exit_right_side);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                smilesLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        smilesLayout.startAnimation(animation);
    }

    /**
     * Hides both the list and the no-internet view so the load handler can show only the one that
     * fits the result.
     */
    private void hideContent() {
        listView.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    private void setupListeners() {
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoSourceDialog.showInstance(getActivity());
            }
        });

        addSmileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on visibility: from GONE the layout slides in, and in any other state it
                // slides out.
                if (smilesLayout.getVisibility() == View.GONE) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.activity_start_enter_right_side);
                    smilesLayout.startAnimation(animation);
                    smilesLayout.setVisibility(View.VISIBLE);
                } else {
                    hideSmilesLayout();
                }
            }
        });

        closeSmilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSmilesLayout();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is captured in a final local before the input is cleared, so the
                // background send still gets it.
                final String text = messageInput.getText().toString();

                // A send needs either text or a ready attachment; with neither, the tap only
                // focuses the input.
                boolean isEmptyMessage = TextUtils.isEmpty(text) && !mediaAttachment.isMediaReady();
                if (isEmptyMessage) {
                    messageInput.requestFocus();
                } else {

                    if (mediaAttachment.isMediaReady()) {
                        mediaAttachment.showProgress();
                    }

                    // The application context is captured on the main thread for the background
                    // task.
                    final Context context = getActivity().getApplicationContext();

                    // The attachment flag and the input are reset at once, before the send
                    // finishes; the attachment itself is cleared later in the MessageResult
                    // handler when its path matches.
                    mediaAttachment.setHasMedia(false);
                    messageInput.setText("");

                    // The network call runs off the main thread, and whatever VkApi.sendMessage
                    // returns is posted on the bus.
                    AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
                        @Override
                        public void run() throws Exception {
                            EventBus.getDefault().post(VkApi.sendMessage(text, user.getVkId(), context, mediaAttachment.getMediaPath()));
                        }
                    });
                }
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkUtils.openWifiSettings(getActivity());
            }
        });
    }

    /**
     * A static read of the visibility flag, so callers need no instance.
     */
    public static boolean isChatVisible() {
        return chatVisible;
    }


    /**
     * Any failure to open the picker is shown as an error toast instead of being thrown.
     */
    public void selectPhoto() {
        try {
            mediaAttachment.openPicker();
        } catch (Exception e) {
            Toasts.showError(getContext(), e.getLocalizedMessage());
        }
    }

    /**
     * The full-screen progress replaces the content only on the first load. When paging, the list
     * stays visible and the caller adds a header. The current message count is the offset.
     */
    private void loadMessages() {
        loading = true;
        if (!hasMoreMessages) {
            hideContent();
            progressBar.setVisibility(View.VISIBLE);
        }
        // For example, with 50 messages already in the adapter, the next request starts at 50.
        UserSession.loadChatMessages(getActivity().getApplicationContext(), user, adapter.getCount());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null adapter means this is the first creation; otherwise the retained adapter already
        // holds messages, so the full-screen progress is hidden.
        if (adapter == null) {
            adapter = new ChatMessageAdapter(getActivity(), user, this);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // the footer is attached only while the adapter is being set
        listView.addFooterView(progressFooter);

        listView.setAdapter(adapter);

        listView.removeFooterView(progressFooter);

        smilesGrid.setAdapter(new SmileEditText.SmileAdapter(getActivity().getApplicationContext()));
        SmileEditText.bindSmilePicker(smilesGrid, messageInput, getActivity().getApplicationContext());

        // Listeners are set again on each view creation because the views are new each time.
        setupListeners();

        if (mediaAttachment == null) {
            mediaAttachment = new MediaAttachment(getActivity(), mediaPreviewLayout);
        } else {
            mediaAttachment.bindView(mediaPreviewLayout);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker and camera results are handed to the attachment, which runs the photo flow.
        mediaAttachment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the adapter, the paging flags and the pending attachment alive across
        // configuration changes. That is why adapter and mediaAttachment are reused in
        // onActivityCreated.
        setRetainInstance(true);

        // Registered here and unregistered in onDestroy, so the subscriptions last for the
        // retained instance's whole life.
        EventBus.getDefault().register(this);

        Context applicationContext = getActivity().getApplicationContext();
        user = (User) getArguments().getSerializable("USER_ARG");
        String userVkId = user.getVkId();
        // Records which user's chat is open; onDestroy clears it.
        Prefs.saveCurrentChatUserId(userVkId, applicationContext);
        // Pending entries for this user are removed from three stored lists, and each remaining
        // list is posted so the navigation can update.
        List<String> remainingNewIncomes = Prefs.removeNewIncomeEvent(userVkId, applicationContext);
        EventBus.getDefault().post(new NavigationViewActivity.IncomeEventsChangedEvent(remainingNewIncomes));
        List<String> remainingNewOutcomes = Prefs.removeNewOutcomeEvent(userVkId, applicationContext);
        EventBus.getDefault().post(new NavigationViewActivity.OutcomeEventsChangedEvent(remainingNewOutcomes));
        List<String> remainingNewRequests = Prefs.removeNewIncomeRequest(user.getVkId(), getActivity().getApplicationContext());
        EventBus.getDefault().post(new NavigationViewActivity.IncomeRequestsChangedEvent(remainingNewRequests));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.chat_layout, null);

        listView = (ListView) view.findViewById(R.id.list_view);
        smilesGrid = (GridView) view.findViewById(R.id.smiles_gv);
        progressBar = view.findViewById(R.id.progressBar);
        messageInput = (SmileEditText) view.findViewById(R.id.message_et);
        addImageButton = view.findViewById(R.id.add_image_bt);
        addSmileButton = view.findViewById(R.id.add_smile_bt);
        smilesLayout = view.findViewById(R.id.smile_layout);
        closeSmilesButton = view.findViewById(R.id.close_smiles_layout_bt);
        sendButton = view.findViewById(R.id.send_message_bt);
        mediaPreviewLayout = view.findViewById(R.id.media_preview_layout);
        // The progress row is inflated on its own; it is a list footer during setAdapter and a
        // list header while a page loads.
        progressFooter = inflater.inflate(R.layout.progress_footer, null);
        noInternetLayout = view.findViewById(R.id.no_internet_layout);
        wifiSettingsButton = view.findViewById(R.id.wifi_settings_bt);
        notAppUserLayout = view.findViewById(R.id.not_app_user_layout);

        // Runs on each layout pass of the warning view, so the list padding follows the warning's
        // height as it slides in.
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateListPadding(true);
            }
        };

        notAppUserLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        closeNotAppUserButton = view.findViewById(R.id.close_not_app_user_warning_button);
        closeNotAppUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener is removed first so that later layout passes during the
                    // slide-out do not raise the padding again; the method name differs before API
                    // 16.
                    notAppUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } else {
                    //noinspection deprecation
                    notAppUserLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }
                updateListPadding(false);

                ViewAnimations.slideOutWithCallback(notAppUserLayout, null);
            }
        });

        // The warning slides in only for peers who are not app users.
        if (!user.isAppUser()) {
            ViewAnimations.slideIn(notAppUserLayout);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Pairs with the save of the current chat user in onCreate.
        Prefs.clearCurrentChatUser(getActivity().getApplicationContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MessagesLoadedEvent event) {
        // Each event carries its user, and results for other chats are dropped by comparing VK
        // ids.
        if (!user.getVkId().equals(event.user.getVkId())) {
            return;
        }

        loading = false;
        listView.removeHeaderView(progressFooter);
        progressBar.setVisibility(View.GONE);
        // Everything is hidden first; the branches below then show only what fits the result.
        hideContent();

        if (event.hasError()) {
            if (event.isNoConnectionError()) {
                noInternetLayout.setVisibility(View.VISIBLE);
            } else {
                // Messages already shown stay in view when a later page fails.
                if (!adapter.isEmpty()) listView.setVisibility(View.VISIBLE);
                Toasts.showError(getActivity().getApplicationContext(), event.getErrorMessage());
            }
        } else {
            // Reset on each success and set again only for a full page.
            hasMoreMessages = false;
            List<ChatMessageItem> loadedMessages = event.messages;
            if (loadedMessages != null) {
                listView.setVisibility(View.VISIBLE);

                // Older messages go in front of the ones already shown.
                adapter.prependMessages(loadedMessages);

                // A page of exactly 50 means more may exist: 50 sets the flag, while 30 leaves it
                // false and paging stops.
                if (loadedMessages.size() == 50) {
                    hasMoreMessages = true;
                }

                // Selects the last prepended item so the view stays at the seam between old and
                // new rows; with 50 loaded, that is position 49.
                listView.setSelection(loadedMessages.size() - 1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        chatVisible = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mediaAttachment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        chatVisible = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads only when the adapter is empty, so a retained adapter that already holds messages
        // is not reloaded on restart.
        if (adapter.getCount() == 0) {
            loadMessages();
        }
    }

    public User getUser() {
        return user;
    }

    public void fetchSentMessage(String messageId, String senderVkId, String peerVkId) {
        VkApi.fetchLastMessageAsync(messageId, senderVkId, peerVkId, getActivity().getApplicationContext());
    }

    public void loadNextPage() {
        // Paging needs a full last page and no load in progress; when offline, the call does
        // nothing here.
        if (hasMoreMessages && !loading) {
            boolean online = NetworkUtils.isOnlineWithSnackbar(getActivity().getApplicationContext(), getView());
            if (online) {
                loadMessages();
                // The header goes on after loadMessages, whose hasMoreMessages check keeps the
                // full-screen progress hidden, and the load handler removes it.
                listView.addHeaderView(progressFooter);
            }
        }
    }

    public void makePhoto() {
        mediaAttachment.captureImage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageResult result) {
        // The bus is shared, so sends from another chat are ignored.
        if (!user.getVkId().equals(result.peerId)) {
            return;
        }
        Context applicationContext = getActivity().getApplicationContext();
        // A non-empty error means the send failed, and no message is added.
        if (!TextUtils.isEmpty(result.error)) {
            Toasts.showError(applicationContext, result.error);
        } else {
            String messageId = result.messageId;
            User currentUser = UserSession.getCurrentUser(applicationContext);

            // A null photoPath means a plain message, which is added locally at once.
            if (result.photoPath == null) {
                // The local copy uses the current user's VK id as sender and the device's current
                // time.
                ChatMessageItem sentMessage = new ChatMessageItem(messageId, result.text, currentUser.getVkId(), new Date());
                addMessage(sentMessage);
            }

            // Runs for both text and photo sends, with the current user as sender and this chat's
            // user as peer.
            fetchSentMessage(messageId, currentUser.getVkId(), user.getVkId());

            // The attachment is cleared only if it still holds the photo just sent, so a photo
            // picked after sending stays.
            if (result.photoPath != null && result.photoPath.equals(mediaAttachment.getMediaPath())) {
                mediaAttachment.clear();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendMessageEvent event) {
        if (event.hasError()) {
            Toasts.showError(getActivity().getApplicationContext(), event.getErrorMessage());
        } else {
            // Added when this chat's user is either the peer or the sender, so messages in both
            // directions appear.
            if (user.getVkId().equals(event.peerVkId) || user.getVkId().equals(event.senderVkId)) {
                addMessage(event.message);
            }
        }
    }

    /**
     * Carries a message with its sender and peer; the one-argument form only passes text to the
     * base class's setMessage.
     */
    public static class SendMessageEvent extends UserSession.BaseResult {
        private ChatMessageItem message;
        private String peerVkId;
        private String senderVkId;

        public SendMessageEvent(ChatMessageItem message, String senderVkId, String peerVkId) {
            this.message = message;
            this.peerVkId = peerVkId;
            this.senderVkId = senderVkId;
        }

        public SendMessageEvent(String message) {
            setMessage(message);
        }
    }

    /**
     * Each constructor sets user, which the handler uses to drop results for other chats; the
     * error forms pass their argument to the base class.
     */
    public static class MessagesLoadedEvent extends UserSession.BaseResult {
        private User user;
        private List<ChatMessageItem> messages;

        public MessagesLoadedEvent(List<ChatMessageItem> messages, User user) {
            this.messages = messages;
            this.user = user;
        }

        public MessagesLoadedEvent(String error, User user) {
            setMessage(error);
            this.user = user;
        }

        public MessagesLoadedEvent(Exception e, User user) {
            setException(e);
            this.user = user;
        }
    }

    /**
     * The result of one send: text and photoPath come from the constructor, while peerId,
     * messageId and error are set afterwards; a null photoPath marks a text-only send.
     */
    public static class MessageResult {
        private String error;
        private String messageId;

        private String text;
        private String peerId;
        private String photoPath;

        public MessageResult(String text, String photoPath) {
            this.text = text;
            this.photoPath = photoPath;
        }

        public String getError() {
            return error;
        }

        public String getText() {
            return text;
        }

        public String getMessageId() {
            return messageId;
        }

        public void setError(String errorMessage) {
            this.error = errorMessage;
        }

        public void setPeerId(String peerId) {
            this.peerId = peerId;
        }

        /**
         * Stored as a decimal string, so setMessageId(7) gives "7".
         */
        public void setMessageId(int messageId) {
            this.messageId = String.valueOf(messageId);
        }
    }
}
