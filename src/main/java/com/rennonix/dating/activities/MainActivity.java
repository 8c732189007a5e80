package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.rennonix.dating.Ads;
import com.rennonix.dating.R;
import com.rennonix.dating.fragments.CitySearchFragment;
import com.rennonix.dating.fragments.SearchListFragment;
import com.rennonix.dating.views.DoneView;

import app.adapters.ProfilePagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: search, relations and the own profile as three pages. The search form and the
 * city search that SearchListFragment works with live in this activity's layout.
 */
public class MainActivity extends NavigationViewActivity {

    private ViewPager viewPager;
    private ProfilePagerAdapter pagerAdapter;
    private DoneView doneView;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    public ImageView getSearchIcon() {
        return getSearchView();
    }

    public DoneView getDoneView() {
        return doneView;
    }

    public boolean isProfileTabSelected() {
        return viewPager.getCurrentItem() == 2;
    }

    public void showSearchTab() {
        viewPager.setCurrentItem(0);
    }

    /**
     * The search icon belongs to the search page and the VK button to the own profile page.
     */
    private void updateToolbar(int position) {
        if (position == 0) {
            showSearchView();
        } else {
            hideSearchView();
        }
        if (position == 2) {
            showVkView();
        } else {
            hideVkView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        doneView = (DoneView) findViewById(R.id.done_view);
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        viewPager.setAdapter(pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), getApplicationContext()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateToolbar(position);
                EventBus.getDefault().post(new PageSelectedEvent());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    EventBus.getDefault().post(new PageDragStartedEvent());
                }
            }
        });

        // SearchListFragment finds it by its simple class name.
        addFragment(new CitySearchFragment(), R.id.city_search_container);

        // START_PAGE is the relations tab to show: 0 income requests, 1 outcome requests. The tab
        // event is posted once the relations page has been laid out.
        final int startPage = getIntent().getIntExtra("START_PAGE", -1);
        if (startPage != -1) {
            viewPager.setCurrentItem(1);
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(startPage == 0 ? new IncomeRequestsTabEvent() : new OutcomeRequestsTabEvent());
                }
            });
        }
        updateToolbar(viewPager.getCurrentItem());

        // Loaded ahead, so the first "watch an ad" tap of the income requests unlock finds it.
        Ads.loadRewardedAd(this);
    }

    /**
     * An open search form or city search is closed first.
     */
    @Override
    public void onBackPressed() {
        SearchListFragment searchListFragment = (SearchListFragment) pagerAdapter.getFragment(0);
        if (searchListFragment == null || searchListFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IncomeRequestsTabEvent event) {
        viewPager.setCurrentItem(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OutcomeRequestsTabEvent event) {
        viewPager.setCurrentItem(1);
    }

    /**
     * Selects the outcome requests tab of the relations page.
     */
    public static class OutcomeRequestsTabEvent {
    }

    /**
     * Selects the income requests tab of the relations page.
     */
    public static class IncomeRequestsTabEvent {
    }

    /**
     * Posted when another page is selected; the search form closes.
     */
    public static class PageSelectedEvent {
    }

    /**
     * Posted when the user starts dragging the pages; the search form closes.
     */
    public static class PageDragStartedEvent {
    }
}
