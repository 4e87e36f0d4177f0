/*
 * Builds on BaseDialog with no title and hides the negative button, which leaves the positive
 * button as the only way out.
 */
package com.jalrato.app.dialog;

import android.content.Context;
import android.view.View;

/**
 * A message with one OK button.
 */
public class WarningDialog extends BaseDialog {

    public WarningDialog(Context context, String text) {
        super(context, null, text);
        mNegativeButton.setVisibility(View.GONE);
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        mPositiveButton.setOnClickListener(listener);
    }
}
