package com.rennonix.dating.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rennonix.dating.R;

import app.media.NetworkUtils;

import java.io.UnsupportedEncodingException;

/**
 * Checks whether a photo is real: shows a reverse image search for it, so copies of the photo
 * found elsewhere can be seen.
 */
public class CheckPhotoActivity extends BaseActivity {

    public static void showPhotoCheck(String photoUrl, Activity activity) {
        Intent intent = new Intent(activity, CheckPhotoActivity.class);
        intent.putExtra("photo_url", photoUrl);
        activity.startActivity(intent);
        BaseActivity.applySlideTransition(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_photo_activity);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // The search page needs scripts, and its links stay in this screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        try {
            webView.loadUrl(NetworkUtils.buildShareLink(getIntent().getStringExtra("photo_url")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
