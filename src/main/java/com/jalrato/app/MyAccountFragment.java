/*
 * Shows the signed-in user's account screen. When the view is created it sets the title and
 * profile image, and on each start it fills the personal-data cells, a push-notification switch
 * and an e-mail newsletter switch. The notification switch subscribes to messaging topics and
 * stores its choice in shared preferences. The newsletter switch is first filled from a server
 * status request and then sends subscribe or unsubscribe requests. The mEmailRequestActive flag
 * ties these steps together: the e-mail listener ignores every change while it is true, so
 * programmatic updates, a pending request or an open dialog cannot start another request.
 */
package com.jalrato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrato.app.bebasobjects.BebasTextView;
import com.jalrato.app.dialog.WarningDialog;
import com.jalrato.app.dialog.WarningDialogTwoButtons;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountFragment extends ProteiniFragment {

    private static final String TAG = "ContentValues";

    private View mMainView;
    /**
     * True while changes of the e-mail switch must be ignored. It is set from the start of
     * setupTextCells until the status reply is handled. It is also set from a user toggle until a
     * result dialog's button or a consent refusal clears it.
     */
    private boolean mEmailRequestActive;
    /**
     * Personal data read from the application on each start. setupTextCells calls toString on
     * every value it looks up, so each of those keys needs a non-null value.
     */
    private HashMap<String, Object> mUserData;

    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // Kept in a field because onStart fills the cells after onCreateView has returned.
        mMainView = aInflater.inflate(R.layout.fragment_my_account, aContainer, false);

        User user = (User) mActivity.getApplication();
        // Without personal data the screen has nothing to show, so the data is reset and the app
        // restarted instead of building the view.
        if (user == null || user.getPersonalData() == null || user.getPersonalData().isEmpty()) {
            user.resetPersonalData();
            Utils.restartApp(mActivity);
        } else {
            setup(mMainView);
        }
        return mMainView;
    }

    @Override
    public void onStart() {
        super.onStart();

        User user = (User) mActivity.getApplication();
        // The check is repeated because onStart runs again when the fragment comes back, and the
        // text cells are refilled from the current personal data each time.
        if (user == null || user.getPersonalData() == null || user.getPersonalData().isEmpty()) {
            user.resetPersonalData();
            Utils.restartApp(mActivity);
        } else {
            setupTextCells(mMainView);
        }
    }

    /**
     * Runs once per created view, from onCreateView, and sets only the title and the profile
     * image.
     */
    private void setup(View aView) {

        setTitle(aView, getResources().getString(R.string.my_account_text));

        User user = (User) mActivity.getApplication();

        ImageView imageView = mMainView.findViewById(R.id.profileImage);

        // A stored picture is shown cropped to a circle; otherwise the profile_bg drawable is
        // shown.
        if (user.getProfilePicture() != null) {
            Utils.makeCircleImage(getResources(), imageView, user.getProfilePicture());
        } else {
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_bg, null));
        }
    }

    private void setupTextCells(View aView) {

        // Set first so the newsletter listener ignores the setChecked(false) below and every
        // toggle until the server status has been handled.
        mEmailRequestActive = true;

        User user = (User) mActivity.getApplication();
        GenderSwitch genderSwitch = aView.findViewById(R.id.genderSwitch);

        genderSwitch.setActivity(mActivity);
        genderSwitch.setup();

        mUserData = user.getPersonalData();

        // Each cell layout holds a cellTextView child, which setupTextViewCell fills.
        setupTextViewCell(aView.findViewById(R.id.nameCell), mUserData.get("firstName").toString());
        setupTextViewCell(aView.findViewById(R.id.lastNameCell), mUserData.get("lastName").toString());
        setupTextViewCell(aView.findViewById(R.id.birthDateCell), mUserData.get("birthday").toString());
        // The gender cell shows a fixed label rather than the stored value, and is filled only
        // when a gender is stored.
        if (!mUserData.get("gender").toString().isEmpty()) {
            setupTextViewCell(aView.findViewById(R.id.genderCell), getResources().getString(R.string.gender));
        }
        setupTextViewCell(aView.findViewById(R.id.emailCell), mUserData.get("email").toString());
        setupTextViewCell(aView.findViewById(R.id.streetCell), mUserData.get("street").toString());
        setupTextViewCell(aView.findViewById(R.id.cityCell), mUserData.get("city").toString());
        setupTextViewCell(aView.findViewById(R.id.countryCell), mUserData.get("country").toString());

        setupTextViewCell(aView.findViewById(R.id.newsCell), getResources().getString(R.string.sign_up_to_enews));
        setupTextViewCell(aView.findViewById(R.id.notiCell), getResources().getString(R.string.enable_notifications));

        Switch notiSwitch = aView.findViewById(R.id.notiToggleSwitch);
        // Saved notification choice, off by default; the listener in setupNotiSwitch writes the
        // same key.
        SharedPreferences preferences = mActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean enabled = preferences.getBoolean("enable_push_noti", false);
        // The saved state is applied before setupNotiSwitch attaches its listener in this pass, so
        // restoring it does not change topic subscriptions or open a dialog.
        notiSwitch.setChecked(enabled);
        setupNotiSwitch(aView, preferences);

        //setup e-mail switch - check if user is signed up for e-mails
        Switch emailSwitch = aView.findViewById(R.id.toggleSwitch);
        // Starts off; the flag set above keeps this change from sending a request, and the server
        // reply may switch it on.
        emailSwitch.setChecked(false);

        setupEmailNewsSwitch(aView);

        // Runs after the listener is attached, so the flag must stay true until the reply or error
        // clears it.
        getSwitchesInfoAndApplySwitchChange(aView);
    }

    /**
     * Asks the server for the newsletter status and shows it on the email switch. User toggles are
     * ignored until a response or an error is handled.
     */
    private void getSwitchesInfoAndApplySwitchChange(View view) {

        final User user = ((User) mActivity.getApplication());

        API.getInstance(getContext()).getNewsLetterInfo(getContext(), user, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {

                // Set again before setChecked so the listener ignores this programmatic change.
                mEmailRequestActive = true;

                try {
                    boolean newsLetterOption = false;
                    // Only an array reply carries a status. For example,
                    // {"response":[{"status":"1"}]} turns the switch on, while status "0" or a
                    // non-array value leaves it off.
                    if (response.get("response") instanceof JSONArray) {

                        JSONArray arrayResponse = response.getJSONArray("response");
                        // An empty array makes get(0) throw JSONException, which is handled below
                        // like a missing key.
                        newsLetterOption = ((JSONObject) arrayResponse.get(0)).getString("status").equals("1");
                    }

                    //set switch to display true or false
                    Switch emailSwitch = view.findViewById(R.id.toggleSwitch);
                    emailSwitch.setChecked(newsLetterOption);

                    // Cleared only once the switch shows the server value; from here on, user
                    // toggles send requests.
                    mEmailRequestActive = false;
                } catch (JSONException e) {

                    Log.d(TAG, "onError: " + e.getMessage());
                    // Without a status the switch stays off and takes the user's changes.
                    mEmailRequestActive = false;
                }

            }

            @Override
            public void onError(String message) {

                Log.d(TAG, "onError: " + message);
                // The switch keeps the off state set during setup and starts accepting toggles.
                mEmailRequestActive = false;
            }
        });
    }

    /**
     * Casts the cell's child to BebasTextView, so any cell passed in must contain a cellTextView
     * of that type.
     */
    private void setupTextViewCell(View aView, CharSequence aText) {

        ((BebasTextView)aView.findViewById(R.id.cellTextView)).setText(aText);
    }

    private void setupNotiSwitch(View aView, SharedPreferences preferences) {

        //setup push notifications
        Switch notiSwitch = aView.findViewById(R.id.notiToggleSwitch);


        notiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    //subscribe to noti
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-sl");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-hr");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-en");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-it");

                    // Earlier language topics are cleared before subscribing. For example,
                    // language "hr" subscribes to news-hr, and a missing language falls back to
                    // news-sl.
                    FirebaseMessaging.getInstance().subscribeToTopic("news-" + preferences.getString("language", "sl"));
                } else {

                    //unsubscribe from noti
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-sl");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-hr");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-en");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-it");
                    // Turning notifications off unsubscribes from seven language topics.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-ba");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-rs");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-mn");

                }

                //save preference
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("enable_push_noti", isChecked);
                // commit writes synchronously, so the choice is stored before the dialog opens;
                // setupTextCells reads it back on the next start.
                editor.commit();

                //show message that push notifications have been enabled or disabled
                if (isChecked) {
                    WarningDialog dialog = new WarningDialog(mActivity, getResources().getString(R.string.enabled_notifications));
                    dialog.show();
                } else {
                    WarningDialog dialog = new WarningDialog(mActivity, getResources().getString(R.string.disabled_notifications));
                    dialog.show();
                }
            }
        });
    }

    private void setupEmailNewsSwitch(View aView) {

        final Switch emailSwitcher = aView.findViewById(R.id.toggleSwitch);
        final User user = (User) mActivity.getApplication();

        emailSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // Toggles made while the flag is set are dropped, which covers programmatic
                // setChecked calls and toggles during a pending request.
                if (!mEmailRequestActive) {

                    // Disabled and flagged before any request or dialog, so a second tap cannot
                    // start another request.
                    emailSwitcher.setEnabled(false);
                    mEmailRequestActive = true;

                    //if it is active but user selects to deactivate him
                    if (!isChecked) {

                        // Unsubscribing needs no consent and goes straight to the server.
                        executeNewsLetterRequest(emailSwitcher, isChecked, user);
                    } else {

                        //we need to create the gdpr dialog and add it to the email switcher
                        final WarningDialogTwoButtons dialogTwoButtons = new WarningDialogTwoButtons(mActivity, getResources().getString(R.string.gdpr_text));

                        //on accepting, send the newsletter subscription request
                        dialogTwoButtons.setPositiveButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                //make API call
                                executeNewsLetterRequest(emailSwitcher, isChecked, user);

                                dialogTwoButtons.dismiss();
                            }
                        });

                        // Refusing consent counts as a failed subscription. The switch is set back
                        // while the flag is still true, so the listener ignores that change; then
                        // the flag is cleared and the switch re-enabled.
                        dialogTwoButtons.setNegativeButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                //reset switch
                                emailSwitcher.setChecked(!isChecked);
                                mEmailRequestActive = false;

                                emailSwitcher.setEnabled(true);

                                dialogTwoButtons.dismiss();

                                WarningDialog warningDialog = new WarningDialog(mActivity, getResources().getString(R.string.news_susbscribe_fail));
                                warningDialog.show();
                            }
                        });

                        dialogTwoButtons.show();
                    }
                }
            }
        });
    }

    /**
     * Sends the subscribe or unsubscribe request. The switch stays disabled and the flag stays set
     * until the user closes the result dialog.
     */
    private void executeNewsLetterRequest(final Switch emailSwitcher, final boolean isChecked, User user) {

        API.getInstance(getContext()).signUpForNewsLetter(isChecked, user, getContext(), new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    String message = "";
                    // For example, {"res":true} and {"res":0} succeed. {"res":1} and the string
                    // "0" fall to the failure dialog, and a missing res throws JSONException,
                    // which is also shown as a failure.
                    Object ob = response.get("res");

                    // the result may come as a boolean or as an integer
                    if ((ob instanceof Boolean && response.getBoolean("res") == true) ||
                            (ob instanceof Integer && response.getInt("res") == 0)) {

                        if (isChecked) {
                            message = getResources().getString(R.string.newsletter_success);
                        } else {
                            message = getResources().getString(R.string.unsubscribe_success);
                        }

                        final WarningDialog warningDialog = new WarningDialog(mActivity, message);
                        warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                emailSwitcher.setEnabled(true);
                                // Reapplies the requested state while the flag is still true, so
                                // the listener ignores it, and only then clears the flag.
                                emailSwitcher.setChecked(isChecked);
                                mEmailRequestActive = false;

                                warningDialog.dismiss();
                            }
                        });

                        warningDialog.show();
                    } else {

                        showFailureDialogEmail(emailSwitcher, isChecked);
                    }
                } catch (JSONException e) {

                    showFailureDialogEmail(emailSwitcher, isChecked);
                }
            }

            @Override
            public void onError(String message) {

                Log.d(TAG, "onError: " + message);
                // Network or server errors take the same failure path as a rejected reply.
                showFailureDialogEmail(emailSwitcher, isChecked);
            }
        });
    }

    private void showFailureDialogEmail(Switch emailSwitcher, boolean isChecked) {
        String message;

        // getResources needs the fragment to be attached, so a reply that arrives after removal
        // shows nothing and leaves the switch as it is.
        if (isAdded()) {

            if (isChecked) {
                message = getResources().getString(R.string.news_susbscribe_fail);
            } else {
                message = getResources().getString(R.string.news_unsubscribe_fail);
            }

            final WarningDialog warningDialog = new WarningDialog(mActivity, message);

            warningDialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    emailSwitcher.setEnabled(true);
                    // Reverted while the flag is still true, so the listener ignores the reset;
                    // for example, a failed subscribe turns the switch back off.
                    emailSwitcher.setChecked(!isChecked);
                    mEmailRequestActive = false;

                    warningDialog.dismiss();
                }
            });

            warningDialog.show();
        }
    }
}
