/*
 * Drives LoginActivity under Robolectric against a server started once for the whole class. Small
 * helpers type into fields, read the progress overlay and find the fragment shown in rootView.
 * Each test clicks through one flow: email login, registration, forgotten password, Google and
 * Facebook sign-in, and GDPR consent. Check failures are read back as dialog texts and each dialog
 * is closed with OK. Tests that create accounts build their emails from System.nanoTime, because
 * the server keeps its accounts across tests and runs.
 */
package com.jalrato.app;

import static com.jalrato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrato.app.forgotpass.ForgotPassFragment;
import com.jalrato.app.forgotpass.ForgotPassFragmentWithBar;
import com.jalrato.app.login.LoginActivity;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The login screen, and the rules of its checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() {
        // Started before any test, so every test talks to the same server and sees accounts made
        // by the others.
        startServer();
    }

    /**
     * The lookup is scoped to root because several compound fields reuse the id editText.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /**
     * The password box is the editText inside the passTextField compound, hence the two-step
     * lookup.
     */
    private static void typeLogin(LoginActivity login, String email, String password) {
        type(login, R.id.emailText, email);
        type(login.findViewById(R.id.passTextField), R.id.editText, password);
    }

    private static int progress(LoginActivity login) {
        // Returns a View visibility constant, so tests compare it with View.VISIBLE or View.GONE.
        return login.findViewById(R.id.progressBarLayout).getVisibility();
    }

    private static Fragment shown(LoginActivity login) {
        // null when no fragment sits in rootView, which is how the tests see that a pushed screen
        // has closed.
        return login.getSupportFragmentManager().findFragmentById(R.id.rootView);
    }

    /** Clicks after the 1 s double-tap guard and waits for the dialog with that text; then OK. */
    private static void expectDialog(View button, int text) {
        run(1000);
        button.performClick();
        // Waits for the dialog text to match the string resource; clickDialog(true) then presses
        // OK so that the next check starts with no dialog open.
        runUntil(() -> string(text).equals(dialogText()));
        clickDialog(true);
    }

    /** Answers whether the server takes this email and password (a login through the app's API). */
    private static boolean serverAccepts(String email, String password) {
        // A one-element array lets the anonymous listener write the answer; null means no answer
        // has arrived yet.
        Boolean[] ok = new Boolean[1];
        // Logs in through the app's own API rather than the screen, so it leaves the login
        // screen's state untouched.
        API.getInstance(user()).loginWithEmailAndPassword(email, password, user(), new API.ResponseListener() {
            @Override public void onResponse(JSONObject response) { ok[0] = true; }
            @Override public void onError(String error) { ok[0] = false; }
        });
        runUntil(() -> ok[0] != null);
        return ok[0];
    }

    @Test
    public void logInWithEmailAndPasswordOpensTheTabs() {
        LoginActivity login = loginScreen("rs");
        run(1000);
        typeLogin(login, MEMBER, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        // Checked at once after the click: the overlay shows before the server answers.
        assertEquals(View.VISIBLE, progress(login));
        // The tab screen is reached only after the banners have loaded and userId and barcodeStr
        // have been saved.
        next(login, ProteiniTabActivity.class);
        assertTrue(user().getBannerStore().areBannersLoaded());
        assertEquals("10001", prefs().getString("userId", null));
        assertEquals("20000010001", prefs().getString("barcodeStr", null));
    }

    @Test
    public void loginChecksGiveTheirDialogs() {
        LoginActivity login = loginScreen("rs");
        View button = login.findViewById(R.id.loginButton);
        // The checks run in order: empty email, then email format, then empty password. Only
        // "wrong1" with a valid member reaches the server, which gives no_account_or_wrong_pass.
        typeLogin(login, "", "secret1");
        expectDialog(button, R.string.empty_email);
        typeLogin(login, "ana@store", "");
        expectDialog(button, R.string.invalid_email);
        typeLogin(login, MEMBER, "");
        expectDialog(button, R.string.empty_password);
        typeLogin(login, MEMBER, "wrong1");
        expectDialog(button, R.string.no_account_or_wrong_pass);
        // The progress overlay is hidden again once the wrong-password answer has arrived.
        assertEquals(View.GONE, progress(login));
        run(10500); // the login timeout was dropped with the answer
        // null means no dialog is open.
        assertNull(dialogText());
    }

    @Test
    public void registrationLogsTheNewMemberIn() {
        LoginActivity login = loginScreen("rs");
        run(1000);
        login.findViewById(R.id.signUpButton).performClick();
        run(100);
        assertTrue(shown(login) instanceof RegistrationFragment);
        // A fresh address per run, so the server doesn't answer duplicate_account as it does for
        // MEMBER below.
        String email = "reg" + System.nanoTime() + "@store.example";
        type(login, R.id.nameEditText, "Nina");
        type(login, R.id.surnameEditText, "Horvat");
        type(login, R.id.emailEditText, email);
        type(login.findViewById(R.id.passEditText), R.id.editText, "secret9");
        run(1000);
        login.findViewById(R.id.registerButton).performClick();
        next(login, ProteiniTabActivity.class);
        assertEquals(email, user().getEmail());
        assertEquals("Nina", user().getPersonalData().get("firstName"));
        // The saved userId is the user_id that came back in the new member's personal data.
        assertEquals(user().getPersonalData().get("user_id"), prefs().getString("userId", null));
        // Confirms that the account now exists on the server with the typed password.
        assertTrue(serverAccepts(email, "secret9"));
    }

    @Test
    public void registrationChecksGiveTheirDialogs() {
        LoginActivity login = loginScreen("rs");
        run(1000);
        login.findViewById(R.id.signUpButton).performClick();
        run(100);
        View button = login.findViewById(R.id.registerButton);
        View pass = login.findViewById(R.id.passEditText);
        // The fields are checked top-down: name, surname, email, email format, password, password
        // length. Each run fills only the field that the previous dialog named.
        expectDialog(button, R.string.empty_name);
        type(login, R.id.nameEditText, "Nina");
        expectDialog(button, R.string.empty_surname);
        type(login, R.id.surnameEditText, "Horvat");
        expectDialog(button, R.string.empty_email);
        type(login, R.id.emailEditText, "nina@");
        expectDialog(button, R.string.invalid_email);
        type(login, R.id.emailEditText, MEMBER);
        expectDialog(button, R.string.empty_password_polite);
        type(pass, R.id.editText, "abcd");
        // "abcd" has 4 characters and gets short_password; "abcde" has 5 and passes the length
        // check, so the server's answer for the existing MEMBER decides.
        expectDialog(button, R.string.short_password);
        type(pass, R.id.editText, "abcde");
        expectDialog(button, R.string.duplicate_account);
        assertEquals(View.GONE, progress(login));
        // After a failed check the form stays open and the overlay stays hidden.
        assertTrue(shown(login) instanceof RegistrationFragment);
    }

    @Test
    public void forgotPasswordSendsANewOne() {
        String email = "forgot" + System.nanoTime() + "@store.example";
        // Registers straight through the API; the listener ignores the answer because the poll
        // below checks the result.
        API.getInstance(user()).register(email, "oldpass1", "Iva", "Kos", user(), new API.ResponseListener() {
            @Override public void onResponse(JSONObject response) {}
            @Override public void onError(String error) {}
        });
        // Each poll is a login, so the loop ends only once the server accepts the new account.
        runUntil(() -> serverAccepts(email, "oldpass1"));

        // from the login screen, with the email typed there
        LoginActivity login = loginScreen("rs");
        run(1000);
        type(login, R.id.emailText, email);
        login.findViewById(R.id.forgotPassLayout).performClick();
        run(100);
        assertTrue(shown(login) instanceof ForgotPassFragmentWithBar);
        View form = shown(login).getView();
        // The email typed on the login screen is carried over into the form.
        assertEquals(email, ((TextView) form.findViewById(R.id.editText)).getText().toString());
        form.findViewById(R.id.changePassButton).performClick();
        runUntil(() -> form.findViewById(R.id.newPassSign).getVisibility() == View.VISIBLE);
        // After a reset the button is hidden and newPassSign is shown instead.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.changePassButton).getVisibility());
        // The old password stops working once a new one has been sent.
        assertFalse(serverAccepts(email, "oldpass1"));
        run(5000);
        // Five seconds after the reset the form closes by itself, leaving no fragment in rootView.
        assertNull(shown(login));

        // the member leaves by hand within the 5 s: the login screen stays
        run(1000);
        login.findViewById(R.id.forgotPassLayout).performClick();
        run(100);
        View again = shown(login).getView();
        again.findViewById(R.id.changePassButton).performClick();
        runUntil(() -> again.findViewById(R.id.newPassSign).getVisibility() == View.VISIBLE);
        // Leaves by hand within the 5 s.
        login.onBackPressed();
        run(5000);
        // The delayed close must not act on the login screen itself, so LoginActivity is still
        // running.
        assertFalse(login.isFinishing());

        // from Change password in More
        ProteiniTabActivity tabs = logIn("rs", MEMBER, PASSWORD);
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("moreTab");
        run(100);
        // In the More tab, passCell opens the change-password screen, and forgotPassTextView then
        // pushes ForgotPassFragment into the active tab's child container.
        tabs.findViewById(R.id.passCell).performClick();
        run(100);
        tabs.findViewById(R.id.forgotPassTextView).performClick();
        run(100);
        Fragment pushed = tabs.getmActiveBaseFragment().getChildFragmentManager().findFragmentById(R.id.container_layout);
        assertTrue(pushed instanceof ForgotPassFragment);
        // The field starts empty here, unlike the login-screen path, so the email is typed in.
        type(pushed.getView(), R.id.editText, email);
        pushed.getView().findViewById(R.id.changePassButton).performClick();
        runUntil(() -> pushed.getView().findViewById(R.id.newPassSign).getVisibility() == View.VISIBLE);
    }

    @Test
    public void forgotPasswordChecksGiveTheirDialogs() {
        LoginActivity login = loginScreen("rs");
        run(1000);
        login.findViewById(R.id.forgotPassLayout).performClick();
        run(100);
        View form = shown(login).getView();
        View button = form.findViewById(R.id.changePassButton);
        expectDialog(button, R.string.empty_email);
        type(form, R.id.editText, "nobody@");
        expectDialog(button, R.string.invalid_email);
        type(form, R.id.editText, "nobody" + System.nanoTime() + "@store.example");
        // An unknown address gives the same invalid_email text as a malformed one.
        expectDialog(button, R.string.invalid_email); // no account: the same text
        // After a failed check the button stays usable and no success sign appears.
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.newPassSign).getVisibility());
    }

    @Test
    public void googleSignInSendsTheAuthorizationRequest() throws Exception {
        // the device's browser, which AppAuth opens the request in
        ShadowPackageManager packages = shadowOf(user().getPackageManager());
        // Registers a package with an ACTION_VIEW BROWSABLE filter for http and https, so AppAuth
        // finds a browser to open the request in.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("01")};
        packages.installPackage(browser);
        ComponentName browserActivity = new ComponentName(browser.packageName, browser.packageName + ".Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addActivityIfNotPresent(browserActivity);
        packages.addIntentFilterForActivity(browserActivity, filter);

        LoginActivity login = loginScreen("rs");
        run(1000);
        login.findViewById(R.id.googleButton).performClick();
        // The overlay shows at once; the authorization activity is started 100 ms later.
        assertEquals(View.VISIBLE, progress(login));
        run(100);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AuthorizationManagementActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request is read back from the authRequest extra, so every field the app set on it
        // can be checked against the string resources.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        assertEquals(string(R.string.google_client_id), request.clientId);
        assertEquals(Uri.parse(string(R.string.google_auth_callback)), request.redirectUri);
        assertEquals(Uri.parse(string(R.string.google_auth_endpoint)), request.configuration.authorizationEndpoint);
        assertEquals(Uri.parse(string(R.string.google_token_endpoint)), request.configuration.tokenEndpoint);
        assertEquals("code", request.responseType);
        assertEquals("email", request.scope);

        // AppAuth opens the browser; the member comes back without signing in
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        Intent opened = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(browser.packageName, opened.getPackage());
        // With the query cleared, only the endpoint is left; this shows the browser was opened on
        // the authorization endpoint with the request in the query.
        assertEquals(string(R.string.google_auth_endpoint), opened.getData().buildUpon().clearQuery().build().toString());
        // A pause and resume with no response counts as the member coming back without signing in:
        // the activity finishes and its result goes back to the login screen.
        auth.pause().resume();
        assertTrue(auth.get().isFinishing());
        shadowOf(login).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
        assertEquals(View.GONE, progress(login));

        // the member signs in: the browser hands the code back, and the token exchange with Google
        // can't be made here
        run(1000);
        login.findViewById(R.id.googleButton).performClick();
        run(100);
        started = shadowOf(login).getNextStartedActivityForResult();
        request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        auth = Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
        // A redirect carrying a code and the request's own state is accepted as a successful
        // authorization, hence RESULT_OK.
        auth.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(login,
                request.redirectUri.buildUpon().appendQueryParameter("code", "c0de")
                        .appendQueryParameter("state", request.state).build())).pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
        shadowOf(login).receiveResult(started.intent, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
        // The later failure ends in the error_text dialog, with the overlay hidden.
        runUntil(() -> string(R.string.error_text).equals(dialogText()));
        assertEquals(View.GONE, progress(login));
    }

    @Test
    public void facebookSignInNotCompletedHidesTheProgress() {
        LoginActivity login = loginScreen("rs");
        run(1000);
        login.findViewById(R.id.fbButton).performClick();
        assertEquals(View.VISIBLE, progress(login));
        run(100);
        // 100 ms after the click the overlay is gone again, with no dialog and no started
        // activity.
        assertEquals(View.GONE, progress(login));
        assertNull(dialogText());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void gdprConsentOnTheLoginScreen() {
        // accept
        LoginActivity login = loginScreen("en");
        run(1000);
        // On a first launch in "en" the consent screen is pushed over the login screen.
        assertTrue(shown(login) instanceof ConsentFragment);
        login.findViewById(R.id.confirmButton).performClick();
        run(100);
        // Confirming stores consentShown and turns support on, then closes the consent screen.
        assertTrue(prefs().getBoolean("consentShown", false));
        assertTrue(Utils.isSupport(login));
        assertNull(shown(login));

        // the GDPR link
        login.findViewById(R.id.gdprLayout).performClick();
        Intent link = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link is gdpr_link followed by a query; email and device_id are the same parameters
        // that API.createUrlWithParameters appends.
        assertTrue(link.getDataString().startsWith(string(R.string.gdpr_link) + "?"));
        assertNotNull(link.getData().getQueryParameter("email"));
        assertNotNull(link.getData().getQueryParameter("device_id"));

        // settings with the support switch
        prefs().edit().remove("consentShown").remove("support").commit();
        login = loginScreen("sl");
        run(1000);
        login.findViewById(R.id.settingsLayout).performClick();
        run(100);
        assertTrue(shown(login) instanceof ConsentSettingsFragment);
        Switch support = login.findViewById(R.id.supportSwitch);
        // With support removed the switch starts off; one click turns it on, and saving stores
        // that choice with consentShown.
        assertFalse(support.isChecked());
        support.performClick();
        login.findViewById(R.id.saveButton).performClick();
        run(100);
        assertTrue(prefs().getBoolean("consentShown", false));
        assertTrue(Utils.isSupport(login));
        assertNull(shown(login));
    }

    // The login screen that the system recreates (rotation, process restore) with its
    // consent shown starts the app again, without a crash
    @Test
    public void recreatedConsentStartsTheAppAgain() {
        // The language is stored first, and the consent screen then shows on launch.
        prefs().edit().putString("language", "sl").commit();
        ActivityController<LoginActivity> controller = started(launch(), LoginActivity.class);
        run(1000);
        assertTrue(shown(controller.get()) instanceof ConsentFragment);
        // Recreating the activity while the consent screen is showing leads to StartActivity.
        controller.recreate();
        next(controller.get(), StartActivity.class);
    }
}
