/*
 * Keeps the photo for the next chat message and its preview. The host forwards onActivityResult
 * and onRequestPermissionsResult here; a picked or captured photo is written to a new temp file in
 * the app cache, and setMedia records the path and shows the preview. mediaPath and hasMedia give
 * three states: nothing attached (null, false), ready (path, true), and sending (path, false)
 * after setHasMedia(false), in which bindView shows the progress bar; clear goes back to the
 * first. bindView can be called again with a new layout, and the state carries over to it.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennonix.dating.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The photo attached to the next chat message: picked from the gallery or taken with the camera,
 * copied to a file of its own in the cache and shown in the preview layout until it is sent.
 */
public class MediaAttachment {

    /**
     * The codes come back through the activity; onActivityResult and onRequestPermissionsResult do
     * nothing for any other code.
     */
    private static final int PICK_PHOTO_REQUEST = 301;
    private static final int TAKE_PHOTO_REQUEST = 302;
    private static final int CAMERA_PERMISSION_REQUEST = 303;

    private Activity activity;
    private View previewLayout;
    private ImageView previewImage;
    private View progressBar;

    private String mediaPath;
    private boolean hasMedia;

    public MediaAttachment(Activity activity, View previewLayout) {
        this.activity = activity;
        bindView(previewLayout);
    }

    public void bindView(View previewLayout) {
        this.previewLayout = previewLayout;
        previewImage = (ImageView) previewLayout.findViewById(R.id.media_preview_iv);
        progressBar = previewLayout.findViewById(R.id.media_progress_bar);
        showPreview();
        // A photo still kept after the send started is being uploaded.
        progressBar.setVisibility(mediaPath != null && !hasMedia ? View.VISIBLE : View.GONE);
    }

    public void openPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_PHOTO_REQUEST);
    }

    public void captureImage() {
        // Without the permission, the camera starts only once onRequestPermissionsResult sees it
        // granted; a denial does nothing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQUEST);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a result without an intent leaves the current attachment as it is.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == PICK_PHOTO_REQUEST && data.getData() != null) {
                setMedia(copyToCache(data.getData()));
            } else if (requestCode == TAKE_PHOTO_REQUEST && data.getExtras() != null) {
                // Without an output uri the camera returns the photo as a bitmap in "data".
                setMedia(saveToCache((Bitmap) data.getExtras().get("data")));
            }
        } catch (IOException e) {
            Toasts.showError(activity, e.getLocalizedMessage());
        }
    }

    private File createCacheFile() throws IOException {
        // createTempFile gives each photo a unique name, so a new photo never overwrites an
        // earlier file.
        return File.createTempFile("chat_photo", ".jpg", activity.getCacheDir());
    }

    private String copyToCache(Uri uri) throws IOException {
        File file = createCacheFile();
        // A uri that can't be opened throws an IOException, which onActivityResult shows as an
        // error toast.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    private String saveToCache(Bitmap bitmap) throws IOException {
        File file = createCacheFile();
        OutputStream out = new FileOutputStream(file);
        try {
            // Writes the bitmap as a JPEG at quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private void setMedia(String path) {
        mediaPath = path;
        // Marks the photo ready and hides any progress bar left from an earlier send.
        hasMedia = true;
        progressBar.setVisibility(View.GONE);
        showPreview();
    }

    private void showPreview() {
        if (mediaPath != null) {
            previewLayout.setVisibility(View.VISIBLE);
            // fit waits until previewImage has been measured, then scales the photo to the view's
            // size.
            Picasso.with(activity).load(new File(mediaPath)).fit().centerCrop().into(previewImage);
        } else {
            // Drops the previous photo from the view before the layout is hidden.
            previewImage.setImageDrawable(null);
            previewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True from the moment a photo is attached until the send starts.
     */
    public boolean isMediaReady() {
        return hasMedia;
    }

    /**
     * Passing false once the send starts keeps the path for the upload and makes bindView show the
     * progress bar.
     */
    public void setHasMedia(boolean hasMedia) {
        this.hasMedia = hasMedia;
    }

    /**
     * The attached photo's file, kept while it is being sent; null when nothing is attached.
     */
    public String getMediaPath() {
        return mediaPath;
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void clear() {
        // Only the path is dropped; the cache file stays on disk.
        mediaPath = null;
        hasMedia = false;
        progressBar.setVisibility(View.GONE);
        showPreview();
    }
}
