package app.image;

import com.squareup.picasso.Callback;

/**
 * Picasso's load callback: onSuccess once the image is set, onError when the load fails.
 */
public interface ImageLoadCallback extends Callback {
}
