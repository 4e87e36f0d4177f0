/*
 * Text view that applies the Frutiger_Condensed asset font, calling init after super in each of
 * its three constructors.
 */
package com.jalrato.app.frutigerobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// This class allows using the Frutiger Condensed font in xml
public class FrutigerTextView extends AppCompatTextView {
    public FrutigerTextView(Context context) {
        super(context);
        init(context);
    }

    public FrutigerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrutigerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // set the Frutiger Condensed typeface
    private void init(Context context) {
        // Coming after super, this asset font wins over any XML typeface, and createFromAsset
        // throws a runtime exception if the file is absent from assets.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Condensed.ttf"));
    }
}
