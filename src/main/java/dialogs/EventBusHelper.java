package dialogs;

import android.app.Activity;

import app.loader.UserSession;

public class EventBusHelper {

	/**
	 * Runs as each drawer screen is created, after the screen registered on the bus. Without an
	 * auth token an AuthRequiredEvent is posted, and App sends the user to sign-in.
	 */
	public static void setup(Activity activity) {
		UserSession.requireAuth();
	}
}
