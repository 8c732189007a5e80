/*
 * Builds each tab as a RequestListFragment keyed by its position and records the live fragments by
 * position between instantiateItem and destroyItem.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rennonix.dating.R;
import com.rennonix.dating.fragments.RequestListFragment;

/**
 * Two RequestListFragment tabs. Titles come from relation_titles, which needs at least two entries.
 */
public class RelationPagerAdapter extends FragmentStatePagerAdapter {

    private String[] titles;
    /**
     * Entries are added in instantiateItem and removed in destroyItem, so it holds only fragments
     * the pager currently keeps.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public RelationPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        titles = ctx.getResources().getStringArray(R.array.relation_titles);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // The tab index is the only argument, so tab 0 and tab 1 differ only by what
        // RequestListFragment does with it.
        return RequestListFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes titles directly with positions 0 and 1, given getCount.
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }
}
