package com.jalrato.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalrato.app.ActionButton;
import com.jalrato.app.R;

/**
 * Message dialog over dialog_message: a colour strip, a title (hidden when there is none), the
 * text, a positive and a negative button. Each button dismisses the dialog until a caller sets a
 * listener of its own; that listener replaces the dismiss, and the callers' listeners dismiss the
 * dialog themselves. Only the buttons close it, so each flow goes on through one of them.
 */
abstract class BaseDialog extends Dialog {

    protected final ActionButton mPositiveButton;
    protected final ActionButton mNegativeButton;

    BaseDialog(Context context, String title, String text) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        setCancelable(false);

        TextView titleView = findViewById(R.id.dialogTitle);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        TextView textView = findViewById(R.id.dialogText);
        textView.setText(text);

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        mPositiveButton = findViewById(R.id.dialogPositiveButton);
        mPositiveButton.setOnClickListener(dismissListener);
        mNegativeButton = findViewById(R.id.dialogNegativeButton);
        mNegativeButton.setOnClickListener(dismissListener);
    }
}
