/*
 * Lets the user report another user under one of four categories and sends the report through
 * UserSession. showForUserId stores the target id in the arguments, and each button maps to a
 * fixed category string. reportUser sends the request with a callback that shows a success or
 * error toast, then dismisses at once without waiting for the reply.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.loader.UserSession;
import app.media.Toasts;

import com.rennonix.dating.R;
import com.rennonix.dating.loaders.vk_rest_service.IntResponse;

public class ReportUserDialog extends DialogFragment {

	/**
	 * type is one of "porn", "spam", "insult" or "advertisement", as passed by the four helpers
	 * below. The server reply can arrive after the dialog is gone, so the callback uses the passed
	 * context rather than the fragment.
	 */
	private void reportUser(String type, final Context context) {
		UserSession.reportUser(getArguments().getString("USER_ID"), type,
				new UserSession.ResultCallback<IntResponse>() {
					@Override
					public void onFailure(String message, int code) {
						Toasts.showError(context, message);
					}

					@Override
					public void onSuccess(IntResponse response) {
						Toasts.showSuccess(context, context.getString(R.string.done));
					}
				});
		// Dismissal does not wait for the server, so the outcome reaches the user only as a toast.
		getDialog().dismiss();
	}

	/**
	 * Each helper fixes one category string and hands it to reportUser.
	 */
	private void reportPorn(Context context, View view) {
		reportUser("porn", context);
	}

	private void reportSpam(Context context, View view) {
		reportUser("spam", context);
	}

	private void reportInsult(Context context, View view) {
		reportUser("insult", context);
	}

	private void reportAdvertisement(Context context, View view) {
		reportUser("advertisement", context);
	}

	public static ReportUserDialog showForUserId(String userId,
												 FragmentActivity activity) {
		ReportUserDialog fragment = new ReportUserDialog();
		Bundle args = new Bundle();
		args.putString("USER_ID", userId);
		fragment.setArguments(args);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(fragment, null);
		transaction.commitAllowingStateLoss();
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.report_user_dialog, null);

		// The application context outlives this dialog and its activity, so toasts from the
		// delayed network callback still have a valid context after dismissal.
		final Context context = getActivity().getApplicationContext();
		v.findViewById(R.id.report_user_porn_bt)
				.setOnClickListener(view -> reportPorn(context, view));
		v.findViewById(R.id.report_user_spam_bt).setOnClickListener(
				view -> reportSpam(context, view)
		);
		v.findViewById(R.id.report_user_insult_bt).setOnClickListener(
				view -> reportInsult(context, view)
		);
		v.findViewById(R.id.report_user_advertisement_bt)
				.setOnClickListener(view -> reportAdvertisement(context, view));

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return dialog;
	}
}
