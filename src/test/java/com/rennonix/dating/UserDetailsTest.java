/*
 * Robolectric tests drive another user's profile screen against servers that TestHost starts once
 * for the class. Each test signs in as VK user 100001, opens a profile and acts through its views.
 * It then checks the result on screen and also by asking the VK and backend servers directly. The
 * helpers open a profile, press meet, pick a more-menu item and find a shown dialog fragment,
 * while vk and requestState read server state as the signed-in user.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennonix.dating.activities.FullScreenPhotoActivity;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.UserDetailsFragment;
import com.rennonix.dating.views.SmileEditText;

import app.adapters.UserAdapter;
import app.loader.VkApi;
import app.media.Prefs;
import dialogs.ReportUserDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    private MainActivity main;
    /**
     * JUnit makes a new instance for each test, so this is null in leave if a test fails before a
     * profile is opened.
     */
    private UserDetailsActivity details;

    @BeforeClass
    public static void servers() {
        // Runs once before any test, so every sign-in and server call below finds the servers up.
        TestHost.startServers();
    }

    @Before
    public void signIn() {
        // The same id 100001 is the user whose access token vk sends and whose reports the report
        // test expects.
        main = (MainActivity) TestHost.signIn("100001");
    }

    /** The activities outlive the test: their subscribers leave the shared EventBus. */
    @After
    public void leave() {
        TestHost.leave(main, details);
    }

    /** VK as the signed-in user sees it. */
    private String vk(String method) {
        // The method must already carry a query string, since the token is appended with an
        // ampersand. For example, "messages.getHistory?v=5.120&user_id=100008" gains
        // "&access_token=..." at its end.
        return TestHost.serverCall("GET", TestHost.vk(method + "&access_token=vk1.a.seed100001"), null);
    }

    /** The backend's request state between the signed-in user and another (isUserRequestSent). */
    private int requestState(String vkId) throws Exception {
        // Sends the auth token held in Prefs, so it only works after signIn has stored one; the
        // number is read from result.result.
        String answer = TestHost.serverCall("POST", TestHost.parse("functions/isUserRequestSent"),
                "{\"secondUserVkId\":\"" + vkId + "\"}", "auth-token", Prefs.getAuthToken());
        return new JSONObject(answer).getJSONObject("result").getInt("result");
    }

    private void open(String vkId) {
        // TestHost.next then picks up the activity this call started.
        UserDetailsActivity.startForUser(main, VkApi.getUserById(vkId), false, false);
        details = TestHost.next(UserDetailsActivity.class);
    }

    private void meet() {
        details.findViewById(R.id.meet_user_fab).performClick();
        // The progress bar going away marks the end of the meet request, so the tests act only
        // after it.
        TestHost.waitFor(() -> details.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    /** The profile's more menu, and one of its items: 0 report, 1 block or unblock. */
    private void more(int item) {
        details.getMoreView().performClick();
        // Gives the click's queued work a turn so the menu fragment is in place before it is
        // looked up.
        TestHost.waitFor(() -> true);
        DialogFragment menu = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("ProfileOpener");
        ((AlertDialog) menu.getDialog()).getListView().performItemClick(null, item, item);
    }

    private DialogFragment dialog(Class<?> type) {
        // Waits until a fragment of that type is added, then returns the first match.
        TestHost.waitFor(() -> details.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (DialogFragment) f;
        }
        return null;
    }

    @Test
    public void userOpenedFromSearchShowsPhotosAndSectionsFromTheServers() {
        View list = main.findViewById(R.id.recycler_view);
        // Waits for the first search to finish with search type "newVK" before switching tabs,
        // because a tab chosen earlier could be overridden.
        TestHost.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && "newVK".equals(Prefs.getSearchParams(main).getSearchType()));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        TestHost.waitFor(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        RecyclerView rv = (RecyclerView) list;
        // Walks the adapter to the position of user 100002; if that user is missing, get throws
        // once the index passes the end.
        int anna = 0;
        while (!((UserAdapter) rv.getAdapter()).getUsers().get(anna).getVkId().equals("100002")) anna++;
        rv.findViewHolderForAdapterPosition(anna).itemView.performClick();
        details = TestHost.next(UserDetailsActivity.class);

        assertEquals("100002", details.getCurrentUser().getVkId());
        View page = null;
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            // The pager holds one fragment per user, and the page shown is the one whose
            // USER_INDEX equals the clicked position; page stays null if none matches.
            if (f instanceof UserDetailsFragment && f.getArguments().getInt("USER_INDEX") == anna) page = f.getView();
        }
        ViewPager photos = page.findViewById(R.id.photos_view_pager);
        TestHost.waitFor(() -> photos.getAdapter() != null);
        // The servers hold four photos for user 100002.
        assertEquals(4, photos.getAdapter().getCount());
        assertEquals("Russia, Moscow", ((TextView) page.findViewById(R.id.country_city_tv)).getText().toString());
        assertEquals("yoga, travel", ((TextView) page.findViewById(R.id.interests_tv)).getText().toString());
        assertEquals("Anna Karenina", ((TextView) page.findViewById(R.id.books_tv)).getText().toString());
        assertEquals(details.getString(R.string.online), ((TextView) details.findViewById(R.id.online_tv)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.change_status_layout).getVisibility());

        photos.findViewById(R.id.photo_iv).performClick();
        // Passes only if tapping a photo starts the full-screen activity.
        TestHost.next(FullScreenPhotoActivity.class);
    }

    /** Turned, the profile shows the photos its loader holds. */
    @Test
    public void aRecreatedProfileShowsItsLoadedPhotos() {
        UserDetailsActivity.startForUser(main, VkApi.getUserById("100002"), false, false);
        // Built from the started intent through Robolectric, so the controller can recreate it
        // below.
        ActivityController<UserDetailsActivity> controller = Robolectric.buildActivity(UserDetailsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        details = controller.get();
        TestHost.waitFor(() -> ((ViewPager) details.findViewById(R.id.photos_view_pager)).getAdapter() != null);
        // recreate destroys and rebuilds the activity as a configuration change would, returning
        // the new instance.
        details = controller.recreate().get();
        TestHost.waitFor(() -> ((ViewPager) details.findViewById(R.id.photos_view_pager)).getAdapter() != null);
        assertEquals(4, ((ViewPager) details.findViewById(R.id.photos_view_pager)).getAdapter().getCount());
    }

    @Test
    public void messageRequestReachesVkAndTheBackendAndAnEmptyOneIsNotSent() throws Exception {
        open("100008");
        meet();
        View send = details.findViewById(R.id.send_message_bt);
        assertEquals(View.VISIBLE, send.getVisibility());
        // This first press has empty text: the meet layout stays open and focus moves to the field
        // instead of sending.
        send.performClick();
        TestHost.waitFor(() -> true);
        assertEquals(View.VISIBLE, details.findViewById(R.id.meet_user_layout).getVisibility());
        assertTrue(details.findViewById(R.id.message_et).isFocused());

        ((EditText) details.findViewById(R.id.message_et)).setText("Hello Natalia");
        send.performClick();
        View done = details.findViewById(R.id.done_view);
        // An animation on done_view is the sign that the send finished.
        TestHost.waitFor(() -> !shadowOf(done).getAnimations().isEmpty());

        JSONObject history = new JSONObject(vk("messages.getHistory?v=5.120&user_id=100008")).getJSONObject("response");
        // A count of one shows the empty press sent nothing.
        assertEquals(1, history.getInt("count"));
        assertEquals("Hello Natalia", history.getJSONArray("items").getJSONObject(0).getString("text"));
        assertEquals(0, requestState("100008"));
    }

    @Test
    public void likingUserWhoLikedFirstShowsTheMatchDialog() throws Exception {
        open("100003");
        meet();
        details.findViewById(R.id.like_iv).performClick();

        assertNotNull(dialog(dialogs.MatchDialog.class).getDialog());
        // The backend state differs from the plain message case, which reads 0.
        assertEquals(5, requestState("100003"));
    }

    @Test
    public void likingAnAppUserNoPushReachesSendsTheLikeSmileByVk() throws Exception {
        open("100004");
        meet();
        details.findViewById(R.id.like_iv).performClick();
        View done = details.findViewById(R.id.done_view);
        TestHost.waitFor(() -> !shadowOf(done).getAnimations().isEmpty());

        // The like smile reaches VK asynchronously, so the history is polled until it holds it.
        TestHost.waitFor(() -> vk("messages.getHistory?v=5.120&user_id=100004").contains(SmileEditText.getLikeSmile()));
        assertEquals(1, requestState("100004"));
    }

    @Test
    public void reportReachesVkAndBlockMarksTheUserBlocked() throws Exception {
        open("100011");
        more(0);
        dialog(ReportUserDialog.class).getDialog().findViewById(R.id.report_user_spam_bt).performClick();
        // The VK test server lists received reports at /reports; the check matches the sender,
        // target and spam type.
        TestHost.waitFor(() -> TestHost.serverCall("GET", TestHost.vk("/reports"), null).contains("{\"from\":100001,\"user_id\":100011,\"type\":\"spam\""));

        // Kept before blocking so the flag is read on the same User object the menu acts on.
        User user = details.getCurrentUser();
        more(1);
        TestHost.waitFor(() -> Boolean.TRUE.equals(user.isBlacklistedByCurrentUser()));
        // VK's ban list for the signed-in user must now contain 100011.
        assertTrue(vk("account.getBanned?v=5.120").contains("\"items\":[100011]"));
    }
}
