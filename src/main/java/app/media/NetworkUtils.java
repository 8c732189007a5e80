/*
 * Static helpers for network access and links. fetchResponseBody and downloadScaledBitmap wait on
 * the network in the calling thread, and both return null on failure instead of throwing. isOnline
 * reads the active network from ConnectivityManager, and the open helpers start activities with
 * view or settings intents. buildShareLink URL-encodes a photo link into the query of a reverse
 * image search page.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.rennonix.dating.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class NetworkUtils {

    /**
     * Blocking GET. Returns the body as UTF-8 text, or null when the request fails.
     */
    public static String fetchResponseBody(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for an HTTP error status, so an error body is never read and
            // the method returns null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // The failure is only logged; callers must check for null.
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, after the return value has been computed.
                connection.disconnect();
            }
        }
    }

    public static String urlEncode(String text) throws UnsupportedEncodingException {
        // Form-style encoding: a space becomes a plus sign and reserved characters become percent
        // escapes.
        return URLEncoder.encode(text, "UTF-8");
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Like isOnline, and when offline also shows a snackbar on the given view.
     */
    public static boolean isOnlineWithSnackbar(Context context, View view) {
        boolean online = isOnline(context);
        if (!online) {
            Snackbar.make(view, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
        }
        return online;
    }

    public static void openWifiSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static Intent createViewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(createViewIntent(url));
    }

    /**
     * Link to a reverse image search for the given photo, e.g. people who look like its owner.
     */
    public static String buildShareLink(String photoUrl) throws UnsupportedEncodingException {
        return "https://yandex.ru/images/search?rpt=imageview&url=" + urlEncode(photoUrl);
    }

    /**
     * Blocking download of an image scaled to a square of sizeDp density-independent pixels.
     * Returns null when the download or decoding fails.
     */
    public static Bitmap downloadScaledBitmap(String url, int sizeDp, Context context) {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream returns null for data it can't decode as an image.
            if (bitmap == null) {
                return null;
            }
            // Example: sizeDp 48 on a density 2.0 screen gives 96 pixels; the image is stretched
            // to that square whatever its aspect ratio.
            int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
            return Bitmap.createScaledBitmap(bitmap, size, size, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
