/*
 * A plain Activity that goes full screen, inflates one ImageView and has Picasso load into it the
 * URL passed by start.
 */
package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.rennonix.dating.R;
import com.squareup.picasso.Picasso;

/**
 * Shows one photo over the whole screen. Back closes it.
 */
public class FullScreenPhotoActivity extends Activity {

    public static void start(Context context, String photoUrl) {
        Intent intent = new Intent(context, FullScreenPhotoActivity.class);
        // The extra key must match the one onCreate reads.
        intent.putExtra("photo_url", photoUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the content view is set.
        BaseActivity.setFullscreen(this);
        setContentView(R.layout.full_screen_photo_activity);

        ImageView photoView = (ImageView) findViewById(R.id.photo_iv);
        // No fit or resize, so the photo is decoded at its own size and the ImageView does the
        // scaling.
        Picasso.with(getApplicationContext()).load(getIntent().getStringExtra("photo_url")).into(photoView);
    }
}
