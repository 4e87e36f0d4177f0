/*
 * Builds on BaseDialog with both buttons kept. Callers may swap either button's dismiss for their
 * own listener.
 */
package com.jalrato.app.dialog;

import android.content.Context;
import android.view.View;

import com.jalrato.app.ActionButton;

/**
 * A message with a positive (OK) and a negative (cancel) button.
 */
public class WarningDialogTwoButtons extends BaseDialog {

    public WarningDialogTwoButtons(Context context, String text) {
        super(context, null, text);
    }

    /**
     * Package-private: only the titled subclasses in this package pass a title.
     */
    WarningDialogTwoButtons(Context context, String title, String text) {
        super(context, title, text);
    }

    public void setPositiveButtonOnClickListener(View.OnClickListener listener) {
        mPositiveButton.setOnClickListener(listener);
    }

    public void setNegativeButtonOnClickListener(View.OnClickListener listener) {
        mNegativeButton.setOnClickListener(listener);
    }

    /**
     * Exposes the button itself so that callers can change its text or state beyond the click
     * listener.
     */
    public ActionButton getPositiveDialogButton() {
        return mPositiveButton;
    }

    public ActionButton getNegativeDialogButton() {
        return mNegativeButton;
    }
}
