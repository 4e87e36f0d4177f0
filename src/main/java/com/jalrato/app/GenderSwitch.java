/*
 * Shows which of two boxes, male or female, matches the gender stored in the app's personal data.
 * The chosen box is colored yellow with black text and the other gray with white text. The host
 * must call setActivity before setup, because setup casts that activity's application to User to
 * read the data.
 */
package com.jalrato.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalrato.app.bebasobjects.BebasTextView;

public class GenderSwitch extends ConstraintLayout {
    /**
     * Set by setup from the stored gender: exactly "0" gives true, and any other non-empty value
     * gives false.
     */
    private boolean mIsMale;
    /**
     * Stays null until setActivity is called, and setup dereferences it at once.
     */
    private Activity activity;

    public GenderSwitch(Context context) {
        super(context);
    }

    public GenderSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenderSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs setActivity first. The inflated layout must contain maleBox and femaleBox, each with
     * its text child.
     */
    public void setup() {
        User user = (User) activity.getApplication();

        String gender = "";
        if(user.getPersonalData().containsKey("gender")) {
            gender = user.getPersonalData().get("gender").toString();
        }

        // A missing or empty gender sets alpha to 0. The switch keeps its place in the layout but
        // is invisible, and neither box is colored.
        if(gender.isEmpty()) {
            setAlpha(0);
        } else {
            mIsMale = gender.equals("0");

            FrameLayout maleBox = findViewById(R.id.maleBox);
            BebasTextView maleText = maleBox.findViewById(R.id.maleText);
            FrameLayout femaleBox = findViewById(R.id.femaleBox);
            BebasTextView femaleText = femaleBox.findViewById(R.id.femaleText);

            if(mIsMale) {
                updateBox(maleBox, maleText, true);
                updateBox(femaleBox, femaleText, false);
            } else {
                updateBox(maleBox, maleText, false);
                updateBox(femaleBox, femaleText, true);
            }
        }
    }

    private void updateBox(FrameLayout box, BebasTextView text, boolean selected) {
        if(selected) {
            box.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellowColor));
            text.setTextColor(Color.BLACK);
        } else {
            box.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.placeholderTextColor));
            text.setTextColor(Color.WHITE);
        }
    }
}
