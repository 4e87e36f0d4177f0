/*
 * Auto-fitting text view from the AutofitTextView library that applies the BebasNeue font from the
 * app's assets in every constructor, so layouts and code get the same typeface.
 */
package com.jalrato.app.bebasobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

public class BebasAutoResizeTextView extends AutofitTextView {

    public BebasAutoResizeTextView(Context context) {
        super(context);
        init(context);
    }

    public BebasAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BebasAutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // A new Typeface is created from assets for each instance; createFromAsset throws if the
        // font file is not found under assets.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
        this.setTypeface(typeface);
    }
}
