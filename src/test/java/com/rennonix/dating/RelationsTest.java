package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.NavigationAdapter.NavigationItem;
import com.rennonix.dating.fragments.MatchEvents;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RelationsTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void incomingAndOutgoingListsShowTheSeededRequestsAndAnIncomingLikeOpensTheProfile() {
        FragmentActivity main = (FragmentActivity) TestHost.signIn("100001");
        ListView outgoing = openRelations(main, NavigationItem.OUTCOME_REQUESTS, 1);
        TestHost.waitFor(() -> outgoing.getAdapter().getCount() == 1);
        assertEquals("[100009:1]", rows(outgoing).toString());

        ListView income = openRelations(main, NavigationItem.INCOME_REQUESTS, 0);
        TestHost.waitFor(() -> income.getAdapter().getCount() == 3);
        assertEquals("[100004:0, 100003:1, 100002:0]", rows(income).toString());
        assertEquals(View.GONE, ((View) income.getParent().getParent()).findViewById(R.id.unlock_view).getVisibility());

        income.performItemClick(null, 1, 1);
        TestHost.waitFor(() -> find(main, OpenLikeDialog.class) != null);
        find(main, OpenLikeDialog.class).getDialog().findViewById(R.id.who_is_this_bt).performClick();
        assertEquals("100003", TestHost.next(UserDetailsActivity.class).getCurrentUser().getVkId());
    }

    @Test
    public void aLockedIncomeListShowsTheOverlayAndARewardedAdUnlocksIt() {
        TestHost.setConfig("incomeRequestsLocked", true);
        try {
            FragmentActivity main = (FragmentActivity) TestHost.signIn("100001");
            ListView income = openRelations(main, NavigationItem.INCOME_REQUESTS, 0);
            View unlockView = ((View) income.getParent().getParent()).findViewById(R.id.unlock_view);
            TestHost.waitFor(() -> unlockView.getVisibility() == View.VISIBLE);

            unlockView.findViewById(R.id.unlock_income_requests_bt).performClick();
            TestHost.waitFor(() -> find(main, UnlockIncomeDialog.class) != null);
            DialogFragment dialog = find(main, UnlockIncomeDialog.class);
            View adButton = dialog.getDialog().findViewById(R.id.ads_bt);
            adButton.performClick();
            TestHost.waitFor(() -> true);
            if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                adButton.performClick(); // the first ask found no ad loaded yet and loaded one
            }
            TestHost.waitFor(() -> !UserSession.isIncomeRequestsLocked(main));
            assertEquals(3, Prefs.getIncomeRequestsAdsDelay(main));
            TestHost.waitFor(() -> unlockView.getVisibility() == View.GONE);
            assertFalse(dialog.isAdded());
        } finally {
            TestHost.setConfig("incomeRequestsLocked", false);
        }
    }

    /** Opens a relations page from the drawer and returns the list of that MatchEvents type. */
    static ListView openRelations(FragmentActivity main, NavigationItem item, int type) {
        ((ListView) main.findViewById(R.id.navigation_lv)).performItemClick(null, item.ordinal(), item.ordinal());
        TestHost.waitFor(() -> list(main, type) != null);
        return list(main, type);
    }

    private static ListView list(FragmentActivity main, int type) {
        RelationsFragment relations = find(main, RelationsFragment.class);
        if (relations == null) return null;
        for (Fragment f : relations.getChildFragmentManager().getFragments()) {
            if (f instanceof MatchEvents && f.getView() != null && f.getArguments().getInt("TYPE_ARG") == type) {
                return f.getView().findViewById(R.id.list_view);
            }
        }
        return null;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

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
