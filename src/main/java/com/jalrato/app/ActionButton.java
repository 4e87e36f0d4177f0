package com.jalrato.app;

import android.content.Context;
import android.util.AttributeSet;

import com.jalrato.app.bebasobjects.BebasButton;

/**
 * The screens' main button: a BebasButton under the name the layouts and screens use.
 */
public class ActionButton extends BebasButton {

    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
