/*
 * Pages through request users of one request type, 50 at a time, via UserSession.loadRequestUsers.
 * The held list's size serves as the offset, and each page is appended to the list given to the
 * constructor. Success, and whether more may follow, are exposed through getters.
 */
package app.loader;

import android.content.Context;

import app.adapters.RequestItem;
import app.media.NetworkUtils;

import com.parse.ParseException;

import java.util.List;

public class UserListLoader extends androidx.loader.content.AsyncTaskLoader<List<RequestItem>> {

    private List<RequestItem> users;
    private int requestType;
    private boolean successful;
    private boolean hasMore;

    private boolean firstLoad;

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public UserListLoader(Context context, int requestType, List<RequestItem> users) {
        super(context);
        this.requestType = requestType;
        firstLoad = true;
        this.users = users;
    }

    @Override
    public List<RequestItem> loadInBackground() {
        firstLoad = false;
        if (NetworkUtils.isOnline(getContext())) {
            successful = true;
            try {
                // The offset is the number of users already held (0 for none).
                int offset = (users == null) ? 0 : users.size();
                // This local shadows the field; the field is merged below.
                List<RequestItem> users = UserSession.loadRequestUsers(requestType, offset, 50);
                // More is assumed only after a full page: 50 gives true and 37 gives false. A last
                // page of exactly 50 needs one more, empty load to end paging.
                hasMore = users.size() == 50;

                if (this.users != null) {
                    this.users.addAll(users);
                } else {
                    this.users = users;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // a failed load reads as unsuccessful, as offline does
                successful = false;
            }
        } else {
            successful = false;
            return null;
        }
        // After a ParseException, the list held before the call is returned, possibly null.
        return this.users;
    }

    @Override
    protected void onStartLoading() {
        // Only a non-empty list from a finished load goes to deliverResult; everything else goes to
        // forceLoad().
        if (firstLoad || users == null || users.size() == 0) {
            forceLoad();
        } else {
            deliverResult(users);
        }
    }
}
