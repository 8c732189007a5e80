/*
 * Result of sending a message, with a display text chosen from its error.
 */
package com.rennonix.dating.loaders.vk_rest_service;

import android.content.Context;

import com.rennonix.dating.R;

public class SendMessageResponse extends ErrorHandler {
    private int response;

    public String getErrorMessage(Context context) {
        if (error != null) {
            try {
                // Code 7 maps to the app's blocked-sending string, and other numeric codes return
                // error_msg. A null or non-numeric code prints the exception and returns null, as
                // does a response without an error.
                int errorCode = Integer.valueOf(error.error_code);
                return errorCode == 7 ? context.getString(R.string.send_message_blocked) : error.error_msg;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getResponse() {
        return response;
    }
}
