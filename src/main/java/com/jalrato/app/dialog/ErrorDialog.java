package com.jalrato.app.dialog;

import android.content.Context;
import android.graphics.Color;

import com.jalrato.app.R;

/**
 * A WarningDialog with a red strip, for errors.
 */
public class ErrorDialog extends WarningDialog {

    public ErrorDialog(Context context, String text) {
        super(context, text);
        findViewById(R.id.dialogStrip).setBackgroundColor(Color.parseColor("#D0021B"));
    }
}
