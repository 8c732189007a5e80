/*
 * Covers sign-in: a seeded VK user reaching the main screen with an auth token, a backend refusal
 * shown as a toast, and the missing Play Services dialog. The refusal test makes the Parse
 * AuthSession schema require a field no session has, using the master key, and deletes that field
 * in a finally block, because later tests in the class share the servers. openSignIn starts from
 * SplashActivity and returns the SignInActivity that start opens.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.rennonix.dating.activities.SignInActivity;
import com.rennonix.dating.activities.SplashActivity;

import app.loader.UserSession;
import app.media.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void seededVkUserSignsInAndLandsOnTheMainScreen() {
        Activity main = TestHost.signIn("100001");

        assertTrue(Prefs.hasAuthToken(main));
        assertEquals("100001", UserSession.getCurrentUser(main).getVkId());
    }

    @Test
    public void backendRefusalIsShownAndTheUserStaysOnSignIn() {
        SignInActivity signIn = openSignIn();
        // The backend refuses to open sessions: a required field no session carries.
        String schema = TestHost.parse("schemas/AuthSession");
        // Adds "approved" as a required String field, so every new AuthSession is rejected.
        TestHost.serverCall("PUT", schema, "{\"fields\":{\"approved\":{\"type\":\"String\",\"required\":true}}}");
        try {
            signIn.findViewById(R.id.sign_in_bt).performClick();
            // Answers the VK login the button started with the seeded token of 100001.
            TestHost.returnVkLogin(signIn, "100001");
            TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            // The "Delete" operation removes the field again even when the steps above fail.
            TestHost.serverCall("PUT", schema, "{\"fields\":{\"approved\":{\"__op\":\"Delete\"}}}");
        }

        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The toast carries the server's validation message as it stands.
        assertEquals("approved is required", message.getText().toString());
        assertFalse(signIn.isFinishing());
        assertNull(shadowOf(signIn.getApplication()).getNextStartedActivity());
        assertFalse(Prefs.hasAuthToken(signIn));
    }

    @Test
    public void withoutPlayServicesTheButtonShowsTheErrorDialog() {
        SignInActivity signIn = openSignIn();
        // Removing the package makes the Play Services check fail before any VK login starts.
        shadowOf(signIn.getPackageManager()).deletePackage("com.google.android.gms");

        signIn.findViewById(R.id.sign_in_bt).performClick();
        // Runs the main looper so that the error dialog fragment is committed and shown.
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) signIn.getSupportFragmentManager()
                .findFragmentByTag("PlayServicesErrorDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertNull("VK login started", shadowOf(signIn.getApplication()).getNextStartedActivity());
    }

    private static SignInActivity openSignIn() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return TestHost.next(SignInActivity.class);
    }
}
