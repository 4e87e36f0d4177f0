package com.jalrato.app.dialog;

import android.content.Context;

import com.jalrato.app.R;

/**
 * Two-button dialog with a title, offering the settings (positive) or cancel (negative).
 */
public class WarningDialogTwoButtonsSettings extends WarningDialogTwoButtons {

    public WarningDialogTwoButtonsSettings(Context context, String title, String text) {
        super(context, title, text);
        mPositiveButton.setText(R.string.dialog_settings);
    }
}
