/*
 * Drives the relations screens of a signed-in seeded user: a request list is opened from the
 * navigation drawer, its rows are read as "vkId:type" strings, and the locked income list is
 * opened either by a rewarded ad or by a store purchase that the test grants itself. openRelations
 * polls until RelationsFragment holds a RequestListFragment child with the wanted TYPE_ARG and an
 * inflated view. unlockDialog waits for the lock overlay before pressing its button. The two tests
 * sign in different seeded users, 100001 and 100002.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.NavigationAdapter.NavigationItem;
import com.rennonix.dating.fragments.RequestListFragment;
import com.rennonix.dating.fragments.RelationsFragment;

import app.adapters.RequestItem;
import app.loader.UserSession;
import app.media.Prefs;

import dialogs.OpenLikeDialog;
import dialogs.UnlockIncomeDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelationsTest {

    @BeforeClass
    public static void servers() {
        // The servers restart from their seed once per class, not per test, so both tests see the
        // same server state.
        TestHost.startServers();
    }

    /**
     * A new session's income list starts locked; one rewarded ad opens it for the configured
     * interval (3 profiles or chats opened from it).
     */
    @Test
    public void listsShowTheSeededRequestsAndARewardedAdUnlocksTheIncomeOnesForAWhile() {
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        ListView outgoing = openRelations(main, NavigationItem.OUTCOME_REQUESTS, 1);
        // The adapter fills after a server round trip; reading the rows before the count reaches 1
        // could see an empty list.
        TestHost.waitFor(() -> outgoing.getAdapter().getCount() == 1);
        // One outgoing row: user 100009 with item type 1.
        assertEquals("[100009:1]", rows(outgoing).toString());

        // Type 0 selects the income list among the child RequestListFragments.
        ListView income = openRelations(main, NavigationItem.INCOME_REQUESTS, 0);
        View unlockView = unlockView(income);
        DialogFragment dialog = unlockDialog(main, unlockView);
        // The ad button of the unlock dialog; the overlay hides once the reward is applied, and
        // the dialog is gone by then.
        dialog.getDialog().findViewById(R.id.ads_bt).performClick();
        TestHost.waitFor(() -> unlockView.getVisibility() == View.GONE);
        assertFalse(dialog.isAdded());
        // The rewarded unlock is counted in Prefs: three opens are allowed from the income list.
        assertEquals(3, Prefs.getIncomeRequestsAdsDelay(main));

        // Three rows once the list is unlocked, in the order 100004, 100003, 100002.
        TestHost.waitFor(() -> income.getAdapter().getCount() == 3);
        assertEquals("[100004:0, 100003:1, 100002:0]", rows(income).toString());
        // Position 1 is the second row, user 100003, matching the asserted order.
        income.performItemClick(null, 1, 1);
        // A tap on an income row first shows OpenLikeDialog; its "who is this" button leads on to
        // the profile.
        TestHost.waitFor(() -> find(main, OpenLikeDialog.class) != null);
        find(main, OpenLikeDialog.class).getDialog().findViewById(R.id.who_is_this_bt).performClick();
        // TestHost.next waits for the started activity, checks its class and brings it up.
        assertEquals("100003", TestHost.next(UserDetailsActivity.class).getCurrentUser().getVkId());
        // That one open takes the counter from 3 to 2, and the list is still unlocked while opens
        // remain.
        assertEquals(2, Prefs.getIncomeRequestsAdsDelay(main));
        assertFalse(UserSession.isIncomeRequestsLocked(main));
    }

    /** The purchase answers unpaid here; once the store grants it, the income list is open for good. */
    @Test
    public void aGrantedUnlockPurchaseOpensTheIncomeListForGood() {
        MainActivity main = (MainActivity) TestHost.signIn("100002");
        ListView income = openRelations(main, NavigationItem.INCOME_REQUESTS, 0);
        View unlockView = unlockView(income);
        DialogFragment dialog = unlockDialog(main, unlockView);
        dialog.getDialog().findViewById(R.id.for_money_bt).performClick();
        // The purchase comes back unpaid, which the app reports with a toast, so the overlay stays
        // visible.
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.VISIBLE, unlockView.getVisibility());

        // Feeds an OK billing result with a purchased "unlock_income_requests" into the screen's
        // AdsManager, as the store would.
        TestHost.grant(main, "unlock_income_requests");
        TestHost.waitFor(() -> unlockView.getVisibility() == View.GONE);
        assertFalse(dialog.isAdded());
        // The permanent unlock leaves the ad counter at 0.
        assertEquals(0, Prefs.getIncomeRequestsAdsDelay(main));
        assertFalse(UserSession.isIncomeRequestsLocked(main));
        // The flag reaches the AppUser row on Parse asynchronously, hence the wait.
        TestHost.waitFor(() -> TestHost.appUser("100002").optBoolean("unlockedIncomeRequests"));
        // For user 100002 the unlocked income list holds one row.
        TestHost.waitFor(() -> income.getAdapter().getCount() == 1);
    }

    private static View unlockView(ListView income) {
        // The overlay is not inside the list itself: it is found from the list's grandparent view.
        return ((View) income.getParent().getParent()).findViewById(R.id.unlock_view);
    }

    /** Waits for the locked list's overlay and opens the unlock dialog from it. */
    private static DialogFragment unlockDialog(FragmentActivity main, View unlockView) {
        TestHost.waitFor(() -> unlockView.getVisibility() == View.VISIBLE);
        unlockView.findViewById(R.id.unlock_income_requests_bt).performClick();
        TestHost.waitFor(() -> find(main, UnlockIncomeDialog.class) != null);
        return find(main, UnlockIncomeDialog.class);
    }

    /** Opens a relations page from the drawer and returns the list of that RequestListFragment type. */
    static ListView openRelations(FragmentActivity main, NavigationItem item, int type) {
        ((ListView) main.findViewById(R.id.navigation_lv)).performItemClick(null, item.ordinal(), item.ordinal());
        // The drawer click commits fragments on the main looper, so list() returns null until the
        // child list has a view.
        TestHost.waitFor(() -> list(main, type) != null);
        return list(main, type);
    }

    private static ListView list(FragmentActivity main, int type) {
        // Null while RelationsFragment is not attached yet, which lets waitFor keep polling.
        RelationsFragment relations = find(main, RelationsFragment.class);
        if (relations == null) return null;
        for (Fragment f : relations.getChildFragmentManager().getFragments()) {
            // A RequestListFragment counts only once its view exists, since the ListView is taken
            // from that view.
            if (f instanceof RequestListFragment && f.getView() != null && f.getArguments().getInt("TYPE_ARG") == type) {
                return f.getView().findViewById(R.id.list_view);
            }
        }
        return null;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        // Only the activity's top-level fragments are searched; child fragments are not, and the
        // first instance of the type wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Each row becomes "vkId:type", in adapter order, so a list compares as one string such as
     * "[100009:1]".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            RequestItem item = (RequestItem) adapter.getItem(i);
            rows.add(item.getUser().getVkId() + ":" + item.getType());
        }
        return rows;
    }
}
