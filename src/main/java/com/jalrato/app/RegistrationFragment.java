/*
 * Registration screen hosted by LoginActivity. It checks name, surname, email and password
 * locally, sends them to API.register and, on success, logs the new account in by the returned
 * user id. The host must call setActivity before the view is created, because setup and every
 * listener go through that activity reference. It should also call setTopViewHeight first if a top
 * offset is wanted. The activity owns the progress bar and the last-click timestamp that the
 * register button and GDPR link share for a one-second double-tap guard. A global layout listener
 * hides the back button while the soft keyboard covers more than 15% of the screen.
 */
package com.jalrato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jalrato.app.bebasobjects.BebasEditText;
import com.jalrato.app.dialog.ErrorDialog;
import com.jalrato.app.dialog.WarningDialog;
import com.jalrato.app.login.LoginActivity;
import com.jalrato.app.login.LoginHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends Fragment {

    /**
     * Host activity set through setActivity. It supplies the keyboard helpers, resources, the
     * progress bar and the shared click timestamp, so it must be non-null before onCreateView
     * runs.
     */
    private LoginActivity activity;
    private BebasEditText  mNameText;
    private BebasEditText  mSurnameText;
    private BebasEditText  mEmailText;
    private BebasEditText  mPassText;
    /**
     * Keyboard listener currently registered, or null. addKeyboardListener only registers when
     * this is null and onDestroyView resets it, so each view gets at most one listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;
    /**
     * Top margin in pixels applied to the root constraint layout; it stays 0 if setTopViewHeight
     * is never called.
     */
    private int topViewHeight;

    public void setTopViewHeight(int topViewHeight) {
        this.topViewHeight = topViewHeight;
    }
    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     */
    public RegistrationFragment(){
    }

    public void setActivity(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_registration, container, false);

        // Pushes the form down by topViewHeight pixels. Because the field is read here, the setter
        // must run before the view is inflated.
        ConstraintLayout layout = view.findViewById(R.id.regConstLay);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)layout.getLayoutParams();
        params.setMargins(0, topViewHeight, 0, 0);
        layout.setLayoutParams(params);


        setup(view);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard listener sits in the window's observer, which outlives this view.
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
        // Cleared so that a later addKeyboardListener call for a new view registers again instead
        // of being skipped.
        mKeyboardListener = null;
    }

    private void setup(View view) {

        //TOUCH OUTSIDE HIDES KEYBOARD
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utils.hideKeyboard(activity);
                return true;
            }
        });

        TextView motivationText = view.findViewById(R.id.greetText);


        //SIZE DETECTION (No_tab)
        if(Utils.getScreenResolutionRatio(activity) > 1.8888888F){
            motivationText.setVisibility(View.VISIBLE);
        }


        this.mNameText = view.findViewById(R.id.nameEditText);
        mNameText.setActivity(activity);
        this.mSurnameText = view.findViewById(R.id.surnameEditText);
        mSurnameText.setActivity(activity);
        this.mEmailText = view.findViewById(R.id.emailEditText);
        mEmailText.setActivity(activity);


        //PASSWORD
        ConstraintLayout passLay = view.findViewById(R.id.passEditText);
        // The password field is a BebasEditText nested inside the passEditText layout, so it is
        // looked up by its inner id editText within that layout rather than from the root.
        mPassText = passLay.findViewById(R.id.editText);
        // The hint is taken from resources, and the resulting value is also passed to setmHint.
        mPassText.setHint(getResources().getString(R.string.pass_placeholder_text));
        mPassText.setmHint(mPassText.getHint());
        mPassText.setActivity(activity);

        //DONE CLICK
        this.mPassText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action hides the keyboard and drops focus, but returning true
                // consumes every editor action on this field.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Utils.hideKeyboard(activity);
                    mPassText.clearFocus();
                }
                return true;
            }
        });

        addRegistrationButtonListener(view);
        addBackToLoginButtonListener(view);
        addKeyboardListener(view);
        setGdprTextAndListener(view);
    }


    private void setGdprTextAndListener(View view) {
        // The language comes from the shared MyPreferences file and falls back to sl, the same
        // default StartActivity uses.
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ConstraintLayout layout = view.findViewById(R.id.gdprLayout);

        //IF-Gdpr
        if(!Utils.isGdprCountry(pref.getString("language", "sl"))){
            // GONE removes the GDPR row from the layout. Its click listener is still attached
            // below but cannot be reached while the row is hidden.
            layout.setVisibility(View.GONE);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - activity.getLastClickTime() < 1000){
                    return;
                }
                activity.setLastClickTime(SystemClock.elapsedRealtime());
                Utils.openWebPageInCustomTab(activity, getString(R.string.gdpr_link));
            }
        });
    }



    /**
     * Checks fields in a fixed order and stops at the first failure: empty name, empty surname,
     * empty email, bad email format, empty password, password shorter than 5. Each failure shows a
     * dialog whose button refocuses that field and forces the keyboard open. Only a fully valid
     * form shows the progress bar and calls the API.
     */
    private void register(View v) {
        //VALIDATION

        if(mNameText.getText().toString().isEmpty()){
            // The dialog is final so its own button listener can dismiss it. Focus is requested
            // before dismissing, then the keyboard is forced onto the field.
            final WarningDialog dialog = new WarningDialog(v.getContext(), this.activity.getResources().getString(R.string.empty_name));
            dialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNameText.requestFocus();
                    dialog.dismiss();
                    Utils.showKeyboardForce(activity, mNameText);
                }
            });
            dialog.show();
            return;
        }

        if(mSurnameText.getText().toString().isEmpty()){
            final WarningDialog dialog = new WarningDialog(v.getContext(), this.activity.getResources().getString(R.string.empty_surname));
            dialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSurnameText.requestFocus();
                    dialog.dismiss();
                    Utils.showKeyboardForce(activity, mSurnameText);
                }
            });
            dialog.show();
            return;
        }


        if(mEmailText.getText().toString().isEmpty()){
            final WarningDialog dialog = new WarningDialog(v.getContext(), this.activity.getResources().getString(R.string.empty_email));
            dialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmailText.requestFocus();
                    dialog.dismiss();
                    Utils.showKeyboardForce(activity, mEmailText);
                }
            });
            dialog.show();
            return;
        }

        // Runs only after the empty check, so an empty email always gets the empty-email warning
        // rather than the format error.
        if(!Utils.isValidEmail(mEmailText.getText().toString())){
            final ErrorDialog dialog = new ErrorDialog(v.getContext(), this.activity.getResources().getString(R.string.invalid_email));
            dialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmailText.requestFocus();
                    dialog.dismiss();
                    Utils.showKeyboardForce(activity, mEmailText);
                }
            });
            dialog.show();
            return;
        }

        if(mPassText.getText().toString().isEmpty()){
            final WarningDialog dialog = new WarningDialog(v.getContext(), this.activity.getResources().getString(R.string.empty_password_polite));
            dialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPassText.requestFocus();
                    dialog.dismiss();
                    Utils.showKeyboardForce(activity, mPassText);
                }
            });
            dialog.show();
            return;
        }

        // Length counts characters: abcd (4) is rejected and abcde (5) passes.
        if(mPassText.getText().toString().length() < 5) {
            final ErrorDialog dialog = new ErrorDialog(v.getContext(), activity.getResources().getString(R.string.short_password));
            dialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPassText.requestFocus();
                    dialog.dismiss();
                    Utils.showKeyboardForce(activity, mPassText);
                }
            });
            dialog.show();
            return;
        }

        // The progress bar stays up until a response handler hides it, either through
        // showErrorAlert or in the duplicate-account branch.
        activity.showProgressBar();
        callRegisterGetApi(v);

    }

    /**
     * Sends email, password, name and surname, in that order, to API.register. It branches on the
     * reply's response field: user_already_exists, user_registered_ok, or anything else. A reply
     * without that field raises JSONException, which shows the same generic error as a network
     * failure.
     */
    private void callRegisterGetApi(final View v) {
        final API api = API.getInstance(v.getContext());
        api.register(mEmailText.getText().toString(),
                mPassText.getText().toString(),
                mNameText.getText().toString(),
                mSurnameText.getText().toString(),
                v.getContext(),
                new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String resp = response.getString("response");

                    //DUPLICATED ACCOUNT
                    if(resp.equals("user_already_exists")){
                        final ErrorDialog dialog = new ErrorDialog(v.getContext(), activity.getResources().getString(R.string.duplicate_account));
                        dialog.setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mEmailText.requestFocus();
                                dialog.dismiss();
                                Utils.showKeyboardForce(activity, mEmailText);
                            }
                        });
                        dialog.show();
                        activity.hideProgressBar();
                        return;
                    }


                    //SUCCESS
                    if(resp.equals("user_registered_ok")){
                            // Leaves this screen first, then reads user_id and logs in with it. A
                            // failed login call shows the generic error, and a missing user_id
                            // ends in the JSONException handler.
                            activity.onBackPressed();
                            String userId = response.getString("user_id");

                            api.loginWithUserId(userId, v.getContext(), new API.ResponseListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    LoginHelper.login(response, activity);
                                }

                                @Override
                                public void onError(String error) {
                                    showErrorAlert();
                                }
                            });
                    } else{
                        // Any other response value counts as failure.
                        showErrorAlert();
                    }

                } catch (JSONException e) {
                    showErrorAlert();
                }
            }

            @Override
            public void onError(String error) {
                showErrorAlert();
            }
        });
    }

    /**
     * The listener passes the fragment root view v to register, not the clicked button, so
     * validation dialogs and the API call use the root's context.
     */
    private void addRegistrationButtonListener(final View v) {
        ActionButton actionButton = v.findViewById(R.id.registerButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - activity.getLastClickTime() < 1000){
                    return;
                }
                activity.setLastClickTime(SystemClock.elapsedRealtime());
                register(v);
            }
        });
    }



    private void addBackToLoginButtonListener(final View view) {
        ActionButton actionButton = view.findViewById(R.id.backButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is handed to the activity, which decides what leaving this
                // screen does.
                activity.onBackPressed();
            }
        });
    }


    @SuppressWarnings("deprecation")
    private void addKeyboardListener(final View view) {
        // The loops below walk this array, so any view added here is toggled along with the back
        // button.
        final View[] viewsToUpdate = new View[] {view.findViewById(R.id.backButton)};

        final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                double screenHeight = view.getRootView().getHeight();
                // Keyboard height is estimated as root height minus the visible window frame. For
                // example, a 2000 px root and a 1200 px visible frame give 800 px, which is above
                // the 300 px threshold, so the keyboard counts as shown.
                double keypadHeight = screenHeight - (r.bottom - r.top);

                //KEYBOARD SHOWN
                if (keypadHeight > screenHeight * 0.15) {
                    for (View someView : viewsToUpdate) {
                        // Checking visibility first avoids setting GONE again on every layout pass
                        // while the keyboard stays up.
                        if(someView.getVisibility() == View.VISIBLE) {
                            someView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // When the keyboard is hidden, every listed view is set VISIBLE without a
                    // check.
                    for (View someView : viewsToUpdate) {
                        someView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };


        // The listener is registered on the fragment view's observer, and the reference kept in
        // mKeyboardListener is what onDestroyView removes.
        if (mKeyboardListener == null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
            mKeyboardListener = keyboardListener;
        }
    }
    
    /**
     * Always hides the progress bar first. It then shows the generic error only while the fragment
     * is attached, because Fragment.getResources throws IllegalStateException once the fragment is
     * detached, as it may be when a response arrives after the screen is gone.
     */
    private void showErrorAlert() {
        activity.hideProgressBar();

        if(isAdded()) {
            final ErrorDialog dialog = new ErrorDialog(activity, this.getResources().getString(R.string.error_text));
            dialog.show();
        }
    }
}
