/*
 * Button that behaves as an AppCompatButton but loads the BebasNeue typeface from app assets in
 * every constructor, so the font applies whether the button is created in code or inflated from
 * XML, with or without a style attribute.
 */
package com.jalrato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SocialButton extends AppCompatButton {

    public SocialButton(Context context) {
        super(context);
        init(context);
    }

    public SocialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SocialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Typeface type = Typeface.createFromAsset(context.getAssets(),"fonts/BebasNeue.otf");
        setTypeface(type);
    }
}
