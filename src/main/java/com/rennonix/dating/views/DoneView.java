/*
 * Shows an inflated overlay that fades in, holds, then fades out and hides itself. The view stays
 * GONE until playFadeAnimation is called, and each call makes it visible again and attaches a
 * fresh animation.
 */
package com.rennonix.dating.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.rennonix.dating.R;

public class DoneView extends RelativeLayout {
    public DoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setVisibility(GONE);
        // With a null root, the layout's own root layout parameters are not applied when it is
        // added here.
        addView(RelativeLayout.inflate(getContext(), R.layout.done_view, null));
    }

    public void playFadeAnimation() {
        setVisibility(VISIBLE);

        // Timeline: fades in over the first 1000 ms, then fades out from 2000 ms to 2500 ms.
        final Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setInterpolator(new DecelerateInterpolator());
        in.setDuration(1000);

        Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setInterpolator(new AccelerateInterpolator());
        out.setStartOffset(2000);
        out.setDuration(500);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the view once the fade-out ends, so it again takes no layout space.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(in);
        animation.addAnimation(out);
        setAnimation(animation);
    }
}
