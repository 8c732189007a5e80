/*
 * Each test first signs in a different seeded user, then acts on the session. In the first, the VK
 * profile changes on the server and a new start through SplashActivity has to pick the change up.
 * In the second, the stored token names no session, so the start clears it. The third calls
 * rating, VK group membership, Parse config and requireAuth straight on UserSession. groupCall
 * turns a callback-style group call into a blocking boolean.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.SignInActivity;
import com.rennonix.dating.activities.SplashActivity;
import com.rennonix.dating.loaders.vk_rest_service.IntResponse;

import app.loader.UserSession;
import app.media.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** A signed-in user's start, and the session calls without a screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void signedInStartRefreshesTheUserThroughFetchUserAndOpensMain() throws Exception {
        Activity main = TestHost.signIn("100002");
        // Changes the seeded VK first name with that user's own seeded token, so only a fresh
        // fetch can know it.
        TestHost.serverCall("GET",
                TestHost.vk("account.saveProfileInfo?v=5.120&first_name=Anya&access_token=vk1.a.seed100002"), null);

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestHost.next(MainActivity.class);

        // Both the local session and the AppUser row on Parse carry the name fetched at start.
        assertEquals("Anya", UserSession.getCurrentUser(main).getFirstName());
        assertEquals("Anya", TestHost.appUser("100002").optString("firstName"));
    }

    @Test
    public void unknownAuthTokenSendsTheUserToSignIn() {
        Activity main = TestHost.signIn("100003");
        // A token the Parse Server holds no session for.
        Prefs.saveAuthToken(main, "no-such-session");

        Robolectric.buildActivity(SplashActivity.class).setup();
        TestHost.next(SignInActivity.class);

        // The rejected start drops the token and the cached user.
        assertFalse(Prefs.hasAuthToken(main));
        assertNull(UserSession.getCurrentUser(main));
    }

    @Test
    public void callsWithoutAScreenReachTheServers() throws Exception {
        Activity main = TestHost.signIn("100004");

        // The local answer changes at once, while the AppUser row is written in the background,
        // hence the wait.
        assertTrue(UserSession.shouldAskToRateApp(main));
        UserSession.markAppRated(main);
        assertFalse(UserSession.shouldAskToRateApp(main));
        TestHost.waitFor(() -> TestHost.appUser("100004").optBoolean("ratedApp"));

        // The seeded user is not in the group until joinGroup answers true.
        assertFalse(groupCall(UserSession::checkGroupMember));
        assertTrue(groupCall(UserSession::joinGroup));
        assertTrue(groupCall(UserSession::checkGroupMember));

        assertTrue(UserSession.shouldAskToJoinGroup());
        TestHost.setConfig("shouldAskToJoinVKGroup", false);
        boolean[] done = {false};
        // The callback form tells when the fetched config is in place.
        UserSession.fetchConfigInBackground(() -> done[0] = true);
        TestHost.waitFor(() -> done[0]);
        assertFalse(UserSession.shouldAskToJoinGroup());
        // The value goes back to true on the server, and refreshConfig, which takes no callback,
        // is polled until it picks that up.
        TestHost.setConfig("shouldAskToJoinVKGroup", true);
        UserSession.refreshConfig();
        TestHost.waitFor(UserSession::shouldAskToJoinGroup);

        UserSession.requireAuth();
        // With a stored session requireAuth starts nothing.
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        Prefs.clearSession(main);
        // Once the session is cleared, the same call sends the user to sign-in.
        UserSession.requireAuth();
        TestHost.next(SignInActivity.class);
    }

    /** Runs one of the VK group calls and waits for its answer. */
    private static boolean groupCall(Consumer<UserSession.ResultCallback<IntResponse>> call) {
        // Null means no answer yet; the callback sets either the boolean or the error message.
        AtomicReference<Object> answer = new AtomicReference<>();
        call.accept(new UserSession.ResultCallback<IntResponse>() {
            @Override
            public void onSuccess(IntResponse response) {
                answer.set(response.getBoolValue());
            }

            @Override
            public void onFailure(String errorMessage, int errorCode) {
                answer.set(errorMessage);
            }
        });
        TestHost.waitFor(() -> answer.get() != null);
        // An onFailure answer holds a String, so the cast throws and the test errors instead of
        // reading false.
        return (Boolean) answer.get();
    }
}
