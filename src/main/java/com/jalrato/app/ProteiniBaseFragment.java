/*
 * Root fragment of a tab that tracks its child back stack. It hides the back button when the stack
 * is empty and shows it when entries exist, but only if consent is checked. Each start registers
 * it with the activity as the active base fragment.
 */
package com.jalrato.app;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

public class ProteiniBaseFragment extends ProteiniFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            // Casts to ProteiniTabActivity, so attaching to any other Activity throws
            // ClassCastException.
            mActivity = (ProteiniTabActivity)context;

            FragmentManager manager = getChildFragmentManager();
            manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {

                    if (manager.getBackStackEntryCount() == 0) {
                        updateBackButtonInterface.showBackButton(false);
                    } else if (Utils.isConsentChecked(mActivity)) {
                        updateBackButtonInterface.showBackButton(true);
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The parent clears only pushFragmentInterface, so the back-button callback is dropped
        // here.
        updateBackButtonInterface = null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        mActivity.setActiveBaseFragment(this);

        FragmentManager manager = getChildFragmentManager();
        // super.onStart covers a non-empty stack; this covers the empty case.
        if (manager.getBackStackEntryCount() == 0) {
            updateBackButtonInterface.showBackButton(false);
        }
    }
}
