/*
 * Pages through photos and, when ads are enabled, inserts an ad page after every interval photos.
 * removePlaceholders strips those ad pages later.
 */
package app.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.rennonix.dating.R;
import com.rennonix.dating.fragments.AdFragment;
import com.rennonix.dating.fragments.PhotoFragment;

import app.loader.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PhotosPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<String> urls = new ArrayList<>();
    private List<String> thumbUrls = new ArrayList<>();

    public PhotosPagerAdapter(FragmentManager fm, List<String> urls, List<String> thumbUrls, Context context) {
        super(fm);

        this.context = context;

        int interval = UserSession.getPhotoBannerInterval();
        // thumbUrls must be at least as long as urls. With interval 3 and photos a to e, i = 3
        // adds a null first, giving a, b, c, ad, d, e. i = 0 never does, so the first page is
        // always a photo.
        for (int i = 0; i < urls.size(); ++i) {

            // a null entry marks a page that shows an ad instead of a photo
            if (UserSession.adsEnabled() && interval > 0 && i > 0 && i % interval == 0) {
                this.urls.add(null);
                this.thumbUrls.add(null);
            }

            this.urls.add(urls.get(i));
            this.thumbUrls.add(thumbUrls.get(i));
        }
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Fragment getItem(int position) {

        String photoUrl = urls.get(position);

        if (photoUrl == null) {
            return new AdFragment();
        } else {
            return PhotoFragment.newInstance(photoUrl, thumbUrls.get(position), position == 0);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged,
        // which removePlaceholders needs for ad pages to disappear.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Ad pages count in the numbering, so a photo after an ad gets a title one higher than its
        // place among photos.
        return context.getString(R.string.photo) + " " + (position + 1);
    }

    public void removePlaceholders() {
        Set<String> s = Collections.singleton(null);
        urls.removeAll(s);
        thumbUrls.removeAll(s);
        notifyDataSetChanged();
    }
}
