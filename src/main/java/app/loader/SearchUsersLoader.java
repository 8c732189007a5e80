/*
 * Loads search results page by page. Each background load asks UserSession.searchUsers for the
 * page at offset and advances offset by the reported count. It then appends the users whose vk id
 * is not yet held, each passed through calculateCommonWithAnotherUser with the current user. The
 * list given to the constructor is the one appended to. onStartLoading redelivers the held list
 * unless nothing has loaded yet or the list is empty.
 */
package app.loader;

import android.content.Context;

import app.media.NetworkUtils;

import com.rennonix.dating.adapters.User;
import com.rennonix.dating.loaders.SearchParams;

import java.util.ArrayList;
import java.util.List;

public class SearchUsersLoader extends androidx.loader.content.AsyncTaskLoader<ArrayList<User>> {

    private ArrayList<User> users;
    private SearchParams searchParams;
    private boolean hasMore;

    private int offset;
    private boolean successful;
    private boolean firstLoad = true;

    public SearchUsersLoader(Context context, ArrayList<User> users, SearchParams searchParams, int offset) {
        super(context);
        this.users = users;
        this.searchParams = searchParams;
        this.offset = offset;
    }

    /**
     * Linear scan by vk id, so each merge costs page size times list size.
     */
    private boolean containsUser(User user, List<User> users) {
        for (User u : users) {
            if (u.getVkId().equals(user.getVkId()))
                return true;
        }
        return false;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    @Override
    public ArrayList<User> loadInBackground() {
        ArrayList<User> allUsers;
        firstLoad = false;

        if (NetworkUtils.isOnline(getContext())) {
            successful = true;

            UserSession.SearchResult result = UserSession.searchUsers(getContext(), offset, searchParams);
            List<User> searchUsersList;
            if (result != null) {
                searchUsersList = result.getUsers();
                // Offset moves by the reported count, not by the users added: 20 returned with 5
                // already held adds 15 users but moves offset by 20.
                offset += result.getCount();
            } else {
                searchUsersList = null;
            }

            if (users == null) {
                users = new ArrayList<>();
            }

            int usersSize = users.size();
            if (searchUsersList != null) {

                User currentUser = UserSession.getCurrentUser(getContext());
                for (User user1 : searchUsersList) {
                    if (!containsUser(user1, users)) {
                        users.add(user1.calculateCommonWithAnotherUser(currentUser));
                    }
                }
                // True only when at least one new user was added, so a page made up entirely of
                // duplicates ends paging.
                hasMore = users.size() > usersSize;
            } else {
                // A null result leaves offset unchanged and still reports that more may follow.
                hasMore = true;
            }
            allUsers =  users;
        } else {
            successful = false;
            allUsers = null;
        }
        return allUsers;
    }

    @Override
    protected void onStartLoading() {
        if (users == null || users.size() == 0 || firstLoad) {
            forceLoad();
        } else {
            deliverResult(users);
        }
    }
}
