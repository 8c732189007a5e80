/*
 * On the executor thread, loads the VK profile JSON with a null id, then posts an
 * AuthorizeRunnable carrying that JSON and the token back to the main thread.
 */
package app.loader;

import org.json.JSONObject;

class ProfileFetchRunnable implements Runnable {
    final LoginCallback loginCallback;
    final String accessToken;

    ProfileFetchRunnable(LoginCallback loginCallback, String accessToken) {
        this.loginCallback = loginCallback;
        this.accessToken = accessToken;
    }

    @Override
    public void run() {
        JSONObject res = VkApi.getUserJsonById(null);
        UserSession.mainHandler.post(new AuthorizeRunnable(this, res));
    }
}
