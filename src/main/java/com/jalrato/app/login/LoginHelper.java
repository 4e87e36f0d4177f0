package com.jalrato.app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.jalrato.app.ProteiniTabActivity;
import com.jalrato.app.R;
import com.jalrato.app.User;
import com.jalrato.app.banner.BannerStore;
import com.jalrato.app.dialog.ErrorDialog;

import org.json.JSONObject;

public class LoginHelper {

    private static final String TAG = LoginHelper.class.getName();
    private static Handler timeoutHandler;


    /**
     * Login user and start the main activity
     *
     * @param obj      data received from backend upon successful login
     * @param activity activity from which we kicked off the login process
     */
    public static void login(JSONObject obj, final Activity activity) {
        User user = (User) activity.getApplication();
        // Cleared before the new login data is stored, so nothing from a previous user's session
        // survives into this one.
        user.resetPersonalData();
        BannerStore bannerStore = user.getBannerStore();

        handleLoginData(obj, user, activity.getApplicationContext());

        // With banners already loaded the main screen opens at once. Otherwise the listener below
        // opens it, or the timeout shows an error.
        if (bannerStore.areBannersLoaded()) {
            Intent intent = new Intent(activity.getApplicationContext(), ProteiniTabActivity.class);
            activity.startActivity(intent);
            // Finishing the affinity removes the login screen and the activities under it, so Back
            // cannot return to login.
            activity.finishAffinity();
        } else {

            //listen for the images to load and start the main activity when done
            bannerStore.setListener(new BannerStore.areImagesLoaded() {
                @Override
                public void imagesAreLoaded(boolean loaded) {
                    Log.d(TAG, "Images are loaded: " + loaded);
                    if (loaded) {
                        Intent intent = new Intent(activity.getApplicationContext(), ProteiniTabActivity.class);
                        activity.startActivity(intent);
                        activity.finishAffinity();
                    } else {
                        if (activity instanceof LoginActivity) {
                            ((LoginActivity) activity).hideProgressBar();
                        }

                        ErrorDialog errorDialog = new ErrorDialog(activity, activity.getResources().getString(R.string.error_text));
                        errorDialog.show();
                    }
                }
            });

            //start loading the offers if we're not already doing so
            if (!bannerStore.isLoadingBanners()) {
                bannerStore.loadBanners(activity.getApplicationContext());
            }
            // If the banners have not loaded within 20000 ms (20 s), an error dialog replaces the
            // progress bar.
            setTimeOut(20000, activity);
        }

    }

    /**
     * Login user without connection and start the main activity
     * (barcode is taken from the locally saved preferences)
     *
     * @param activity activity from which we kicked off the login process
     */
    public static void loginWithoutConnection(Activity activity) {
        User user = (User) activity.getApplication();
        // Uses the barcode that handleLoginData saved on the last online login. It falls back to
        // an empty string when none was ever stored.
        user.createBarcodeImage(activity, activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("barcodeStr", ""));

        Intent intent = new Intent(activity.getApplicationContext(), ProteiniTabActivity.class);
        intent.putExtra("offline_mode", true);
        activity.startActivity(intent);
        activity.finishAffinity();
    }

    /**
     * Remove the pending timeout error handler
     */
    public static void removeTimeOutHandler() {
        if (timeoutHandler != null) {
            // A null token removes every pending callback and message on this handler.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Set a handler that shows an error message to the user after timeoutDuration milliseconds
     *
     * @param timeoutDuration duration in milliseconds
     * @param activity        activity from which we kicked off the login process
     */
    public static void setTimeOut(int timeoutDuration, final Activity activity) {
        // Each call replaces the static reference, so removeTimeOutHandler can only cancel the
        // most recent timeout. The no-argument Handler binds to the calling thread's Looper, so
        // this must run on a thread that has one.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A dialog needs a live window, so nothing is shown once the activity is finishing
                // or destroyed.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    ErrorDialog errorDialog = new ErrorDialog(activity, activity.getResources().getString(R.string.error_text));
                    errorDialog.show();
                    if (activity instanceof LoginActivity) {
                        ((LoginActivity) activity).hideProgressBar();
                    }

                    LoginHelper.removeTimeOutHandler();
                }
            }
        }, timeoutDuration);
    }

    private static void handleLoginData(JSONObject obj, User user, Context appContext) {
        user.setPersonalData(obj);
        user.saveUserId(appContext);

        SharedPreferences preferences = appContext.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("barcodeStr", (String) user.getPersonalData().get("barcode"));//after logging in, we save barcode string to preferences, so user can access barcode if network will be not available
        // commit writes synchronously, so the barcode is on disk before the main activity starts
        // and is available for offline login.
        editor.commit();
    }
}
