/*
 * Three fixed tabs: search list, relations and the current user's details. instantiateItem and
 * destroyItem keep a position-to-fragment map so getFragment can return a tab's live fragment.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.loader.UserSession;

import com.rennonix.dating.fragments.RelationsFragment;
import com.rennonix.dating.fragments.SearchListFragment;
import com.rennonix.dating.fragments.UserDetailsFragment;

public class ProfilePagerAdapter extends FragmentPagerAdapter {

    /**
     * Holds only fragments the pager currently has instantiated; entries leave again in
     * destroyItem.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();
    private Context context;

    public ProfilePagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        context = ctx;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }

    @Override
    public Fragment getItem(int i) {

        switch (i) {
            case 0:
                return new SearchListFragment();
            case 1:
                return new RelationsFragment();
            case 2:
                // Reads the session user each time this tab's fragment is created.
                return UserDetailsFragment.newInstanceForCurrentUser(UserSession.getCurrentUser(context).getVkId());
            default:
                // Not reached while getCount stays 3.
                return null;
        }
    }

    /**
     * Returns null for a tab whose fragment is not currently instantiated.
     */
    public Fragment getFragment(int id) {
        return fragments.get(id);
    }

    @Override
    public int getCount() {
        return 3;
    }
}
