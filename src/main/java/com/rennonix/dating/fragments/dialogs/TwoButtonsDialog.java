/*
 * Shows a modal dialog with a title, a message and two buttons, and tells a listener which button
 * was pressed. The static show method resolves four string resources against the activity, stores
 * the texts in the arguments bundle, attaches the listener and adds the fragment. onCreateDialog
 * later inflates the layout and fills it from those arguments. The listener type is declared
 * Parcelable and Serializable but writes nothing to a parcel.
 */
package com.rennonix.dating.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.rennonix.dating.R;

import java.io.Serializable;

/**
 * Two-button confirmation dialog. Its texts are passed in the fragment arguments and read back
 * when the dialog is built; the listener is kept in a field, so it is not saved with the state and
 * a dialog restored after the activity was recreated has none.
 */
public class TwoButtonsDialog extends DialogFragment {
    /**
     * These keys are shared by show, which writes them, and onCreateDialog, which reads them;
     * renaming only one side makes the matching text come back null.
     */
    private static String titleKey = "TITLE";
    private static String messageKey = "MESSAGE";
    private static String submitButtonTitleKey = "SUBMIT_BUTTON_TITLE";
    private static String cancelButtonTitleKey = "CANCEL_BUTTON_TITLE";
    private TwoButtonsDialogListener listener;

    /**
     * The four ints are string resource ids resolved at once with getString, so a bad id throws
     * here before any fragment exists. The argument order is submit, cancel, title, message, not
     * the on-screen order.
     */
    public static void show(int submitMessageId, int cancelMessageId, int titleId, int messageId, TwoButtonsDialogListener listener, FragmentActivity activity) {

        Bundle args = new Bundle();
        args.putString(submitButtonTitleKey, activity.getString(submitMessageId));
        args.putString(cancelButtonTitleKey, activity.getString(cancelMessageId));
        args.putString(titleKey, activity.getString(titleId));
        args.putString(messageKey, activity.getString(messageId));

        TwoButtonsDialog dialog = new TwoButtonsDialog();
        dialog.setArguments(args);
        // Null is allowed and is checked in the click handlers.
        dialog.listener = listener;

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, TwoButtonsDialog.class.getSimpleName());
        // commitAllowingStateLoss lets show run after the activity has saved its state, but the
        // added dialog is then missing from that saved state.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(titleKey);
        String message = args.getString(messageKey);
        String submitButton = args.getString(submitButtonTitleKey);
        String cancelButton = args.getString(cancelButtonTitleKey);
        // The field is copied into a local so the anonymous click handlers can capture it; they
        // use whatever the field held when the dialog was built.
        TwoButtonsDialogListener dialogListener = listener;

        Dialog dialog = new Dialog(getActivity());
        View layout = getActivity().getLayoutInflater().inflate(R.layout.cancel_or_accept_dialog_layout, null);

        TextView titleTV = (TextView) layout.findViewById(R.id.dialog_title_tv);
        titleTV.setText(title);

        TextView messageTV = (TextView) layout.findViewById(R.id.dialog_message_tv);
        messageTV.setText(message);
        messageTV.setVisibility(View.VISIBLE);

        Button submitBT = (Button) layout.findViewById(R.id.accept_bt);
        submitBT.setText(submitButton);
        submitBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit dismisses first and then calls onSubmit, while cancel below calls
                // onCancel first and dismisses afterwards.
                getDialog().dismiss();
                if (dialogListener != null) {
                    dialogListener.onSubmit();
                }
            }
        });

        Button cancelBT = (Button) layout.findViewById(R.id.cancel_bt);
        cancelBT.setText(cancelButton);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogListener != null) {
                    dialogListener.onCancel();
                }
                getDialog().dismiss();
            }
        });

        // requestWindowFeature must come before setContentView, which is why the window is
        // configured here, after the views are filled.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is made transparent so only the inflated layout's own background
        // shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        // Touches outside do not close the dialog. Back can still cancel it, and with no cancel
        // listener set, that path calls neither listener method.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * This is the callback for the two buttons. Only onSubmit must be implemented, and onCancel
     * does nothing unless overridden.
     */
    public static abstract class TwoButtonsDialogListener implements Serializable, Parcelable {

        public abstract void onSubmit();

        public void onCancel() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
