/*
 * Shows one list of request items, where the kind is fixed by the type argument. It loads them
 * page by page through a UserListLoader and keeps them up to date from EventBus events. The list
 * is filled in `onLoadFinished`, and each load passes the adapter's current items to the loader.
 * Pull-to-refresh clears the list and loads it again, while `loadMore` only loads when more items
 * may exist. Type 0 is handled as incoming requests, which get the lock banner, a like dialog on
 * tap and an empty-list event. Views are bound in `onCreateView` before `onActivityCreated`
 * creates the adapter and starts the loader.
 */
package com.rennonix.dating.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.rennonix.dating.Ads;
import com.rennonix.dating.R;
import com.rennonix.dating.activities.ChatActivity;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.NavigationViewActivity;
import com.rennonix.dating.activities.UserDetailsActivity;
import com.rennonix.dating.adapters.User;

import app.adapters.RequestItem;
import app.adapters.RequestUsersAdapter;

import app.loader.UserListLoader;
import app.loader.UserSession;
import app.loader.VkApi;

import app.media.BillingManager;
import app.media.NetworkUtils;
import app.media.ViewUtils;

import dialogs.OpenLikeDialog;
import dialogs.UnlockIncomeDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RequestItem>>, AdapterView.OnItemClickListener {

    private RequestUsersAdapter adapter;
    private ListView listView;
    private View progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request kind read from the "TYPE_ARG" argument; event handlers compare it with the kinds
     * carried by events.
     */
    private int type;
    /**
     * Set from the loader after each load and cleared on refresh; it decides whether a footer
     * spinner is added and whether `loadMore` may start a load.
     */
    private boolean hasMore;
    /**
     * True from `onCreateLoader` until `onLoadFinished`, so `loadMore` cannot start a second load
     * while one is running.
     */
    private boolean loading;

    private View footerView;
    private View noInternetLayout;
    private View noRequestsLayout;
    private ViewGroup unlockView;

    private Button unlockIncomeButton;

    private AdView noRequestsBanner;
    private AdView unlockViewBanner;

    // events
    public static class FragmentUpdateEvent {

        private RequestItem item;
        private int type;

        /**
         * `requestType` is matched against each fragment's type, while `userType` goes into the
         * item itself.
         */
        public FragmentUpdateEvent(int requestType, int userType, User user) {
            type = requestType;
            item = new RequestItem(userType, user);
        }
    }

    /**
     * The type is stored under "TYPE_ARG", which `onActivityCreated` reads back, so fragments must
     * be made here rather than with the bare constructor.
     */
    public static RequestListFragment newInstance(int type) {
        RequestListFragment fragment = new RequestListFragment();
        Bundle args = new Bundle();
        args.putInt("TYPE_ARG", type);
        fragment.setArguments(args);
        return fragment;
    }

    private void hideStatusLayouts() {
        noInternetLayout.setVisibility(View.GONE);
        noRequestsLayout.setVisibility(View.GONE);
    }

    private void setupListeners(View view) {
        View becomeAcquaintedButton = view.findViewById(R.id.become_acquainted_bt);
        View wifiSettingsButton = view.findViewById(R.id.wifi_settings_bt);

        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkUtils.openWifiSettings(getActivity());
            }
        });

        becomeAcquaintedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showSearchTab();
                }
            }
        });

        // When the host activity is not a NavigationViewActivity, the tap does nothing because
        // there is no BillingManager to pass to the dialog.
        unlockIncomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!(getActivity() instanceof NavigationViewActivity)) {
                        return;
                    }

                    BillingManager billingManager = ((NavigationViewActivity) getActivity()).getAdsManager();

                    UnlockIncomeDialog.show(getActivity(), billingManager, new UnlockIncomeDialog.UnlockCallback() {

                        @Override
                        public void onUnlocked() {
                            ViewUtils.fadeOut(unlockView);
                        }
                    });
                }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing `hasMore` first keeps `onCreateLoader` from adding the footer spinner,
                // since the swipe spinner already shows progress. Clearing the items means the
                // loader gets an empty list and starts from the beginning.
                hasMore = false;
                adapter.clearItems();
                startLoader();
            }
        });
    }

    private void loadBanners() {
        Ads.loadBanner(noRequestsBanner, getContext());
        Ads.loadBanner(unlockViewBanner, getContext());
    }

    private void startLoader() {
        // Restarting with the same id 0 replaces any running load, so a refresh or a next page
        // always calls `onCreateLoader` again with the current items.
        getLoaderManager().restartLoader(0, null, this);
    }

    private void updateAdsVisibility() {
        int visibility = UserSession.adsEnabled() ? View.VISIBLE : View.GONE;

        noRequestsBanner.setVisibility(visibility);
        unlockViewBanner.setVisibility(visibility);
    }

    private void showEmptyState() {
        hideStatusLayouts();
        if (adapter.isEmpty()) {
            noRequestsLayout.setVisibility(View.VISIBLE);
        }
        showUnlockView();
    }

    private void showUnlockView() {
        // The view is shown only when at least one request exists, the list is type 0 and the
        // session reports incoming requests as locked. Nothing here hides it again; only the
        // unlock callback fades it out.
        if (adapter.getCount() > 0 && type == 0 && UserSession.isIncomeRequestsLocked(getContext())) {
            unlockView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void adsDisabled(BillingManager.Options options) {
        updateAdsVisibility();
    }

    @Override
    public Loader<List<RequestItem>> onCreateLoader(int id, Bundle args) {
        loading = true;

        // Swiping is turned off during a load that did not come from a swipe, so a pull cannot
        // start a second load; `onLoadFinished` turns it back on.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setEnabled(false);
        }

        if (hasMore) listView.addFooterView(footerView);

        // The adapter's current items go to the loader, which is how a next-page load knows what
        // is already shown.
        return new UserListLoader(getActivity().getApplicationContext(), type, adapter.getItems());
    }

    @Override
    public void onLoaderReset(Loader<List<RequestItem>> loader) {
    }

    /**
     * Runs only when no load is running, the last load reported more items and the device is
     * online. If offline, the check shows a snackbar on this fragment's view.
     */
    public void loadMore() {
        if (loading == true) {
            return;
        }
        if (hasMore == false) {
            return;
        }

        if (!NetworkUtils.isOnlineWithSnackbar(getActivity().getApplicationContext(), getView())) {
            return;
        }

        startLoader();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        type = getArguments().getInt("TYPE_ARG");

        adapter = new RequestUsersAdapter(getActivity().getApplicationContext(), this);

        // Adding the footer before `setAdapter` makes the ListView wrap the adapter so footers can
        // be added and removed later, which older platform versions require; it is then removed
        // until a paged load needs it.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.removeFooterView(footerView);
        listView.setOnItemClickListener(this);

        // `initLoader` reuses an existing loader with id 0 if there is one, for example after a
        // configuration change, instead of starting over.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in `onCreate` and unregistered in `onDestroy`, so events still arrive while
        // the view is destroyed and rebuilt in between.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.request_user_list_layout, null);
        listView = (ListView) view.findViewById(R.id.list_view);
        progressBar = view.findViewById(R.id.progressBar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple);
        footerView = inflater.inflate(R.layout.progress_footer, null);
        noInternetLayout = view.findViewById(R.id.no_internet_layout);
        noRequestsLayout = view.findViewById(R.id.no_requests_layout);
        unlockView = (ViewGroup) view.findViewById(R.id.unlock_view);
        unlockIncomeButton = (Button) view.findViewById(R.id.unlock_income_requests_bt);
        noRequestsBanner = (AdView) view.findViewById(R.id.no_requests_banner);
        unlockViewBanner = (AdView) view.findViewById(R.id.unlock_view_banner);

        updateAdsVisibility();
        loadBanners();
        setupListeners(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RequestListFragment.FragmentUpdateEvent event) {
        // Each open list gets every update event, but only the one whose type matches adds the
        // item; all lists still re-check their empty and unlock state.
        if (type == event.type) {
            adapter.addRequest(event.item);
        }

        showEmptyState();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {

        // the progress footer is not a request
        if (position >= adapter.getCount()) return;

        RequestItem item = adapter.getItem(position);

        // income request
        if (type == 0 && item.getType() == 1) {
            // The list position is passed to the dialog as the user index; `LikeChoiceEvent`
            // brings it back so the matching adapter item can be found.
            OpenLikeDialog.showForUserIndex(getActivity(), position);
        }
        else {
            ChatActivity.start(getActivity(), item.getUser(), type == 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        showUnlockView();
    }

    @Override
    public void onLoadFinished(Loader<List<RequestItem>> loader, List<RequestItem> data) {
        loading = false;

        // show content
        progressBar.setVisibility(View.GONE);

        // stop pull-to-refresh
        swipeRefreshLayout.setRefreshing(false);
        // Swiping is always turned back on here, undoing the disabling done in `onCreateLoader`.
        swipeRefreshLayout.setEnabled(true);

        if (data != null) adapter.setItems(data);
        else adapter.clear();

        UserListLoader userListLoader = (UserListLoader)loader;
        hasMore = userListLoader.isHasMore();
        // The footer is removed after every load whether or not it was added; a later
        // `onCreateLoader` adds it again when `hasMore` is set.
        listView.removeFooterView(footerView);

        // When the loader's isSuccessful() is false, the no-internet layout is shown instead of the
        // empty state.
        if (userListLoader.isSuccessful() == true) {
            // A successful but empty load shows the no-requests layout, while a failed load shows
            // the no-internet layout instead, even if old items are still listed.
            showEmptyState();
        }
        else {
            hideStatusLayouts();
            noInternetLayout.setVisibility(View.VISIBLE);
        }

        // notify that the income request list is empty
        if (adapter.getCount() == 0 && type == 0) {
            // Posted after every finished load that leaves a type 0 list empty, including loads
            // that failed.
            EventBus.getDefault().post(new RelationsFragment.IncomeListEmptyEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NavigationViewActivity.IncomeEventsChangedEvent event) {
        adapter.setNewIncomeEventIds(event.getItems());
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NavigationViewActivity.OutcomeEventsChangedEvent event) {
        adapter.setNewOutcomeEventIds(event.getItems());
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenLikeDialog.LikeChoiceEvent event) {
        // Only the incoming list opened the like dialog, so other lists ignore the choice. The
        // index is looked up in the current adapter, so it assumes the list has not changed since
        // the tap.
        if (type != 0) return;

        // income request
        User user = adapter.getItem(event.getUserIndex()).getUser();

        if (event.isLiked() == true) {
            // A like opens the user's details, and any other choice opens the chat with the
            // incoming flag set.
            UserDetailsActivity.startForUser(getActivity(), user, false, true);
        }
        else {
            ChatActivity.start(getActivity(), user, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VkApi.BlacklistEvent event) {
        // Blacklist changes are passed to the adapter by id in every list, whatever its type.
        adapter.setBlacklisted(event.getVkId(), event.isBlacklisted());
    }
}
