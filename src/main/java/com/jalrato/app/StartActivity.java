/*
 * Launch screen that sets up crash reporting and the saved locale, then routes the user after a
 * short delay. A returning user goes through a store-version check and then login. A first run, or
 * a launch from LoginActivity with the fromLogin extra, shows the language chooser instead.
 * Choosing a language saves it to MyPreferences, applies it, starts banner loading and, one second
 * later, runs the same version check. That check needs internet: without it, a remembered userId
 * is logged in offline; otherwise the app closes after a warning.
 */
package com.jalrato.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalrato.app.dialog.WarningDialog;
import com.jalrato.app.dialog.WarningDialogTwoButtons;
import com.jalrato.app.login.LoginActivity;
import com.jalrato.app.login.LoginHelper;

import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    /**
     * SystemClock.elapsedRealtime of the last accepted language tap, used by the 1000 ms
     * double-tap guard shared by all seven language rows.
     */
    private long mLastClickTime;
    /**
     * True when the start intent carried fromLogin. It is read only inside the delayed runnable,
     * so it stays false for the first 200 ms.
     */
    private boolean fromLogin;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash collection is switched on or off at every start according to Utils.isSupport.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Utils.isSupport(this));
        ((User)this.getApplication()).onCreate();

        final SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);

        // Read with a null default so a first run can be recognised; the locale line below falls
        // back to sl instead.
        final String language = pref.getString("language", null);

        //LANGUAGE-SETTER
        Locale.setDefault(new Locale(pref.getString("language", "sl")));

        //DELAY
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Read after the 200 ms delay and kept in the field for onBackPressed and
                // showLanguageChooser.
                fromLogin = getIntent().getBooleanExtra("fromLogin", false);


                //ALREADY-CHOOSEN-LANGUAGE
                if(language != null && !fromLogin){
                    //VERSION-CHECK && LOAD-OFFERS
                    checkVersionAndInternetConnection(pref);
                    ((User)getApplication()).getBannerStore().loadBanners(getApplicationContext());
                }
                //FIRST-SELECT-LANGUAGE-ACTIVITY
                else{
                    // Reached when no language is saved yet or when the user came from login; both
                    // cases show the chooser.
                    showLanguageChooser(pref);
                }

            }
        }, 200);

    }


    @Override
    public void onResume() {
        super.onResume();

        //LANGUAGE-SETTER
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
        // Reapplies the saved language to the base context's resources on every resume, using
        // Configuration.locale and updateConfiguration.
        Locale locale = new Locale(pref.getString("language", "sl"));
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed() {
        // Coming from login, back starts a fresh LoginActivity and finishAffinity closes this
        // task's activities, instead of the default finish.
        if(fromLogin){
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finishAffinity();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Calling finishAffinity after starting LoginActivity removes this activity and those below it
     * in the task, so back from login does not return here.
     */
    private void showLogin(){
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Logs in with the userId remembered in MyPreferences. It opens LoginActivity instead when no
     * userId is stored or when the API call reports an error.
     */
    private void executeLogin(){
        //GET-SharedPreferences
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPreferences", MODE_PRIVATE);
        //GET-USERID
        String userId = pref.getString("userId", null);


        //USER-WAS-REMEMBERED
        if(userId != null) {
            final API api = API.getInstance(this);

            api.loginWithUserId(userId, this, new API.ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    LoginHelper.login(response, StartActivity.this);
                    LoginHelper.setTimeOut(10000, StartActivity.this);
                }

                @Override
                public void onError(String error) {
                    showLogin();
                }
            });
        }
        //NON-REMEMBERED-USER/SHOW LOGIN
        else{
            showLogin();
        }
    }

    /**
     * Decides whether to offer an update before login. The latest version comes from
     * VersionChecker, and get() waits for that task to finish before the comparison runs.
     */
    private void checkVersionAndInternetConnection(SharedPreferences pref) {

        try{
            final String userId = pref.getString("userId", null);

            //WITH-INTERNET-CONNECTION
            if (Utils.isInternetAvailable()) {
                // The versionName of this installed package is what the fetched latest version is
                // compared with.
                PackageManager manager = this.getPackageManager();
                final String version = manager.getPackageInfo(this.getPackageName(), 0).versionName;
                VersionChecker versionChecker = new VersionChecker();
                // The update prompt needs a result that is non-null, non-empty, under 30
                // characters, different from the installed versionName and containing at least two
                // dots. For example, 1.2.3 passes because a second dot is found at index 3, while
                // 1.2 fails because no dot follows index 1. Any result that fails goes straight to
                // login.
                String latestVersion = versionChecker.execute().get();


                //NEW-VERSION?
                if (latestVersion != null
                        && !version.equals(latestVersion)
                        && !latestVersion.isEmpty()
                        && latestVersion.length() < 30
                        && latestVersion.indexOf('.', latestVersion.indexOf('.') + 1)!= -1){

                    //SHOW-DIALOG
                    final WarningDialogTwoButtons dialog = new WarningDialogTwoButtons(this, getResources().getString(R.string.update_new_version));
                    // The positive button opens this app's store page and dismisses the dialog
                    // without logging in.
                    dialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final String appPackageName = StartActivity.this.getPackageName();

                            // The market scheme needs an installed app that handles it. Without
                            // one, ActivityNotFoundException is thrown and the web store page is
                            // opened instead.
                            try {
                                StartActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                StartActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(
                                        "https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            dialog.dismiss();
                        }
                    });
                    // Declining the update continues to login as if no newer version existed.
                    dialog.setNegativeButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //EXECUTE-LOGIN
                            executeLogin();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else{
                    //EXECUTE-LOGIN
                    executeLogin();
                }
            }

            //NO-INTERNET
            else {
                // Offline, a remembered userId is enough for LoginHelper.loginWithoutConnection.
                // With no stored user, the warning's button closes the app with finishAffinity.
                if (userId != null) {
                    LoginHelper.loginWithoutConnection(this);
                } else {
                    final WarningDialog dialog = new WarningDialog(this, getResources().getString(R.string.internet_connection));
                    dialog.setButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finishAffinity();
                        }
                    });
                    dialog.show();
                }
            }
        }
        catch (PackageManager.NameNotFoundException | InterruptedException | ExecutionException e) {

            // NameNotFoundException can come from looking up this package, while
            // InterruptedException and ExecutionException come from waiting on VersionChecker. All
            // three end in the generic error dialog, whose button closes the app.
            final WarningDialog dialog = new WarningDialog(this, getResources().getString(R.string.error_text));
            dialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finishAffinity();
                }
            });
            dialog.show();
        }
    }

    /**
     * Only this path calls setContentView, so routing for a returning user never inflates
     * activity_start. Each flag row saves its own language code through
     * languageSelectAndLoadBanners.
     */
    private void showLanguageChooser(final SharedPreferences pref) {

        setContentView(R.layout.activity_start);


        //FROM-LOGIN-ACTIVITY/ENABLE-BACK-BUTTON
        if(fromLogin) {

            // The back control is shown only when launched from login, and it goes through
            // onBackPressed so that it reaches LoginActivity.
            FrameLayout backFrameLay = findViewById(R.id.backFrameLayout);

            backFrameLay.setVisibility(View.VISIBLE);
            backFrameLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        //SLO
        LinearLayout slo = findViewById(R.id.sloveniaLayout);
        slo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                languageSelectAndLoadBanners(pref,"sl");
            }
        });


        //EN
        LinearLayout en = findViewById(R.id.englandLayout);
        en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                languageSelectAndLoadBanners(pref, "en");
            }
        });

        //HR
        LinearLayout hr = findViewById(R.id.croatiaLayout);
        hr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                languageSelectAndLoadBanners(pref, "hr");
            }
        });

        //IT
        LinearLayout it = findViewById(R.id.italyLayout);
        it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                languageSelectAndLoadBanners(pref, "it");
            }
        });


        //RS
        LinearLayout rs = findViewById(R.id.serbiaLayout);
        rs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                languageSelectAndLoadBanners(pref, "rs");
            }
        });

        //BA
        LinearLayout ba = findViewById(R.id.bosniaLayout);
        ba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                languageSelectAndLoadBanners(pref, "ba");
            }
        });

        //MN
        LinearLayout mn = findViewById(R.id.montenegroLayout);
        mn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //PREVENT-DOUBLE-CLICK
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                languageSelectAndLoadBanners(pref, "mn");
            }
        });
    }

    /**
     * Saves the chosen code, applies it as the locale, starts banner loading and schedules the
     * version check and login routing for one second later. commit writes synchronously, so the
     * getString just after it reads the new code.
     */
    private void languageSelectAndLoadBanners(final SharedPreferences pref, String language) {
        //GET-EDIT
        final SharedPreferences.Editor edit = pref.edit();

        // The logo layout is made visible while the delayed check is pending.
        ConstraintLayout logoLayout = findViewById(R.id.logoLayout);
        logoLayout.setVisibility(View.VISIBLE);

        //PUT-LANGUAGE
        edit.putString("language", language);
        edit.commit();

        //LANGUAGE-SETTER
        Locale locale = new Locale(pref.getString("language", "sl"));
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        //BANNER-LOADER
        ((User)getApplication()).getBannerStore().loadBanners(getApplicationContext());
        //VERSION-CHECK
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkVersionAndInternetConnection(pref);
            }
        }, 1000);
    }

    /**
     * The setter and getter keep the click-guard timestamp private to this activity, and all
     * language listeners go through them.
     */
    private void setLastClickTime(long mLastClickTime) {
        this.mLastClickTime = mLastClickTime;
    }

    private long getLastClickTime() {
        return mLastClickTime;
    }
}
