/*
 * Shared, stateless Parse save callback. It hands the save outcome, a ParseException or null on
 * success, to InstallationSaveTask.onInstallationSaved.
 */
package app.loader;

import com.parse.ParseException;
import com.parse.SaveCallback;

public final class LoggingSaveCallback implements SaveCallback {

    public static final LoggingSaveCallback INSTANCE = new LoggingSaveCallback();

    private LoggingSaveCallback() {
        // Do nothing
    }

    @Override
    public final void done(ParseException e) {
        InstallationSaveTask.onInstallationSaved(e);
    }
}
