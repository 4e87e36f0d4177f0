/*
 * A text view whose three constructors all apply a font loaded from the app's assets and the
 * textGrayColor resource. Views created from XML and from code therefore look the same.
 */
package com.jalrato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

public class InfoTextView extends AppCompatTextView {

    public InfoTextView(Context context) {
        super(context);
        init(context);
    }

    public InfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The typeface is created from the asset again for every instance.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Roman.ttf"));
        setTextColor(ResourcesCompat.getColor(getResources(), R.color.textGrayColor, null));
    }
}
