/*
 * Single-line edit text that starts in BebasNeue at 22sp in black with a colored hint, and
 * switches to Frutiger_Condensed at 18sp while it holds text. A text watcher swaps font and size
 * and clears or restores the hint each time the text changes, taking the restored hint from mHint.
 * Gaining focus hands the activity set through setActivity to Utils.showKeyboard.
 */
package com.jalrato.app.bebasobjects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.jalrato.app.R;
import com.jalrato.app.Utils;

public class BebasEditText extends androidx.appcompat.widget.AppCompatEditText {

    private float normalTextSize;
    /**
     * Stays null unless setActivity is called, and is passed as it is to Utils.showKeyboard on
     * focus.
     */
    private Activity mActivity;
    /**
     * The watcher restores this stored value, not the view's current hint, when the text empties.
     */
    private CharSequence mHint;

    public CharSequence getmHint() {
        return mHint;
    }

    /**
     * Calling setHint directly does not last, because the watcher writes mHint back once the text
     * is cleared; a new hint has to be set here.
     */
    public void setmHint(CharSequence mHint) {
        this.mHint = mHint;
    }

    public BebasEditText(Context context) {
        super(context);
        init(context);
    }

    public BebasEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BebasEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setActivity(Activity mActivity){
        this.mActivity = mActivity;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            Utils.showKeyboard(mActivity, this);
        } else {
            BebasEditText.this.clearFocus();
        }
    }

    private void init(final Context context) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
        this.setTypeface(typeface);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        this.setTextColor(Color.BLACK);
        this.setHintTextColor(ContextCompat.getColor(context, R.color.placeholderTextColor));
        // Read after the superclass constructor applied the XML attributes, so it holds the hint
        // given in the layout.
        mHint = getHint();
        this.setSingleLine();
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: typing a first letter clears the hint and switches to Frutiger at 18sp;
                // deleting the last letter brings back Bebas at 22sp and mHint.
                setHint(getText().length() > 0 ? "" : mHint);
                if (getText().length() > 0) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Condensed.ttf");
                    BebasEditText.this.setTypeface(typeface);
                    BebasEditText.this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                } else {
                    if (getText().length() == 0) {
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
                        BebasEditText.this.setTypeface(typeface);
                        BebasEditText.this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}
