/*
 * Asks what to do about an incoming like at a given list position and reports the choice through
 * the default EventBus instead of a direct callback. showForUserIndex stores the index in the
 * arguments. Each button posts a LikeChoiceEvent carrying that index and a flag, then dismisses,
 * so whatever subscribes to LikeChoiceEvent decides what happens next. No tag is used, so nothing
 * here stops several copies from being shown at once.
 */
package dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rennonix.dating.R;

import org.greenrobot.eventbus.EventBus;

public class OpenLikeDialog extends DialogFragment {

	/**
	 * Posted once per button press. liked is true for the "who is this" button and false for the
	 * "go to chat" button, and userIndex echoes the index the dialog was opened with.
	 */
	public static class LikeChoiceEvent {

		private boolean liked;
		private int userIndex;

		public LikeChoiceEvent(boolean liked, int userIndex) {
			this.liked = liked;
			this.userIndex = userIndex;
		}

		public int getUserIndex() {
			return userIndex;
		}

		public boolean isLiked() {
			return liked;
		}
	}

	public static OpenLikeDialog showForUserIndex(FragmentActivity activity, int userIndex) {
		OpenLikeDialog fragment = new OpenLikeDialog();
		Bundle args = new Bundle();
		args.putInt("USER_INDEX", userIndex);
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
		View v = inflater.inflate(R.layout.open_income_like_dialog, null);

		// getInt returns 0 when the key is missing, so a dialog built without showForUserIndex
		// reports index 0.
		final int userIndex = getArguments().getInt("USER_INDEX");

		v.findViewById(R.id.who_is_this_bt)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(new LikeChoiceEvent(true, userIndex));
						getDialog().dismiss();
					}
				});
		v.findViewById(R.id.go_to_chat_bt)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(new LikeChoiceEvent(false, userIndex));
						getDialog().dismiss();
					}
				});

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}
}
