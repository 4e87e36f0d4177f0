package com.jalrato.app.forgotpass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrato.app.ProteiniFragment;
import com.jalrato.app.R;
import com.jalrato.app.Utils;
import com.jalrato.app.bebasobjects.BebasEditText;

/**
 * Forgot-password screen without its own bar. It uses mActivity from ProteiniFragment, and all
 * request handling is done by ForgotPassHelper.
 */
public class ForgotPassFragment extends ProteiniFragment {

    public ForgotPassFragment() {
    }


    // initialize the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_forgot_pass, container, false);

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
                Utils.hideKeyboard(mActivity);
                // Returning true consumes the touch, so taps on empty space hide the keyboard and
                // are not passed further down.
                return true;
            }
        });

        // get reference to the edit text for email entry
        BebasEditText emailEditText = view.findViewById(R.id.editText);
        // pass the activity to the edit text
        emailEditText.setActivity(mActivity);

        // call the helper to perform the password reset requests
        ForgotPassHelper.addButtonListener(view, emailEditText, getResources(), mActivity);
    }
}
