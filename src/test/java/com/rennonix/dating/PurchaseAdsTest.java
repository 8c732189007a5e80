/*
 * Robolectric tests of in-app purchases and ads: a drawer purchase with no working billing, a
 * disable_ads purchase granted by the store, and how often the user-details screen shows its
 * interstitial. Purchases are granted through TestHost.grant. Results are checked in the drawer
 * labels, UserSession's ads flag, the backend user and the private adShown field, read by
 * reflection.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.NavigationAdapter.NavigationItem;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.dialogs.TwoButtonsDialog;

import app.adapters.RequestItem;

import app.loader.UserSession;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void aPurchaseFromTheDrawerAnswersUnpaid() {
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        drawer(main).performItemClick(null, NavigationItem.DISABLE_ADS.ordinal(), 0);
        // Any toast ends the wait; its text view must then read billing_setup_failed, and the ads
        // stay on.
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals(main.getString(R.string.billing_setup_failed),
                ((TextView) toast.getView().findViewById(R.id.text)).getText().toString());
        assertTrue(UserSession.adsEnabled());
    }

    @Test
    public void aGrantedDisableAdsTurnsTheAdsOffInTheDrawerAndOnTheBackend() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn("100002");
        // The labels string joins each adapter item's string form with '|', so the disable-ads
        // entry is looked for as text before and after the grant.
        assertTrue(labels(drawer(main)).contains(main.getString(R.string.disable_ads)));

        TestHost.grant(main, "disable_ads");

        // The grant turns the ads off at once, both in the session and in the drawer; the
        // backend's disableAds flag is awaited because it arrives later.
        assertFalse(UserSession.adsEnabled());
        assertFalse(labels(drawer(main)).contains(main.getString(R.string.disable_ads)));
        TestHost.waitFor(() -> TestHost.appUser("100002").optBoolean("disableAds"));
    }

    @Test
    public void theInterstitialShowsOncePerConfiguredInterval() throws Exception {
        MainActivity main = (MainActivity) TestHost.signIn("100001");
        // Unlocking income requests first lets the relations list show its three users, who then
        // become the pages of the details screen.
        TestHost.grant(main, "unlock_income_requests");
        ListView income = RelationsTest.openRelations(main, NavigationItem.INCOME_REQUESTS, 0);
        TestHost.waitFor(() -> income.getAdapter().getCount() == 3);
        ArrayList<User> users = new ArrayList<>();
        for (int i = 0; i < 3; i++) users.add(((RequestItem) income.getAdapter().getItem(i)).getUser());
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class,
                UserDetailsActivity.newIntentForUsers(users, 0, false, main, false)).setup().get();

        // interstitialInterval 3: the countdown starts at it, the open counts; every fourth call shows
        ViewPager pager = details.findViewById(R.id.view_pager);
        // adShown is private, so it is read by reflection after each page change.
        Field adShown = UserDetailsActivity.class.getDeclaredField("adShown");
        adShown.setAccessible(true);
        StringBuilder shows = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            // Pages alternate 1,0,1,0... and each change counts as a call. With the open as call
            // 1, changes 3 and 7 are calls 4 and 8, which gives "00100010".
            pager.setCurrentItem(i % 2);
            TestHost.waitFor(() -> true);
            shows.append(adShown.getBoolean(details) ? 1 : 0);
        }
        assertEquals("00100010", shows.toString());
        // the first close offers to disable ads, once
        assertEquals(1, details.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TwoButtonsDialog).count());
    }

    private static ListView drawer(MainActivity main) {
        return main.findViewById(R.id.navigation_lv);
    }

    private static String labels(ListView list) {
        // Each item's string form is appended with a '|' after it, so a contains check matches the
        // label text only if getItem's string includes it.
        ListAdapter adapter = list.getAdapter();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.append(adapter.getItem(i)).append('|');
        }
        return labels.toString();
    }
}
