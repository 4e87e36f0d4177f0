/*
 * Lets the user pick the app language from seven rows and marks the saved choice with a gray
 * background. After confirmation it saves the new code, moves push topic subscriptions, switches
 * the locale and restarts the app. Row taps pass one shared 1000 ms click guard and then go to
 * languageSelect, which compares the current code with the chosen one. Codes are grouped by the
 * numbers in languageIdsDb, and choosing a code in another group brings a special warning text and
 * clears the saved userId on confirm. Choosing the current language only navigates back.
 */
package com.jalrato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrato.app.dialog.WarningDialogTwoButtons;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageFragment extends ProteiniFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_language, container, false);

        setup(view);

        return view;
    }

    private void setup(View view) {
        setTitle(view, getResources().getString(R.string.language_text));

        // All reads and writes use the private MyPreferences file, the same file the home screen
        // reads the language from.
        SharedPreferences prefs = mActivity.getApplicationContext().
                getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        showLanguageChooser(prefs, view);
    }

    private void showLanguageChooser(SharedPreferences prefs, View view) {
        // Each of the seven rows repeats one pattern. It drops taps within 1000 ms of the last
        // accepted one, records the new time, then calls languageSelect with the stored code and
        // its localized display name.
        LinearLayout sloLayout = view.findViewById(R.id.sloveniaLayout);
        sloLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                languageSelect(prefs, "sl", getResources().getString(R.string.si));
            }
        });

        LinearLayout engLayout = view.findViewById(R.id.englandLayout);
        engLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                languageSelect(prefs, "en", getResources().getString(R.string.en));
            }
        });


        LinearLayout croLayout = view.findViewById(R.id.croatiaLayout);
        croLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                languageSelect(prefs, "hr", getResources().getString(R.string.hr));
            }
        });

        LinearLayout itLayout = view.findViewById(R.id.italyLayout);
        itLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                languageSelect(prefs, "it", getResources().getString(R.string.it));
            }
        });


        LinearLayout rsLayout = view.findViewById(R.id.serbiaLayout);
        rsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                // The codes passed here ("rs", "ba", "mn" and the rest) are the exact spellings
                // that languageSelect compares and that the push topic names are built from.
                languageSelect(prefs, "rs", getResources().getString(R.string.rs));
            }
        });

        LinearLayout baLayout = view.findViewById(R.id.bosniaLayout);
        baLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                languageSelect(prefs, "ba", getResources().getString(R.string.ba));
            }
        });

        LinearLayout mnLayout = view.findViewById(R.id.montenegroLayout);
        mnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                languageSelect(prefs, "mn", getResources().getString(R.string.mn));
            }
        });


        // The default is empty here, unlike the "sl" default in languageSelect, so no row is
        // highlighted when nothing is saved.
        String chosenLanguage = prefs.getString("language", "");
        switch (chosenLanguage) {
            case "sl":
                sloLayout.setBackgroundColor(getResources().getColor(R.color.textGrayColor));
                break;
            case "en":
                engLayout.setBackgroundColor(getResources().getColor(R.color.textGrayColor));
                break;
            case "hr":
                croLayout.setBackgroundColor(getResources().getColor(R.color.textGrayColor));
                break;
            case "it":
                itLayout.setBackgroundColor(getResources().getColor(R.color.textGrayColor));
                break;
            case "rs":
                rsLayout.setBackgroundColor(getResources().getColor(R.color.textGrayColor));
                break;
            case "ba":
                baLayout.setBackgroundColor(getResources().getColor(R.color.textGrayColor));
                break;
            case "mn":
                mnLayout.setBackgroundColor(getResources().getColor(R.color.textGrayColor));
                break;


        }

    }

    /**
     * chosenLanguage is the code to store, while language is only the display name put into the
     * dialog text. The text starts as dialog_language with that name, and the three blocks below
     * run in turn, each able to replace what an earlier block chose.
     */
    private void languageSelect(SharedPreferences prefs, String chosenLanguage, String language) {
        SharedPreferences.Editor editor = prefs.edit();
        String currentLanguage = prefs.getString("language", "sl");

        String text = getResources().getString(R.string.dialog_language, language);

        // Codes with equal values form one group: sl, hr, en and it share a value, while ba, rs
        // and mn each stand alone. Only equality between these values is ever tested.
        Map<String, Integer> languageIdsDb = new HashMap<>();

        languageIdsDb.put("sl", 203);
        languageIdsDb.put("hr", 203);
        languageIdsDb.put("en", 203);
        languageIdsDb.put("it", 203);
        languageIdsDb.put("ba", 29);
        languageIdsDb.put("rs", 197);
        languageIdsDb.put("mn", 149);


        // In the first block, choosing ba from another group selects dialog_language_special.
        // Otherwise, when the else check passes and the current code is ba, the text is picked by
        // the target code. For sl to ba, 203 and 29 differ and the target is ba, so the special
        // text is used. The later blocks keep it, because the current code is neither rs nor mn.
        if (!languageIdsDb.get(currentLanguage).equals(languageIdsDb.get(chosenLanguage))
                && chosenLanguage.equals("ba")) {
            text = getResources().getString(R.string.dialog_language_special);
        } else if (!languageIdsDb.get(currentLanguage).equals(languageIdsDb.get(language))) {
            if (currentLanguage.equals("ba")) {
                if (chosenLanguage.equals("sl")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_sl);
                } else if (chosenLanguage.equals("hr")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_hr);
                } else if (chosenLanguage.equals("en")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_en);
                } else if (chosenLanguage.equals("it")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_it);
                } else if (chosenLanguage.equals("rs")) {
                    text = getResources().getString(R.string.dialog_language_special_for_rs);
                } else if (chosenLanguage.equals("mn")) {
                    text = getResources().getString(R.string.dialog_language_special_for_mn);
                }
            }
        }

        // The second block does the same for rs: entering rs from another group gives
        // dialog_language_special_for_rs, and leaving rs picks a text by the target code.
        if (!languageIdsDb.get(currentLanguage).equals(languageIdsDb.get(chosenLanguage))
                && chosenLanguage.equals("rs")) {
            text = getResources().getString(R.string.dialog_language_special_for_rs);
        } else if (!languageIdsDb.get(currentLanguage).equals(languageIdsDb.get(language))) {
            if (currentLanguage.equals("rs")) {
                if (chosenLanguage.equals("sl")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_sl);
                } else if (chosenLanguage.equals("hr")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_hr);
                } else if (chosenLanguage.equals("en")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_en);
                } else if (chosenLanguage.equals("it")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_it);
                } else if (chosenLanguage.equals("ba")) {
                    text = getResources().getString(R.string.dialog_language_special);
                } else if (chosenLanguage.equals("mn")) {
                    text = getResources().getString(R.string.dialog_language_special_for_mn);
                }
            }
        }

        // The third block covers mn the same way. A switch inside the first group, such as sl to
        // hr, fails every entering test and every current-code test, so it keeps the plain
        // dialog_language text.
        if (!languageIdsDb.get(currentLanguage).equals(languageIdsDb.get(chosenLanguage))
                && chosenLanguage.equals("mn")) {
            text = getResources().getString(R.string.dialog_language_special_for_mn);
        } else if (!languageIdsDb.get(currentLanguage).equals(languageIdsDb.get(language))) {
            if (currentLanguage.equals("mn")) {
                if (chosenLanguage.equals("sl")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_sl);
                } else if (chosenLanguage.equals("hr")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_hr);
                } else if (chosenLanguage.equals("en")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_en);
                } else if (chosenLanguage.equals("it")) {
                    text = getResources().getString(R.string.dialog_language_special_ba_rs_it);
                } else if (chosenLanguage.equals("ba")) {
                    text = getResources().getString(R.string.dialog_language_special);
                } else if (chosenLanguage.equals("rs")) {
                    text = getResources().getString(R.string.dialog_language_special_for_rs);
                }
            }
        }


        // Only a different code opens the confirmation dialog. With nothing saved, "sl" counts as
        // the current code.
        if (!currentLanguage.equals(chosenLanguage)) {
            WarningDialogTwoButtons dialog = new WarningDialogTwoButtons(mActivity, text);
            dialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // commit writes synchronously, so the getString call below already returns the
                    // new code.
                    editor.putString("language", chosenLanguage);
                    editor.commit();
                    // With push enabled, all seven news topics are dropped and then news-<new
                    // code> is subscribed. Choosing hr, for example, leaves news-hr as the only
                    // one of these topics.
                    if (prefs.getBoolean("enable_push_noti", false)) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-sl");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-hr");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-en");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-it");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-ba");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-rs");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news-mn");
                        FirebaseMessaging.getInstance().subscribeToTopic("news-" +
                                prefs.getString("language", "sl"));
                    }
                    // Sets both the default Locale and the base context's resource configuration,
                    // so strings resolve in the new language until the restart.
                    Locale locale = new Locale(chosenLanguage);
                    Locale.setDefault(locale);
                    Configuration config = mActivity.getBaseContext().getResources().getConfiguration();
                    config.locale = locale;
                    mActivity.getBaseContext().getResources().updateConfiguration(config,
                            mActivity.getBaseContext().getResources().getDisplayMetrics());
                    dialog.dismiss();

                    // Moving to another group also clears the saved userId in a second commit. A
                    // move within a group keeps it.
                    if (!languageIdsDb.get(currentLanguage).equals(languageIdsDb.get(chosenLanguage))) {
                        editor.putString("userId", null);
                        editor.commit();
                    }

                    // The restart runs 1000 ms after the dialog is dismissed, posted on the
                    // current thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.restartApp(mActivity);
                        }
                    }, 1000);
                }
            });
            dialog.show();
        } else {
            // For the same language no dialog is shown and nothing is saved, and onBackPressed
            // leaves the screen.
            mActivity.onBackPressed();
        }
    }
}
