/*
 * Drives the search screen of a signed-in seeded user. Setup waits for the first result list to
 * load, opens the filter panel through the search icon, and waits until the country spinner has an
 * adapter. Tests set filters on spinners, text fields and a checkbox, press the search button, and
 * read the VK ids from the RecyclerView's UserAdapter once its progress bar is gone. The tab
 * layout switches which results are shown, and the last city entry opens a typed city search.
 * After each test the activity and its fragments leave the shared EventBus.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.SearchListFragment;

import app.adapters.UserAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Both fields are set again before every test by openSearch.
     */
    private MainActivity main;
    /**
     * The root view of SearchListFragment, which holds the results, the progress bar, the tabs and
     * the online checkbox.
     */
    private View list;

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Before
    public void openSearch() {
        main = (MainActivity) TestHost.signIn("100001");
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchListFragment) list = f.getView();
        }
        // The first list must finish loading before the search panel is opened.
        TestHost.waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        main.getSearchIcon().performClick();
        // The country spinner gets its adapter only after the countries arrive.
        TestHost.waitFor(() -> spinner(R.id.country_sp).getAdapter() != null);
    }

    /** The activity outlives the test: its subscribers leave the shared EventBus. */
    @After
    public void leave() {
        TestHost.leave(main);
    }

    private Spinner spinner(int id) {
        return main.findViewById(id);
    }

    private void pick(int spinnerId, String title) {
        Spinner sp = spinner(spinnerId);
        // Every entry with the title is selected in turn, so with duplicates the last one stays;
        // with no match the wait below times out after 20 s.
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (title.equals(sp.getAdapter().getItem(i))) sp.setSelection(i);
        }
        TestHost.waitFor(() -> title.equals(sp.getSelectedItem()));
    }

    private List<String> search() {
        main.findViewById(R.id.search_fab).performClick();
        // Returns the results that follow the search button, read once loading ends.
        return results();
    }

    private List<String> results() {
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // The ids are read only after the progress bar hides, so they are the finished results.
        TestHost.waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        List<String> ids = new ArrayList<>();
        for (User u : ((UserAdapter) rv.getAdapter()).getUsers()) ids.add(u.getVkId());
        return ids;
    }

    @Test
    public void vkSearchListsTheMatchingSeededUsersAndAppSearchTheAppUsers() {
        pick(R.id.country_sp, "Ukraine");
        // The cities load after the country is picked; more than two entries means the Ukrainian
        // cities are in.
        TestHost.waitFor(() -> spinner(R.id.city_sp).getAdapter() != null && spinner(R.id.city_sp).getAdapter().getCount() > 2);
        pick(R.id.city_sp, "Kyiv");
        ((EditText) main.findViewById(R.id.age_from_et)).setText("20");
        ((EditText) main.findViewById(R.id.age_to_et)).setText("30");
        list.findViewById(R.id.online_cb).performClick();

        // With Kyiv, ages 20 to 30 and online only, the search finds two seeded users in this
        // order.
        assertEquals(List.of("100014", "100009"), search());

        TabLayout tabs = list.findViewById(R.id.tab_layout);
        // Tab 0 narrows the same search to 100009 alone.
        tabs.getTabAt(0).select();
        assertEquals(List.of("100009"), results());
    }

    @Test
    public void anAgeUnder18IsRaisedTo18WithItsToast() {
        EditText ageFrom = main.findViewById(R.id.age_from_et);
        ageFrom.setText("15");
        // An age of 15 is below the minimum, so the search writes 18 back into the field and
        // toasts the minimum.
        search();
        assertEquals("18", ageFrom.getText().toString());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(com.parse.R.id.text);
        // The toast text is the min_age_to_search string followed by ": 18".
        assertEquals(main.getString(R.string.min_age_to_search) + ": 18", toast.getText().toString());
    }

    @Test
    public void typedCityNameListsTheMatchingCitiesAndAPickSelectsIt() {
        Spinner city = spinner(R.id.city_sp);
        TestHost.waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() > 2);
        // The last city entry opens the typed city search instead of choosing a city.
        city.setSelection(city.getAdapter().getCount() - 1);
        View citySearch = main.findViewById(R.id.city_search_container);
        TestHost.waitFor(() -> citySearch.getVisibility() == View.VISIBLE);

        ((EditText) citySearch.findViewById(R.id.search_et)).setText("a");
        RecyclerView cities = citySearch.findViewById(R.id.cities_rv);
        // Typing "a" yields two matching cities; the count is of the RecyclerView's laid-out rows.
        TestHost.waitFor(() -> cities.getChildCount() == 2);
        assertEquals("Saint Petersburg", ((TextView) cities.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Kazan, Татарстан", ((TextView) cities.getChildAt(1).findViewById(R.id.title_tv)).getText().toString());

        cities.getChildAt(1).performClick();
        // Picking "Kazan, Татарстан" selects the spinner entry "Kazan", without the region part.
        assertEquals("Kazan", city.getSelectedItem());
    }
}
