/*
 * Shows a "you like each other" notice for a matched user, with one button that closes it and one
 * that opens a chat with that user. showForUser adds the fragment under its class simple name, and
 * only when no fragment with that tag exists, so repeated calls while it is showing create no
 * second copy. The user travels in the arguments bundle, and onCreateDialog reads it back when it
 * builds the view.
 */
package dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rennonix.dating.R;
import com.rennonix.dating.activities.ChatActivity;
import com.rennonix.dating.adapters.User;

public class MatchDialog extends DialogFragment {

	public static void showForUser(FragmentActivity activity, User user) {
		if (activity.getSupportFragmentManager()
				.findFragmentByTag(MatchDialog.class.getSimpleName()) == null) {
			DialogFragment fragment = new MatchDialog();
			Bundle args = new Bundle();
			// The key must match the one read in onCreateDialog. Storing the user in the arguments
			// bundle lets the fragment manager restore it when the fragment is re-created.
			args.putSerializable("USER_ARG", user);
			fragment.setArguments(args);
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.add(fragment, MatchDialog.class.getSimpleName());
			// commitAllowingStateLoss lets the dialog be added even after the activity has saved
			// its state. In that case the addition may be lost on restore instead of throwing.
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.cancel_or_accept_dialog_layout,
				null);

		final User user = (User) getArguments().getSerializable("USER_ARG");
		String message = getString(R.string.you_like_each_other);


		((TextView) view.findViewById(R.id.dialog_title_tv))
				.setText(R.string.hurray);


		TextView tv = (TextView) view.findViewById(R.id.dialog_message_tv);
		tv.setText(message);
		tv.setVisibility(View.VISIBLE);
		Button bt = (Button) view.findViewById(R.id.cancel_bt);
		bt.setText(R.string.close);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		bt = (Button) view.findViewById(R.id.accept_bt);
		bt.setText(R.string.go_to_chat);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				ChatActivity.start(getActivity(), user, false);
			}
		});

		// requestWindowFeature must run before setContentView, or Android throws. The transparent
		// background lets the layout's own shape show instead of the default dialog frame.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(view);
		// Taps outside the dialog do not close it, so the user has to answer with one of the two
		// buttons.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

}
