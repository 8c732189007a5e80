package app.loader;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.parse.yd;

public final class LoggingSaveCallback implements SaveCallback {

    /**
     * The only instance; the private constructor prevents others.
     */
    public static final LoggingSaveCallback INSTANCE = new LoggingSaveCallback();

    private LoggingSaveCallback() {
        // Do nothing
    }

    @Override
    public final void done(ParseException e) {
        // Every save result goes to onInstallationSaved, whether the save succeeded or failed.
        UserSession.InstallationSaveTask.onInstallationSaved(e);
    }

    @Override
    public void done(Throwable e) {
        yd.a(this, e);
    }
}
