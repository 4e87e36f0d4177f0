/*
 * Lets a signed-in user change their password. Three text fields are checked in a fixed order when
 * the throttled button is clicked, and only when every check passes are the old and new values
 * sent through API.changePassword, together with the email of the User application object. The
 * response's "res" string picks one of three outcomes: a wrong-old-password dialog, a success
 * path, or a generic error. On success the fields are cleared, and 3500 ms later the login screen
 * is started, personal data is reset, the stored "userId" is removed and the activity task is
 * finished. A text link on the same screen pushes ForgotPassFragment instead.
 */
package com.jalrato.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalrato.app.bebasobjects.BebasEditText;
import com.jalrato.app.dialog.ErrorDialog;
import com.jalrato.app.dialog.WarningDialog;
import com.jalrato.app.forgotpass.ForgotPassFragment;
import com.jalrato.app.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassFragment extends ProteiniFragment {

    /**
     * Used only as the tag for debug logs of the server response and of request errors.
     */
    private static final String TAG = ChangePassFragment.class.getCanonicalName();

    /**
     * Assigned in setup and then read and cleared by checkFieldsAndExecute and the response
     * callback, so setup must run before any click can reach those methods.
     */
    private BebasEditText mOldPassText;
    private BebasEditText mNewPassText;
    private BebasEditText mConfirmPassText;

    public ChangePassFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; setup and addForgotPassListener then wire
        // up the views inside this returned tree.
        View view = inflater.inflate(R.layout.fragment_change_pass, container, false);
        setup(view);
        addForgotPassListener(view);
        return view;
    }

    private void setup(final View view) {
        // Touching any blank part of the screen hides the keyboard; returning true consumes the
        // touch so it goes no further.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(mActivity);
                return true;
            }
        });

        setTitle(view, getResources().getString(R.string.change_pass_text));

        // Each of the three included rows holds its own view with id editText, so the lookup first
        // narrows to the row (topField, middleField, bottomField); a direct findViewById for
        // editText would return only the first match.
        mOldPassText = view.findViewById(R.id.topField).findViewById(R.id.editText);
        setupEditText(mOldPassText, getResources().getString(R.string.enter_old_pass));
        mNewPassText = view.findViewById(R.id.middleField).findViewById(R.id.editText);
        setupEditText(mNewPassText, getResources().getString(R.string.enter_new_pass));
        mConfirmPassText = view.findViewById(R.id.bottomField).findViewById(R.id.editText);
        setupEditText(mConfirmPassText, getResources().getString(R.string.reenter_new_pass));
        // Done on the last field only hides the keyboard and clears focus, it does not submit; the
        // user still has to press the button. Returning true consumes every editor action, not
        // just Done.
        mConfirmPassText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.hideKeyboard(mActivity);
                    mConfirmPassText.clearFocus();
                }
                return true;
            }
        });

        ActionButton confirmButton = view.findViewById(R.id.changePassButton);
        confirmButton.setText(getResources().getString(R.string.change_pass));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                checkFieldsAndExecute(view);
            }
        });
    }

    /**
     * Checks run top to bottom and stop at the first failure, so at most one dialog shows per
     * click: old empty, old under 5 chars, new empty, new under 5 chars, confirm empty, then new
     * not equal to confirm. For example, an old password "abcd" fails at the second check even
     * when both new fields are empty. The confirm field has no length check of its own; once it
     * equals the new password, it meets the same 5-char minimum.
     */
    private void checkFieldsAndExecute(View view) {
        if (mOldPassText.getText().toString().isEmpty()) {
            final WarningDialog warningDialog =
                    new WarningDialog(view.getContext(),
                            getResources().getString(R.string.empty_old_pass));
            warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismissing the dialog returns focus to the field that failed and forces the
                    // keyboard open so the user can retype straight away.
                    mOldPassText.requestFocus();
                    warningDialog.dismiss();
                    Utils.showKeyboardForce(mActivity, mOldPassText);
                }
            });
            warningDialog.show();
        } else if (mOldPassText.getText().toString().length() < 5) {
            final WarningDialog warningDialog =
                    new WarningDialog(view.getContext(),
                            getResources().getString(R.string.short_password));
            warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mOldPassText.requestFocus();
                    warningDialog.dismiss();
                    Utils.showKeyboardForce(mActivity, mOldPassText);
                }
            });
            warningDialog.show();
        } else if (mNewPassText.getText().toString().isEmpty()) {
            final WarningDialog warningDialog =
                    new WarningDialog(view.getContext(),
                            getResources().getString(R.string.empty_new_pass));
            warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mNewPassText.requestFocus();
                    warningDialog.dismiss();
                    Utils.showKeyboardForce(mActivity, mNewPassText);
                }
            });
            warningDialog.show();
        } else if (mNewPassText.getText().toString().length() < 5) {
            final WarningDialog warningDialog =
                    new WarningDialog(view.getContext(),
                            getResources().getString(R.string.short_password));
            warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mNewPassText.requestFocus();
                    warningDialog.dismiss();
                    Utils.showKeyboardForce(mActivity, mNewPassText);
                }
            });
            warningDialog.show();
        } else if (mConfirmPassText.getText().toString().isEmpty()) {
            final WarningDialog warningDialog =
                    new WarningDialog(view.getContext(),
                            getResources().getString(R.string.empty_second_new_pass));
            warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mConfirmPassText.requestFocus();
                    warningDialog.dismiss();
                    Utils.showKeyboardForce(mActivity, mConfirmPassText);
                }
            });
            warningDialog.show();
        } else if (!mNewPassText.getText().toString()
                .equals(mConfirmPassText.getText().toString())) {
            final ErrorDialog errorDialog =
                    new ErrorDialog(view.getContext(),
                            getResources().getString(R.string.new_pass_not_match));
            errorDialog.setButtonOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mNewPassText.requestFocus();
                    errorDialog.dismiss();
                    Utils.showKeyboardForce(mActivity, mNewPassText);
                }
            });
            errorDialog.show();
        } else {
            // Values are passed as typed, with no trimming, so leading or trailing spaces count
            // toward the 5-char minimum and are sent to the server.
            changePass(mOldPassText.getText().toString(), mNewPassText.getText().toString());
        }
    }

    /**
     * The hint is set both through the standard setHint and through BebasEditText's own setmHint,
     * and the field also receives the host activity.
     */
    private void setupEditText(BebasEditText editText, CharSequence hint) {
        editText.setHint(hint);
        editText.setmHint(hint);
        editText.setActivity(mActivity);
    }

    /**
     * Uses the same getLastClickTime/setLastClickTime throttle as the change button, so a click on
     * either control within 1000 ms of an accepted click on the other is ignored.
     */
    private void addForgotPassListener(View view) {
        TextView textView = view.findViewById(R.id.forgotPassTextView);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                mActivity.pushFragment(new ForgotPassFragment());
            }
        });
    }

    private void changePass(String oldPass, String newPass) {
        // The cast requires the Application object to be a User; its email identifies the account
        // whose password is changed.
        final User user = (User) mActivity.getApplication();
        API.getInstance(mActivity).changePassword(user.getEmail(), oldPass, newPass, mActivity, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // res is matched against exact server strings; any other value, or a missing "res"
                // key that makes getString throw JSONException, ends in the generic error dialog.
                String res = "";
                Log.d(TAG, response.toString());
                try {
                    res = response.getString("res");
                    // The literal must match the server text character for character, including
                    // the space before "does_not_match".
                    if (res.equals("user_does_not_exists_or_current_password does_not_match")) {
                        final ErrorDialog errorDialog =
                                new ErrorDialog(mActivity,
                                        getResources().getString(R.string.old_pass_wrong));
                        errorDialog.setButtonOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                mOldPassText.requestFocus();
                                errorDialog.dismiss();
                                Utils.showKeyboardForce(mActivity, mOldPassText);
                            }
                        });
                        errorDialog.show();
                    } else if (res.equals("changed")) {
                        final WarningDialog warningDialog =
                                new WarningDialog(mActivity,
                                        getResources().getString(R.string.changed_pass_success));
                        // The success dialog gets no button listener; the fields are cleared at
                        // once and the delayed logout runs whether or not the dialog is dismissed.
                        warningDialog.show();
                        mOldPassText.getText().clear();
                        mNewPassText.getText().clear();
                        mConfirmPassText.getText().clear();
                        Utils.hideKeyboard(mActivity);
                        // A no-argument Handler posts to the current thread's Looper; the 3500 ms
                        // delay leaves the success dialog visible before the app leaves this
                        // screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Check that activity is running before using the mActivity
                                if (mActivity == null || !isAdded()) {
                                    return;
                                }

                                // LoginActivity is started before finishAffinity, so a screen
                                // remains once this activity and the ones below it in the task are
                                // finished.
                                Intent intent = new Intent(mActivity, LoginActivity.class);
                                startActivity(intent);

                                user.resetPersonalData();

                                SharedPreferences preferences = mActivity.getApplicationContext()
                                        .getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                // SharedPreferences treats a null value in putString as removing
                                // the key; apply writes the change asynchronously.
                                editor.putString("userId", null);
                                editor.apply();

                                mActivity.finishAffinity();
                            }
                        }, 3500L);
                    } else {
                        ErrorDialog errorDialog =
                                new ErrorDialog(mActivity, getResources().getString(R.string.error_text));
                        errorDialog.show();
                    }
                } catch (JSONException e) {
                    final ErrorDialog errorDialog =
                            new ErrorDialog(mActivity,
                                    getResources().getString(R.string.error_text));
                    errorDialog.show();
                }
            }

            @Override
            public void onError(String message) {
                // Request failures show the same generic error as unexpected responses, and the
                // fields are left filled so the user can retry.
                Log.d(TAG, "On error: " + message);
                final ErrorDialog errorDialog =
                        new ErrorDialog(mActivity, getResources().getString(R.string.error_text));
                errorDialog.show();
            }
        });
    }
}
