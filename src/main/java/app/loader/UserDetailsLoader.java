/*
 * Loads one profile's details for a User given directly, or looked up by id through
 * VkApi.getUserById. It fetches the details with UserSession.loadUserDetails and builds two
 * index-aligned lists of photo URLs, normal and big. The response is kept, so onStartLoading
 * redelivers it instead of loading again. The error message and URL lists are read through getters
 * after a load.
 */
package app.loader;

import android.content.Context;

import com.rennonix.dating.adapters.User;
import com.rennonix.dating.loaders.vk_rest_service.LoadUserDetailsResponse;
import com.rennonix.dating.loaders.vk_rest_service.Photo;

import java.util.ArrayList;
import java.util.List;

public class UserDetailsLoader extends androidx.loader.content.AsyncTaskLoader<LoadUserDetailsResponse> {

    private User user;
    private ArrayList<String> photoUrls;
    private ArrayList<String> bigPhotoUrls;
    private String userId;
    private String errorMessage;
    private LoadUserDetailsResponse response;

    public UserDetailsLoader(Context context, User user) {
        super(context);
        this.user = user;
    }

    public List<String> getBigPhotoUrls() {
        return bigPhotoUrls;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }

    public UserDetailsLoader(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    @Override
    public LoadUserDetailsResponse loadInBackground() {
        // Cleared on each run so an old error does not outlive a new load.
        errorMessage = null;
        if (user == null) {
            user = VkApi.getUserById(userId);
        }
        // If no user resolves, the kept response is returned (null on the first run) and the URL
        // lists keep their old values.
        if (user != null) {
            response = UserSession.loadUserDetails(user.getVkId(), getContext());

            if (response != null) {
                if (response.getError() != null) {
                    errorMessage = response.getError().getError_msg();
                }
                // The lists are rebuilt even when the response carries an error.
                photoUrls = new ArrayList<>();
                bigPhotoUrls = new ArrayList<>();
                if (response.getPhotos() != null) {
                    User currentUser = UserSession.getCurrentUser(getContext());
                    for (Photo photo : response.getPhotos()) {
                        // Hidden photos are skipped unless the loaded profile has the current user's vk id.
                        if (photo.isHidden() && currentUser != null && !user.getVkId().equals(currentUser.getVkId()))
                            continue;
                        // Both lists get one entry per kept photo, so index i refers to the same
                        // photo in each. With no current user, hidden photos are kept too.
                        photoUrls.add(photo.getPhotoUrl());
                        bigPhotoUrls.add(photo.getBigPhotoUrl());
                    }
                } else {
                    // Without a photo list, the main photo is used alone, and the big list falls
                    // back to that same URL when no original exists. No main photo leaves both
                    // lists empty.
                    String photoUrl = this.user.getMainPhotoUrl();
                    if (photoUrl != null) {
                        photoUrls.add(photoUrl);
                        String bigPhotoUrl = this.user.getMainPhotoOrigUrl();
                        bigPhotoUrls.add(bigPhotoUrl != null ? bigPhotoUrl : photoUrl);
                    }
                }
            }
        }
        return response;
    }

    @Override
    protected void onStartLoading() {
        if (response == null) {
            forceLoad();
        } else {
            deliverResult(response);
        }
    }
}
