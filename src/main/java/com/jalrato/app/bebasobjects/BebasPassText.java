/*
 * Password field container that, on its first layout pass, finds a toggle frame with id button
 * holding buttonImage and a BebasEditText with id editText, and wires them together. The text
 * starts masked, and tapping the toggle flips between plain and masked text and swaps the icon.
 * After focus changes, the toggle shows while the field is focused or holds text and is hidden
 * otherwise.
 */
package com.jalrato.app.bebasobjects;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalrato.app.R;

public class BebasPassText extends ConstraintLayout {

    /**
     * These stay null until the first layout pass assigns them; setShowText is only reached
     * through the click listener set there.
     */
    FrameLayout mButtonFrame;
    ImageView mButtonImage;
    BebasEditText mEditText;
    boolean mShowText;

    public BebasPassText(Context context) {
        super(context);
        init(context);
    }

    public BebasPassText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BebasPassText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context){
        // The listener removes itself on its first call, so the lookup and wiring run once, after
        // the container's children have been laid out.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                BebasPassText.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mButtonFrame = BebasPassText.this.findViewById(R.id.button);

                mButtonFrame.setVisibility(GONE);

                mButtonImage = mButtonFrame.findViewById(R.id.buttonImage);

                mButtonFrame.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mShowText starts false, matching the masked state set on the edit text
                        // below.
                        mShowText = !mShowText;
                        setShowText(mShowText);
                    }
                });

                mEditText = BebasPassText.this.findViewById(R.id.editText);
                mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // Both horizontal paddings equal the container's height at first layout; a 48px
                // tall container gives 48px on the left and on the right.
                mEditText.setPadding(getHeight(), 0, getHeight(), 0);

                // BebasEditText's own onFocusChanged override still runs alongside this listener,
                // so focus also triggers its keyboard call.
                mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            mButtonFrame.setVisibility(VISIBLE);
                        } else {
                            if (mEditText.getText().length() > 0) {
                                mButtonFrame.setVisibility(VISIBLE);
                            } else {
                                mButtonFrame.setVisibility(GONE);
                            }

                            // Restores the Bebas font when focus leaves an empty field.
                            if (mEditText.getText().length() == 0) {
                                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue.otf");
                                mEditText.setTypeface(typeface);
                            }
                        }
                    }
                });
            }
        });
    }

    //    Method you can call to switch between text and password input.
    private void setShowText(boolean showText) {
        // After each change of transformation, the cursor is moved back to the end of the text.
        if (showText) {
            mButtonImage.setImageResource(R.drawable.show_pass_yellow);
            mEditText.setTransformationMethod(null);
            mEditText.setSelection(mEditText.getText().length());
        } else {
            mButtonImage.setImageResource(R.drawable.show_pass);
            mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mEditText.setSelection(mEditText.getText().length());
        }
    }
}
