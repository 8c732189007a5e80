/*
 * Sends the VK access token and the fetched profile JSON, as a string, to the authorizeImplicit
 * cloud function without blocking. ProfileFetchRunnable posts this to the main thread, and
 * AuthorizeCallback handles the reply.
 */
package app.loader;

import com.parse.ParseCloud;

import java.util.HashMap;

import org.json.JSONObject;

class AuthorizeRunnable implements Runnable {
    final ProfileFetchRunnable profileFetchRunnable;
    final JSONObject userJson;

    AuthorizeRunnable(ProfileFetchRunnable profileFetchRunnable, JSONObject userJson) {
        this.profileFetchRunnable = profileFetchRunnable;
        this.userJson = userJson;
    }

    @Override
    public void run() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("vkAccessToken", profileFetchRunnable.accessToken);
        params.put("userJson", userJson.toString());
        ParseCloud.callFunctionInBackground("authorizeImplicit", params, new AuthorizeCallback(this));
    }
}
