/*
 * Text view that swaps whatever typeface its construction gives it for the bold font file in the
 * app assets, so layouts can get that face just by using this class.
 */
package com.jalrato.app.frutigerobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// This class allows using the Frutiger BOLD font in xml
public class FrutigerBoldTextView extends AppCompatTextView {
    public FrutigerBoldTextView(Context context) {
        super(context);
        init(context);
    }

    public FrutigerBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrutigerBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // set the Frutiger BOLD typeface
    private void init(Context context) {
        // Each constructor calls this after super, so it overrides any typeface from XML
        // attributes or a style, and every instance loads its own Typeface from the asset file.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Bold.ttf"));
    }
}
