/*
 * Robolectric tests of the profile page, status change, hiding the account and logging out, each
 * for one seeded VK id. Each test checks the UI and also what the VK and Parse test servers hold
 * afterwards. The helpers open the profile page, read text views and fetch server JSON. json turns
 * JSONException into IllegalStateException, so the waitFor lambdas need no checked exceptions.
 */
package com.rennonix.dating;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.parse.ParseInstallation;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.SignInActivity;
import com.rennonix.dating.adapters.NavigationAdapter.NavigationItem;

import app.adapters.ProfilePagerAdapter;
import app.loader.UserSession;
import app.media.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void ownProfilePageShowsTheSeededProfileAndPhotos() {
        // openProfile returns only after the location row is visible, so these fields are already
        // filled; own profile must show at least three photos and the status-change row.
        View profile = openProfile("100001").getView();
        assertEquals("Yandex", text(profile, R.id.occupation_tv));
        assertEquals("hiking, chess", text(profile, R.id.interests_tv));
        assertTrue(text(profile, R.id.country_city_tv).contains("Moscow"));
        ViewPager photos = profile.findViewById(R.id.photos_view_pager);
        assertTrue(photos.getAdapter().getCount() >= 3);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.change_status_layout).getVisibility());
    }

    @Test
    public void statusChangeReachesVkAndTheBackend() throws Exception {
        openProfile("100003").getView().findViewById(R.id.change_status_bt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 6 (id 6) is picked from the status list, and both VK's relation field and the
        // backend user's relation must then read 6.
        dialog.getListView().performItemClick(null, 6, 6);

        TestHost.waitFor(() -> vkUser("100003").optInt("relation") == 6);
        TestHost.waitFor(() -> TestHost.appUser("100003").optInt("relation") == 6);
    }

    @Test
    public void hidingTheAccountReachesVkAndTheBackendAndTheCheckboxFollows() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn("100004");
        CheckBox hide = main.findViewById(R.id.hide_my_account_cb);
        hide.performClick();
        // The box shows the new state only once VK has saved the profile (VkApi.StatusEvent).
        assertFalse(hide.isChecked());
        TestHost.waitFor(hide::isChecked);
        // The backend's hidden flag is awaited first; then the local session user must agree.
        TestHost.waitFor(() -> TestHost.appUser("100004").optBoolean("hidden"));
        assertTrue(UserSession.getCurrentUser(main).isHidden());
    }

    @Test
    public void logOutReturnsToSignInWithNothingOfTheSessionLeft() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn("100005");
        // The installation id is read before logout, so the same installation can still be looked
        // up once the session is gone.
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        String userId = TestHost.appUser("100005").optString("objectId");
        // The null check stops the lookup from throwing while the installation has no user yet;
        // the wait ends when its user pointer carries this user's objectId.
        TestHost.waitFor(() -> userId.equals(installation(installationId).optJSONObject("user") == null ? null
                : installation(installationId).optJSONObject("user").optString("objectId")));
        // 3 s after sign-in the app registers the phone's FCM token with VK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // VK answers with "response" only once the device is registered, which proves the delayed
        // registration ran.
        TestHost.waitFor(() -> pushSettings(main, "100005").has("response"));

        ListView drawer = main.findViewById(R.id.navigation_lv);
        drawer.performItemClick(null, NavigationItem.EXIT.ordinal(), 0);
        // "No" to hiding the account instead logs out.
        TestHost.ask(main, R.string.hide_my_account_confirmation).findViewById(R.id.cancel_bt).performClick();
        // Logging out must lead to SignInActivity, which is then used as the context for the Prefs
        // and session checks.
        SignInActivity signIn = TestHost.next(SignInActivity.class);

        // Nothing of the session is kept on the phone: no auth token, no VK token and no current
        // user.
        assertFalse(Prefs.hasAuthToken(signIn));
        assertNull(Prefs.getVkAccessToken(signIn));
        assertNull(UserSession.getCurrentUser(signIn));
        // On the servers, VK now answers this device's push settings with an error, and the Parse
        // installation no longer has a user field.
        TestHost.waitFor(() -> pushSettings(main, "100005").has("error"));
        TestHost.waitFor(() -> !installation(installationId).has("user"));
    }

    @Test
    public void aHiddenAccountShowsCheckedAndExitLogsOutWithoutAsking() {
        // User 100014 starts hidden, so the box is checked from the start and Exit must go
        // straight to sign-in without the hide ask.
        MainActivity main = (MainActivity) TestHost.signIn("100014");
        assertTrue(((CheckBox) main.findViewById(R.id.hide_my_account_cb)).isChecked());
        ((ListView) main.findViewById(R.id.navigation_lv)).performItemClick(null, NavigationItem.EXIT.ordinal(), 0);
        TestHost.next(SignInActivity.class);
        assertNull(TestHost.askShown(main, R.string.hide_my_account_confirmation));
        assertFalse(Prefs.hasAuthToken(main));
    }

    /**
     * Signs in, moves the main pager to page 2, and waits until the profile fragment has a view
     * with its location row visible, which marks the profile as loaded.
     */
    private static Fragment openProfile(String vkId) {
        MainActivity main = (MainActivity) TestHost.signIn(vkId);
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        pager.setCurrentItem(2);
        Fragment profile = ((ProfilePagerAdapter) pager.getAdapter()).getFragment(2);
        TestHost.waitFor(() -> profile.getView() != null
                && profile.getView().findViewById(R.id.country_city_layout).getVisibility() == View.VISIBLE);
        return profile;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * users.get is asked for the relation field with this user's seed token, and the first element
     * of the response array is returned.
     */
    private static JSONObject vkUser(String vkId) {
        return json(TestHost.vk("users.get?fields=relation&access_token=vk1.a.seed" + vkId))
                .optJSONArray("response").optJSONObject(0);
    }

    private static JSONObject installation(String installationId) {
        // The where filter is JSON, URL-encoded as UTF-8; the first matching installation is
        // returned.
        String where = URLEncoder.encode("{\"installationId\":\"" + installationId + "\"}", UTF_8);
        return json(TestHost.parse("installations?where=" + where)).optJSONArray("results").optJSONObject(0);
    }

    /** VK's push settings of the phone's device for the user: a response while it is registered, else an error. */
    private static JSONObject pushSettings(Context context, String vkId) {
        // This is the ANDROID_ID that HostApp writes at startup, so the query names the same
        // device the app registered.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return json(TestHost.vk("account.getPushSettings?v=5.120&access_token=vk1.a.seed" + vkId + "&device_id=" + deviceId));
    }

    private static JSONObject json(String url) {
        try {
            // JSONException is rethrown unchecked, so callers and waitFor lambdas can use this
            // helper without a throws clause.
            return new JSONObject(TestHost.serverCall("GET", url, null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
