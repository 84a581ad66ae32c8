/*
 * Custom dialog built from the info_dialog layout, with a nested Builder that collects the title,
 * message and positive button and writes them into the views in create. Callers set these fields
 * first and then call create with the icon, because later setter calls no longer reach the dialog.
 * A tap on the positive button is passed to the DialogInterface listener with the dialog and
 * BUTTON_POSITIVE, the same arguments an AlertDialog button would report.
 */
package com.dorteto.appsinfo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dialog with an icon, a title, a scrollable message, one positive button and a row of app
 * buttons (layout_bt) that stays hidden until the caller shows it.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView; requesting one after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_dialog);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /** The listener runs on a tap; the dialog stays open unless the listener closes it. */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Dialog create(Drawable icon) {
            // Declared final so the click handler below can pass this same dialog to the listener.
            // Its views can be looked up at once because the constructor has already set the
            // content view.
            final InfoDialog dialog = new InfoDialog(context);
            ((ImageView) dialog.findViewById(R.id.dialog_icon)).setImageDrawable(icon);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            Button positive = (Button) dialog.findViewById(R.id.dialog_positive);
            positive.setText(positiveText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            return dialog;
        }
    }
}
