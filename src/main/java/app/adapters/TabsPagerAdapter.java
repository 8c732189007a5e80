/*
 * Intro pager that creates one IntroPageFragment per entry of IntroPageFragment.introImages,
 * passing only the page index.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rennonix.dating.fragments.IntroPageFragment;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {

    public TabsPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return IntroPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // The page count follows the length of introImages, so each added image adds a page.
        return IntroPageFragment.introImages.length;
    }
}
