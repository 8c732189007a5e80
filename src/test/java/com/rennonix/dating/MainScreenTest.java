/*
 * Robolectric tests of the main screen. Each test signs in a seeded VK user through TestHost, then
 * drives the drawer, the pagers, the asks or the saved state. It checks what the screen shows,
 * which activity it starts, or what the local test servers answer. The relationsTab and badge
 * helpers read the relations page's inner tab and the drawer's income-request badge, and they hold
 * up while views are still missing.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.NavigationViewActivity;
import com.rennonix.dating.activities.SignInActivity;
import com.rennonix.dating.adapters.NavigationAdapter.NavigationItem;
import com.rennonix.dating.fragments.RelationsFragment;
import com.rennonix.dating.fragments.SearchListFragment;

import app.adapters.ProfilePagerAdapter;
import app.media.Prefs;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void signedInStartShowsSearchAndDrawerIncomeRequestsShowsRelations() {
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        ProfilePagerAdapter pages = (ProfilePagerAdapter) pager.getAdapter();
        // Page 0 holds the search list, and the search icon is expected to be visible only while
        // it is current.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pages.getFragment(0) instanceof SearchListFragment);
        assertEquals(View.VISIBLE, main.getSearchIcon().getVisibility());

        ListView drawer = main.findViewById(R.id.navigation_lv);
        // The view passed is null and the position is the enum's ordinal, so this only works while
        // the drawer rows keep NavigationItem's order.
        drawer.performItemClick(null, NavigationItem.INCOME_REQUESTS.ordinal(), 0);
        // The page change is awaited, not asserted at once, because it may land after queued
        // main-thread work; only then are the inner tab (0) and the hidden search icon checked.
        TestHost.waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(0, relationsTab(pages));
        assertEquals(View.GONE, main.getSearchIcon().getVisibility());
    }

    /** The drawer of another screen and the pushes open the main screen with START_PAGE. */
    @Test
    public void startPageOneOpensTheOutgoingRequestsTab() {
        MainActivity signedIn = (MainActivity) TestHost.signIn("100001");
        // START_PAGE 1 moves the outer pager to the relations page and also picks inner tab 1,
        // unlike the drawer path above, which leaves it on 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(signedIn, MainActivity.class).putExtra("START_PAGE", 1)).setup().get();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        ProfilePagerAdapter pages = (ProfilePagerAdapter) pager.getAdapter();
        // relationsTab returns -1 until the fragment and its view exist, so the wait keeps polling
        // instead of failing on a null view.
        TestHost.waitFor(() -> pager.getCurrentItem() == 1 && relationsTab(pages) == 1);
    }

    @Test
    public void newIncomeRequestMarksShowAsDrawerBadge() {
        // The mark is stored before sign-in, so the drawer already reads "+1" when it is first
        // built.
        Prefs.addNewIncomeRequest("100003", RuntimeEnvironment.getApplication());
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        ListView drawer = main.findViewById(R.id.navigation_lv);
        assertEquals("+1", badge(drawer).getText().toString());
        assertEquals(View.VISIBLE, badge(drawer).getVisibility());

        // As a like push does (PushHandlerService): the mark goes to Prefs and its list is posted.
        EventBus.getDefault().post(new NavigationViewActivity.IncomeRequestsChangedEvent(
                Prefs.addNewIncomeRequest("100004", main)));
        // badge() builds a fresh row from the adapter on each poll, so the wait sees the adapter's
        // count move from "+1" to "+2" once the event is handled.
        TestHost.waitFor(() -> badge(drawer).getText().toString().equals("+2"));
    }

    @Test
    public void drawerLinksOpenTheirPages() {
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        ListView drawer = main.findViewById(R.id.navigation_lv);
        // getNextStartedActivity takes one intent from the queue per call, so each click's
        // ACTION_VIEW intent is checked on its own turn of the loop.
        for (NavigationItem item : new NavigationItem[] {NavigationItem.VK_GROUP, NavigationItem.INSTAGRAM,
                NavigationItem.PHOTO_SHERLOCK, NavigationItem.VERSUS, NavigationItem.PRIVACY_POLICY}) {
            drawer.performItemClick(null, item.ordinal(), 0);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http"));
        }
    }

    @Test
    public void aNewSessionIsAskedOnceToJoinTheVkGroupAndYesJoins() {
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        TestHost.ask(main, R.string.join_vk_group_message).findViewById(R.id.accept_bt).performClick();
        // The join is confirmed on the VK test server itself: groups.isMember must answer
        // "response":1 for the same user.
        TestHost.waitFor(() -> TestHost.serverCall("GET", TestHost.vk(
                "groups.isMember?v=5.120&group_id=103034858&access_token=vk1.a.seed100001"), null).contains("\"response\":1"));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A true condition only lets queued main-thread work run, so an ask that is posted later
        // would already be shown when the check runs.
        TestHost.waitFor(() -> true);
        assertNull(TestHost.askShown(again, R.string.join_vk_group_message));
    }

    /** Android keeps a background screen's state as a parcel and brings the screen back from it. */
    @Test
    public void aScreenShowingAnAskComesBackFromItsSavedState() {
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        ((ListView) main.findViewById(R.id.navigation_lv)).performItemClick(null, NavigationItem.EXIT.ordinal(), 0);
        // The account is visible, so Exit brings up the hide confirmation; that is the open ask
        // whose state gets saved.
        TestHost.ask(main, R.string.hide_my_account_confirmation);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        Parcel parcel = Parcel.obtain();
        // The bundle goes through a real Parcel, as Android does for a background screen: the
        // position is rewound before reading, and the test class loader lets the app's classes be
        // unparceled.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        // setup(restored) hands the bundle to the new activity, which must show the same ask
        // again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        TestHost.ask(again, R.string.hide_my_account_confirmation);
        TestHost.leave(main, again);
    }

    @Test
    public void mainScreenWithoutASessionSendsToSignIn() {
        // It finishes in onCreate, so Android takes it no further than create.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // The screen finishes in onCreate, and the next screen must be SignInActivity.
        assertTrue(main.isFinishing());
        TestHost.next(SignInActivity.class);
    }

    /**
     * Returns -1 while page 1's fragment or its view is missing; otherwise it returns the inner
     * pager's current item, for example 0 after the drawer's income-requests item and 1 after
     * START_PAGE 1.
     */
    private static int relationsTab(ProfilePagerAdapter pages) {
        RelationsFragment relations = (RelationsFragment) pages.getFragment(1);
        return relations == null || relations.getView() == null ? -1
                : ((ViewPager) relations.getView().findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static TextView badge(ListView drawer) {
        // Passing a null convertView makes the adapter build a new row, so the badge reflects the
        // adapter's data, not whichever row is on screen.
        View row = drawer.getAdapter().getView(NavigationItem.INCOME_REQUESTS.ordinal(), null, drawer);
        return row.findViewById(R.id.new_events_count);
    }
}
