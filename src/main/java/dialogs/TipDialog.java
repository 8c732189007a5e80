/*
 * Shows a one-off hint whose title and text come from string resource ids. One button closes it,
 * and the other also stores a preference flag named by tipId. showTip adds the dialog under its
 * class simple name only when no TipDialog is present, so a tip requested while another is showing
 * is dropped, not queued. This class never reads the flag, so skipping a flagged tip has to happen
 * before showTip is called.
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

import app.media.Prefs;

import com.rennonix.dating.R;

public class TipDialog extends DialogFragment {

	/**
	 * Both ids must be valid string resources, because onCreateDialog passes them straight to
	 * setText, which throws for an unknown id. tipId names the flag that is set when the user opts
	 * out.
	 */
	public static void showTip(FragmentActivity activity, int titleStringId,
							   int textStringId, String tipId) {
		if (activity.getSupportFragmentManager()
				.findFragmentByTag(TipDialog.class.getSimpleName()) == null) {
			DialogFragment fragment = new TipDialog();
			Bundle args = new Bundle();
			args.putInt("titleResId", titleStringId);
			args.putInt("textResId", textStringId);
			args.putString("tipId", tipId);
			fragment.setArguments(args);
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.add(fragment, TipDialog.class.getSimpleName());
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.cancel_or_accept_dialog_layout,
				null);
		final String tipId = getArguments().getString("tipId");

		((TextView) view.findViewById(R.id.dialog_title_tv))
				.setText(getArguments().getInt("titleResId"));
		TextView tv = (TextView) view.findViewById(R.id.dialog_message_tv);
		tv.setText(getArguments().getInt("textResId"));
		tv.setVisibility(View.VISIBLE);
		Button bt = (Button) view.findViewById(R.id.accept_bt);
		bt.setText(R.string.dont_show_again);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				// Uses the application context, so the write does not depend on the activity that
				// the dismissal is detaching from.
				Prefs.setFlag(getActivity().getApplicationContext(), tipId);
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
