/*
 * Wraps whatever layout a subclass sets inside the shared base_activity layout, placing it in that
 * layout's content frame and making its toolbar the support action bar. The toolbar's label text
 * comes from the running activity's manifest label. Static helpers let any activity set window
 * transitions, lock or free the screen orientation, go fullscreen or read the display density.
 */
package com.rennonix.dating.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rennonix.dating.R;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    private TextView labelView;
    private View profileView;

    /**
     * Meant to be called right after startActivity or finish, so the fade replaces the default
     * transition for that switch.
     */
    public static void applyFadeTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static void applySlideTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_start_enter_right_side, R.anim.activity_start_exit_right_side);
    }

    /**
     * Anything other than portrait, including a square or undefined orientation, is locked to
     * landscape.
     */
    public static void lockCurrentOrientation(final Activity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Multiplying dp by this gives pixels: with a density of 2.0, 16dp becomes 32px.
     */
    public static float getScreenDensity(final Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Window features must be requested before content is set, so this belongs before
     * setContentView in onCreate.
     */
    public static void setFullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void setSensorOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routed through the View overload so that layouts passed by resource id are also wrapped.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        LayoutInflater inflater = getLayoutInflater();
        // The subclass view goes into the content_layout frame, and the wrapper, not the subclass
        // view, becomes the activity's content.
        ViewGroup wrapper = (ViewGroup) inflater.inflate(R.layout.base_activity, null);
        ((FrameLayout) wrapper.findViewById(R.id.content_layout)).addView(view);
        setupToolbar(wrapper);
        super.setContentView(wrapper);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is turned off because the title is shown in label_tv.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        profileView = toolbar.findViewById(R.id.profile_iv);
        labelView = (TextView) toolbar.findViewById(R.id.label_tv);

        // the activity label from the manifest becomes the toolbar title
        try {
            // If the activity has no label resource, getString fails, the exception is swallowed
            // and the label view keeps the state it was inflated with.
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            String title = getString(activityInfo.labelRes);
            if (!TextUtils.isEmpty(title)) {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(title);
            }
        } catch (Exception e) {
        }
    }
}
