package com.jalrato.app.frutigerobjects;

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

// custom view to allow setting the password visibility in a EditText
public class FrutigerCondensedPassText extends ConstraintLayout {

    /**
     * Expects child views with ids button, buttonImage and editText, where editText is a
     * FrutigerCondensedEditText.
     */
    FrutigerCondensedEditText mEditText;
    ImageView mButtonImage;
    FrameLayout mButtonFrame;
    boolean mShowText;

    public FrutigerCondensedPassText(Context context) {
        super(context);
        init(context);
    }

    public FrutigerCondensedPassText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FrutigerCondensedPassText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // initialize the custom view
    private void init(final Context context) {
        // we need to wait until all the elements of the view are initialized
        // before attaching the listeners. We wait for the global layout elements to be initialized
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // remove the listener so this only runs once
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // get elements of the layout
                mButtonFrame = findViewById(R.id.button);
                // The eye button stays hidden until the field gains focus or holds text.
                mButtonFrame.setVisibility(GONE);
                mButtonImage = mButtonFrame.findViewById(R.id.buttonImage);

                // prepare the button
                mButtonFrame.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // mShowText starts false, so the first tap reveals the password.
                        mShowText = !mShowText;
                        setShowText(mShowText);
                    }
                });

                mEditText = findViewById(R.id.editText);

                // set the password mode
                mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // give some empty space at the left and right of the text edit
                mEditText.setPadding(getHeight(), 0, getHeight(), 0);

                // prepare the focus listener for the edit text
                mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            // show button
                            mButtonFrame.setVisibility(VISIBLE);
                            // update the font to Frutiger Roman
                            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Roman.ttf");
                            mEditText.setTypeface(typeface);
                        } else {
                            if (mEditText.getText().length() > 0) {
                                // show button
                                mButtonFrame.setVisibility(VISIBLE);
                            } else {
                                mButtonFrame.setVisibility(GONE);
                            }
                            // Focus always sets Roman. On blur an empty field gets back the bold
                            // face it was built with; otherwise the current typeface is kept.
                            if (mEditText.getText().length() == 0) {
                                // update the font back to Frutiger Bold
                                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Frutiger_Bold.ttf");
                                mEditText.setTypeface(typeface);
                            }
                        }
                    }
                });
            }
        });
    }

    // switches the password visibility in the edit text and changes the button image
    private void setShowText(boolean show) {
        if (show) {
            mButtonImage.setImageResource(R.drawable.show_pass_yellow);
            // A null transformation shows the characters as typed.
            mEditText.setTransformationMethod(null);
        } else {
            mButtonImage.setImageResource(R.drawable.show_pass);
            mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
