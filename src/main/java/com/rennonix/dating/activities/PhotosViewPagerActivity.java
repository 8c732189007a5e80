/*
 * Pages through a set of photos whose two URL lists arrive as intent extras from start, shown
 * inside the shared toolbar and drawer frame with tabs bound to the pages.
 */
package com.rennonix.dating.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rennonix.dating.R;

import app.adapters.PhotosPagerAdapter;

import java.util.ArrayList;

public class PhotosViewPagerActivity extends NavigationViewActivity {

    /**
     * ArrayList is Serializable, so both lists travel as serializable extras and are read back
     * with getSerializableExtra and a cast.
     */
    public static void start(Context context, ArrayList<String> photoUrls, ArrayList<String> bigPhotoUrls) {
        Intent intent = new Intent(context, PhotosViewPagerActivity.class);
        intent.putExtra("photo_urls", photoUrls);
        intent.putExtra("big_photo_urls", bigPhotoUrls);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls and setTitleResource, because the pager, the
        // tabs and the title label exist only once NavigationViewActivity has wrapped this layout.
        setContentView(R.layout.photos_view_pager_activity);

        ArrayList<String> photoUrls = (ArrayList<String>) getIntent().getSerializableExtra("photo_urls");
        ArrayList<String> bigPhotoUrls = (ArrayList<String>) getIntent().getSerializableExtra("big_photo_urls");

        PhotosPagerAdapter pagerAdapter = new PhotosPagerAdapter(getSupportFragmentManager(), photoUrls, bigPhotoUrls, getApplicationContext());
        ViewPager viewPager = (ViewPager) findViewById(R.id.photos_view_pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tabs take their count and titles from the pager adapter.
        tabLayout.setupWithViewPager(viewPager);

        showLabel();
        setTitleResource(R.string.photos_from_message);
    }
}
