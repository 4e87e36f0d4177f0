package com.jalrato.app.forgotpass;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jalrato.app.R;
import com.jalrato.app.Utils;
import com.jalrato.app.bebasobjects.BebasEditText;

/**
 * Forgot-password screen with a status bar spacer and a back arrow. The setters must be called
 * before onCreateView, because setup reads the fields only then.
 */
public class ForgotPassFragmentWithBar extends Fragment {

    private int mStatusBarHeight;
    private String email;
    private Activity activity;

    public ForgotPassFragmentWithBar() {
    }

    public void setmStatusBarHeight(int height) {
        mStatusBarHeight = height;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    // initialize the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forgot_pass_fragment_with_bar, container, false);

        // setup the fragment
        setup(view);
        return view;
    }

    // setup the fragment
    private void setup(View view) {
        // add a touch listener on the main view to detect taps and hide the keyboard
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utils.hideKeyboard(activity);
                return true;
            }
        });

        // set the status bar height
        View statusBar = view.findViewById(R.id.statusBar);
        // The cast assumes the statusBar view sits inside a ConstraintLayout; any other parent
        // throws ClassCastException here.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) statusBar.getLayoutParams();
        // If setmStatusBarHeight was never called, the int default leaves the spacer 0 px tall.
        layoutParams.height = mStatusBarHeight;
        statusBar.setLayoutParams(layoutParams);

        // button for going back to the previous screen
        ConstraintLayout backButton = view.findViewById(R.id.backArrow);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go back to the previous screen
                getFragmentManager().popBackStack();
                // popBackStack only schedules the pop, so the keyboard is hidden before the screen
                // actually changes.
                Utils.hideKeyboard(activity);
            }
        });

        // get reference to the edit text for email entry
        BebasEditText emailEditText = view.findViewById(R.id.editText);
        // pass the activity to the edit text
        emailEditText.setActivity(activity);

        // put in the email if one was passed in
        if (email != null && !email.isEmpty()) {
            emailEditText.setText(email);
        }

        // call the helper to perform the password reset requests
        ForgotPassHelper.addButtonListener(view, emailEditText, getResources(), activity);
    }
}
