package media;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages fade as they move off screen, so the next user comes in over the last one.
 */
public class UserPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else {
            page.setAlpha(1 - Math.abs(position));
        }
    }
}
