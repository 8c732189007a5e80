/*
 * Base activity that wraps a subclass's layout in a shared frame with a toolbar and a left
 * navigation drawer. A subclass calls setContentView after super.onCreate; that inflates
 * navigation_view_activity, places the subclass view in its content frame, then wires the toolbar
 * before the drawer, because the drawer toggle and the action bar calls use the toolbar already
 * set as support action bar. Drawer item clicks open links, switch MainActivity tabs, disable ads
 * or log out. The activity stays registered with EventBus from onCreate to onDestroy, and its
 * subscribers refresh the drawer badges, the hide-account checkbox and the profile photo when
 * other parts of the app post changes.
 */
package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennonix.dating.Ads;
import com.rennonix.dating.App;
import com.rennonix.dating.EventLogger;
import com.rennonix.dating.R;
import com.rennonix.dating.adapters.NavigationAdapter;
import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.UserDetailsFragment;
import com.rennonix.dating.fragments.dialogs.TwoButtonsDialog;
import com.squareup.picasso.Picasso;

import app.loader.UserSession;
import app.loader.VkApi;
import app.media.BillingManager;
import app.media.CircleTransformation;
import app.media.InstagramHelper;
import app.media.NetworkUtils;
import app.media.Prefs;

import dialogs.HideAccountHelper;
import dialogs.EventBusHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationViewActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so it exists before any drawer click can reach the DISABLE_ADS case;
     * subclasses read it directly or through getAdsManager.
     */
    protected BillingManager adsManager;
    /**
     * A single transformation instance is reused for every profile photo load.
     */
    private CircleTransformation circleTransformation = new CircleTransformation();
    private DrawerLayout drawerLayout;
    private NavigationAdapter navigationAdapter;
    private ImageView photoView;
    private Toolbar toolbar;
    private ImageView searchView;
    private View profileView;
    private View moreView;
    private View closeView;
    private TextView labelTextView;
    private View labelsLayout;
    private View vkView;
    /**
     * Badge lists read from Prefs when the drawer is built and handed to the adapter; later
     * changes arrive through the ChangedEvent subscribers, which pass their own lists straight to
     * the adapter and leave these fields as they were.
     */
    private List<String> newIncomeRequests, newIncomeEvents, newOutcomeEvents;
    private CheckBox hideAccountCheckBox;
    /**
     * Found in the toolbar by setupToolbar and left for subclasses to fill; it is null until
     * setContentView has run.
     */
    protected TextView onlineTextView;

    /**
     * Slide-out animation pair; call it right after finish or super.onBackPressed so it replaces
     * the default exit animation.
     */
    public static void applyFinishTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_finish_enter_right_side,
                R.anim.activity_finish_exit_right_side);
    }

    /**
     * Counterpart for entering, to be called right after startActivity.
     */
    public static void applyStartTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_start_enter_right_side,
                R.anim.activity_start_exit_right_side);
    }

    private void createAdsManager() {
        adsManager = new BillingManager(getApplicationContext());
    }

    /**
     * Looks up by simple class name, the same tag addFragmentIfAbsent assigns, so it finds
     * fragments added through that method or under that exact tag.
     */
    public static Fragment findFragmentByClass(FragmentActivity activity, Class clazz) {
        return activity.getSupportFragmentManager().findFragmentByTag(clazz.getSimpleName());
    }

    /**
     * Called from setupDrawer after the adapter is set, since each clicked row is resolved through
     * NavigationAdapter.
     */
    private void setupDrawerItems(ListView lv, final Context context) {
        hideAccountCheckBox.setOnCheckedChangeListener(hideAccountListener);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closing first leaves the drawer shut whichever item runs, including items that
                // open another screen or a dialog.
                drawerLayout.closeDrawer(GravityCompat.START);

                // The list row goes through adjustPositionForAds before byPosition maps it to an
                // item, so the switch works on item positions rather than raw list rows.
                int realPosition = NavigationAdapter.adjustPositionForAds(position, context);
                switch (NavigationAdapter.NavigationItem.byPosition(realPosition)) {
                    case INSTAGRAM:
                        InstagramHelper.openPage(NavigationViewActivity.this, "examplestudio");
                        break;
                    case PHOTO_SHERLOCK:
                        NetworkUtils.openUrl(NavigationViewActivity.this,
                                "https://play.google.com/store/apps/details?id=examplecorp.com.photochecker");
                        break;
                    case VERSUS:
                        NetworkUtils.openUrl(NavigationViewActivity.this,
                                "https://play.google.com/store/apps/details?id=com.examplestudio.versus");
                        break;
                    case PRIVACY_POLICY:
                        NetworkUtils.openUrl(NavigationViewActivity.this,
                                "https://s3.eu-central-1.amazonaws.com/examplebucket/privacy-policy.html");
                        break;
                    case VK_GROUP:
                        NetworkUtils.openUrl(NavigationViewActivity.this, "http://vk.com/examplegroup");

                        EventLogger.logVkGroupClicked();
                        break;
                    // Page 1 is used for outgoing and page 0 for incoming requests; inside
                    // MainActivity openMainPage starts nothing, and only the posted event switches
                    // the tab.
                    case OUTCOME_REQUESTS:
                        openMainPage(1);
                        EventBus.getDefault().post(new MainActivity.OutcomeRequestsTabEvent());
                        break;
                    case INCOME_REQUESTS:
                        openMainPage(0);
                        EventBus.getDefault().post(new MainActivity.IncomeRequestsTabEvent());
                        break;
                    case DISABLE_ADS:
                        adsManager.disableAds(NavigationViewActivity.this);
                        break;
                    // A hidden account logs out at once. Otherwise a dialog offers hiding instead:
                    // yes hides the account and keeps the session, no logs out.
                    case EXIT:
                        if (UserSession.getCurrentUser(getApplicationContext()).isHidden()) {
                            logOut();
                        } else {
                            TwoButtonsDialog.show(R.string.yes, R.string.no, R.string.hide_my_account,
                                    R.string.hide_my_account_confirmation, new TwoButtonsDialog.TwoButtonsDialogListener() {
                                        @Override
                                        public void onCancel() {
                                            logOut();
                                        }

                                        @Override
                                        public void onSubmit() {
                                            HideAccountHelper.setAccountHidden(NavigationViewActivity.this, true);
                                        }
                                    }, NavigationViewActivity.this);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Must run after setupToolbar, because the toggle takes the toolbar and getSupportActionBar
     * returns the toolbar set there.
     */
    private void setupDrawer(View activityView) {
        drawerLayout = (DrawerLayout) activityView.findViewById(R.id.drawer_layout);
        photoView = (ImageView) activityView.findViewById(R.id.photo_iv);

        final TextView nameTextView = (TextView) activityView.findViewById(R.id.user_name_tv);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        hideAccountCheckBox = (CheckBox) activityView.findViewById(R.id.hide_my_account_cb);

        // The toggle follows drawer slides to animate the home icon, and syncState matches the
        // icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle.syncState();

        final Context context = getApplicationContext();
        User currentUser = UserSession.getCurrentUser(context);
        // Without a signed-in user the activity closes and sign-in opens; the photo, checkbox,
        // adapter and item listeners are then left unset.
        if (currentUser == null) {
            finish();
            SignInActivity.openSignIn(this);
            return;
        }

        loadProfilePhoto();

        refreshHideAccountCheckBox();

        ListView navigationLv = (ListView) activityView.findViewById(R.id.navigation_lv);

        newIncomeRequests = Prefs.getNewIncomeRequests(context);
        newIncomeEvents = Prefs.getNewIncomeEvents(context);
        newOutcomeEvents = Prefs.getNewOutcomeEvents(context);

        navigationLv.setAdapter(navigationAdapter = new NavigationAdapter(context, newIncomeRequests, newIncomeEvents, newOutcomeEvents));

        setupDrawerItems(navigationLv, context);

        nameTextView.setText(currentUser.getFullName());
    }

    /**
     * Resolves every toolbar view once so the show, hide and get methods below can toggle them
     * without further lookups; those methods need setContentView to have run first.
     */
    private void setupToolbar(View activityView) {
        toolbar = (Toolbar) activityView.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        searchView = (ImageView) toolbar.findViewById(R.id.search_iv_toolbar);
        profileView = toolbar.findViewById(R.id.profile_iv);
        moreView = toolbar.findViewById(R.id.more_iv);
        vkView = toolbar.findViewById(R.id.vk_iv);
        closeView = toolbar.findViewById(R.id.close_iv);
        labelsLayout = toolbar.findViewById(R.id.labels_layout);
        labelTextView = (TextView) toolbar.findViewById(R.id.label_tv);
        onlineTextView = (TextView) toolbar.findViewById(R.id.online_tv);

        // The label comes from this activity's manifest label; with no labelRes, getString(0)
        // throws and the empty catch leaves the label as the layout defines it.
        try {
            String activityName = getString(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes);
            if (!TextUtils.isEmpty(activityName)) {
                labelTextView.setVisibility(View.VISIBLE);
                labelTextView.setText(activityName);
            }
        } catch (Exception e) {
        }

        // The close button finishes directly with the slide-out animation, skipping the Ads and
        // drawer checks that onBackPressed makes.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                applyFinishTransition(NavigationViewActivity.this);
            }
        });
    }

    /**
     * Shared by the EXIT item's direct path and the dialog's cancel path.
     */
    private void logOut() {
        App.getInstance().logoutAndRestart();
    }

    public View getCloseView() {
        return closeView;
    }

    public Fragment findFragment(Class clazz) {
        return findFragmentByClass(this, clazz);
    }

    /**
     * Example: the box shows unchecked and the user taps it; it turns checked, is set back to
     * unchecked, and setAccountHidden receives true. The box itself changes only through
     * refreshHideAccountCheckBox, which runs on VkApi.StatusEvent.
     */
    private CompoundButton.OnCheckedChangeListener hideAccountListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Undo the toggle and request the opposite of the restored state instead
            hideAccountCheckBox.setChecked(!hideAccountCheckBox.isChecked());

            HideAccountHelper.setAccountHidden(NavigationViewActivity.this, !hideAccountCheckBox.isChecked());
        }
    };

    /**
     * Example: adding a UserDetailsFragment while a fragment tagged UserDetailsFragment exists
     * does nothing, even for a different instance; otherwise the container's current fragment is
     * replaced. commit() runs later, so findFragment called right after may not see the new
     * fragment yet.
     */
    public static void addFragmentIfAbsent(FragmentActivity activity, Fragment fragment, int container, boolean animation) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        String fragmentTag = fragment.getClass().getSimpleName();
        if (fragmentManager.findFragmentByTag(fragmentTag) == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (animation) {
                ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            }
            ft.replace(container, fragment, fragmentTag).commit();
        }
    }

    /**
     * The listener is detached while the state is set, so syncing from the user record does not
     * fire hideAccountListener and send a request.
     */
    private void refreshHideAccountCheckBox() {
        User currentUser = UserSession.getCurrentUser(getApplicationContext());
        if (currentUser == null) {
            return;
        }
        hideAccountCheckBox.setOnCheckedChangeListener(null);
        hideAccountCheckBox.setChecked(currentUser.isHidden());
        hideAccountCheckBox.setOnCheckedChangeListener(hideAccountListener);
    }

    /**
     * Width is fixed to navigation_photo_size and height 0 lets Picasso keep the aspect ratio
     * before the circle crop; with no user or no photo, photoView keeps what it already shows.
     */
    private void loadProfilePhoto() {
        Context context = getApplicationContext();
        User currentUser = UserSession.getCurrentUser(getApplicationContext());
        if (currentUser != null && currentUser.hasPhoto()) {
            Picasso.with(context).load(currentUser.getPhotoUrl())
                    .resize((int) context.getResources().getDimension(R.dimen.navigation_photo_size), 0)
                    .transform(circleTransformation).into(photoView);
        }
    }

    public BillingManager getAdsManager() {
        return adsManager;
    }

    public View getLabelsLayout() {
        return labelsLayout;
    }

    public View getMoreView() {
        return moreView;
    }

    public ImageView getSearchView() {
        return searchView;
    }

    public View getVkView() {
        return vkView;
    }

    public void hideCloseView() {
        closeView.setVisibility(View.GONE);
    }

    public void hideSearchView() {
        searchView.setVisibility(View.GONE);
    }

    public void hideVkView() {
        vkView.setVisibility(View.GONE);
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread; it rebuilds the drawer items
     * once ads are turned off.
     */
    @Subscribe
    public void adsDisabled(BillingManager.Options options) {
        navigationAdapter.reloadNavigationItems();
    }

    public void addFragment(Fragment fragment, int container) {
        addFragmentIfAbsent(this, fragment, container, false);
    }

    public void setTitleResource(int titleId) {
        setTitleText(getString(titleId));
    }

    public void setTitleText(String title) {
        labelTextView.setText(title);
    }

    public void showCloseView() {
        closeView.setVisibility(View.VISIBLE);
    }

    public void showLabel() {
        labelTextView.setVisibility(View.VISIBLE);
    }

    /**
     * startPage travels as the START_PAGE extra; inside MainActivity nothing is started, so
     * callers post a tab event as well.
     */
    public void openMainPage(int startPage) {
        if (!(this instanceof MainActivity)) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("START_PAGE", startPage);
            startActivity(intent);
        }
    }

    public void showMoreView() {
        moreView.setVisibility(View.VISIBLE);
    }

    public void showSearchView() {
        searchView.setVisibility(View.VISIBLE);
    }

    public void showVkView() {
        vkView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in this order: by Ads if it reports handling it, then by closing an
        // open drawer, and only then by finishing with the slide-out animation.
        if (!Ads.onBackPressed()) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
                applyFinishTransition(NavigationViewActivity.this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so the subscribers below receive events for the
        // whole life of the activity, including while it is stopped.
        EventBus.getDefault().register(this);

        EventBusHelper.setup(this);

        Ads.startChartboost(this);

        createAdsManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Re-reads the hidden flag from the current user; this is how the checkbox catches up after
     * hideAccountListener's request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VkApi.StatusEvent event) {
        refreshHideAccountCheckBox();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent and routed through setContentView(View), so both overloads get
        // the drawer frame.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IncomeRequestsChangedEvent event) {
        navigationAdapter.setIncomeRequests(event.items);
    }

    @Override
    public void setContentView(View view) {
        // The subclass view is placed in content_layout before the toolbar and drawer are wired,
        // and the whole tree reaches the framework only at the end, so the subclass's views can be
        // found with findViewById once this returns.
        View parentView = getLayoutInflater().inflate(R.layout.navigation_view_activity, null);

        FrameLayout contentLayout = (FrameLayout) parentView.findViewById(R.id.content_layout);
        contentLayout.addView(view);

        setupToolbar(parentView);
        setupDrawer(parentView);

        super.setContentView(parentView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IncomeEventsChangedEvent event) {
        navigationAdapter.setIncomeRequestsNew(event.items);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OutcomeEventsChangedEvent event) {
        navigationAdapter.setOutcomeRequests(event.items);
    }

    /**
     * Reloads the drawer photo when the user's details change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDetailsFragment.UserUpdatedEvent event) {
        loadProfilePhoto();
    }

    /**
     * Its list is handed to setIncomeRequests. IncomeEventsChangedEvent's list goes to
     * setIncomeRequestsNew, and OutcomeEventsChangedEvent's list goes to setOutcomeRequests.
     */
    public static class IncomeRequestsChangedEvent {
        private List<String> items;

        public IncomeRequestsChangedEvent(List<String> items) {
            this.items = items;
        }
    }

    public static class OutcomeEventsChangedEvent {
        private List<String> items;

        public OutcomeEventsChangedEvent(List<String> items) {
            this.items = items;
        }

        public List<String> getItems() {
            return items;
        }
    }

    public static class IncomeEventsChangedEvent {
        private List<String> items;

        public IncomeEventsChangedEvent(List<String> items) {
            this.items = items;
        }

        public List<String> getItems() {
            return items;
        }
    }
}
