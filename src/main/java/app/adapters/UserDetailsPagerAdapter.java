/*
 * Pager with one UserDetailsFragment per user in the given list.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rennonix.dating.adapters.User;
import com.rennonix.dating.fragments.UserDetailsFragment;

import java.util.List;

public class UserDetailsPagerAdapter extends FragmentStatePagerAdapter {

    private List<User> users;

    public UserDetailsPagerAdapter(FragmentManager fm, List<User> users) {
        super(fm);

        this.users = users;
    }

    @Override
    public int getCount() {
        // The list only sets the page count and is kept by reference, so its size must not change
        // without a notifyDataSetChanged.
        return users.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Only the index is passed, not the User.
        return UserDetailsFragment.newInstanceForIndex(position);
    }
}
