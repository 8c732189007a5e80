/*
 * Sign-in screen with a swipeable intro pager, one dot per page and a sign-in button. The button
 * checks PlayServicesErrorDialog.isPlayServicesAvailable first and otherwise starts
 * VkApi.requestLogin, whose result comes back through onActivityResult into
 * UserSession.handleLoginResult. Those callbacks drive the loading overlay: onTokenReceived shows
 * it with the orientation locked, while failure or success fades it out and restores sensor
 * orientation; success then opens MainActivity and finishes this activity.
 */
package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.rennonix.dating.EventLogger;
import com.rennonix.dating.R;

import app.adapters.TabsPagerAdapter;
import app.loader.UserSession;
import app.loader.VkApi;
import app.media.DepthPageTransformer;
import app.media.Toasts;

import dialogs.PlayServicesErrorDialog;

public class SignInActivity extends FragmentActivity {

    /**
     * One indicator per adapter page, indexed by page number.
     */
    private ImageView[] pageIndicators;
    private ViewPager viewPager;
    private TabsPagerAdapter pagerAdapter;

    /**
     * The callback runs only in onAnimationEnd, so when the layout has no loading_layout no
     * animation starts and the callback is never called.
     */
    private void hideLoadingThen(final LoadingCallback loadingCallback) {
        BaseActivity.setSensorOrientation(SignInActivity.this);
        final View loadingLayout = findViewById(R.id.loading_layout);
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingLayout.setVisibility(View.GONE);

                if (loadingCallback != null) {
                    loadingCallback.onFinished();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (loadingLayout != null) {
            loadingLayout.startAnimation(fadeOut);
        }
    }

    /**
     * Called from onCreate after viewPager is assigned; the page listener keeps the dots in step
     * with swipes.
     */
    private void setupListeners() {
        findViewById(R.id.sign_in_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PlayServicesErrorDialog.isPlayServicesAvailable(getApplicationContext())) {
                    PlayServicesErrorDialog.showIfAbsent(SignInActivity.this);
                } else {
                    VkApi.requestLogin(SignInActivity.this);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                updatePageIndicators();
            }
        });
    }

    /**
     * Locks the orientation; hideLoadingThen switches it back to sensor orientation.
     */
    private void showLoading() {
        BaseActivity.lockCurrentOrientation(SignInActivity.this);
        View loadingLayout = findViewById(R.id.loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        TextView loadingTextView = (TextView) findViewById(R.id.loading_text_tv);
        loadingTextView.setText(getString(R.string.loading));
    }

    /**
     * The fade is applied right after startActivity; the caller decides whether to finish itself.
     */
    public static void openSignIn(Activity activity) {
        Intent intent = new Intent(activity, SignInActivity.class);
        activity.startActivity(intent);
        BaseActivity.applyFadeTransition(activity);
    }

    /**
     * pageIndicators was sized from pagerAdapter.getCount() in onCreate, so the indices stay in range as
     * long as that value does not change. The current page gets the purple dot and every other
     * page the white one.
     */
    private void updatePageIndicators() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ImageView imageView = pageIndicators[i];
            if (i == viewPager.getCurrentItem()) {
                imageView.setImageResource(R.drawable.purple_circle);
            } else {
                imageView.setImageResource(R.drawable.white_circle);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is handed to handleLoginResult together with this listener.
        UserSession.handleLoginResult(requestCode, resultCode, data, this, new UserSession.LoginListener() {
            @Override
            public void onFailure(String errorMessage, int errorCode) {
                // A null or empty message closes the overlay without a toast.
                hideLoadingThen(null);
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toasts.showError(getApplicationContext(), errorMessage);
                }
            }

            @Override
            public void onAuthorized() {
                // The overlay fade and the start of MainActivity happen together, and finish runs
                // at once rather than after the fade.
                hideLoadingThen(null);
                MainActivity.start(SignInActivity.this);
                finish();

                EventLogger.logLogin();
            }

            @Override
            public void onTokenReceived() {
                showLoading();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_layout);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager()));
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        // Sized from getCount once; updatePageIndicators loops over the same count.
        pageIndicators = new ImageView[pagerAdapter.getCount()];
        ViewGroup indicatorsLayout = (ViewGroup) findViewById(R.id.page_indicators_layout);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pageIndicators[i] = (ImageView) getLayoutInflater().inflate(R.layout.intro_page_indicator, null);
            pageIndicators[i].setLayoutParams(new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.page_indicator_width),
                    (int) getResources().getDimension(R.dimen.page_indicator_height)));
            indicatorsLayout.addView(pageIndicators[i]);
            // Copied to a final local so each click listener jumps to its own page.
            final int page = i;
            pageIndicators[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
        }

        setupListeners();

        // The page listener is added after the adapter is set, so this call colours the dots for
        // the starting page.
        updatePageIndicators();
    }

    /**
     * Run once the loading overlay has finished fading out.
     */
    interface LoadingCallback {
        void onFinished();
    }
}
