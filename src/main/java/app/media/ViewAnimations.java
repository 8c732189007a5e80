/*
 * Slide animations that show and hide views horizontally. Every slide is a 300 ms
 * TranslateAnimation built by createSlide, measured in widths of the view itself, whose end
 * listener runs an optional callback. Showing makes the view visible before the slide starts;
 * hiding waits until the slide ends before setting it GONE.
 */
package app.media;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewAnimations {

    public static void slideIn(View view) {
        slideInWithCallback(view, null);
    }

    /**
     * Shows the view and slides it in from the right. The callback runs when the slide ends.
     */
    public static void slideInWithCallback(View view, Runnable callback) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(createSlide(1f, 0f, callback));
    }

    public static void slideInFromLeft(View view) {
        view.setVisibility(View.VISIBLE);
        // Starts one full width to the left of its place and slides to it, the mirror of
        // slideInWithCallback.
        view.startAnimation(createSlide(-1f, 0f, null));
    }

    public static void slideOut(View view) {
        slideOutWithCallback(view, null);
    }

    /**
     * Slides the view out to the left and hides it (GONE) when the slide ends, then runs the
     * callback.
     */
    public static void slideOutWithCallback(final View view, final Runnable callback) {
        // Visibility changes only when the slide ends; until then the view stays visible and keeps
        // its space.
        view.startAnimation(createSlide(0f, -1f, new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                if (callback != null) callback.run();
            }
        }));
    }

    private static Animation createSlide(float fromX, float toX, final Runnable onEnd) {
        // Offsets are fractions of the view's own size and both Y offsets are 0, so the move is
        // only horizontal.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(300L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // A null onEnd makes the end of the slide a no-op.
                if (onEnd != null) onEnd.run();
            }
        });
        return animation;
    }
}
