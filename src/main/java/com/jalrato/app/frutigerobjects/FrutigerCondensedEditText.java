/*
 * Single-line edit field with black text in the bold asset font that opens the keyboard when it
 * gains focus and drops its hint while it holds text. init keeps the hint read at construction in
 * mHint, and the focus listener shows it again only when the field is empty. setActivity should be
 * called before the field can gain focus, because onFocusChanged passes mActivity to the keyboard
 * helper.
 */
package com.jalrato.app.frutigerobjects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.jalrato.app.R;
import com.jalrato.app.Utils;

// This class allows using the Frutiger EditText with
// the placeholder text color and "loses the hint"
// when it contains text
public class FrutigerCondensedEditText extends AppCompatEditText {

    /**
     * Holds the XML hint read during init; setmHint changes what is restored, but the shown hint
     * only updates on the next focus change.
     */
    private CharSequence mHint;
    private Activity mActivity;

    public FrutigerCondensedEditText(Context context) {
        super(context);
        init(context);
    }

    public FrutigerCondensedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrutigerCondensedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CharSequence getmHint() {
        return mHint;
    }

    public void setmHint(CharSequence mHint) {
        this.mHint = mHint;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // When focus is gained, the keyboard is shown for the activity given by setActivity, which
        // stays null until that call.
        if (focused) {
            Utils.showKeyboard(mActivity, this);
        } else {
            clearFocus();
        }
    }

    // set the Frutiger BOLD typeface, black text, placeholder hint color, and register the hint toggling
    private void init(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Bold.ttf"));
        setTextColor(Color.BLACK);
        setHintTextColor(ContextCompat.getColor(context, R.color.placeholderTextColor));
        mHint = getHint();
        setSingleLine();

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs on both gain and loss of focus. With "abc" typed the hint becomes empty,
                // and with an empty field mHint comes back. A later setOnFocusChangeListener, as
                // FrutigerCondensedPassText makes on its inner field, replaces this hint toggling.
                setHint(getText().length() > 0 ? "" : mHint);
            }
        });
    }
}
