package dialogs;

import android.content.Context;

import app.loader.UserSession;
import app.loader.VkApi;

/**
 * Hides or shows the current user's account. The VK status is saved again with its current value;
 * when VK reports the change, the hidden flag goes to the backend and a StatusEvent is posted.
 */
public class HideAccountHelper {

	public static void setAccountHidden(Context context, boolean hidden) {
		int relation = UserSession.getCurrentUser(context).getRelation();
		VkApi.setStatusAndNotify(relation, hidden, context);
	}
}
