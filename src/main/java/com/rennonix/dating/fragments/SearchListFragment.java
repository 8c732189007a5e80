/*
 * Shows a two-column grid of users found by a search, with a filter panel that lives in the host
 * activity (text, age range, checkboxes, country and city). Results come page by page from loader
 * 0, a SearchUsersLoader. Tab changes, checkbox toggles, swipe refresh and the search button all
 * save SearchParams and call reloadUsers, which starts over at offset 0; reloadIfNeeded restarts
 * the loader with the kept users and offset so the next page is appended. Countries and cities
 * arrive as EventBus events, and the city spinner keeps its entries aligned with cityIds plus one
 * trailing entry that opens CitySearchFragment, whose pick returns through onCitySelected.
 * onCreateView only finds and fills views; onActivityCreated then builds the adapter, attaches
 * listeners and starts the loader.
 */
package com.rennonix.dating.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.rennonix.dating.R;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.loaders.SearchParams;
import com.rennonix.dating.loaders.vk_rest_service.City;

import app.media.BillingManager;
import app.media.NetworkUtils;
import app.media.Prefs;
import app.media.Toasts;
import app.media.ViewAnimations;
import app.media.ViewUtils;
import app.adapters.UserAdapter;
import app.loader.SearchUsersLoader;
import app.loader.UserSession;
import app.loader.VkApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the callbacks for loader id 0 and as the listener that CitySearchFragment calls back
 * with a picked city.
 */
public class SearchListFragment extends Fragment implements
        androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<User>>, CitySearchFragment.CitySelectListener {

    private View searchFab;
    private View searchLayout;
    private View closeButton;
    private ImageView searchIcon;
    private EditText searchEditText;
    private EditText ageFromEditText;
    private EditText ageToEditText;
    private CheckBox inActiveSearchCheckBox;
    private CheckBox onlineCheckBox;
    private CheckBox considerMyAgeCheckBox;
    private CheckBox fromMySchoolCheckBox;
    private CheckBox fromMyUniversityCheckBox;
    private CheckBox fromMyUniversityFacultyCheckBox;
    private CheckBox fromMyUniversityChairCheckBox;
    private CheckBox withPhotoCheckBox;
    private Spinner countrySpinner;
    private Spinner citySpinner;

    private TabLayout tabLayout;
    private TabLayout.Tab newUsersTab;
    private TabLayout.Tab popularUsersTab;
    private TabLayout.Tab newVkTab;
    private TabLayout.Tab popularVkTab;

    private View searchParamsScrollView;
    private View searchParamsContainer;
    private View citySearchContainer;
    private View countriesProgressBar;

    /**
     * Set from the last finished loader; reloadIfNeeded fetches only while it is true, and
     * onCreateLoader dims the list instead of hiding it when it is true.
     */
    private boolean hasMore;
    /**
     * Offset reported by the last finished loader and handed to the next SearchUsersLoader;
     * reloadUsers resets it to 0.
     */
    private int offset;
    private boolean loading;

    /**
     * Users from the last load, or null after reloadUsers; passed to the next loader so a page can
     * be appended, and indexed by UserStatusEvent.
     */
    private ArrayList<User> users;
    private UserAdapter adapter;
    private RecyclerView recyclerView;
    private View progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View noInternetLayout;
    private View wifiSettingsButton;
    private View nobodyFoundView;

    private SearchParams searchParams;
    /**
     * Country ids in the same order as the country spinner entries, so a spinner position indexes
     * it directly. It is null until countries load, and while it is null, opening the search panel
     * requests them.
     */
    private Integer[] countryIds;
    /**
     * City ids in spinner order; the spinner has one more entry than this list. It is null while a
     * country change waits for its cities.
     */
    private List<Integer> cityIds;
    /**
     * Ids that addCity inserted because they were not in the loaded list. It is cleared on every
     * city load, and picking one of these in the spinner saves it to Prefs again.
     */
    private List<Integer> selectedCityIds = new ArrayList<>();

    /**
     * Last real city position picked, restored when the trailing entry is tapped so the spinner
     * does not stay on it.
     */
    private int lastCityPosition;

    public static class ScrollToLastEvent {}

    /**
     * Holds either the country list or an error message; the error constructor leaves countries
     * null.
     */
    public static class CountriesLoadedEvent  extends UserSession.BaseResult {
        private UserSession.KeyValueList countries;

        public CountriesLoadedEvent(UserSession.KeyValueList countries) {
            this.countries = countries;
        }

        public CountriesLoadedEvent(String errorMessage) {
            setMessage(errorMessage);
        }
    }

    /**
     * Holds either the city list or an error message; the error constructor leaves cities null.
     */
    public static class CitiesLoadedEvent  extends UserSession.BaseResult {
        private UserSession.KeyValueList cities;

        public CitiesLoadedEvent(UserSession.KeyValueList cities) {
            this.cities = cities;
        }

        public UserSession.KeyValueList getCities() {
            return cities;
        }

        public CitiesLoadedEvent(String errorMessage) {
            setMessage(errorMessage);
        }
    }

    /**
     * Hides the city search keyboard, adds or selects the city, then slides the parameters panel
     * back over the city search.
     */
    @Override
    public void onCitySelected(City city) {
        findCitySearchFragment().hideKeyboard();
        addCity(city);
        showSearchParams();
    }

    /**
     * Saves the city in Prefs for the current country before anything else, so even an existing
     * city is remembered. A new city goes in at index 1 of both cityIds and the adapter so the two
     * stay aligned. For example, ids [5,7] with titles [A,B] become [5,9,7] and [A,C,B], and
     * position 1 is selected. Inserting at 1 requires at least one loaded city.
     */
    private void addCity(City city) {
        int cityId = city.getId();
        Prefs.saveCity(cityId, getSelectedCountryId(), city.getTitle(), getContext());
        if (cityIds.contains(cityId)) {
            citySpinner.setSelection(cityIds.indexOf(cityId));
            return;
        }
        selectedCityIds.add(city.getId());
        cityIds.add(1, city.getId());
        getCityAdapter().insert(city.getTitle(), 1);
        citySpinner.setSelection(1);
    }

    /**
     * Adds the four tabs in a fixed order. For "new" the tab is selected at once; any other type
     * is selected on the first global layout, and the listener then removes itself so it runs only
     * once.
     */
    private void initTabs() {
        tabLayout.addTab(newUsersTab);
        tabLayout.addTab(popularUsersTab);
        tabLayout.addTab(newVkTab);
        tabLayout.addTab(popularVkTab);

        if (searchParams.getSearchType().equals("new")) {
            selectTabForSearchType();
        } else {
            final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    selectTabForSearchType();
                    // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        tabLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            };
            tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Looks the fragment up by its simple class name tag; callers assume it has been added under
     * that tag.
     */
    private CitySearchFragment findCitySearchFragment() {
        return (CitySearchFragment) getFragmentManager().findFragmentByTag(CitySearchFragment.class.getSimpleName());
    }

    private ArrayAdapter<String> getCityAdapter() {
        return (ArrayAdapter<String>) citySpinner.getAdapter();
    }

    /**
     * Only valid after countries have loaded, because countryIds is null before then.
     */
    private int getSelectedCountryId() {
        return countryIds[countrySpinner.getSelectedItemPosition()];
    }

    private void showSearchParams() {
        ViewAnimations.slideInWithCallback(searchParamsContainer, null);
        ViewAnimations.slideOut(citySearchContainer);
    }

    /**
     * Listeners are attached later in setupListeners, so the setChecked and setText calls here
     * restore the saved state without triggering any reload. The search panel, search button and
     * containers belong to the activity, so they are found through getActivity().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_list_layout, null);

        // Must come before initTabs and every checkbox setup, since they all read searchParams.
        searchParams = SearchParams.load(getActivity().getApplicationContext());

        tabLayout = (TabLayout) root.findViewById(R.id.tab_layout);
        newUsersTab = tabLayout.newTab().setText(getString(R.string.new_users));
        popularUsersTab = tabLayout.newTab().setText(getString(R.string.popular_users));
        newVkTab = tabLayout.newTab().setText(getString(R.string.newVKPeople));
        popularVkTab = tabLayout.newTab().setText(getString(R.string.popularVKPeople));
        searchParamsScrollView = root.findViewById(R.id.search_params_horizontal_scroll_view);

        onlineCheckBox = (CheckBox) root.findViewById(R.id.online_cb);
        inActiveSearchCheckBox = (CheckBox) root.findViewById(R.id.in_active_search_cb);

        onlineCheckBox.setChecked(searchParams.isOnline());
        inActiveSearchCheckBox.setChecked(searchParams.inActiveSearch());

        initTabs();

        // INVISIBLE keeps the filter strip's space for app-user search types; later tab changes go
        // through updateSearchParamsVisibility.
        searchParamsScrollView.setVisibility(searchParams.isAppUsersSearch() ?
                View.INVISIBLE : View.VISIBLE);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        progressBar = root.findViewById(R.id.progressBar);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_to_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);

        // The search icon is an activity view shared across pages, so it is reset to the search
        // image here.
        searchIcon = ((MainActivity) getActivity()).getSearchIcon();
        searchIcon.setImageResource(R.drawable.search_white);

        searchFab = getActivity().findViewById(R.id.search_fab);
        searchLayout = getActivity().findViewById(R.id.search_layout);
        closeButton = getActivity().findViewById(R.id.close_tv);

        searchEditText = (EditText) searchLayout.findViewById(R.id.search_et);
        if (!TextUtils.isEmpty(searchParams.getSearchQuery())) {
            searchEditText.setText(searchParams.getSearchQuery());
        }

        if (searchParams.inActiveSearch()) {
            inActiveSearchCheckBox.setChecked(true);
        }

        ageFromEditText = (EditText) searchLayout.findViewById(R.id.age_from_et);
        ageFromEditText.setText(String.valueOf(searchParams.getAgeFromToSearch()));
        ageToEditText = (EditText) searchLayout.findViewById(R.id.age_to_et);
        // The upper age bound is shown only when one is saved; the lower bound is always filled.
        if (searchParams.hasAgeTo()) {
            ageToEditText.setText(String.valueOf(searchParams.getAgeTo()));
        }

        searchParamsContainer = getActivity().findViewById(R.id.search_params_container);
        citySearchContainer = getActivity().findViewById(R.id.city_search_container);

        considerMyAgeCheckBox = (CheckBox) searchLayout.findViewById(R.id.consider_my_age_cb);
        if (searchParams.considerMyAge()) considerMyAgeCheckBox.setChecked(true);

        withPhotoCheckBox = (CheckBox) searchLayout.findViewById(R.id.with_photo_cb);
        if (searchParams.withPhoto()) withPhotoCheckBox.setChecked(true);

        User user = UserSession.getCurrentUser(getActivity().getApplicationContext());

        fromMySchoolCheckBox = (CheckBox) searchLayout.findViewById(R.id.from_my_school_cb);
        // The school filter is hidden for users without a school, so it cannot be checked.
        if (!user.hasSchool()) {
            fromMySchoolCheckBox.setVisibility(View.GONE);
        } else if (searchParams.fromMySchool()) {
            fromMySchoolCheckBox.setChecked(true);
        }

        fromMyUniversityCheckBox = (CheckBox) searchLayout.findViewById(R.id.from_my_university_cb);
        if (!user.hasUniversity()) {
            fromMyUniversityCheckBox.setVisibility(View.GONE);
        } else if (searchParams.fromMyUniversity()) {
            fromMyUniversityCheckBox.setChecked(true);
        }

        fromMyUniversityFacultyCheckBox = (CheckBox) searchLayout.findViewById(R.id.from_my_university_faculty_cb);
        // Faculty and chair boxes are always hidden and never checked here, but their state is
        // still read into SearchParams.
        fromMyUniversityFacultyCheckBox.setVisibility(View.GONE);
        fromMyUniversityChairCheckBox = (CheckBox) searchLayout.findViewById(R.id.from_my_university_chair_cb);
        fromMyUniversityChairCheckBox.setVisibility(View.GONE);

        countrySpinner = (Spinner) searchLayout.findViewById(R.id.country_sp);
        citySpinner = (Spinner) searchLayout.findViewById(R.id.city_sp);
        countriesProgressBar = searchLayout.findViewById(R.id.countries_pb);

        noInternetLayout = root.findViewById(R.id.no_internet_layout);
        wifiSettingsButton = root.findViewById(R.id.wifi_settings_bt);
        nobodyFoundView = root.findViewById(R.id.nobody_found_tv);

        // A recreated view has a country spinner without an adapter, so ids are dropped and the
        // next panel opening loads the countries again.
        countryIds = null;

        return root;
    }

    /**
     * Clears all three result views so the caller can show exactly one of them.
     */
    private void hideResultViews() {
        recyclerView.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
        nobodyFoundView.setVisibility(View.GONE);
    }

    /**
     * Needs adapter to exist, so onActivityCreated calls this only after building it.
     */
    private void setupListeners() {
        final Context appContext = getActivity().getApplicationContext();

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                recyclerView.scrollToPosition(0);
                if (tab == newUsersTab) {
                    searchParams.setSearchType("new");
                } else if (tab == popularUsersTab) {
                    searchParams.setSearchType("popular");
                } else if (tab == newVkTab) {
                    searchParams.setSearchType("newVK");
                } else if (tab == popularVkTab) {
                    searchParams.setSearchType("popularVK");
                }

                // Saved before reloading because onCreateLoader builds the loader from
                // searchParams.
                searchParams.save(appContext);
                reloadUsers();

                updateSearchParamsVisibility();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // open user details
        adapter.setOnUserClickListener(position -> openUserDetails(position));

        // enable search layout
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the panel is fully shown, the icon acts as close: it first leaves the city
                // search, and only on the next tap hides the panel.
                if (isSearchLayoutVisible()) {
                    if (citySearchContainer.getVisibility() == View.VISIBLE) {
                        showSearchParams();
                    } else {
                        hideSearchLayout();
                    }
                    ViewUtils.hideKeyboard(getActivity());
                    return;
                }

                // Taps during a fade are ignored so two animations do not overlap.
                if (isSearchLayoutAnimating()) {
                    return;
                }

                Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        searchIcon.setImageResource(R.drawable.ic_clear_white);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                searchLayout.setVisibility(View.VISIBLE);
                searchLayout.startAnimation(animation);
                // Countries are fetched lazily the first time the panel opens, or again after
                // countryIds was reset.
                if (countryIds == null) VkApi.loadCountries(appContext);
            }
        });

        // load new group of users
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a new SearchParams from the panel's current state.
                hideSearchLayout();
                int countryPosition = countrySpinner.getSelectedItemPosition();
                // Falls back to 0 when countries have not loaded.
                int countryId = countryIds != null && countryPosition < countryIds.length ?
                        countryIds[countryPosition] : 0;

                int cityId;
                int cityPosition = citySpinner.getSelectedItemPosition();
                // The trailing "another city" entry sits at cityIds.size(), so it and an unloaded
                // list both fall back to 0.
                if (cityIds != null && cityPosition < cityIds.size()) {
                    cityId = cityIds.get(cityPosition);
                } else {
                    cityId = 0;
                }

                SearchParams previousParams = searchParams;

                Editable ageFromText = ageFromEditText.getText();
                Editable ageToText = ageToEditText.getText();
                // An empty field means 18, and anything lower shows an error and is raised to 18.
                // For example, "15" becomes 18 and the field is rewritten.
                int ageFrom = !TextUtils.isEmpty(ageFromText) ? Integer.valueOf(String.valueOf(ageFromText)) : 18;
                if (ageFrom < 18) {
                    Toasts.showError(appContext, appContext.getString(R.string.min_age_to_search) + ": 18");
                    ageFrom = 18;
                }
                ageFromEditText.setText(String.valueOf(ageFrom));
                int ageTo = 0;
                if (!TextUtils.isEmpty(ageToText)) {
                    ageTo = Integer.valueOf(String.valueOf(ageToText));
                    // An upper bound below the lower one is dropped. For example, from 25 and to
                    // 20 gives ageTo 0 and an emptied field.
                    if (ageTo < ageFrom) ageTo = 0;
                }
                if (ageTo > 0) ageToEditText.setText(String.valueOf(ageTo));
                else ageToEditText.setText(null);

                searchParams = new SearchParams(searchEditText.getText().toString(),
                        inActiveSearchCheckBox.isChecked(), considerMyAgeCheckBox.isChecked(),
                        fromMySchoolCheckBox.isChecked(), fromMyUniversityCheckBox.isChecked(),
                        fromMyUniversityFacultyCheckBox.isChecked(), fromMyUniversityChairCheckBox.isChecked(),
                        countryId, cityId, withPhotoCheckBox.isChecked(), ageFrom, ageTo);

                // Online and search type are not part of the panel, so they are carried over from
                // the previous params.
                searchParams.setOnline(previousParams.isOnline());
                searchParams.setSearchType(previousParams.getSearchType());
                searchParams.save(getActivity().getApplicationContext());

                reloadUsers();
            }
        });

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selections made before the country list and its ids exist.
                if (countryIds == null) return;

                int countryId = getSelectedCountryId();
                // Stale cities are dropped at once, so a search made before the new list arrives
                // sends city 0.
                cityIds = null;
                SpinnerAdapter adapter = citySpinner.getAdapter();
                if (adapter != null) {
                    ((ArrayAdapter)(adapter)).clear();
                }

                // Country 0 hides the city spinner. The cities load only for a real country
                // id.
                if (countryId == 0) {
                    citySpinner.setVisibility(View.INVISIBLE);
                } else {
                    UserSession.loadCities(appContext, countryId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // The last position is the "another city" entry. It opens the city search with
                // this fragment held weakly as the listener, then moves the spinner back to the
                // last real city.
                if (position == citySpinner.getAdapter().getCount() - 1) {
                    final CitySearchFragment fragment = findCitySearchFragment();
                    fragment.setCityListener(getSelectedCountryId(), new WeakReference<CitySearchFragment.CitySelectListener>(SearchListFragment.this));
                    ViewAnimations.slideInWithCallback(citySearchContainer, new Runnable() {
                        @Override
                        public void run() {
                            fragment.showKeyboard();
                        }
                    });
                    ViewAnimations.slideOut(searchParamsContainer);
                    citySpinner.setSelection(lastCityPosition);
                } else {
                    lastCityPosition = position;
                    // Only cities that addCity inserted are saved to Prefs again when picked.
                    if (selectedCityIds.contains(cityIds.get(position))) {
                        int countryId = getSelectedCountryId();
                        Prefs.saveCity(cityIds.get(position), countryId, getCityAdapter().getItem(position), getContext());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchLayout();
            }
        });

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkUtils.openWifiSettings(getActivity());
            }
        });

        // Toggling immediately saves and restarts the search from offset 0.
        onlineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                searchParams.setOnline(checked);
                searchParams.save(appContext);
                reloadUsers();
            }
        });

        inActiveSearchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                searchParams.setInActiveSearch(checked);
                searchParams.save(appContext);
                reloadUsers();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadUsers();
            }
        });
    }

    /**
     * Counts as animating only while an animation is attached and has started.
     */
    private boolean isSearchLayoutAnimating() {
        return searchLayout.getAnimation() != null && searchLayout.getAnimation().hasStarted();
    }

    /**
     * Counts as visible only when no started animation is attached, so a panel that is fading in
     * or out is neither visible nor closable.
     */
    private boolean isSearchLayoutVisible() {
        return searchLayout.getVisibility() == View.VISIBLE &&
                (searchLayout.getAnimation() == null || !searchLayout.getAnimation().hasStarted());
    }

    /**
     * Returns true only when there was nothing to close: leaving the city search or hiding the
     * panel both return false.
     */
    public boolean onBackPressed() {
        if (citySearchContainer.getVisibility() == View.VISIBLE) {
            showSearchParams();
            return false;
        }
        return !hideSearchLayout();
    }

    /**
     * Returns false without doing anything unless the panel is fully shown; otherwise it fades
     * out, and at the end the panel is removed and the icon reset.
     */
    private boolean hideSearchLayout() {
        if (!isSearchLayoutVisible() || isSearchLayoutAnimating()) return false;
        Animation animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out_fast);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchLayout.setVisibility(View.GONE);
                searchIcon.setImageResource(R.drawable.search_white);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        searchLayout.startAnimation(animation);
        return true;
    }

    private void openUserDetails(int position) {
        // Passes the adapter's whole list along with the clicked position, not just the one user.
        UserDetailsActivity.startForUsers(getActivity(), adapter.getUsers(), position, false);
    }

    /**
     * Appends the next page. It needs more pages, no load running and a network connection; the
     * null args leave users and offset as they are.
     */
    public void reloadIfNeeded() {
        if (hasMore && !loading &&
                NetworkUtils.isOnlineWithSnackbar(getActivity().getApplicationContext(), getView())) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Clears the fields that onCreateLoader passes to SearchUsersLoader, so the next load starts over at offset
     * 0 with no earlier users. reloadIfNeeded leaves them as they are, so it appends instead.
     */
    private void reloadUsers() {
        users = null;
        offset = 0;
        hasMore = false;

        Bundle args = new Bundle();
        // onCreateLoader ignores args, so this empty Bundle and reloadIfNeeded's null behave the
        // same.
        getLoaderManager().restartLoader(0, args, SearchListFragment.this);

        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new UserAdapter(getContext(), this);

        // Two columns; the lookup below lets type-1 rows take both.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // items of view type 1 span both columns
                return adapter.getItemViewType(pos) == 1 ? 2 : 1;
            }
        });

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        setupListeners();

        // initLoader reuses an existing loader 0 if there is one, otherwise it creates one through
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public androidx.loader.content.Loader<ArrayList<User>> onCreateLoader(int id, Bundle args) {
        // loading stays true until the result arrives in onLoadFinished, which blocks reloadIfNeeded meanwhile.
        loading = true;

        // During pull-to-refresh, the refresh spinner is the only indicator. Otherwise swiping is
        // disabled for the duration of the load, and the progress bar is shown.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setEnabled(false);
            // Existing results are dimmed to 0.2 instead of hidden, so the list stays in place
            // while more is loaded. Alpha goes back to 1 in onLoadFinished.
            if (hasMore) {
                recyclerView.setAlpha(0.2f);
            } else {
                hideResultViews();
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        return new SearchUsersLoader(getActivity().getApplicationContext(),
                users, searchParams, offset);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ArrayList<User>> loader, ArrayList<User> users) {
        loading = false;

        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);

        // A null result leaves the adapter's current rows in place, while this.users still becomes
        // null below.
        if (users != null) adapter.setUsers(users);

        SearchUsersLoader usersLoader = (SearchUsersLoader) loader;
        // isHasMore feeds hasMore, so the flag means more pages exist, not that the list
        // is non-empty. reloadIfNeeded depends on this meaning.
        hasMore = usersLoader.isHasMore();

        recyclerView.setAlpha(1);

        progressBar.setVisibility(View.GONE);
        this.users = users;
        // Together with this.users, this offset is handed to the next loader built in onCreateLoader, so a
        // later load continues from here.
        offset = usersLoader.getOffset();

        hideResultViews();
        // A failed load shows the no-internet view; a successful one shows either the list or
        // "nobody found".
        if (!usersLoader.isSuccessful()) {
            noInternetLayout.setVisibility(View.VISIBLE);
        } else if (adapter.getItemCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            nobodyFoundView.setVisibility(View.VISIBLE);
        }

        // Runs only while no search type is saved. More than 10 users picks "new"; for example, 8
        // users picks "newVK" and selects its tab. If that tab was not already selected, its
        // listener reloads with the new type.
        if (!searchParams.isSearchTypeDefined() && this.users != null) {
            if (this.users.size() > 10) {
                searchParams.setSearchType("new");
            } else {
                searchParams.setSearchType("newVK");
                newVkTab.select();
            }
            searchParams.save(getContext());
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ArrayList<User>> loader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, not just the view's, and unregistered in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CountriesLoadedEvent countriesLoadedEvent) {
        Context appContext = getActivity().getApplicationContext();

        if (countriesLoadedEvent.hasError()) {
            Toasts.showError(appContext, countriesLoadedEvent.getErrorMessage());
        } else {
            UserSession.KeyValueList countries = countriesLoadedEvent.countries;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext, R.layout.spinner_item, countries.getKeys());
            // Ids are copied in key order so spinner positions and countryIds match.
            countryIds = countries.getValues().toArray(new Integer[countries.getValues().size()]);
            adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            countrySpinner.setAdapter(adapter);

            // The loop does not break, so the last match wins. Selecting a country runs the
            // country listener, which requests that country's cities.
            for (int i = 0; i < countryIds.length; ++i) {
                if (countryIds[i] == searchParams.getCountryId()) {
                    countrySpinner.setSelection(i);
                }
            }

            countrySpinner.setVisibility(View.VISIBLE);
        }

        countriesProgressBar.setVisibility(View.GONE);
    }

    @Subscribe
    public void onEvent(MainActivity.PageSelectedEvent mainEvent) {
        // Any page selection in the activity closes the search panel.
        hideSearchLayout();
    }

    @Subscribe
    public void onEvent(MainActivity.PageDragStartedEvent mainEvent) {
        // Starting a page drag also closes the panel.
        hideSearchLayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CitiesLoadedEvent citiesLoadedEvent) {
        Context appContext = getActivity().getApplicationContext();
        if (citiesLoadedEvent.hasError()) {
            Toasts.showError(appContext, citiesLoadedEvent.getErrorMessage());
        } else {
            UserSession.KeyValueList cities = citiesLoadedEvent.getCities();
            cityIds = cities.getValues();

            ArrayAdapter<String> adapter;

            // The first load creates the adapter; later loads refill it in place so the spinner
            // keeps the same adapter.
            if (citySpinner.getAdapter() == null) {
                ArrayList<String> cityTitles = cities.getKeys();
                adapter = new ArrayAdapter<>(appContext, R.layout.spinner_item, cityTitles);
                adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                citySpinner.setAdapter(adapter);
            } else {
                adapter = getCityAdapter();
                adapter.clear();
                for (String cityTitle : cities.getKeys()) {
                    adapter.add(cityTitle);
                }
            }
            // cityIds was just replaced, so earlier insertions no longer apply.
            selectedCityIds.clear();

            // Restores the city last saved for this country, inserting it if the list lacks it.
            City previouslySelectedCity = Prefs.getCity(getSelectedCountryId(), getContext());
            if (previouslySelectedCity != null) {
                addCity(previouslySelectedCity);
            }
            // This entry is added after addCity so that it stays the last item. It has no id in
            // cityIds, so the adapter is one longer than cityIds. The city spinner's last-position check
            // and the search's cityIds bounds check both rely on that.
            adapter.add(getString(R.string.another_city));

            if (cityIds != null) {
                // The city saved in searchParams wins over the Prefs city when it is in the list,
                // because this selection happens last.
                int cityIdIndex = cityIds.indexOf(searchParams.getCityId());
                if (cityIdIndex != -1) {
                    citySpinner.setSelection(cityIdIndex);
                }
            }
            citySpinner.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDetailsFragment.UserStatusEvent userStatusEvent) {
        // The event carries an index into users and a VK id; the row is updated only if the user
        // at that index still has the same id.
        User user = users.get(userStatusEvent.getIndex());
        if (user.getVkId().equals(userStatusEvent.getVkId())) {
            user.setOnline(userStatusEvent.isOnline());
            user.setLastSeen(userStatusEvent.getLastSeen());
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void adsDisabled(BillingManager.Options options) {
        // Re-sets the same users so the adapter rebuilds its rows.
        adapter.setUsers(users);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScrollToLastEvent scrollToLastEvent) {
        // Scrolls to the adapter's last row, which may be a full-width row.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Maps the saved type string to its tab; an unknown type selects nothing.
     */
    private void selectTabForSearchType() {
        String searchType = searchParams.getSearchType();

        switch (searchType) {
            case "new":
                newUsersTab.select();
                break;
            case "popular":
                popularUsersTab.select();
                break;
            case "popularVK":
                popularVkTab.select();
                break;
            case "newVK":
                newVkTab.select();
                break;
        }
    }

    /**
     * Slides the filter strip out for app-user search types, and back in for the others only when
     * it is not already shown.
     */
    private void updateSearchParamsVisibility() {
        if (searchParams.isAppUsersSearch()) {
            ViewAnimations.slideOut(searchParamsScrollView);
        } else if (searchParamsScrollView.getVisibility() != View.VISIBLE) {
            ViewAnimations.slideInWithCallback(searchParamsScrollView, null);
        }
    }
}
