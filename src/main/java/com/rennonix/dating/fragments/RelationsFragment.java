/*
 * Shows a tab strip over a pager whose pages come from RelationPagerAdapter, which is built on the
 * child fragment manager. It listens on the default EventBus from onCreate to onDestroy and
 * switches tabs when an income, outcome or empty-income-list event arrives.
 */
package com.rennonix.dating.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennonix.dating.R;
import com.rennonix.dating.activities.MainActivity;

import app.adapters.RelationPagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RelationsFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Guarded because the bus is registered in onCreate, before onCreateView sets viewPager.
     */
    private void selectSecondTab() {
        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager makes the page fragments belong to this fragment.
        viewPager.setAdapter(new RelationPagerAdapter(getChildFragmentManager(), getActivity().getApplicationContext()));
        // Once linked, the tabs follow the pager's pages and selection.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.relations_layout, null);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MainActivity.IncomeRequestsTabEvent event) {
        if (viewPager != null) {
            // The income tab event selects the first tab; the outcome tab and empty income list
            // events select the second.
            viewPager.setCurrentItem(0);
        }
    }

    @Subscribe
    public void onEvent(MainActivity.OutcomeRequestsTabEvent event) {
        selectSecondTab();
    }

    @Subscribe
    public void onEvent(IncomeListEmptyEvent event) {
        selectSecondTab();
    }

    /**
     * A marker event with no data; posting it moves the pager to the second tab.
     */
    public static class IncomeListEmptyEvent {
    }

}
