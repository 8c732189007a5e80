package app.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class InstagramHelper {

    /**
     * Opens the Instagram profile with the given name, in the Instagram app or a browser.
     */
    public static void openPage(Activity activity, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + name));
        activity.startActivity(intent);
    }
}
