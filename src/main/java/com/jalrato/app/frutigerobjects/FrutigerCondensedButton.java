package com.jalrato.app.frutigerobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

// This class allows using the Frutiger button object with
// white text in xml
public class FrutigerCondensedButton extends AppCompatButton {
    public FrutigerCondensedButton(Context context) {
        super(context);
        init(context);
    }

    public FrutigerCondensedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrutigerCondensedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // set the Frutiger BOLD typeface and white color to the button
    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Bold.ttf"));
        // init runs after the super constructor has applied the XML attributes, so this white
        // overrides any textColor given in the layout.
        setTextColor(Color.WHITE);
    }
}
