/*
 * Lets the user set the support flag with a switch and save it together with consent; it is opened
 * by ConsentFragment, which passes the top margin and host. Save stores both flags, sets crash
 * collection to the switch state, shows the tab views when inside the main activity, then goes
 * back twice to leave this screen and the consent screen beneath it. The back row goes back twice
 * only if consent was already recorded, and once otherwise.
 */
package com.jalrato.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ConsentSettingsFragment extends ProteiniFragment {

    private int topViewHeight;
    /**
     * Set by ConsentFragment to its own host; when it is null, getCorrectActivity falls back to
     * mActivity.
     */
    private Activity hostActivity;

    public ConsentSettingsFragment() {}

    public void setTopViewHeight(int topViewHeight) { this.topViewHeight = topViewHeight; }

    public void setActivity(Activity hostActivity) { this.hostActivity = hostActivity; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consent_settings, container, false);
        ConstraintLayout consentSettingsConstLay = view.findViewById(R.id.consentSettingsConstLay);
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) consentSettingsConstLay.getLayoutParams();
        // Applies the same top offset as the consent screen, with the other three margins set to
        // 0.
        params.setMargins(0, topViewHeight, 0, 0);
        consentSettingsConstLay.setLayoutParams(params);
        setup(view);
        return view;
    }

    private void setup(View view) {
        setTitle(view, getResources().getString(R.string.consent_settings_title));

        // The switch is not preset from the stored support flag here; it starts in whatever state
        // the layout gives it.
        final Switch supportSwitch = view.findViewById(R.id.supportSwitch);

        ActionButton saveButton = view.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.setConsentChecked(getCorrectActivity(), true);
                Utils.setSupport(getCorrectActivity(), supportSwitch.isChecked());
                // Crashlytics collection follows the switch, so withdrawn support stops it.
                FirebaseCrashlytics
                        .getInstance().setCrashlyticsCollectionEnabled(supportSwitch.isChecked());
                if (mActivity != null) {
                    mActivity.showTabViews();
                }
                // The first back press pops this screen and the second pops the ConsentFragment
                // that pushed it onto the back stack.
                getCorrectActivity().onBackPressed();
                getCorrectActivity().onBackPressed();
            }
        });

        ConstraintLayout constraintLayout = view.findViewById(R.id.backLayout);
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Before consent is recorded, only one back press happens, returning to the
                // consent screen so a choice is still required; once it is recorded, both screens
                // are left.
                if (Utils.isConsentChecked(getCorrectActivity())) {
                    getCorrectActivity().onBackPressed();
                }
                getCorrectActivity().onBackPressed();
            }
        });
    }

    private Activity getCorrectActivity() {
        if (hostActivity != null) {
            return hostActivity;
        } else {
            return mActivity;
        }
    }
}
