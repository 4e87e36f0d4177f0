/*
 * Text view that sets the Roman asset font in all three constructors, so layouts can use that face
 * by class name alone.
 */
package com.jalrato.app.frutigerobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FrutigerRomanTextView extends AppCompatTextView {
    public FrutigerRomanTextView(Context context) {
        super(context);
        init(context);
    }

    public FrutigerRomanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrutigerRomanTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called after the superclass constructor, so a typeface or font family given in XML is
     * overridden by this asset.
     */
    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Roman.ttf"));
    }
}
