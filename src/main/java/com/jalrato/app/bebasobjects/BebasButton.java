/*
 * App-compatible button that applies the BebasNeue font from assets and white text in every
 * constructor.
 */
package com.jalrato.app.bebasobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class BebasButton extends AppCompatButton {

    public BebasButton(Context context) {
        super(context);
        init(context);
    }

    public BebasButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BebasButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
        this.setTypeface(typeface);
        // Because init runs after the superclass constructor has applied XML attributes, this
        // white color replaces any text color set in the layout.
        this.setTextColor(Color.WHITE);
    }
}
