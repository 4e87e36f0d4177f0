/*
 * Runs the login screen: it builds the form, hooks up the email/password, Google, Facebook,
 * sign-up, forgot-password, GDPR-link and language controls, and sends each sign-in path to the
 * backend API. Email login sends the typed credentials. Google login runs an AppAuth
 * authorization-code flow, exchanges the code for tokens, reads the email from the userinfo
 * endpoint and then looks the user up by email. Facebook login gets the email from a Graph "me"
 * request and does the same lookup. A successful backend response goes to LoginHelper.login. A
 * failure hides the progress overlay, shows a dialog and cancels the LoginHelper timeout. The
 * guarded click handlers share one last-click timestamp, and the consent, registration and
 * password-reset fragments replace the root view on the back stack.
 */
package com.jalrato.app.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalrato.app.API;
import com.jalrato.app.ActionButton;
import com.jalrato.app.ConsentFragment;
import com.jalrato.app.R;
import com.jalrato.app.RegistrationFragment;
import com.jalrato.app.SocialButton;
import com.jalrato.app.StartActivity;
import com.jalrato.app.Utils;
import com.jalrato.app.bebasobjects.BebasEditText;
import com.jalrato.app.dialog.ErrorDialog;
import com.jalrato.app.dialog.WarningDialog;
import com.jalrato.app.forgotpass.ForgotPassFragmentWithBar;

import java.util.Arrays;
import java.util.Locale;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{

    /**
     * Debounce timestamp from SystemClock.elapsedRealtime(), shared by every guarded click
     * handler. For example, a login tap at 5000 ms makes a Google tap at 5600 ms return early,
     * because 5600 - 5000 = 600 is under 1000.
     */
    private long mLastClickTime;
    private BebasEditText mPassText;
    private BebasEditText mEmailText;
    /**
     * Created in googleAuth just before the authorization intent starts. onActivityResult uses it
     * again for the token exchange, and onDestroy disposes it when it was set.
     */
    private AuthorizationService authService;
    private FrameLayout progressBarLayout;
    /**
     * Top system-window inset captured by the insets listener in setup and handed to the
     * forgot-password fragment. It is 0 until insets have been dispatched to the root view.
     */
    int mStatusBarHeight;
    /**
     * Height of the top bar image, refreshed on each global layout pass and passed to the consent
     * and registration fragments.
     */
    int mTopViewHeight;
    View mRootView;
    /**
     * Keeps the registered keyboard listener so addKeyboardListener adds at most one and onDestroy
     * can remove it.
     */
    ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;
    /**
     * Views hidden while the keyboard is open: the sign-up button and the new-account text.
     */
    View[] mViewsToUpdate;
    /**
     * Becomes true once showConsent adds the consent fragment. After that the top bar's layout
     * listener stops calling showConsent on later layout passes.
     */
    private boolean consentShowing = false;

    /**
     * Request code used to tell the AppAuth result apart in onActivityResult; any other code is
     * forwarded to the Facebook callback manager.
     */
    private static int GOOGLE_SIGN_IN = 101;
    /**
     * Static, so it is shared by all instances of this activity. facebookAuth replaces it with a
     * new manager on each Facebook attempt.
     */
    private static CallbackManager callbackManager;
    private static String LOG_TAG = "LOGIN_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Crash report collection is switched on or off according to Utils.isSupport for this
        // context.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Utils.isSupport(this));

        setContentView(R.layout.activity_login);

        // Drawing the layout behind the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // setup looks views up with findViewById, so it has to run after setContentView.
        setup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the keyboard layout listener from the root view's tree observer during
        // teardown.
        removeKeyboardListener();
        // authService is only assigned once a Google sign-in has been started, so it may still be
        // null here.
        if(authService != null) {
            authService.dispose();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The language code is stored under "language" in "MyPreferences" and defaults to "sl".
        // setup, setLanguageIcon and setGdprTextAndListener read the same key.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        Locale locale = new Locale(prefs.getString("language", "sl"));

        // Sets the process default locale and rewrites the base context's resource configuration
        // on every resume, so strings fetched later on this screen use the stored language.
        Locale.setDefault(locale);
        Configuration configuration = getBaseContext().getResources().getConfiguration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // A restore of saved state hands off to Utils.restartApp instead of rebuilding this
        // screen's fields from the bundle.
        Utils.restartApp(this);
    }

    private void setup()
    {
        // progressBarLayout must be assigned before hideProgressBar runs on the next lines, or
        // that call would dereference null.
        mRootView = findViewById(R.id.rootView);
        progressBarLayout = findViewById(R.id.progressBarLayout);
        hideProgressBar();

        LoginActivity activity = this;
        // Touching the empty root area hides the keyboard; returning true consumes the touch.
        mRootView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                Utils.hideKeyboard(activity);
                return true;
            }
        });

        mEmailText = findViewById(R.id.emailText);
        mEmailText.setActivity(this);

        ConstraintLayout passTextField = findViewById(R.id.passTextField);
        // The password input is the editText child inside the passTextField container, so the
        // lookup is scoped to that container.
        mPassText = passTextField.findViewById(R.id.editText);
        mPassText.setHint(getResources().getString(R.string.pass_placeholder_text));
        mPassText.setmHint(mPassText.getHint());
        mPassText.setActivity(this);

        // Rejects any inserted chunk that contains whitespace. Returning "" drops the whole
        // insertion, while returning null keeps the source unchanged. Pasting "ab c" inserts
        // nothing, but typing "abc" passes.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };

        // setFilters replaces any filters the field already had with this single one.
        mPassText.setFilters(new InputFilter[]{filter});
        mPassText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The Done action hides the keyboard and clears focus without submitting the form.
                // Returning true consumes every editor action, not just Done.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    Utils.hideKeyboard(activity);
                    mPassText.clearFocus();
                }

                return true;
            }
        });

        // These helpers look up views through mRootView, so they must run after mRootView is
        // assigned above.
        addLoginButtonListener();
        addForgotPassListener();
        addKeyboardListener();

        // Getting status bar height
        ViewCompat.setOnApplyWindowInsetsListener(mRootView, new OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
            {
                // Returns the insets unconsumed so normal inset dispatch to child views carries
                // on.
                mStatusBarHeight = insets.getSystemWindowInsetTop();
                return insets;
            }
        });

        ImageView imageView = findViewById(R.id.topBarView);
        final SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        // Add listener on view height
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Runs on every global layout pass of the tree. The height is kept current, and
                // the consent check repeats until consentShowing becomes true.
                mTopViewHeight = imageView.getHeight();

                //consentShowing==false   and  gdpr==true
                //consentShowing==false  if you didn't show the fragment even once
                //gdpr==true  if you are in gdpr country
                if(!consentShowing && Utils.isGdprCountry(preferences.getString("language", "sl")))
                {
                    // showConsent checks Utils.isConsentChecked itself. When consent was already
                    // given, consentShowing stays false and the check simply repeats on later
                    // layouts.
                    showConsent();
                }
            }
        });

        addGoogleLoginListener();
        addFacebookLoginListener();
        addSignUpListener();

        setGdprTextAndListener();
        setLanguageIcon();
    }

    private void setLanguageIcon()
    {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        ImageView languageIcon = findViewById(R.id.languageIcon);
        String language = preferences.getString("language", "sl");

        // Maps the stored language code to a flag drawable. A code outside these seven leaves the
        // icon as the layout defines it.
        if(language.equals("sl"))
        {
            languageIcon.setImageDrawable(getDrawable(R.drawable.si));
        }
        else if(language.equals("hr"))
        {
            languageIcon.setImageDrawable(getDrawable(R.drawable.hr));
        }
        else if(language.equals("en"))
        {
            languageIcon.setImageDrawable(getDrawable(R.drawable.en));
        }
        else if(language.equals("it"))
        {
            languageIcon.setImageDrawable(getDrawable(R.drawable.it));
        }
        else if(language.equals("ba"))
        {
            languageIcon.setImageDrawable(getDrawable(R.drawable.ba));
        }
        else if(language.equals("rs"))
        {
            languageIcon.setImageDrawable(getDrawable(R.drawable.rs));
        }
        else if(language.equals("mn"))
        {
            languageIcon.setImageDrawable(getDrawable(R.drawable.mn));
        }

        FrameLayout languageFrameLayout = findViewById(R.id.languageFrameLayout);

        languageFrameLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switching language goes back to StartActivity with "fromLogin" set to true.
                // finishAffinity then finishes this activity and those below it in the task.
                Intent i = new Intent(getApplicationContext(), StartActivity.class);
                i.putExtra("fromLogin",true);
                startActivity(i);

                finishAffinity();
            }
        });
    }

    // Gdpr link visibility and click listener
    private void setGdprTextAndListener()
    {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        ConstraintLayout constraintLayout = findViewById(R.id.gdprLayout);
        // Languages outside GDPR countries hide the link. The click listener is still attached,
        // but a GONE view receives no clicks.
        if (!Utils.isGdprCountry(preferences.getString("language", "sl")))
        {
            constraintLayout.setVisibility(View.GONE);
        }

        constraintLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }

                // The timestamp is stamped before the custom tab opens, so a second tap within one
                // second is ignored.
                setLastClickTime(SystemClock.elapsedRealtime());
                Utils.openWebPageInCustomTab(LoginActivity.this, getString(R.string.gdpr_link));
            }
        });
    }

    // Shows the gdpr consent fragment if the consent wasn't given yet
    private void showConsent()
    {
        // Nothing is shown once consent is recorded, so consentShowing stays false in that case.
        if (!Utils.isConsentChecked(this))
        {
            // Set before the transaction commits, so layout passes caused by the new fragment do
            // not queue a second consent fragment.
            consentShowing = true;

            ConsentFragment fragment = new ConsentFragment();
            fragment.setTopViewHeight(mTopViewHeight);
            fragment.setActivity(this);
            // Slides in from the end edge and out toward the start edge. Both edges are resolved
            // to absolute gravity using the current layout direction, so right-to-left layouts
            // mirror the motion.
            fragment.setEnterTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection())));
            fragment.setExitTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection())));
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The back stack entry lets Back pop the fragment and bring the login form back.
            transaction.addToBackStack(null);
            transaction.replace(R.id.rootView, fragment);
            // commitAllowingStateLoss lets this commit run even after onSaveInstanceState, as can
            // happen from a layout callback. The cost is that the transaction is not kept in saved
            // state.
            transaction.commitAllowingStateLoss();
        }
    }

    // Adding listener to recognize when the keyboard is visible
    private void addKeyboardListener()
    {
        // These views sit near the bottom of the form and are hidden while the keyboard takes up
        // screen space.
        mViewsToUpdate = new View[]{findViewById(R.id.signUpButton), findViewById(R.id.newAccountTv)};

        ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                // The visible display frame excludes the part of the window covered by the soft
                // keyboard.
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                double screenHeight = mRootView.getRootView().getHeight();

                // Calculating the height of the keyboard
                int keypadHeight = (int) (screenHeight - (r.bottom - r.top));
                // Uses a 15% threshold. With a root height of 2000 and a visible frame 1100 tall,
                // the difference is 900, which exceeds 300, so the keyboard counts as open. A
                // 1900-tall frame gives 100, below 300, so the keyboard counts as closed and small
                // bars do not trigger it.
                if (keypadHeight > screenHeight * 0.15)
                {
                    // If keypad is visible
                    for(View v: mViewsToUpdate)
                    {
                        if(v.getVisibility() == View.VISIBLE)
                            v.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // Keypad is hidden
                    for(View v: mViewsToUpdate)
                    {
                        // When the keyboard closes, both views are made visible whatever state
                        // they were in before.
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // Registers only when no listener is stored, so calling addKeyboardListener again does not
        // stack listeners.
        if(mKeyboardListener == null) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
            mKeyboardListener = keyboardListener;
        }
    }

    private void removeKeyboardListener()
    {
        // Removes the listener stored in mKeyboardListener from the root view's tree observer.
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
    }

    // Email & password login
    private void addLoginButtonListener()
    {
        ActionButton button = findViewById(R.id.loginButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());
                // The click is debounced through the shared timestamp before validation and the
                // request run in login.
                login(v);
            }
        });
    }

    // Forgot password text
    private void addForgotPassListener()
    {
        ConstraintLayout forgotPassLayout = mRootView.findViewById(R.id.forgotPassLayout);
        forgotPassLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());

                // A new fragment is built on each tap, prefilled with whatever the email field
                // holds, even if it is empty or invalid.
                ForgotPassFragmentWithBar fragment = new ForgotPassFragmentWithBar();
                fragment.setmStatusBarHeight(mStatusBarHeight);
                fragment.setEmail(mEmailText.getText().toString());
                fragment.setActivity(LoginActivity.this);
                fragment.setEnterTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection())));
                fragment.setExitTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection())));
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.rootView, fragment);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    // Registration
    private void addSignUpListener()
    {
        ActionButton button = findViewById(R.id.signUpButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());

                // Receives the top bar height measured by the layout listener; it stays 0 if no
                // layout pass has run yet.
                RegistrationFragment fragment = new RegistrationFragment();
                fragment.setTopViewHeight(mTopViewHeight);
                fragment.setActivity(LoginActivity.this);
                fragment.setEnterTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection())));
                fragment.setExitTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection())));
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.rootView, fragment);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    // Google login
    private void addGoogleLoginListener()
    {
        SocialButton button = mRootView.findViewById(R.id.googleButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());
                showProgressBar();

                // The 10 ms delay lets the progress overlay set just above be drawn before
                // googleAuth builds the request and starts the authorization activity.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        googleAuth();
                    }
                }, 10L);
            }
        });
    }

    // Facebook login
    private void addFacebookLoginListener()
    {
        SocialButton button = mRootView.findViewById(R.id.fbButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000)
                {
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());
                showProgressBar();
                // Unlike Google login, the Facebook flow starts at once without a posted delay.
                facebookAuth();
            }
        });
    }

    // Login if email & password is not empty
    public void login(View view)
    {
        EditText editTexts[] = new EditText[]{mEmailText, mPassText};
        if(Utils.isValidEmail(mEmailText.getText()) && !Utils.areEditTextsEmpty(editTexts))
        {
            showProgressBar();
            API.getInstance(getApplicationContext()).loginWithEmailAndPassword(mEmailText.getText().toString(), mPassText.getText().toString(), this, new API.ResponseListener()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    // A successful backend response is handed to LoginHelper.login together with
                    // this activity.
                    LoginHelper.login(response, LoginActivity.this);
                }

                @Override
                public void onError(String error)
                {
                    // Any backend error shows the same combined "no account or wrong password"
                    // dialog.
                    showNoAccountOrWrongPassAlert();
                }
            });

            // Starts LoginHelper's 10000 ms timeout for this request. The alert helpers below call
            // LoginHelper.removeTimeOutHandler when they show their dialog.
            LoginHelper.setTimeOut(10000, this);
        }
        else if(mEmailText.getText().toString().isEmpty() )
        {
            WarningDialog wrnDialog = new WarningDialog(this, getResources().getString(R.string.empty_email));
            wrnDialog.setButtonOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismissing the warning moves focus back to the email field and forces the
                    // keyboard open so the user can type straight away.
                    mEmailText.requestFocus();
                    wrnDialog.dismiss();
                    Utils.showKeyboardForce(LoginActivity.this, mEmailText);
                }
            });

            wrnDialog.show();
        }
        else if(!Utils.isValidEmail(mEmailText.getText().toString()) )
        {
            ErrorDialog errDialog = new ErrorDialog(this, getResources().getString(R.string.invalid_email));
            errDialog.setButtonOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mEmailText.requestFocus();
                    errDialog.dismiss();
                    Utils.showKeyboardForce(LoginActivity.this, mEmailText);
                }
            });

            errDialog.show();
        }
        else if(mPassText.getText().toString().isEmpty())
        {
            // Here the email is present and valid, so the password is the empty field; the dialog
            // button refocuses the password input.
            WarningDialog wrnDialog = new WarningDialog(this, getResources().getString(R.string.empty_password));
            wrnDialog.setButtonOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mPassText.requestFocus();
                    wrnDialog.dismiss();
                    Utils.showKeyboardForce(LoginActivity.this, mPassText);
                }
            });
            wrnDialog.show();
        }
        else
        {
            // Reached when none of the specific checks above matched; shows the generic error
            // text.
            ErrorDialog errDialog = new ErrorDialog(this, getResources().getString(R.string.error_text));
            errDialog.setButtonOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mEmailText.requestFocus();
                    errDialog.dismiss();
                    Utils.showKeyboardForce(LoginActivity.this, mEmailText);
                }
            });

            errDialog.show();
        }
    }

    public void hideProgressBar()
    {
        // GONE removes the overlay from layout, so it no longer blocks touches on the form.
        progressBarLayout.setVisibility(View.GONE);
    }

    public void showProgressBar()
    {
        // Shown while a network request or the external sign-in flow is running.
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        Utils.hideKeyboard(this);
        // The keyboard is hidden first so it does not stay open over a popped fragment or the
        // previous screen.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == GOOGLE_SIGN_IN)
        {
            // AppAuth puts either a response or an exception into the result intent. Both go into
            // a new AuthState, so it can later be updated with tokens and refreshed.
            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);
            AuthState authState = new AuthState(response, ex);
            // A null response, for example when the user cancels, only removes the overlay and
            // shows no dialog.
            if (response != null)
            {
                // Exchanges the authorization code for tokens asynchronously. The callback
                // receives either a token response or an exception.
                authService.performTokenRequest(
                        response.createTokenExchangeRequest(),
                        new AuthorizationService.TokenResponseCallback()
                        {
                            @Override
                            public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse,
                                                                @Nullable AuthorizationException tokenException)
                            {
                                if (tokenException != null)
                                {
                                    Log.w(LOG_TAG, "Token Exchange failed", tokenException);
                                    showErrorAlert();
                                }
                                else
                                {
                                    if (tokenResponse != null)
                                    {
                                        // Stores the new tokens in authState so
                                        // performActionWithFreshTokens can supply the access
                                        // token.
                                        authState.update(tokenResponse, tokenException);
                                        performGoogleLogin(authState, authService);
                                    }
                                }
                            }
                        }
                );
            }
            else
            {
                hideProgressBar();
            }
        }
        else
        {
            // Every other request code is passed to the Facebook callback manager, which delivers
            // the result to the callback registered in facebookAuth.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void googleAuth()
    {
        // The endpoints, client id and redirect URI all come from string resources, so they can be
        // changed without code changes.
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse(getResources().getString(R.string.google_auth_endpoint)),
                Uri.parse(getResources().getString(R.string.google_token_endpoint)));

        Uri redirectUri = Uri.parse(getResources().getString(R.string.google_auth_callback));

        // "code" requests the authorization-code response type. The single "email" scope is what
        // the later userinfo call needs to return the address.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(serviceConfiguration,
                getResources().getString(R.string.google_client_id),
                "code",
                redirectUri);

        builder.setScopes("email");
        AuthorizationRequest request = builder.build();

        // A new service is created per attempt and kept in the field for onActivityResult and
        // onDestroy.
        authService = new AuthorizationService(this);

        startActivityForResult(authService.getAuthorizationRequestIntent(request), GOOGLE_SIGN_IN);
    }

    private void performGoogleLogin(final AuthState authState, final AuthorizationService authService)
    {
        final LoginActivity activity = this;
        // Refreshes the tokens first if they have expired, then calls execute with the current
        // access token.
        authState.performActionWithFreshTokens(
                authService,
                new AuthState.AuthStateAction()
                {
                    @Override
                    public void execute(@Nullable String acToken, @Nullable String idToken, @Nullable AuthorizationException ex)
                    {
                        // AsyncTask moves the blocking OkHttp call off the main thread; the access
                        // token arrives as tokens[0].
                        new AsyncTask<String, Void, JSONObject>()
                        {
                            @Override
                            protected JSONObject doInBackground(String... tokens)
                            {
                                OkHttpClient client = new OkHttpClient();

                                Request request = new Request.Builder()
                                        .url("https://www.googleapis.com/oauth2/v3/userinfo")
                                        .addHeader("Authorization", String.format("Bearer %s", tokens[0]))
                                        .build();

                                try
                                {
                                    // execute blocks until the reply arrives, which is why this
                                    // runs in doInBackground.
                                    Response response = client.newCall(request).execute();
                                    // A network failure or a body that is not JSON lands in the
                                    // catch. The failure is logged and showErrorAlert posts the
                                    // dialog to the UI thread, then null is returned.
                                    String jsonBody = response.body().string();

                                    return new JSONObject(jsonBody);
                                }
                                catch (Exception e)
                                {
                                    Log.w(LOG_TAG, e);
                                    showErrorAlert();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(JSONObject userInfo)
                            {
                                // onPostExecute runs on the main thread; a null result skips the
                                // backend lookup.
                                if (userInfo != null)
                                {
                                    try
                                    {
                                        // getString throws JSONException when the userinfo reply
                                        // has no "email" field, which leads to the error alert.
                                        String email = userInfo.getString("email");

                                        // Looks the account up on the backend by email. A found
                                        // account goes to LoginHelper.login; an error hides the
                                        // overlay and shows the no-account dialog.
                                        API.getInstance(activity).getUserDataByEmail(email, activity, new API.ResponseListener()
                                        {
                                            @Override
                                            public void onResponse(JSONObject response)
                                            {
                                                LoginHelper.login(response, LoginActivity.this);
                                            }

                                            @Override
                                            public void onError(String error)
                                            {
                                                hideProgressBar();
                                                showNoAccountAlert();
                                            }
                                        });
                                    }
                                    catch (JSONException jsonException)
                                    {
                                        showErrorAlert();
                                    }
                                }
                            }
                        }.execute(acToken);
                    }
                }
        );
    }

    private void facebookAuth()
    {
        // A new manager on each attempt replaces the static one that onActivityResult forwards to.
        callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();

        // Any existing Facebook session is logged out so a fresh login is requested.
        if (AccessToken.getCurrentAccessToken() != null)
        {
            LoginManager.getInstance().logOut();
        }

        // WEB_VIEW_ONLY makes the SDK use its web dialog for login.
        loginManager.setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        // The login result comes back later through onActivityResult and the callback manager, so
        // the callback registered below is in place before it arrives.
        loginManager.logInWithReadPermissions(this, Arrays.asList("email"));

        final Bundle parameters = new Bundle();
        // Limits the Graph "me" request to the id, name and email fields.
        parameters.putString("fields", "id,name,email");

        LoginActivity activity = this;
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback()
                                {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response)
                                    {
                                        // Only a Graph response without an error goes on to the
                                        // email lookup.
                                        if (response.getError() == null)
                                        {
                                            try
                                            {
                                                // Throws JSONException when the response has no
                                                // "email" field; that case only prints the stack
                                                // trace.
                                                String email = object.getString("email");

                                                API.getInstance(activity).getUserDataByEmail(email, activity, new API.ResponseListener()
                                                {
                                                    @Override
                                                    public void onResponse(JSONObject response)
                                                    {
                                                        LoginHelper.login(response, LoginActivity.this);
                                                    }

                                                    @Override
                                                    public void onError(String error)
                                                    {
                                                        showNoAccountAlert();
                                                    }
                                                });
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel()
                    {
                        // Cancelling removes the overlay and logs out, so the next attempt starts
                        // without a session.
                        hideProgressBar();
                        loginManager.logOut();
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        Log.d(LOG_TAG, exception.toString());
                        showErrorAlert();
                    }
                });
    }

    private void showErrorAlert()
    {
        // Skips the dialog when the activity is finishing or destroyed. runOnUiThread lets
        // background callers such as doInBackground use this helper.
        if(!isDestroyed() && !isFinishing())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideProgressBar();
                    ErrorDialog errDialog = new ErrorDialog(LoginActivity.this, getResources().getString(R.string.error_text));
                    errDialog.show();
                    // Cancels the pending LoginHelper timeout once the error is shown.
                    LoginHelper.removeTimeOutHandler();
                }
            });
        }
    }

    private void showNoAccountAlert()
    {
        if(!isDestroyed() && !isFinishing())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideProgressBar();
                    ErrorDialog errDialog = new ErrorDialog(LoginActivity.this, getResources().getString(R.string.no_account));
                    // The dialog button refocuses the email field and forces the keyboard open so
                    // the user can correct the address.
                    errDialog.setButtonOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mEmailText.requestFocus();
                            errDialog.dismiss();
                            Utils.showKeyboardForce(LoginActivity.this, mEmailText);
                        }
                    });
                    errDialog.show();
                    LoginHelper.removeTimeOutHandler();
                }
            });
        }
    }

    /**
     * The error path for email and password login; it reports both possible causes in one message.
     */
    private void showNoAccountOrWrongPassAlert()
    {
        if(!isDestroyed() && !isFinishing())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    hideProgressBar();
                    ErrorDialog errDialog = new ErrorDialog(LoginActivity.this, getResources().getString(R.string.no_account_or_wrong_pass));
                    errDialog.setButtonOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mEmailText.requestFocus();
                            errDialog.dismiss();
                            Utils.showKeyboardForce(LoginActivity.this, mEmailText);
                        }
                    });
                    errDialog.show();
                    LoginHelper.removeTimeOutHandler();
                }
            });
        }
    }

    /**
     * Public, so any holder of this activity can read or reset the shared one-second click window.
     */
    public void setLastClickTime(long lastClickTime) {
        mLastClickTime = lastClickTime;
    }

    public long getLastClickTime()
    {
        return mLastClickTime;
    }
}
