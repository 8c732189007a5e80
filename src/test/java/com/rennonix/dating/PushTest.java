package com.rennonix.dating;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.media.Prefs;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    private void signIn() {
        TestHost.signIn("100001");
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started are not the pushes'
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void likePushNotifiesWithTheProfileAndMarksTheNewRequest() {
        signIn();
        Notification n = parsePush("{\"type\":\"like\",\"senderVkId\":\"100003\",\"requestSourceType\":0}");
        assertEquals("Maria Ivanova", n.extras.getString(Notification.EXTRA_TITLE));
        Intent target = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UserDetailsActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("100003", ((List<User>) target.getSerializableExtra("USERS_ARG")).get(0).getVkId());
        assertTrue(Prefs.getNewIncomeRequests(app).contains("100003"));
    }

    @Test
    public void likePushWhileIncomeRequestsAreLockedNamesOnlyTheFirstNameAndOpensTheMainScreen() {
        TestHost.setConfig("incomeRequestsLocked", true);
        try {
            signIn();
            Notification n = parsePush("{\"type\":\"like\",\"senderVkId\":\"100003\",\"requestSourceType\":0}");
            assertEquals("Maria", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            TestHost.setConfig("incomeRequestsLocked", false);
        }
    }

    @Test
    public void msgPushShowsTheLastMessageText() throws Exception {
        signIn();
        // Anna writes through VK, and VK pushes the message id to the phone.
        JSONObject sent = vk("messages.send", "vk1.a.seed100002", "user_id=100001&random_id=7&message=Are+you+free+tonight%3F");
        JSONObject context = new JSONObject().put("sender_id", 100002).put("msg_id", sent.getInt("response"));
        FcmListenerService fcm = Robolectric.setupService(FcmListenerService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("type", "msg").addData("context", context.toString()).build());

        Notification n = handledPush();
        assertEquals("Are you free tonight?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ChatActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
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

    @Test
    public void newTokenIsRegisteredWithVk() throws Exception {
        signIn();
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String query = "device_id=" + deviceId;
        assertTrue(vk("account.getPushSettings", "vk1.a.seed100001", query).has("error"));

        Robolectric.setupService(FcmListenerService.class).onNewToken("fcm-token-2");

        TestHost.waitFor(() -> vk("account.getPushSettings", "vk1.a.seed100001", query).has("response"));
        TestHost.waitFor(() -> installationsWithToken("fcm-token-2") == 1);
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
