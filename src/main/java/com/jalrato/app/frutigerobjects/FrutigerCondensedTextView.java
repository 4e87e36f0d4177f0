/*
 * Text view that loads the Frutiger_Roman asset font in every constructor, so it renders in the
 * same face as FrutigerRomanTextView despite its name.
 */
package com.jalrato.app.frutigerobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FrutigerCondensedTextView extends AppCompatTextView {
    public FrutigerCondensedTextView(Context context) {
        super(context);
        init(context);
    }

    public FrutigerCondensedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrutigerCondensedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs after super, so it replaces any typeface from XML or a style, and each instance creates
     * its own Typeface from the asset.
     */
    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Roman.ttf"));
    }
}
