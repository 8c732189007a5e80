/*
 * Shows a medium rectangle banner with a progress view over it until the ad either loads or fails,
 * and both listener callbacks only hide that progress. The listener is attached before
 * Ads.loadBanner starts the request, so a result that arrives at once is still heard.
 */
package com.rennonix.dating.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.rennonix.dating.Ads;
import com.rennonix.dating.R;

public class AdFragment extends Fragment {
    private View progressBar;

    /**
     * Guarded because findViewById returns null when the layout has no progress view.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medium_rect_banner_layout, null);

        progressBar = view.findViewById(R.id.progress_bar);

        AdView adView = (AdView) view.findViewById(R.id.adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                hideProgress();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideProgress();
            }
        });

        Ads.loadBanner(adView, getContext());

        return view;
    }

}
