package com.rennonix.dating;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.media.Prefs;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.activities.ChatActivity;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.services.FcmListenerService;
import com.rennonix.dating.services.PushHandlerService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    /** Signs in, answers the new session's VK group ask, and takes no services the sign-in started for pushes'. */
    private MainActivity signIn() {
        return signIn("100001");
    }

    private MainActivity signIn(String vkId) {
        MainActivity main = (MainActivity) TestHost.signIn(vkId);
        TestHost.ask(main, R.string.join_vk_group_message).findViewById(R.id.cancel_bt).performClick();
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started are not the pushes'
        }
        return main;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void likePushNotifiesWithTheProfileAndMarksTheNewRequest() {
        MainActivity main = signIn();
        // Income requests start locked: a purchase of their unlock, granted by the store, opens them.
        TestHost.grant(main, "unlock_income_requests");
        Notification n = parsePush("{\"type\":\"like\",\"senderVkId\":\"100003\",\"requestSourceType\":0}");
        assertEquals("Maria Ivanova", n.extras.getString(Notification.EXTRA_TITLE));
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UserDetailsActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("100003", ((List<User>) target.getSerializableExtra("USERS_ARG")).get(0).getVkId());
        assertTrue(Prefs.getNewIncomeRequests(app).contains("100003"));
    }

    /** The pushed request also brings the rate ask; a user who does not like the app is not asked again. */
    @Test
    public void likePushWhileIncomeRequestsAreLockedNamesOnlyTheFirstNameAndOpensTheMainScreen() {
        signIn("100005"); // a user who has bought no unlock in the other tests
        Notification n = parsePush("{\"type\":\"like\",\"senderVkId\":\"100003\",\"requestSourceType\":0}");
        assertEquals("Maria", n.extras.getString(Notification.EXTRA_TITLE));
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, target).setup().get();
        TestHost.ask(main, R.string.do_you_like_app).findViewById(R.id.cancel_bt).performClick();
        // A dismissed ask would come back on the sixth screen after it.
        for (int i = 0; i < 6; i++) {
            MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestHost.waitFor(() -> true);
            assertNull(TestHost.askShown(next, R.string.do_you_like_app));
        }
    }

    /** Its chat asks to rate the app; rating opens the store page and marks the user on the backend. */
    @Test
    public void msgPushShowsTheLastMessageText() throws Exception {
        TestHost.grant(signIn(), "unlock_income_requests");
        // Anna writes through VK, and VK pushes the message id to the phone.
        JSONObject sent = vk("messages.send", "vk1.a.seed100002", "user_id=100001&random_id=7&message=Are+you+free+tonight%3F");
        JSONObject context = new JSONObject().put("sender_id", 100002).put("msg_id", sent.getInt("response"));
        FcmListenerService fcm = Robolectric.setupService(FcmListenerService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("type", "msg").addData("context", context.toString()).build());

        Notification n = handledPush();
        assertEquals("Are you free tonight?", n.extras.getString(Notification.EXTRA_TEXT));
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), target.getComponent().getClassName());

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, target).setup().get();
        TestHost.ask(chat, R.string.do_you_like_app).findViewById(R.id.accept_bt).performClick();
        TestHost.ask(chat, R.string.rate_app_message).findViewById(R.id.accept_bt).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(chat).getNextStartedActivity().getDataString());
        TestHost.waitFor(() -> TestHost.appUser("100001").optBoolean("ratedApp"));
    }

    @Test
    public void alertPushWithAUrlTargetsTheUrl() {
        signIn();
        Notification n = parsePush("{\"alert\":\"New version\",\"url\":\"https://example.org/news\"}");
        assertEquals("New version", n.extras.getString(Notification.EXTRA_TEXT));
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(Uri.parse("https://example.org/news"), target.getData());
    }

    /** FCM's token for the phone goes to the installation, and 3 s after sign-in to VK. */
    @Test
    public void signInRegistersThePhoneForPushes() throws Exception {
        signIn();
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String query = "device_id=" + deviceId;
        assertTrue(vk("account.getPushSettings", "vk1.a.seed100001", query).has("error"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestHost.waitFor(() -> vk("account.getPushSettings", "vk1.a.seed100001", query).has("response"));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        TestHost.waitFor(() -> installationsWithToken(token) == 1);
    }

    /** Parse's push router broadcasts a push to the app's push receiver. */
    private Notification parsePush(String json) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", json));
        return handledPush();
    }

    /** Runs the service that the receiver started, as the system does, and returns its notification. */
    private Notification handledPush() {
        Intent[] started = new Intent[1];
        TestHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(PushHandlerService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(PushHandlerService.class, started[0]).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Parse installations holding the token, counted with the master key. */
    private static int installationsWithToken(String token) {
        try {
            String where = URLEncoder.encode("{\"deviceToken\":\"" + token + "\"}", UTF_8);
            return new JSONObject(TestHost.serverCall("GET", TestHost.parse("installations?count=1&limit=0&where=" + where), null))
                    .getInt("count");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject vk(String method, String token, String query) {
        try {
            return new JSONObject(TestHost.serverCall("GET",
                    TestHost.vk(method + "?v=5.120&access_token=" + token + "&" + query), null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
