package com.jalrato.app.forgotpass;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalrato.app.API;
import com.jalrato.app.ActionButton;
import com.jalrato.app.R;
import com.jalrato.app.Utils;
import com.jalrato.app.bebasobjects.BebasEditText;
import com.jalrato.app.dialog.ErrorDialog;
import com.jalrato.app.dialog.WarningDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper shared by both forgot-password fragments. The passed view must contain
 * changePassButton and newPassSign.
 */
public class ForgotPassHelper {

    // This function handles calling the backend to send a new password to the entered email
    // The function sets the onClickListener, checks the entered email, updates the appearance
    // of the fragment, and makes the request to the API. and error or no account message with
    // be displayed in case of invalid email, no account, or request error
    public static void addButtonListener(View view, BebasEditText emailEditText, Resources resources,
                                         Activity activity) {
        // get reference to the button that triggers the request
        ActionButton changePassButton = view.findViewById(R.id.changePassButton);

        // get reference to the constraint that displays the "new password sent" message
        ConstraintLayout newPassSign = view.findViewById(R.id.newPassSign);
        // The sign starts hidden and is shown only after the server replies with mailer "OK".
        newPassSign.setVisibility(View.GONE);

        // prepare on click listener
        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // check if the email is valid
                String email = emailEditText.getText().toString();
                // Empty input gets a warning and malformed input gets an error. Both return before
                // any request is made, so the button stays enabled.
                if (!Utils.isValidEmail(email)) {
                    // there are two possible cases. either the email is empty, or it has a wrong format
                    if (email.isEmpty()) {
                        // show warning

                        // prepare warning dialog text
                        String warningText = resources.getString(R.string.empty_email);

                        // creat warning dialog
                        WarningDialog warningDialog = new WarningDialog(activity, warningText);

                        // prepare OK button
                        warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Focus is taken before the dialog closes so the forced keyboard
                                // opens on the email field and the user can retype.
                                emailEditText.requestFocus();
                                warningDialog.dismiss();
                                Utils.showKeyboardForce(activity, emailEditText);
                            }
                        });

                        warningDialog.show();
                    } else {
                        // show error

                        // prepare error dialog text
                        String errorText = resources.getString(R.string.invalid_email);

                        // create error dialog
                        ErrorDialog errorDialog = new ErrorDialog(activity, errorText);

                        // prepare OK button
                        errorDialog.setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                emailEditText.requestFocus();
                                errorDialog.dismiss();
                                Utils.showKeyboardForce(activity, emailEditText);
                            }
                        });

                        errorDialog.show();
                    }

                    return;
                }

                // disable the button so we don't send more requests
                changePassButton.setEnabled(false);

                // request new password
                API.getInstance(view.getContext()).resetPassword(email, view.getContext(), new API.ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // if the status is OK, show new password was sent
                        // else say no account was found
                        try {
                            // Only a "mailer" value of exactly "OK" counts as success. Any other
                            // value shows the no-account alert, and a missing key throws
                            // JSONException and shows the generic error.
                            if (response.getString("mailer").equals("OK")) {
                                // show new password was set text
                                newPassSign.setVisibility(View.VISIBLE);
                                // dismiss the keyboard
                                Utils.hideKeyboard(activity);
                                // hide the button
                                changePassButton.setVisibility(View.INVISIBLE);
                                // after 5 seconds, go back, unless the user has left the screen
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity != null && view.isAttachedToWindow()) {
                                            activity.onBackPressed();
                                        }
                                    }
                                }, 5000);
                            } else {
                                // show no account alert
                                showNoAccountAlert(activity, resources, emailEditText);
                            }
                        } catch (JSONException e) {
                            // an error occurred
                            showErrorAlert(view, resources);
                        }

                        // enable the button
                        changePassButton.setEnabled(true);
                    }

                    @Override
                    public void onError(String error) {
                        // show error alert
                        showErrorAlert(view, resources);
                        // enable the button
                        changePassButton.setEnabled(true);
                    }
                });
            }
        });
    }

    // this function displays the no account message
    private static void showNoAccountAlert(Activity activity, Resources resources, BebasEditText editText) {
        // The no-account case reuses the invalid_email text, so it reads the same as a malformed
        // address.
        ErrorDialog errorDialog = new ErrorDialog(activity, resources.getString(R.string.invalid_email));
        errorDialog.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.requestFocus();
                errorDialog.dismiss();
                Utils.showKeyboardForce(activity, editText);
            }
        });
        errorDialog.show();
    }

    // this function displays an error message that an error occurred during the request
    private static void showErrorAlert(View view, Resources resources) {
        // Uses the view's context rather than the activity, and no OK listener is set here, unlike
        // the other dialogs.
        ErrorDialog errorDialog = new ErrorDialog(view.getContext(), resources.getString(R.string.error_text));
        errorDialog.show();
    }
}
