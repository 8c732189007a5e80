package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import com.rennonix.dating.services.FcmListenerService;

import app.adapters.ProfilePagerAdapter;
import app.loader.UserSession;
import app.media.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void ownProfilePageShowsTheSeededProfileAndPhotos() {
        View profile = openProfile("100001").getView();
        assertEquals("Yandex", text(profile, R.id.occupation_tv));
        assertEquals("hiking, chess", text(profile, R.id.interests_tv));
        assertTrue(text(profile, R.id.country_city_tv).contains("Moscow"));
        ViewPager photos = profile.findViewById(R.id.photos_view_pager);
        assertTrue(photos.getAdapter().getCount() >= 3);
    }

    @Test
    public void statusChangeReachesVkAndTheBackend() throws Exception {
        openProfile("100003").getView().findViewById(R.id.change_status_bt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 6, 6);

        TestHost.waitFor(() -> vkUser("100003").optInt("relation") == 6);
        TestHost.waitFor(() -> appUser("100003").optInt("relation") == 6);
    }

    @Test
    public void hidingTheAccountReachesVkAndTheBackendAndTheCheckboxFollows() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn("100004");
        CheckBox hide = main.findViewById(R.id.hide_my_account_cb);
        hide.performClick();
        // The box shows the new state only once VK has saved the profile (VkApi.StatusEvent).
        assertFalse(hide.isChecked());
        TestHost.waitFor(hide::isChecked);
        TestHost.waitFor(() -> appUser("100004").optBoolean("hidden"));
        assertTrue(UserSession.getCurrentUser(main).isHidden());
    }

    @Test
    public void logOutReturnsToSignInWithNothingOfTheSessionLeft() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn("100005");
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        String userId = appUser("100005").optString("objectId");
        TestHost.waitFor(() -> userId.equals(installation(installationId).optJSONObject("user") == null ? null
                : installation(installationId).optJSONObject("user").optString("objectId")));
        // The host's FCM hands the app a token, which the app registers with VK.
        Robolectric.buildService(FcmListenerService.class).create().get().onNewToken("fcm-100005");
        TestHost.waitFor(() -> get(vk("/state/devices?user_id=100005")).length() > 2);

        ListView drawer = main.findViewById(R.id.navigation_lv);
        drawer.performItemClick(null, NavigationItem.EXIT.ordinal(), 0);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // "No" to hiding the account instead logs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_bt).performClick();
        SignInActivity signIn = TestHost.next(SignInActivity.class);

        assertFalse(Prefs.hasAuthToken(signIn));
        assertNull(Prefs.getVkAccessToken(signIn));
        assertNull(UserSession.getCurrentUser(signIn));
        TestHost.waitFor(() -> get(vk("/state/devices?user_id=100005")).equals("[]"));
        TestHost.waitFor(() -> !installation(installationId).has("user"));
    }

    @Test
    public void aHiddenAccountShowsCheckedAndExitLogsOutWithoutAsking() {
        MainActivity main = (MainActivity) TestHost.signIn("100014");
        assertTrue(((CheckBox) main.findViewById(R.id.hide_my_account_cb)).isChecked());
        ((ListView) main.findViewById(R.id.navigation_lv)).performItemClick(null, NavigationItem.EXIT.ordinal(), 0);
        TestHost.next(SignInActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Prefs.hasAuthToken(main));
    }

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

    private static JSONObject vkUser(String vkId) {
        try {
            return new JSONObject(get(vk("/method/users.get?fields=relation&access_token=vk1.a.seed" + vkId)))
                    .getJSONArray("response").getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject appUser(String vkId) {
        return first("/parse/classes/AppUser?where=", "{\"vkId\":\"" + vkId + "\"}");
    }

    private static JSONObject installation(String installationId) {
        return first("/parse/installations?where=", "{\"installationId\":\"" + installationId + "\"}");
    }

    private static JSONObject first(String path, String where) {
        try {
            JSONArray results = new JSONObject(get("http://127.0.0.1:" + System.getenv().getOrDefault("PARSE_PORT", "1337")
                    + path + URLEncoder.encode(where, "UTF-8"))).getJSONArray("results");
            return results.getJSONObject(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String vk(String path) {
        return "http://127.0.0.1:" + System.getenv().getOrDefault("VK_PORT", "1338") + path;
    }

    private static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("X-Parse-Application-Id", "dating-local-app");
            c.setRequestProperty("X-Parse-Master-Key", "dating-local-master-key");
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
