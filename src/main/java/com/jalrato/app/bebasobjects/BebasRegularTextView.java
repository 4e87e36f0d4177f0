/*
 * App-compatible text view that applies the BebasNeue_Regular font from assets in every
 * constructor, so layouts and code get the same typeface.
 */
package com.jalrato.app.bebasobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class BebasRegularTextView extends androidx.appcompat.widget.AppCompatTextView {

    public BebasRegularTextView(Context context) {
        super(context);
        init(context);
    }

    public BebasRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BebasRegularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // A new Typeface is loaded from assets for each instance, and createFromAsset throws if
        // the font file is missing.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue_Regular.otf");
        this.setTypeface(typeface);
    }
}
