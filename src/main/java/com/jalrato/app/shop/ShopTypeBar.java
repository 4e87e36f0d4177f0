/*
 * A ConstraintLayout bar holding shopButton and gymButton children, each with an icon, a checkmark
 * and a label. After the first layout pass it sizes each checkmark's side margins from its icon
 * width, sets the labels from string resources and records both buttons. selectButton then marks a
 * button as chosen by its text color and checkmark, and disableClickListenerForButtons removes the
 * click handlers of the recorded buttons.
 */
package com.jalrato.app.shop;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalrato.app.R;
import com.jalrato.app.bebasobjects.BebasTextView;

import java.util.ArrayList;

public class ShopTypeBar extends ConstraintLayout {
    private ArrayList<View> mButtons;

    public ShopTypeBar(Context context) {
        super(context);
        mButtons = new ArrayList<View>(3);
        init();
    }

    public ShopTypeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButtons = new ArrayList<View>(3);
        init();
    }

    public ShopTypeBar(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        mButtons = new ArrayList<View>(3);
        init();
    }

    private void configureButton(View button, CharSequence text) {
        View icon = button.findViewById(R.id.icon);
        ImageView checkmark = button.findViewById(R.id.checkmark);
        LayoutParams lp = (LayoutParams) checkmark.getLayoutParams();
        // The icon width is only known after layout, which is why this runs from onGlobalLayout; a
        // 100 px icon gives 18 px margins on each side.
        int sideMargin = (int) (icon.getWidth() * 0.18f);
        lp.setMarginStart(sideMargin);
        lp.setMarginEnd(sideMargin);
        checkmark.setLayoutParams(lp);
        BebasTextView textView = button.findViewById(R.id.textView);
        textView.setText(text);
    }

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this run once; otherwise every later layout
                // would reconfigure both buttons and append them to mButtons again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                View shopButton = ShopTypeBar.this.findViewById(R.id.shopButton);
                configureButton(shopButton, getResources().getString(R.string.shop));

                View gymButton = ShopTypeBar.this.findViewById(R.id.gymButton);
                configureButton(gymButton, getResources().getString(R.string.gym));

                mButtons.add(shopButton);
                mButtons.add(gymButton);
            }
        });
    }

    /**
     * Acts only on buttons recorded by the first layout pass; before it, mButtons is empty and
     * nothing changes.
     */
    public void disableClickListenerForButtons() {
        for (View button : mButtons) {
            button.setOnClickListener(null);
        }
    }

    /**
     * v must contain checkmark and textView children; GONE also frees the space the checkmark
     * takes.
     */
    public void selectButton(View v, boolean select) {
        ImageView checkmark = v.findViewById(R.id.checkmark);
        TextView textView = v.findViewById(R.id.textView);
        if (select) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.yellowColor));
            checkmark.setVisibility(VISIBLE);
        } else {
            textView.setTextColor(Color.WHITE);
            checkmark.setVisibility(GONE);
        }
    }
}
