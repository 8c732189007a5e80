/*
 * Shows a two-item menu for a user profile: the first item opens the report dialog for the user's
 * VK id, the second blocks or unblocks the user through UserSession. show packs the user and a
 * fallback block flag into the arguments, and onCreateDialog reads them back to choose the second
 * item's label and action. Outcomes are only reported as toasts.
 */
package profile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.loader.UserSession;
import app.media.Toasts;

import com.rennonix.dating.R;
import com.rennonix.dating.adapters.User;

import dialogs.ReportUserDialog;

/**
 * The profile's more menu: report the user, and block or unblock them.
 */
public class ProfileOpener extends DialogFragment {

	/**
	 * blocked is taken as the user's block state when VK did not report it.
	 */
	public static void show(FragmentManager fragmentManager, User user, boolean blocked) {
		ProfileOpener fragment = new ProfileOpener();
		Bundle args = new Bundle();
		args.putSerializable("USER_ARG", user);
		args.putBoolean("BLOCKED", blocked);
		fragment.setArguments(args);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The fragment is added without a container view, so it appears only as its dialog.
		transaction.add(fragment, ProfileOpener.class.getSimpleName());
		// commitAllowingStateLoss lets the menu be added even after the host has saved its state,
		// at the cost of the menu not being restored.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final User user = (User) getArguments().getSerializable("USER_ARG");
		// A non-null flag on the user wins and BLOCKED is only the fallback for null; a user
		// reporting false gets Block user even if BLOCKED was true.
		final boolean blocked = user.isBlacklistedByCurrentUser() != null ?
				user.isBlacklistedByCurrentUser() : getArguments().getBoolean("BLOCKED");
		final Context context = getActivity().getApplicationContext();

		String[] items = {getString(R.string.report_user),
				getString(blocked ? R.string.unblock_user : R.string.block_user)};

		return new AlertDialog.Builder(getActivity())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the report item, and any other index is the block toggle.
						if (which == 0) {
							ReportUserDialog.showForUserId(user.getVkId(), getActivity());
							return;
						}
						// The callbacks can run after this dialog is gone, so they only toast.
						UserSession.ResultCallback<Void> callback = new UserSession.ResultCallback<Void>() {
							@Override
							public void onSuccess(Void response) {
								Toasts.showSuccess(context, context.getString(R.string.done));
							}

							@Override
							public void onFailure(String errorMessage, int errorCode) {
								Toasts.showError(context, errorMessage);
							}
						};
						if (blocked) {
							UserSession.unbanUser(user, callback);
						} else {
							UserSession.banUser(user, callback);
						}
					}
				})
				.create();
	}
}
