/*
 * Two static helpers for user feedback: a modal message with an OK button, and a Toast.
 */
package com.dorteto.appsinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class MessageUtils {

    /**
     * Shows the text in a dialog with an OK button.
     */
    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
