/*
 * Builds and shows modal alert dialogs on an Activity: an information dialog with a single OK
 * button, and a warning dialog with optional positive and negative buttons. Both are skipped while
 * the activity is finishing. Both are non-cancelable, so only a button closes them, and both
 * center the message once the dialog is shown.
 */
package com.evremex.leasingkiosk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;

public class SimpleDialog {

    /**
     * Shared by both dialogs as the default button action; it only dismisses the dialog.
     */
    static final DialogInterface.OnClickListener mDismiss = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    };

    public static void createInformationDialog(Activity activity, String title, String msg) {

        // Returns without showing anything while the activity is finishing.
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (msg != null && msg.length() > 0) builder.setMessage(msg);
        if (title != null && title.length() > 0) builder.setTitle(title);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setCancelable(false).setPositiveButton(activity.getString(R.string.ok), mDismiss);

        AlertDialog dialog = builder.show();
        // The message view is looked up after show(), once the dialog's views exist; if no message
        // was set it may be null and is skipped.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) textView.setGravity(Gravity.CENTER);
    }

    public static void createWarningDialog(Activity activity, String title, String message, String positiveButtonText, String negativeButtonText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (message != null && message.length() > 0) builder.setMessage(message);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
            // The alert icon is set only when a title is given.
            builder.setIcon(R.drawable.ic_dialog_alert);
        }
        builder.setCancelable(false);
        if (positiveButtonText != null && positiveButtonText.length() > 0) {
            // A button is added only when its text is non-empty. A null listener falls back to
            // mDismiss, so the button still closes the dialog.
            builder.setPositiveButton(positiveButtonText, positiveListener == null ? mDismiss : positiveListener);
        }
        if (negativeButtonText != null && negativeButtonText.length() > 0) {
            builder.setNegativeButton(negativeButtonText, negativeListener == null ? mDismiss : negativeListener);
        }

        AlertDialog dialog = builder.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) textView.setGravity(Gravity.CENTER);
    }
}
