/*
 * Finishes the device side of login: it links the current Parse installation to the authorized
 * user, saves it in the background, and registers the push token once that save succeeds. The
 * background step only schedules push listener registration on the main thread three seconds
 * later. The installation update runs afterwards in onPostExecute, on the main thread.
 */
package app.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import app.media.MainThreadHelper;

class InstallationSaveTask extends AsyncTask<Void, Void, Void> {
    final AuthorizeCallback authorizeCallback;
    final ParseObject userObject;

    InstallationSaveTask(AuthorizeCallback authorizeCallback, ParseObject vkUser) {
        this.authorizeCallback = authorizeCallback;
        this.userObject = vkUser;
    }

    private static void registerPushListener(Context context) {
        VkApi.registerPushListener(context);
    }

    static void onInstallationSaved(ParseException e) {
        if (e == null) {
            UserSession.registerPushToken();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final Context context = authorizeCallback.authorizeRunnable.profileFetchRunnable
                .loginCallback.context;
        MainThreadHelper.runAfterDelay(3000L, () -> registerPushListener(context));
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        ParseInstallation foundInstallation = ParseInstallation.getCurrentInstallation();
        foundInstallation.put("user", userObject);
        foundInstallation.saveInBackground(InstallationSaveTask::onInstallationSaved);
    }
}
