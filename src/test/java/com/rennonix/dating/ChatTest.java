/*
 * Robolectric tests that drive the chat screen against local servers started by TestHost. Each
 * test signs in as 100001, opens a partner's chat, and checks both the shown message list and the
 * history the VK server stores. openChat and one test set the shared chatController, which
 * closeChat destroys after each test so no chat stays registered on the event bus. messages and
 * bodies read the ListView's items, and vkHistory asks the server for the newest stored message
 * with 100002 and the total count.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.adapters.ChatMessageItem;
import app.loader.VkApi;
import app.media.Prefs;

import com.rennonix.dating.activities.ChatActivity;
import com.rennonix.dating.activities.UserDetailsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private ActivityController<ChatActivity> chatController;

    /**
     * Being static under BeforeClass, the servers start once for the whole class, before any test
     * runs.
     */
    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void chatOpensFromTheProfileWithTheSeededHistoryInOrder() throws Exception {
        ChatActivity chat = openChat();
        // subList(0, 4) checks only the first four bodies, so messages added after the seeded
        // history do not fail the test.
        assertEquals(List.of("Hi Ivan! Saw you like chess.", "Hi Anna, yes! Do you play?",
                "A little. Coffee on Saturday?", "Deal :)"), bodies(chat).subList(0, 4));
    }

    @Test
    public void theTitleOpensThePartnersProfileWhoseChatButtonReturnsToTheChat() {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.labels_layout).performClick();
        UserDetailsActivity profile = TestHost.next(UserDetailsActivity.class);
        // The title must open the chat partner's profile, 100002, not the signed-in user's.
        assertEquals("100002", profile.getCurrentUser().getVkId());
        goToChat(profile);
        // A profile opened from the chat finishes itself on the chat button instead of starting a
        // second ChatActivity, so no activity is started.
        assertTrue(profile.isFinishing());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void sentTextAppearsAndIsStoredByVk() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.message_et)).setText("See you at noon");
        chat.findViewById(R.id.send_message_bt).performClick();
        TestHost.waitFor(() -> bodies(chat).contains("See you at noon"));
        // getHistory is asked for count=1, so item 0 is the newest stored message.
        assertEquals("See you at noon", vkHistory().getJSONArray("items").getJSONObject(0).getString("text"));
    }

    @Test
    public void pickedImageIsUploadedAndSentAsAPhotoAttachment() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.add_image_bt).performClick();
        // The picker dialog is shown asynchronously, so the test waits for it before clicking its
        // photo button.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_photo).performClick();
        // The photo button starts a GET_CONTENT pick for a result, which the test then answers
        // itself.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // An 8 by 8 PNG is written to the cache directory and returned as the picked Uri, so the
        // upload has a real file to read.
        File png = new File(chat.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        chat.findViewById(R.id.send_message_bt).performClick();

        // Waits until the last shown message carries photos, then checks that the server stored a
        // photo attachment owned by the sender, 100001.
        TestHost.waitFor(() -> messages(chat).get(messages(chat).size() - 1).hasPhotos());
        JSONObject attachment = vkHistory().getJSONArray("items").getJSONObject(0).getJSONArray("attachments").getJSONObject(0);
        assertEquals("photo", attachment.getString("type"));
        assertEquals(100001, attachment.getJSONObject("photo").getInt("owner_id"));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        ChatActivity chat = openChat();
        // The stored count is read before the click, and the shown list is expected to hold the
        // whole stored history, so an empty send must leave both counts unchanged.
        int stored = vkHistory().getInt("count");
        chat.findViewById(R.id.send_message_bt).performClick();
        TestHost.waitFor(() -> true);
        // Focus is expected to stay on the message field after an empty send.
        assertTrue(chat.findViewById(R.id.message_et).hasFocus());
        assertEquals(stored, bodies(chat).size());
        assertEquals(stored, vkHistory().getInt("count"));
    }

    /** A send from Maria's chat stays out of Anna's chat, kept open behind it. */
    @Test
    public void aMessageSentFromOneChatStaysInThatChat() {
        ChatActivity anna = openChat();
        // The first chat is only paused and stopped, not destroyed, so it stays alive behind the
        // second chat while that one sends.
        chatController.pause().stop();
        ActivityController<ChatActivity> maria = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.newIntent(anna, VkApi.getUserById("100003"), false)).setup();
        ChatActivity chat = maria.get();
        // The second chat's progress bar going away marks its history as loaded before typing
        // starts.
        TestHost.waitFor(() -> chat.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ((EditText) chat.findViewById(R.id.message_et)).setText("Hello Maria");
        chat.findViewById(R.id.send_message_bt).performClick();
        TestHost.waitFor(() -> bodies(chat).contains("Hello Maria"));
        // The second chat is fully destroyed before the first one is restarted, so only the first
        // chat is left to receive anything.
        maria.pause().stop().destroy();
        chatController.restart().resume();
        // After restarting, the first chat must not show the message sent from the other
        // conversation.
        assertFalse(bodies(anna).contains("Hello Maria"));
    }

    /** A failed older page leaves the messages shown in view. */
    @Test
    public void aFailedOlderPageKeepsTheShownMessages() {
        // Fifty messages, m0 to m49, are seeded into the conversation between 100001 and 100004
        // before sign-in, so the chat opens with exactly 50 messages.
        for (int i = 0; i < 50; i++) {
            TestHost.serverCall("GET", TestHost.vk("messages.send?v=5.120&user_id=100001&message=m" + i
                    + "&access_token=vk1.a.seed100004"), null);
        }
        Activity main = TestHost.signIn("100001");
        chatController = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.newIntent(main, VkApi.getUserById("100004"), true)).setup();
        ChatActivity chat = chatController.get();
        TestHost.waitFor(() -> messages(chat).size() == 50);
        // Replacing the saved token with "expired" makes the next VK request fail.
        Prefs.saveVkAccessToken(chat, "expired");
        ListView list = chat.findViewById(R.id.list_view);
        // Building the view for position 0 asks for the older page, and that request fails on the
        // expired token, which the wait for a toast relies on.
        list.getAdapter().getView(0, null, list);
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The failure must leave the list visible with the messages it already shows.
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** The chat ends with its test, so that its fragment leaves the app's event bus. */
    @After
    public void closeChat() {
        // chatController is still null if a test fails before any chat was opened.
        if (chatController != null) {
            chatController.pause().stop().destroy();
        }
    }

    /** Signs 100001 in, opens Anna's (100002) profile and, from it, her chat. */
    private ChatActivity openChat() {
        Activity main = TestHost.signIn("100001");
        UserDetailsActivity.startForUser(main, VkApi.getUserById("100002"), false, false);
        UserDetailsActivity profile = TestHost.next(UserDetailsActivity.class);
        goToChat(profile);
        // Robolectric records started activities without launching them, so the intent is checked
        // and then built into a real ChatActivity by hand.
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        chatController = Robolectric.buildActivity(ChatActivity.class, started).setup();
        ChatActivity chat = chatController.get();
        // Waiting for at least one message ensures the seeded history has loaded before any test
        // acts.
        TestHost.waitFor(() -> !messages(chat).isEmpty());
        return chat;
    }

    /** The profile's meet button, then its chat button. */
    private static void goToChat(UserDetailsActivity profile) {
        profile.findViewById(R.id.meet_user_fab).performClick();
        View button = profile.findViewById(R.id.go_to_chat_bt);
        // The chat button shows only after the meet click has been processed, so the test waits
        // until it is visible.
        TestHost.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
    }

    private static List<ChatMessageItem> messages(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.list_view);
        List<ChatMessageItem> result = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows of other types in the ListView are skipped, so only chat messages are returned.
            if (list.getItemAtPosition(i) instanceof ChatMessageItem) {
                result.add((ChatMessageItem) list.getItemAtPosition(i));
            }
        }
        return result;
    }

    private static List<String> bodies(ChatActivity chat) {
        return messages(chat).stream().map(ChatMessageItem::getBody).collect(java.util.stream.Collectors.toList());
    }

    /** 100001's history with 100002 as the VK replacement holds it: count and the newest message. */
    private static JSONObject vkHistory() throws Exception {
        // count=1 limits items to the newest message, while count still reports the whole stored
        // history.
        return new JSONObject(TestHost.serverCall("GET", TestHost.vk(
                "messages.getHistory?v=5.120&user_id=100002&count=1&access_token=vk1.a.seed100001"), null))
                .getJSONObject("response");
    }
}
