/*
 * Shows toasts for errors and successes using the app's own layouts, plus plain system toasts for
 * messages. makeToast inflates the chosen layout, writes the message into it, centres it
 * vertically and sets a long duration. The show methods pick the layout, and the resource-id
 * overloads resolve the string first.
 */
package app.media;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.R;

public class Toasts {

    /**
     * The layout must contain a TextView whose id is text from com.parse.R; otherwise findViewById
     * returns null and setText throws. The view is inflated with no parent.
     */
    private static Toast makeToast(Context context, String message, int layout) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View toastView = inflater.inflate(layout, null);
        TextView text = (TextView) toastView.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        return toast;
    }

    public static void showError(Context context, int strResId) {
        Toast toast = makeToast(context, context.getString(strResId), com.rennonix.dating.R.layout.error_toast);
        toast.show();
    }

    public static void showError(Context context, String string) {
        Toast toast = makeToast(context, string, com.rennonix.dating.R.layout.error_toast);
        toast.show();
    }

    public static void showSuccess(Context context, int strResId) {
        showSuccess(context, context.getString(strResId));
    }

    public static void showSuccess(Context context, String string) {
        Toast toast = makeToast(context, string, com.rennonix.dating.R.layout.success_toast);
        toast.show();
    }

    /**
     * Uses the platform's default toast look instead of a custom layout.
     */
    public static void showMessage(Context context, int strResId) {
        Toast.makeText(context, strResId, Toast.LENGTH_LONG).show();
    }

}
