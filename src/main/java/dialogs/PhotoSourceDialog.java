/*
 * Offers three ways to get media: pick a photo, take a photo or pick a video. The photo choices go
 * to the host activity, which onAttach casts to PhotoSourceListener; the host must implement that
 * interface or attaching throws ClassCastException. The video choice is handled here by launching
 * a system chooser, whose result returns to the host activity with request code 201. Every button
 * dismisses the dialog after acting.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rennonix.dating.R;

public class PhotoSourceDialog extends DialogFragment {

	public interface PhotoSourceListener {
		void onSelectPhoto();

		void onMakePhoto();
	}

	/**
	 * Set in onAttach from the host activity, so it is non-null by the time any button can be
	 * clicked.
	 */
	private PhotoSourceListener listener;

	/**
	 * Adds the dialog without a tag and returns it, so repeated calls can stack several dialogs.
	 */
	public static PhotoSourceDialog showInstance(FragmentActivity activity) {
		PhotoSourceDialog fragment = new PhotoSourceDialog();
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(fragment, null);
		transaction.commitAllowingStateLoss();
		return fragment;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (PhotoSourceListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.camera_selection_dialog, null);
		v.findViewById(R.id.btn_select_photo)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onSelectPhoto();
						getDialog().dismiss();
					}
				});
		v.findViewById(R.id.btn_make_photo)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onMakePhoto();
						getDialog().dismiss();
					}
				});
		v.findViewById(R.id.btn_select_video)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setType("video/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// 201: request code for the picked video
						getActivity().startActivityForResult(Intent
										.createChooser(intent, "Select video"),
								201);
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
