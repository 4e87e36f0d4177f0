/*
 * Shows five rows that open social pages: one row each for the Facebook, YouTube and LinkedIn
 * links, and two rows that both open the Instagram link. Each opener asks PackageManager for the
 * app's package; if that succeeds, an ACTION_VIEW chooser is shown, and if anything in the try
 * block throws, the link is opened another way. The fallback is a Utils custom tab, or a plain
 * ACTION_VIEW intent for Instagram. Every row uses the same getLastClickTime/setLastClickTime
 * pair, so the 1000 ms window covers the whole row set.
 */
package com.jalrato.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class FollowUsFragment extends ProteiniFragment {

    public FollowUsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow_us, container, false);
        setup(view);
        return view;
    }

    private void setup(View view) {
        setTitle(view, getResources().getString(R.string.follow_us_text));

        LinearLayout fbLay = view.findViewById(R.id.fbLayout);
        fbLay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                openFacebookIntent();
            }
        });

        LinearLayout instaLay = view.findViewById(R.id.instagramLayout);
        instaLay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                openInstagramIntent();
            }
        });

        // This row opens exactly the same target as the Instagram row above it.
        LinearLayout igtvLay = view.findViewById(R.id.igtvLayout);
        igtvLay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                openInstagramIntent();
            }
        });

        LinearLayout youtubeLay = view.findViewById(R.id.youtubeLayout);
        youtubeLay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                openYoutubeIntent();
            }
        });

        LinearLayout linkedinLay = view.findViewById(R.id.linkedinLayout);
        linkedinLay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                openLinkedinIntent();
            }
        });
    }

    /**
     * A chooser is shown even when only one app can handle the link, titled with the app_choose
     * string.
     */
    private void openAppOrBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Intent chooser = Intent.createChooser(intent, mActivity.getResources().getString(R.string.app_choose));
        startActivity(chooser);
    }

    private void openFacebookIntent() {
        try {
            // getPackageInfo throws when the package is not installed. The catch also takes any
            // exception from openAppOrBrowser, so a failure there also sends the user to the
            // browser link, which is a separate string from the app link.
            mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            openAppOrBrowser(getResources().getString(R.string.fb_app_link));
        } catch (Exception e) {
            Utils.openWebPageInCustomTab(mActivity, getResources().getString(R.string.fb_browser_link));
        }
    }

    private void openInstagramIntent() {
        try {
            mActivity.getPackageManager().getPackageInfo("com.instagram.android", 0);
            openAppOrBrowser(getResources().getString(R.string.instagram_link));
        } catch (Exception e) {
            // Unlike the other fallbacks, this one starts a plain ACTION_VIEW intent for the same
            // link instead of a custom tab, and shows no chooser.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW).
                    setData(Uri.parse(getResources().getString(R.string.instagram_link))));
        }
    }

    private void openYoutubeIntent() {
        try {
            // YouTube and LinkedIn use one link for both paths; only how it is opened changes.
            mActivity.getPackageManager().getPackageInfo("com.google.android.youtube", 0);
            openAppOrBrowser(getResources().getString(R.string.youtube_link));
        } catch (Exception e) {
            Utils.openWebPageInCustomTab(mActivity, getResources().getString(R.string.youtube_link));
        }
    }

    private void openLinkedinIntent() {
        try {
            mActivity.getPackageManager().getPackageInfo("com.linkedin.android", 0);
            openAppOrBrowser(getResources().getString(R.string.linkedin_link));
        } catch (Exception e) {
            Utils.openWebPageInCustomTab(mActivity, getResources().getString(R.string.linkedin_link));
        }
    }
}
