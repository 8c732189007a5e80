/*
 * Handles the reply of the authorizeImplicit cloud call, the last step of the VK login chain. A
 * reply carrying an auth token string and a user object starts linking this installation to that
 * user, stores the token and the converted user, and then reports onAuthorized. Any other reply,
 * or a ParseException, goes to onFailure on the listener held by the LoginCallback at the head of
 * the chain.
 */
package app.loader;

import com.rennonix.dating.R;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.HashMap;

import app.media.Prefs;

class AuthorizeCallback implements FunctionCallback<HashMap<String, Object>> {
    final AuthorizeRunnable authorizeRunnable;

    AuthorizeCallback(AuthorizeRunnable authorizeRunnable) {
        this.authorizeRunnable = authorizeRunnable;
    }

    @Override
    public void done(HashMap<String, Object> response, ParseException e) {
        if (e == null) {
            // Both fields must have the expected types; if either is missing or of another type,
            // the result is unknown_error with error type 0.
            if (response.get("authToken") instanceof String && response.get("user") instanceof ParseObject) {
                final ParseObject vkUser = (ParseObject) response.get("user");
                new InstallationSaveTask(this, vkUser).execute();
                // The token and the user are stored before onAuthorized is called, so the listener
                // runs with both in place.
                Prefs.saveAuthToken(authorizeRunnable.profileFetchRunnable.loginCallback.activity, (String) response.get("authToken"));
                UserSession.saveUser(UserSession.toUser(vkUser), authorizeRunnable.profileFetchRunnable.loginCallback.activity.getApplicationContext());
                authorizeRunnable.profileFetchRunnable.loginCallback.listener.onAuthorized();
            } else {
                authorizeRunnable.profileFetchRunnable.loginCallback.listener.onFailure(authorizeRunnable.profileFetchRunnable.loginCallback.context.getString(R.string.unknown_error), 0);
            }
        } else {
            authorizeRunnable.profileFetchRunnable.loginCallback.listener.onFailure(e.getMessage(), e.getCode());
        }
    }
}
