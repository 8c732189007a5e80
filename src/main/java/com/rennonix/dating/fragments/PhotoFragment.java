/*
 * Shows one photo from the url argument with a spinner until Picasso reports success or failure. A
 * tap opens the big url full screen when one is given, and a search button starts a photo check
 * for the small url. A closable snack bar sits below the search button; closing it slides the bar
 * away and moves the button down with it. onDestroy cancels any pending load and drops the bitmap.
 */
package com.rennonix.dating.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.rennonix.dating.EventLogger;
import com.rennonix.dating.R;
import com.rennonix.dating.activities.CheckPhotoActivity;
import com.rennonix.dating.activities.FullScreenPhotoActivity;
import com.squareup.picasso.Picasso;

import app.image.ImageLoadCallback;

public class PhotoFragment extends Fragment {

    private ImageView photoView;
    private String photoUrl;
    private String bigPhotoUrl;

    private View searchButton;
    private View snackProgressBar;
    private View snackBar;

    /**
     * Both urls and the check flag are stored as arguments so they survive recreation.
     */
    public static PhotoFragment newInstance(String url, String bigUrl, boolean shouldCheckPhoto) {
        PhotoFragment photoFragment = new PhotoFragment();

        Bundle args = new Bundle();
        args.putString("photo_url", url);
        args.putString("big_photo_url", bigUrl);
        args.putBoolean("SHOULD_CHECK_PHOTO", shouldCheckPhoto);
        photoFragment.setArguments(args);

        return photoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_fragment, null);
        photoView = (ImageView) view.findViewById(R.id.photo_iv);
        final View progressBar = view.findViewById(R.id.progressBar);

        photoUrl = getArguments().getString("photo_url");
        bigPhotoUrl = getArguments().getString("big_photo_url");

        // The progress bar hides on either callback, so a failed load leaves an empty image
        // instead of a spinner.
        Picasso.with(getContext())
                .load(photoUrl)
                .into(photoView, new ImageLoadCallback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });

        // An empty or null big url leaves the photo unclickable.
        if (!TextUtils.isEmpty(bigPhotoUrl)) {
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FullScreenPhotoActivity.start(getActivity(), bigPhotoUrl);
                }
            });
        }

        searchButton = view.findViewById(R.id.search_iv);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses photoUrl, not the big url.
                CheckPhotoActivity.showPhotoCheck(photoUrl, getActivity());
                EventLogger.logCheckPhotoClicked();
            }
        });

        snackProgressBar = view.findViewById(R.id.snack_progress_bar);
        snackBar = view.findViewById(R.id.snack_bar);

        View closeSnackButton = view.findViewById(R.id.close_snack_bt);
        closeSnackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.disappear_down);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only when the animation ends, so the bar keeps its place in
                        // the layout while it slides.
                        snackBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                snackBar.startAnimation(animation);

                // Starts the button one snack height up and animates it back to 0; with a 120 px
                // bar, it moves from -120 to 0 while the bar slides out.
                ObjectAnimator.ofFloat(searchButton, "translationY", -snackBar.getHeight(), 0).start();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a late callback from reaching the view, and clearing the bitmap drops
        // the view's reference to it.
        if (photoView != null) {
            Picasso.with(getContext()).cancelRequest(photoView);
            photoView.setImageBitmap(null);
        }
    }

}
