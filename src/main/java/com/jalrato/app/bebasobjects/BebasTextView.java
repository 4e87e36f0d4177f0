/*
 * App-compatible text view that applies the BebasNeue font from assets in every constructor, so
 * layouts and code get the same typeface.
 */
package com.jalrato.app.bebasobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class BebasTextView extends androidx.appcompat.widget.AppCompatTextView {

    public BebasTextView(Context context) {
        super(context);
        init(context);
    }

    public BebasTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BebasTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // A new Typeface is loaded from assets for each instance, and createFromAsset throws if
        // the file is missing.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
        this.setTypeface(typeface);
    }
}
