/*
 * Builds the home screen in one of two modes, chosen by the activity's offline flag. Offline, the
 * top bar, banner area and store button are hidden, and a tappable offline message restarts the
 * app. Online, each banner from the application's BannerStore becomes a clickable image that opens
 * its URL, and the store button opens a store page for the saved language. Both modes end in
 * showConsent, which pushes a ConsentFragment when consent is not yet recorded.
 */
package com.jalrato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalrato.app.banner.Banner;
import com.jalrato.app.banner.BannerStore;

public class HomeFragment extends ProteiniBaseFragment {

    private static final String TAG = "com.jalrato.app.HomeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        setup(view);

        return view;
    }

    private void setup(View view) {
        // This branch swaps the online controls for the two offline texts and never reads the
        // banner list.
        if(mActivity.isOfflineMode()) {
            ConstraintLayout topBarLayout = view.findViewById(R.id.topBarLayout);
            topBarLayout.setVisibility(View.GONE);
            RelativeLayout bannerLayout = view.findViewById(R.id.bannerLayout);
            bannerLayout.setVisibility(View.GONE);
            ActionButton toStoreButton = view.findViewById(R.id.toStoreButton);
            toStoreButton.setVisibility(View.GONE);
            TextView offlineTextDesc = view.findViewById(R.id.offlineTextDesc);
            offlineTextDesc.setVisibility(View.VISIBLE);

            TextView offlineText = view.findViewById(R.id.offlineText);
            offlineText.setVisibility(View.VISIBLE);
            offlineText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.restartApp(mActivity);
                }
            });

        } else {
            User user = (User) mActivity.getApplication();
            BannerStore bannerStore = user.getBannerStore();

            LinearLayout imagesLayout = view.findViewById(R.id.imagesLayout);
            // Clears images left from an earlier setup on this layout, so banners are not added
            // twice.
            imagesLayout.removeAllViews();

            // A null or empty banner list leaves imagesLayout empty, while the store button is
            // still wired below.
            if (bannerStore.getBanners() != null && !bannerStore.getBanners().isEmpty()) {
                // Converts 16 dp into pixels for the gap between banners. At density 2.0 this is
                // 32 px, and the int cast drops fractions, so 16 × 1.5 gives 24.
                int defaultSpace = (int) (16f * getResources().getDisplayMetrics().density);
                boolean firstImage = true;
                for (Banner banner : bannerStore.getBanners()) {
                    ImageView imageView = new ImageView(mActivity);
                    imageView.setAdjustViewBounds(true);
                    LinearLayout.LayoutParams imageLayoutParams =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Only images after the first get the top margin, so the list starts flush
                    // with the top of the layout.
                    if (!firstImage) {
                        imageLayoutParams.setMargins(0, defaultSpace, 0, 0);
                    }
                    imageView.setLayoutParams(imageLayoutParams);

                    imageView.setImageBitmap(banner.getmImage());

                    // Each iteration holds its own local, so each listener opens its own banner's
                    // URL.
                    String url = banner.getBannerUrl();
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The last-click time is the same one the store button uses, so an
                            // accepted banner tap also blocks a store tap for the next 1000 ms.
                            if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                                return;
                            }
                            setLastClickTime(SystemClock.elapsedRealtime());
                            Utils.openWebPageInCustomTab(mActivity, url);
                        }
                    });

                    imagesLayout.addView(imageView);
                    firstImage = false;
                }
            }

            ActionButton toStoreButton = view.findViewById(R.id.toStoreButton);
            toStoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                        return;
                    }
                    setLastClickTime(SystemClock.elapsedRealtime());

                    SharedPreferences prefs = mActivity.getApplicationContext().
                            getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

                    // Falls back to "sl" when no language is saved. The stored code "mn" is sent
                    // as "me" in the page path, and other codes pass through unchanged, so "hr"
                    // ends the path in /hr/.
                    String language = prefs.getString("language", "sl");
                    if (language.equals("mn")) {
                        language = "me";
                    }
                    Utils.openWebPageInCustomTab(mActivity, "https://www.store.example/" + language + "/");

                }
            });
        }

        showConsent();
    }

    /**
     * Runs after either branch of setup. When consent is not yet checked, tabs are hidden and
     * setAllowBack(false) is applied before the push. The push is then posted with a 10 ms delay
     * on the current thread's looper instead of running inside onCreateView.
     */
    private void showConsent() {
        if (!Utils.isConsentChecked(mActivity)) {
            mActivity.hideTabViews();
            mActivity.setAllowBack(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConsentFragment consentFragment = new ConsentFragment();
                    mActivity.pushFragment(consentFragment);
                }
            }, 10);
        }
    }
}
