/*
 * Base fragment for screens hosted in a ProteiniTabActivity. On attach it stores the activity and
 * casts it to three callback interfaces: back button, right button and fragment pushing. On start
 * it shows the back button when its child back stack has entries. It also sets a title text when
 * the view has one, and stores a click time for subclasses.
 */
package com.jalrato.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalrato.app.bebasobjects.BebasTextView;

public class ProteiniFragment extends Fragment {

    /**
     * Set only when the fragment is attached to a ProteiniTabActivity; otherwise it and the
     * callbacks stay null.
     */
    public ProteiniTabActivity mActivity;

    /**
     * Defaults to 0 and is read and written only through the accessors below.
     */
    private long mLastClickTime = 0;

    public UpdateBackButtonInterface updateBackButtonInterface;
    public PushFragmentInterface pushFragmentInterface;
    public UpdateRightButtonInterface updateRightButtonInterface;

    // Container Activity must implement this interface
    public interface UpdateBackButtonInterface {

        void showBackButton(boolean aShow);
    }

    public interface PushFragmentInterface {

        void pushFragment(ProteiniFragment aFragment);
    }

    public interface UpdateRightButtonInterface {

        void updateRightButton(Drawable image, float imageSize, View.OnClickListener aListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each failed cast is rethrown with a message naming the missing method, so an activity
        // that lacks one of the interfaces fails at attach time.
        if (context instanceof ProteiniTabActivity) {
            mActivity = (ProteiniTabActivity) context;

            try {
                updateBackButtonInterface = (UpdateBackButtonInterface) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement updateBackButton");
            }

            try {
                updateRightButtonInterface = (UpdateRightButtonInterface) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement updateRightButton");
            }

            try {
                pushFragmentInterface = (PushFragmentInterface) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement pushFragment");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this callback is cleared; the other two keep their references after detach.
        pushFragmentInterface = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            updateBackButtonInterface.showBackButton(true);
        }
    }

    public void setTitle(View aView, CharSequence aTitle) {

        BebasTextView textView = aView.findViewById(R.id.titleBarTextView);
        // Views without a titleBarTextView are left unchanged.
        if (textView != null) {
            textView.setText(aTitle);
        }
    }

    public void setLastClickTime(long aTime) {

        mLastClickTime = aTime;
    }

    public long getLastClickTime() {

        return mLastClickTime;
    }
}
