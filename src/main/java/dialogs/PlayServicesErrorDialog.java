/*
 * Tells the user that Google Play services are unavailable and offers a way to fix it. The static
 * helpers check availability through GoogleApiAvailability. showIfAbsent adds the dialog under its
 * class simple name, and only when none with that tag exists. When built, the dialog queries the
 * status again and shows the generic error text plus the library's description of that status. The
 * solve button then opens the library's resolution dialog for a non-success status, or the Play
 * services store page when the status is SUCCESS.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rennonix.dating.R;

public class PlayServicesErrorDialog extends DialogFragment {

	/**
	 * True only for ConnectionResult.SUCCESS. Every other code counts as unavailable, including
	 * codes the user can resolve.
	 */
	public static boolean isPlayServicesAvailable(Context context) {
		return getPlayServicesStatus(context) == ConnectionResult.SUCCESS;
	}

	private static int getPlayServicesStatus(Context context) {
		return GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(context);
	}

	public static void showIfAbsent(FragmentActivity activity) {
		if (activity.getSupportFragmentManager()
				.findFragmentByTag(PlayServicesErrorDialog.class.getSimpleName()) == null) {
			DialogFragment fragment = new PlayServicesErrorDialog();
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.add(fragment, PlayServicesErrorDialog.class.getSimpleName());
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.cancel_or_accept_dialog_layout,
				null);
		((TextView) view.findViewById(R.id.dialog_title_tv))
				.setText(R.string.oops);
		TextView tv = (TextView) view.findViewById(R.id.dialog_message_tv);
		final Context context = getActivity();
		// Read when the dialog is built, not passed in, so the message reflects the status at that
		// moment. The click handler reuses this captured value rather than checking again.
		final int status = getPlayServicesStatus(context);
		tv.setText(getString(R.string.google_play_services_error) + "\n" +
				   GoogleApiAvailability.getInstance()
				   		.getErrorString(status));
		tv.setVisibility(View.VISIBLE);
		Button bt = (Button) view.findViewById(R.id.accept_bt);
		bt.setText(R.string.solve_problem);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				// Any non-success code goes to the library's own resolution dialog. The request
				// code 0 is what the host activity receives back in onActivityResult.
				if (status != ConnectionResult.SUCCESS)
					GoogleApiAvailability.getInstance()
							.showErrorDialogFragment(
									getActivity(), status, 0);
				else {
					// Reached only when services were already available when the dialog was built.
					// Opening the store page lets the user inspect or update Play services.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(
							"https://play.google.com/store/apps/details?id=com.google.android.gms"));
					// context is the activity captured earlier, so starting the viewer needs no
					// new-task flag.
					context.startActivity(i);
				}
			}
		});
		bt = (Button) view.findViewById(R.id.cancel_bt);
		bt.setText(R.string.close);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
