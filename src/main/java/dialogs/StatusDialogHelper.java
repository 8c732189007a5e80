package dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.loader.UserSession;
import app.loader.VkApi;

import com.rennonix.dating.R;

public class StatusDialogHelper {

	/**
	 * Lists the VK relation statuses, indexed by their VK code, with the current one checked. A
	 * pick saves it on VK; the outcome arrives as a VkApi.StatusEvent.
	 */
	public static void show(Activity activity) {
		final Context context = activity.getApplicationContext();
		int relation = UserSession.getCurrentUser(context).getRelation();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.change_status)
				.setSingleChoiceItems(R.array.relation_statuses, relation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								VkApi.setStatus(which, context);
							}
						})
				.show();
	}
}
