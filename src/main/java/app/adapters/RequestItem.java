/*
 * Pairs a request type with a user; the one-argument constructor leaves user null until setUser is
 * called.
 */
package app.adapters;

import com.rennonix.dating.adapters.User;

public class RequestItem {

    private User user;
    private int type;

    public RequestItem(int type, User user) {
        this.user = user;
        this.type = type;
    }

    public RequestItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
