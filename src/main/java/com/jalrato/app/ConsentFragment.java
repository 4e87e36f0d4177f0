/*
 * Shows the consent screen in one of two hosts: the login flow, where a LoginActivity is handed in
 * through setActivity, or the main activity reached through mActivity; getCorrectActivity prefers
 * the login host when it is set. If support is already on, the confirm button opens
 * ConsentSettingsFragment and the separate settings row is hidden. Otherwise confirming records
 * consent and support as true, enables crash collection and goes back. ConsentSettingsFragment is
 * pushed with the same top margin and host, either into the login root view or into the active
 * base fragment's child container.
 */
package com.jalrato.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalrato.app.login.LoginActivity;

public class ConsentFragment extends ProteiniFragment {

    /**
     * Top margin in pixels, set by the caller before the view is created; it is a plain field, so
     * it stays 0 when no setter call was made.
     */
    private int topViewHeight;
    /**
     * Null when the screen is shown inside the main activity; getCorrectActivity and
     * doFragmentTransaction then fall back to mActivity.
     */
    private LoginActivity loginActivity;

    public ConsentFragment() {}

    public void setTopViewHeight(int topViewHeight) { this.topViewHeight = topViewHeight; }

    public void setActivity(LoginActivity loginActivity) { this.loginActivity = loginActivity; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent, container, false);
        // Recreated by the system, it gets its login host back before setup reads it (the login
        // screen then starts the app again).
        if (savedInstanceState != null && getActivity() instanceof LoginActivity) {
            loginActivity = (LoginActivity) getActivity();
        }
        ConstraintLayout consentConstLay = view.findViewById(R.id.consentConstLay);
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) consentConstLay.getLayoutParams();
        // Only the top margin is set; left, right and bottom become 0, replacing any margins the
        // layout gave this view.
        params.setMargins(0, topViewHeight, 0, 0);
        consentConstLay.setLayoutParams(params);
        setup(view);
        return view;
    }

    /**
     * Only calls super; no host reference is captured here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void setup(View view) {
        setTitle(view, getResources().getString(R.string.consent_title));

        ActionButton confirmButton = view.findViewById(R.id.confirmButton);
        // The label and the click action both read the stored support flag; the label is set once
        // here, so it is not updated while the view exists.
        if (Utils.isSupport(getCorrectActivity())) {
            confirmButton.setText(R.string.consent_settings);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                if (Utils.isSupport(getCorrectActivity())) {
                    openConsentSettings();
                } else {
                    // Consent and support are saved before Crashlytics reads Utils.isSupport, so
                    // collection is enabled from the value just stored. The tab and
                    // back-navigation steps only run when mActivity exists, which is not the case
                    // in the login flow.
                    Utils.setConsentChecked(getCorrectActivity(), true);
                    Utils.setSupport(getCorrectActivity(), true);
                    if (mActivity != null) {
                        mActivity.setAllowBack(true);
                        mActivity.showTabViews();
                        FirebaseCrashlytics.getInstance()
                                .setCrashlyticsCollectionEnabled(Utils.isSupport(mActivity));
                    }
                    // Leaves this screen through the host's back handling, on either host.
                    getCorrectActivity().onBackPressed();
                }
            }
        });

        ConstraintLayout settingsLayout = view.findViewById(R.id.settingsLayout);
        // With support on, the confirm button already opens the settings screen, so this row is
        // hidden; its listener is still attached.
        if (Utils.isSupport(getCorrectActivity())) {
            settingsLayout.setVisibility(View.GONE);
        }
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                openConsentSettings();
            }
        });
    }

    /**
     * Opens ConsentSettingsFragment and passes on the same top margin and host activity.
     */
    private void openConsentSettings() {
        if (mActivity != null) {
            mActivity.setAllowBack(true);
        }

        ConsentSettingsFragment consentSettingsFragment = new ConsentSettingsFragment();
        // The next screen receives its margin and host through setters rather than arguments, in
        // the same way as this fragment.
        consentSettingsFragment.setTopViewHeight(topViewHeight);
        consentSettingsFragment.setActivity(getCorrectActivity());

        // Setup enter and exit transitions animations
        Transition transition = new Slide(GravityCompat
                .getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection()));
        consentSettingsFragment.setEnterTransition(transition);
        transition = new Slide(GravityCompat
                .getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
        consentSettingsFragment.setExitTransition(transition);

        doFragmentTransaction(consentSettingsFragment);
    }

    private Activity getCorrectActivity() {
        if (loginActivity != null) {
            return loginActivity;
        } else {
            return mActivity;
        }
    }

    /**
     * addToBackStack lets back return to this consent screen; commitAllowingStateLoss permits the
     * commit after the host's state is saved. In the main-activity case, the transaction goes
     * through the active base fragment's child manager, so container_layout has to be inside that
     * fragment's view.
     */
    private void doFragmentTransaction(Fragment fragment) {
        if (loginActivity != null) {
            FragmentTransaction ft = loginActivity.getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.rootView, fragment);
            ft.commitAllowingStateLoss();
        } else {
            FragmentTransaction ft =
                    mActivity.getmActiveBaseFragment().getChildFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.replace(R.id.container_layout, fragment);
            ft.commitAllowingStateLoss();
        }
    }
}
