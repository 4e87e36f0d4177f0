/*
 * Robolectric tests that drive the More tab of ProteiniTabActivity and the screens its cells open,
 * with the store server started once for the class. Each test logs in through more(), taps cells
 * with tap(), and then checks screen texts, SharedPreferences values, dialog texts and the
 * FirebaseMessaging topic set. view() looks first on the screen pushed over More and then on More
 * itself, so one helper reaches both levels. The tabs field has to be set by more() before any
 * other helper runs, because all of them read views through it.
 */
package com.jalrato.app;

import static com.jalrato.app.TestSupport.clickDialog;
import static com.jalrato.app.TestSupport.dialogText;
import static com.jalrato.app.TestSupport.prefs;
import static com.jalrato.app.TestSupport.run;
import static com.jalrato.app.TestSupport.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrato.app.login.LoginActivity;
import com.jalrato.storeserver.StoreServer;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More tab and the screens its cells open. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * The server's member used with password "secret2"; the tests expect user id "10002", the name
     * "Marko Kovač" and 340 points for it.
     */
    private static final String MARKO = "marko@store.example";

    /**
     * The tab activity of the latest login; more() replaces it, and the language test swaps it for
     * the activity the restart opens.
     */
    private ProteiniTabActivity tabs;

    @BeforeClass public static void server() { TestSupport.startServer(); }

    /**
     * The tests add to and read this set directly, so clearing it makes each test start with no
     * subscribed topics.
     */
    @Before public void noTopics() { topics().clear(); }

    /**
     * Declining the logout dialog must keep userId and the topics; confirming must clear the
     * topics, userId and the personal data, and then open LoginActivity.
     */
    @Test public void profileBarAndLogout() {
        more("rs", MARKO, "secret2");
        assertEquals("Marko Kovač", text(R.id.nameTextView));
        assertEquals(string(R.string.member_status) + " 340", text(R.id.pointsTextView));
        // The topic is added by hand, so the test can see that a declined logout keeps it and a
        // confirmed one removes it.
        topics().add("news-rs");
        tap(R.id.logoutButton);
        assertEquals(string(R.string.logoout_check), dialogText());
        clickDialog(false);
        assertEquals("10002", prefs().getString("userId", null));
        assertEquals(Collections.singleton("news-rs"), topics());
        tap(R.id.logoutButton);
        clickDialog(true);
        assertTrue(topics().isEmpty());
        assertNull(prefs().getString("userId", null));
        assertTrue(TestSupport.user().getPersonalData().isEmpty());
        TestSupport.next(tabs, LoginActivity.class);

        // A second member shows the other points label: your_points_balance with 1250 here, where
        // MARKO gets member_status with 340.
        more("rs", TestSupport.MEMBER, TestSupport.PASSWORD);
        assertEquals(string(R.string.your_points_balance) + " 1250", text(R.id.pointsTextView));
    }

    @Test public void myAccount() {
        more("rs", MARKO, "secret2");
        tap(R.id.accountCell);
        // The account cells are filled only after the screen has had time to load the member's
        // data, so the test runs the loopers before reading them.
        run(1000);
        assertEquals("Marko", cell(R.id.nameCell));
        assertEquals("02.11.1985", cell(R.id.birthDateCell));
        assertEquals(string(R.string.gender), cell(R.id.genderCell));
        // The gender is shown only through the background colour of the box: yellow on maleBox
        // marks this member.
        assertEquals(ContextCompat.getColor(tabs, R.color.yellowColor),
                ((ColorDrawable) view(R.id.maleBox).getBackground()).getColor());
        assertEquals("Partizanska cesta 5", cell(R.id.streetCell));
        assertEquals("Maribor", cell(R.id.cityCell));

        // The preference and the topic change as soon as the switch is tapped, before its dialog
        // is closed. With the language rs, enabling subscribes exactly "news-rs" and disabling
        // empties the set.
        tap(R.id.notiToggleSwitch);
        assertEquals(string(R.string.enabled_notifications), dialogText());
        assertTrue(prefs().getBoolean("enable_push_noti", false));
        assertEquals(Collections.singleton("news-rs"), topics());
        clickDialog(true);
        tap(R.id.notiToggleSwitch);
        assertEquals(string(R.string.disabled_notifications), dialogText());
        assertFalse(prefs().getBoolean("enable_push_noti", true));
        assertTrue(topics().isEmpty());
        clickDialog(true);

        // marko is not subscribed: declining the consent keeps it so
        assertFalse(emailSwitch().isChecked());
        tap(R.id.toggleSwitch);
        assertEquals(string(R.string.gdpr_text), dialogText());
        // Declining the GDPR consent gives the subscribe-failure dialog and leaves the switch off,
        // with no request to the server.
        clickDialog(false);
        assertEquals(string(R.string.news_susbscribe_fail), dialogText());
        clickDialog(true);
        assertFalse(emailSwitch().isChecked());
        tap(R.id.toggleSwitch);
        clickDialog(true);
        // Accepting the consent sends the subscription to the server, so the test waits for the
        // success dialog rather than a fixed time.
        TestSupport.runUntil(() -> string(R.string.newsletter_success).equals(dialogText()));
        clickDialog(true);
        assertTrue(emailSwitch().isChecked() && emailSwitch().isEnabled());
        // Reopening My account reads the state again, which shows the subscription was stored and
        // not only drawn on the switch.
        assertEquals(true, reopenAccountSwitch());

        // Unsubscribing asks for no consent: the tap goes straight to the server and its success
        // dialog.
        tap(R.id.toggleSwitch);
        TestSupport.runUntil(() -> string(R.string.unsubscribe_success).equals(dialogText()));
        clickDialog(true);
        assertEquals(false, reopenAccountSwitch());
    }

    /**
     * With the language sl the terms come in Slovenian. Only children 0, 1 and 3 of the four in
     * textLayout are checked.
     */
    @Test public void terms() {
        more("sl", TestSupport.MEMBER, TestSupport.PASSWORD);
        tap(R.id.tcCell);
        ViewGroup layout = (ViewGroup) view(R.id.textLayout);
        assertEquals(4, layout.getChildCount());
        assertEquals("1. Splošno", ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("Ti pogoji veljajo za vse številke kartice zvestobe. Kartica je osebna in neprenosljiva.",
                ((TextView) layout.getChildAt(1)).getText().toString());
        assertEquals("Vse cene so v EUR in vkljušujejo DDV. Popusti se ne seštevajo.",
                ((TextView) layout.getChildAt(3)).getText().toString());
    }

    /**
     * The e-mail button must start a chooser that wraps an ACTION_SENDTO intent. The phone button
     * must first ask for CALL_PHONE, and only after the grant start ACTION_CALL.
     */
    @Test public void contact() {
        more("rs", MARKO, "secret2");
        tap(R.id.helpCell);
        tap(R.id.emailButton);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string(R.string.email_app_choose), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The address is compared as the scheme plus the scheme-specific part of the intent's
        // data.
        assertEquals("mailto:" + string(R.string.support_email),
                email.getData().getScheme() + ":" + email.getData().getSchemeSpecificPart());

        tap(R.id.phoneButton);
        // Without the permission, Robolectric records the permission request as a started activity
        // with ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tabs).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        // The grant goes to the application shadow, so the second tap finds the permission held
        // and places the call.
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(R.id.phoneButton);
        Intent call = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + string(R.string.support_phone_calling), call.getDataString());
    }

    /**
     * A newly registered member is used, so changing the password leaves MARKO's "secret2"
     * unchanged for the other tests. Each row is the old, new and repeated password plus the
     * expected dialog. "firs" and "seco" (4 letters) are too short, while "first1" passes the
     * length checks.
     */
    @Test public void changePassword() {
        String email = register();
        more("rs", email, "first1");
        tap(R.id.passCell);
        String[][] checks = {
                {"", "second2", "second2", string(R.string.empty_old_pass)},
                {"firs", "second2", "second2", string(R.string.short_password)},
                {"first1", "", "second2", string(R.string.empty_new_pass)},
                {"first1", "seco", "seco", string(R.string.short_password)},
                {"first1", "second2", "", string(R.string.empty_second_new_pass)},
                {"first1", "second2", "second3", string(R.string.new_pass_not_match)},
                {"wrong1", "second2", "second2", string(R.string.old_pass_wrong)}};
        for (String[] check : checks) {
            changePass(check[0], check[1], check[2]);
            // The wrong-old-password case is known only after the server answers, so each row
            // waits for its dialog instead of asserting at once.
            TestSupport.runUntil(() -> check[3].equals(dialogText()));
            clickDialog(true);
        }
        changePass("first1", "second2", "second2");
        TestSupport.runUntil(() -> string(R.string.changed_pass_success).equals(dialogText()));
        // On success the top field is emptied before the logout happens.
        assertEquals("", field(R.id.topField).getText().toString());
        // After about 3.5 s the app logs out: it opens LoginActivity and removes userId.
        run(3500);
        TestSupport.next(tabs, LoginActivity.class);
        assertNull(prefs().getString("userId", null));

        // Logging in with "second2" shows that the server stored the new password.
        more("rs", email, "second2");
        assertEquals(email, TestSupport.user().getEmail());
    }

    /**
     * Each of the five rows must open an ACTION_VIEW link. The IGTV row is expected to use the
     * same instagram_link as the Instagram row.
     */
    @Test public void followUs() {
        more("rs", MARKO, "secret2");
        tap(R.id.followCell);
        int[] rows = {R.id.fbLayout, R.id.instagramLayout, R.id.igtvLayout, R.id.youtubeLayout, R.id.linkedinLayout};
        int[] links = {R.string.fb_browser_link, R.string.instagram_link, R.string.instagram_link,
                R.string.youtube_link, R.string.linkedin_link};
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            Intent intent = shadowOf(tabs).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The query is cleared before comparing, so only the link without its parameters is
            // checked.
            String link = intent.getData().buildUpon().clearQuery().build().toString();
            assertEquals(string(links[i]), link);
        }
        // with the Facebook app: a chooser for the app's link
        shadowOf(tabs.getPackageManager()).installPackage(packageInfo("com.facebook.katana"));
        // Once the Facebook package is installed, the same row starts a chooser carrying
        // fb_app_link instead of the browser link.
        tap(R.id.fbLayout);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string(R.string.fb_app_link),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    /**
     * Push is preset as enabled with the topic "news-sl". Declining English keeps "sl"; confirming
     * it stores "en", moves the topic to "news-en", keeps userId and restarts through
     * StartActivity.
     */
    @Test public void changeLanguage() {
        prefs().edit().putBoolean("enable_push_noti", true).commit();
        topics().add("news-sl");
        more("sl", TestSupport.MEMBER, TestSupport.PASSWORD);
        tap(R.id.languageCell);
        tap(R.id.englandLayout);
        assertEquals(string(R.string.dialog_language, string(R.string.en)), dialogText());
        clickDialog(false);
        assertEquals("sl", prefs().getString("language", null));
        tap(R.id.englandLayout);
        clickDialog(true);
        assertEquals("en", prefs().getString("language", null));
        assertEquals(Collections.singleton("news-en"), topics());
        assertEquals("10001", prefs().getString("userId", null));
        run(1000);
        StartActivity start = TestSupport.next(tabs, StartActivity.class);

        // the restart logs the member in again; a change across groups logs out
        run(3000);
        // After the restart the remembered member reaches the tabs again. Choosing Serbian, which
        // lies in another language group, moves the topic to "news-rs" and also removes userId.
        tabs = TestSupport.next(start, ProteiniTabActivity.class);
        showMore();
        tap(R.id.languageCell);
        tap(R.id.serbiaLayout);
        assertEquals(string(R.string.dialog_language_special_for_rs), dialogText());
        clickDialog(true);
        assertEquals(Collections.singleton("news-rs"), topics());
        assertNull(prefs().getString("userId", null));
        TestSupport.next(tabs, StartActivity.class);
    }

    /**
     * For rs the consent cell is hidden. For sl it shows while Crashlytics collection is off;
     * confirming switches collection on, makes Utils.isSupport true and closes the consent screen.
     */
    @Test public void consentFromMore() {
        more("rs", MARKO, "secret2");
        assertEquals(View.GONE, view(R.id.consentCell).getVisibility());

        // A second more() in the same test logs in again and replaces tabs.
        more("sl", MARKO, "secret2");
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals(View.VISIBLE, view(R.id.consentCell).getVisibility());
        tap(R.id.consentCell);
        assertTrue(shown() instanceof ConsentFragment);
        tap(R.id.confirmButton);
        assertTrue(Utils.isSupport(tabs));
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertNull(shown());
    }

    /** Rules: when several fields are wrong, the first check in order wins and its field gets focus. */
    @Test public void changePasswordCheckOrder() {
        more("rs", MARKO, "secret2");
        tap(R.id.passCell);
        // Each row is the three field values, the expected dialog and the field that must get
        // focus. "abcde" (5 letters) passes the length check and "abc" or "xyz" do not. So in the
        // last row the short old password wins over the mismatched repeat, and in the third row
        // the empty new password wins over a filled repeat.
        Object[][] cases = {
                {"", "", "", R.string.empty_old_pass, R.id.topField},
                {"abc", "", "", R.string.short_password, R.id.topField},
                {"abcde", "", "xyz", R.string.empty_new_pass, R.id.middleField},
                {"abcde", "xyz", "", R.string.short_password, R.id.middleField},
                {"abcde", "vwxyz", "", R.string.empty_second_new_pass, R.id.bottomField},
                {"abc", "vwxyz", "vw", R.string.short_password, R.id.topField}};
        for (Object[] c : cases) {
            changePass((String) c[0], (String) c[1], (String) c[2]);
            // Asserted right after the tap, with no wait for a server answer.
            assertEquals(string((Integer) c[3]), dialogText());
            clickDialog(true);
            // Focus is checked after the dialog is dismissed.
            assertTrue(field((Integer) c[4]).isFocused());
        }
    }

    /** Rules: the dialog text for each from/to pair of language groups (sl, hr, en, it | ba | rs | mn). */
    @Test public void languageDialogTextByGroup() {
        more("rs", MARKO, "secret2");
        tap(R.id.languageCell);
        Object[][] cases = {
                {"sl", R.id.croatiaLayout, string(R.string.dialog_language, string(R.string.hr))},
                {"it", R.id.sloveniaLayout, string(R.string.dialog_language, string(R.string.si))},
                {"en", R.id.bosniaLayout, string(R.string.dialog_language_special)},
                {"hr", R.id.serbiaLayout, string(R.string.dialog_language_special_for_rs)},
                {"sl", R.id.montenegroLayout, string(R.string.dialog_language_special_for_mn)},
                {"ba", R.id.sloveniaLayout, string(R.string.dialog_language_special_ba_rs_sl)},
                {"rs", R.id.croatiaLayout, string(R.string.dialog_language_special_ba_rs_hr)},
                {"mn", R.id.englandLayout, string(R.string.dialog_language_special_ba_rs_en)},
                {"ba", R.id.italyLayout, string(R.string.dialog_language_special_ba_rs_it)},
                {"ba", R.id.serbiaLayout, string(R.string.dialog_language_special_for_rs)},
                {"rs", R.id.bosniaLayout, string(R.string.dialog_language_special)},
                {"rs", R.id.montenegroLayout, string(R.string.dialog_language_special_for_mn)},
                {"mn", R.id.bosniaLayout, string(R.string.dialog_language_special)}};
        // The language is written to the preferences before each tap, so the dialog depends on the
        // stored language and not on the one used at login. For example, from "mn" to England the
        // dialog is dialog_language_special_ba_rs_en, so "mn" is grouped with "ba" and "rs" when
        // it is the source.
        for (Object[] c : cases) {
            prefs().edit().putString("language", (String) c[0]).commit();
            tap((Integer) c[1]);
            assertEquals(c[0] + " -> " + c[2], c[2], dialogText());
            // Declining leaves the language unchanged and keeps the chooser open for the next row.
            clickDialog(false);
        }
        // the language in use: no dialog, back to More
        prefs().edit().putString("language", "mn").commit();
        // Tapping the language already stored shows no dialog and closes the chooser back to More.
        tap(R.id.montenegroLayout);
        assertNull(dialogText());
        assertNull(shown());
    }

    /**
     * Rules: a status answer without the array counts as not subscribed; {"res": false} is a failure;
     * with no status answer at all the switch still takes the member's change.
     */
    @Test public void newsletterAnswerShapes() {
        // MARKO's data is fetched from the server, its IDstranke is changed to "99999" and the
        // result is set as the personal data. My account then asks the server about a member it
        // does not know.
        more("rs", MARKO, "secret2");
        // a member the server no longer knows: it answers {"response": "user_does_not_exist"} and {"res": false}
        JSONObject[] member = new JSONObject[1];
        API.getInstance(tabs).getUserDataByEmail(MARKO, tabs, listener(member));
        TestSupport.runUntil(() -> member[0] != null);
        TestSupport.user().setPersonalData(put(member[0], "IDstranke", "99999"));
        tap(R.id.accountCell);
        run(1000);
        // A status answer without the subscription array leaves the switch off.
        assertFalse(emailSwitch().isChecked());
        tap(R.id.toggleSwitch);
        clickDialog(true);
        TestSupport.runUntil(() -> string(R.string.news_susbscribe_fail).equals(dialogText()));
        clickDialog(true);
        assertFalse(emailSwitch().isChecked());
        // After the failure the switch is enabled again, so the member can retry.
        assertTrue(emailSwitch().isEnabled());

        tabs.onBackPressed();
        // With the server stopped, the switch still opens the GDPR dialog. The finally block
        // restarts the server, so later tests in the class still have it.
        StoreServer.stop();
        try {
            tap(R.id.accountCell);
            run(1000);
            tap(R.id.toggleSwitch);
            assertEquals(string(R.string.gdpr_text), dialogText());
        } finally {
            StoreServer.start();
        }
    }

    // --- helpers ---

    /** Logs in from the start (no member remembered) and shows the More tab. */
    private void more(String language, String email, String password) {
        // Marking the consent as shown keeps the consent screen from appearing. Removing userId
        // makes the start log in afresh instead of using a remembered member.
        prefs().edit().putBoolean("consentShown", true).remove("userId").commit();
        tabs = TestSupport.logIn(language, email, password);
        showMore();
    }

    private void showMore() {
        ((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("moreTab");
        // Switching the tab by tag only schedules the fragment, so the loopers are run before any
        // view is looked up.
        run(500);
    }

    private Fragment moreFragment() {
        return tabs.getSupportFragmentManager().findFragmentByTag("moreTab");
    }

    /** The screen pushed over More, or null. */
    private Fragment shown() {
        // Screens opened from More are added to More's child fragment manager in container_layout.
        return moreFragment().getChildFragmentManager().findFragmentById(R.id.container_layout);
    }

    /** The view with id on the pushed screen, or else on More. */
    private View view(int id) {
        // A pushed screen may exist before it has a view; in that case, or when the id is not
        // found there, the lookup falls back to More.
        View found = shown() == null || shown().getView() == null ? null : shown().getView().findViewById(id);
        return found != null ? found : moreFragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String cell(int id) {
        // Each cell is a layout that keeps its text in a child cellTextView.
        return ((TextView) view(id).findViewById(R.id.cellTextView)).getText().toString();
    }

    private Switch emailSwitch() {
        return (Switch) view(R.id.toggleSwitch);
    }

    private TextView field(int id) {
        // The password fields are compound views holding an inner editText.
        return view(id).findViewById(R.id.editText);
    }

    /** Taps as a user does: after the 1 s double-tap guard, then lets the app work. */
    private void tap(int id) {
        // Idling the main looper for 1 s also runs any work posted for that time before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(id).performClick();
        run(300);
    }

    private void changePass(String old, String fresh, String again) {
        field(R.id.topField).setText(old);
        field(R.id.middleField).setText(fresh);
        // All three fields are filled before the button, so the checks see them together.
        field(R.id.bottomField).setText(again);
        tap(R.id.changePassButton);
    }

    /** Goes back to More, opens My account again and gives the e-mail switch once the server answered. */
    private boolean reopenAccountSwitch() {
        // The back press pops the pushed screen; running 300 ms lets More show again before the
        // cell is tapped.
        tabs.onBackPressed();
        run(300);
        tap(R.id.accountCell);
        run(1000);
        return emailSwitch().isChecked();
    }

    private static Set<String> topics() {
        // The app's subscriptions change this same set, which is why the tests can add to it,
        // clear it and compare it.
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    /** A fresh member registered at the server, with password "first1". */
    private static String register() {
        // nanoTime makes the address unique for each run, so registering never collides with a
        // member from an earlier run.
        String email = "pass" + System.nanoTime() + "@store.example";
        JSONObject[] answer = new JSONObject[1];
        // The password "first1" is the one changePassword logs in with. Only the arrival of the
        // answer is awaited; its content is not checked.
        API.getInstance(TestSupport.user()).register(email, "first1", "Eva", "Kos", TestSupport.user(), listener(answer));
        TestSupport.runUntil(() -> answer[0] != null);
        return email;
    }

    /**
     * A one-element array serves as a slot the anonymous listener can fill. An error answer fails
     * the test with its message.
     */
    private static API.ResponseListener listener(JSONObject[] answer) {
        return new API.ResponseListener() {
            @Override public void onResponse(JSONObject response) { answer[0] = response; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        };
    }

    private static JSONObject put(JSONObject object, String key, String value) {
        try {
            // JSONObject.put returns the same object and declares the checked JSONException, which
            // is turned into an AssertionError here.
            return object.put(key, value);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only the package names are set, which is the minimum the shadow package manager needs to
     * install a package.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }
}
