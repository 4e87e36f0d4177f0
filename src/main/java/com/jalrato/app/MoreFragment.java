/*
 * Builds the settings-style screen: a profile bar, a column of cells that each push a fragment, an
 * optional consent cell and a logout button. If the application's personal data is missing or
 * empty, it resets that data and restarts the app instead of building the screen. Each cell click
 * and the logout button ignore clicks within 1000 ms of the last one. Logout opens the login
 * screen, clears user state, drops the news topic subscriptions and the stored user id, then
 * closes the task's activities.
 */
package com.jalrato.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrato.app.bebasobjects.BebasTextView;
import com.jalrato.app.dialog.WarningDialogTwoButtons;
import com.jalrato.app.login.LoginActivity;
import com.jalrato.app.terms.TermsFragment;

public class MoreFragment extends ProteiniBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_more, container, false);

        // if user data are not downloaded or are invalid (we should never get here)
        User u = (User) mActivity.getApplication();
        // Each setup step reads the personal data through ProfileBar, so it only runs when that
        // data is present.
        if (u == null || u.getPersonalData() == null || u.getPersonalData().isEmpty()) {
            u.resetPersonalData();
            // restart app
            Utils.restartApp(mActivity);
        } else {
            setupProfileBar(view);
            setupCells(view);
            setupLogoutButton(view);
        }

        return view;
    }


    private void setupProfileBar(View view) {
        User u = (User) mActivity.getApplication();
        ProfileBar profileBar = view.findViewById(R.id.profileBar);
        profileBar.setUserData(u, Color.BLACK);

    }

    private void setupCells(View view) {
        View accountCell = view.findViewById(R.id.accountCell);
        View tcCell = view.findViewById(R.id.tcCell);
        View helpCell = view.findViewById(R.id.helpCell);
        View passCell = view.findViewById(R.id.passCell);
        View followCell = view.findViewById(R.id.followCell);
        View languageCell = view.findViewById(R.id.languageCell);
        View consentCell = view.findViewById(R.id.consentCell);

        // Every cell gets its label and a forward arrow, then a listener that opens its screen.
        setCellTextAndAddArrow(accountCell, getResources().getString(R.string.my_account_text));
        setCellOnClickListener(accountCell, new MyAccountFragment());

        setCellTextAndAddArrow(tcCell, getResources().getString(R.string.t_and_c_text));
        setCellOnClickListener(tcCell, new TermsFragment());

        setCellTextAndAddArrow(helpCell, getResources().getString(R.string.contact_text));
        setCellOnClickListener(helpCell, new HelpFragment());

        setCellTextAndAddArrow(passCell, getResources().getString(R.string.change_pass_text));
        setCellOnClickListener(passCell, new ChangePassFragment());

        setCellTextAndAddArrow(followCell, getResources().getString(R.string.follow_us_text));
        setCellOnClickListener(followCell, new FollowUsFragment());

        setCellTextAndAddArrow(languageCell, getResources().getString(R.string.change_language_text));
        setCellOnClickListener(languageCell, new LanguageFragment());

        // show consent option in cell only if the selected language belongs to a GDPR country
        SharedPreferences sharedPref_general = mActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Falls back to "sl" when no language has been stored; Utils.isGdprCountry decides from
        // this code alone whether the consent cell shows.
        String language = sharedPref_general.getString("language", "sl");
        if (Utils.isGdprCountry(language)) {
            setCellTextAndAddArrow(consentCell, getResources().getString(R.string.consent_option));
            setCellOnClickListener(consentCell, new ConsentFragment());

        } else {
            // Hidden cells get no listener, so the consent screen cannot be reached for other
            // languages.
            consentCell.setVisibility(View.GONE);
        }


    }

    private void setCellTextAndAddArrow(View cell, String text) {
        BebasTextView cellText = cell.findViewById(R.id.cellTextView);
        cellText.setText(text);

        // 0.41f is the icon size factor handed to Utils.addIconToCell.
        addIconToCell(cell, 0.41f);
    }

    private void addIconToCell(View cell, float iconSizeModifier) {
        Utils.addIconToCell(getContext(), cell, getResources().getDrawable(R.drawable.fwd_button, mActivity.getTheme()), iconSizeModifier);
    }


    /**
     * The target fragment is created once in setupCells, so every click pushes that same instance.
     */
    private void setCellOnClickListener(View cell, final ProteiniFragment newFragment) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the click time kept by the base fragment with the logout button, so a
                // quick second tap on any control is dropped.
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());
                mActivity.pushFragment(newFragment);
            }
        });
    }

    private void setupLogoutButton(View view) {
        final User u = (User) mActivity.getApplication();
        ActionButton logoutButton = view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());
                final WarningDialogTwoButtons dialog = new WarningDialogTwoButtons(mActivity, getResources().getString(R.string.logoout_check));
                dialog.getNegativeDialogButton().setText(getResources().getString(R.string.cancel));
                dialog.getPositiveDialogButton().setText(getResources().getString(R.string.logout_action));
                dialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login is started before finishAffinity, so it is on screen when this
                        // task's activities close.
                        Intent i = new Intent(v.getContext(), LoginActivity.class);
                        startActivity(i);
                        dialog.dismiss();
                        // Personal data is reset and the banner store closed only after the user
                        // confirms in the dialog.
                        u.resetPersonalData();
                        if (u.getBannerStore() != null) {
                            u.getBannerStore().close();
                        }

                        // unsubscribe from news
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-sl");
                        // All seven news topics are dropped whatever the current language, so any
                        // one of them that was subscribed is cleared.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-hr");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-en");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-it");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-ba");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-rs");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-mn");


                        // set shared preferences for userId to null
                        SharedPreferences sharedPref = mActivity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Putting null for a SharedPreferences key removes it; apply writes the
                        // change in the background.
                        editor.putString("userId", null);
                        editor.apply();

                        // Finishes this activity and those below it in the task, leaving the login
                        // screen started above.
                        mActivity.finishAffinity();

                    }
                });
                dialog.show();
            }
        });

    }


}
