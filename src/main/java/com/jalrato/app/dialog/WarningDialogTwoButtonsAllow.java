package com.jalrato.app.dialog;

import android.content.Context;

import com.jalrato.app.R;

/**
 * Two-button dialog with a title, asking to allow (positive) or deny (negative).
 */
public class WarningDialogTwoButtonsAllow extends WarningDialogTwoButtons {

    public WarningDialogTwoButtonsAllow(Context context, String title, String text) {
        super(context, title, text);
        mPositiveButton.setText(R.string.dialog_allow);
        mNegativeButton.setText(R.string.dialog_deny);
    }
}
