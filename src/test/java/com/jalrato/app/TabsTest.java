/*
 * Robolectric tests that drive the main tab screen against the local store server and check what
 * each tab shows, where its taps lead, the push and consent prompts, and how the app's User parses
 * member data. Each test reaches the tabs in one of two ways: by typing into the login screen
 * through TestSupport.logIn, or by seeding preferences for a remembered member with remembered and
 * then launching StartActivity. The tests share the application's User, its shared preferences and
 * the Firebase singletons, so several tests first set the state they later assert on. App time
 * moves only through TestSupport.run and runUntil, which idle the main looper so background
 * answers and delayed UI work land before the assertions.
 */
package com.jalrato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrato.app.banner.Banner;
import com.jalrato.app.login.LoginActivity;
import com.jalrato.app.login.LoginHelper;
import com.jalrato.app.service.PushNotificationService;
import com.jalrato.app.terms.Terms;
import com.jalrato.storeserver.StoreServer;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen's tabs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Starts the store server once for the class; the counts, names, prices and barcodes asserted
     * below come from its answers.
     */
    @BeforeClass public static void server() { TestSupport.startServer(); }

    /** Banners shown, a tap opens the banner's link, "to store" opens the store by language. */
    @Test public void homeBannersAndStoreLink() {
        // logIn sets push_noti_asked before logging in, so no push prompt covers the tabs here.
        ProteiniTabActivity tabs = TestSupport.logIn("mn", TestSupport.MEMBER, TestSupport.PASSWORD);
        ViewGroup images = tabs.findViewById(R.id.imagesLayout);
        List<Banner> banners = TestSupport.user().getBannerStore().getBanners();
        // Two banner views: child 1 is the second banner, which is why it is compared with
        // banners.get(1) below.
        assertEquals(2, images.getChildCount());
        assertNotNull(((BitmapDrawable) ((ImageView) images.getChildAt(1)).getDrawable()).getBitmap());

        images.getChildAt(1).performClick();
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.store.example/sl/novosti", banners.get(1).getBannerUrl());
        // The banner's link gets the member's email appended as a query parameter, URL-encoded, so
        // the "@" becomes "%40".
        assertTrue(view.getDataString().startsWith(banners.get(1).getBannerUrl() + "?email=ana%40store.example"));

        // Lets the one-second double-tap guard started by the banner tap pass; without it the
        // store button's click would be ignored.
        TestSupport.run(1000);
        tabs.findViewById(R.id.toStoreButton).performClick();
        // The store link follows the language, not the banner: for "mn" it opens the "/me/" path,
        // while the banner above pointed to "/sl/".
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().startsWith("https://www.store.example/me/?"));
    }

    /** The card tab shows the barcode of the member the server logged in. */
    @Test public void cardShowsBarcode() {
        // Logs in as a different member, so the barcode shown must come from this login's answer
        // and not from MEMBER's data.
        ProteiniTabActivity tabs = TestSupport.logIn("rs", "marko@store.example", "secret2");
        tab(tabs, 1);
        assertNotNull(((BitmapDrawable) ((ImageView) tabs.findViewById(R.id.barcodeImageView)).getDrawable()).getBitmap());
        // The number under the image must match the logged-in member, not the one the other tests
        // use.
        assertEquals("20000010002", text(tabs, R.id.barcodeTextView));
    }

    /** The featured tab lists the member's offers; a tap opens the offer's link. */
    @Test public void featuredListsOffers() {
        ProteiniTabActivity tabs = TestSupport.logIn("rs", TestSupport.MEMBER, TestSupport.PASSWORD);
        tab(tabs, 2);
        ViewGroup offers = tabs.findViewById(R.id.offersLayout);
        // Three offers, so child 2 is the last one in the list.
        assertEquals(3, offers.getChildCount());
        View creatine = offers.getChildAt(2);
        assertEquals("Creatine 500 g", text(creatine, R.id.offerName));
        assertEquals("19.90 €", text(creatine, R.id.offerPrice));
        // The list price and the discounted price go to separate views, each with two decimals and
        // a euro sign.
        assertEquals("15.90 €", text(creatine, R.id.offerDiscountedPrice));

        creatine.performClick();
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://www.store.example/sl/creatine-500g?email="));
    }

    /** The push prompt on the first main screen; allow subscribes, deny drops every topic. */
    @Test public void pushPrompt() {
        // Starts from an empty topic set, so the set compared after "allow" holds only what that
        // tap added.
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
        // loginScreen is used instead of logIn, because logIn would set push_noti_asked and
        // suppress the prompt this test needs.
        LoginActivity login = TestSupport.loginScreen("ba");
        TestSupport.run(1000);
        ((TextView) login.findViewById(R.id.emailText)).setText(TestSupport.MEMBER);
        ((TextView) login.findViewById(R.id.passTextField).findViewById(R.id.editText)).setText(TestSupport.PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        TestSupport.next(login, ProteiniTabActivity.class);
        assertEquals(TestSupport.string(R.string.push_notification), TestSupport.dialogText());
        TestSupport.clickDialog(true);
        // "Allow" subscribes to exactly one topic, "news-" followed by the language code: "ba"
        // gives "news-ba".
        assertEquals(Collections.singleton("news-ba"), FirebaseMessaging.getInstance().getSubscribedTopics());
        assertTrue(TestSupport.prefs().getBoolean("enable_push_noti", false));
        assertTrue(TestSupport.prefs().getBoolean("push_noti_asked", false));

        // asked again (e.g. on a new install), the remembered member denies
        FirebaseMessaging.getInstance().subscribeToTopic("news-sl");
        // Clearing the flag makes the prompt come back; the member is still remembered from the
        // login above, so launching goes straight to the tabs.
        TestSupport.prefs().edit().putBoolean("push_noti_asked", false).commit();
        TestSupport.next(TestSupport.launch(), ProteiniTabActivity.class);
        assertEquals(TestSupport.string(R.string.push_notification), TestSupport.dialogText());
        TestSupport.clickDialog(false);
        // After "deny" both news-ba and news-sl are gone.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
        // The default of true means the assertion only passes if the app really stored false.
        assertFalse(TestSupport.prefs().getBoolean("enable_push_noti", true));
        assertTrue(TestSupport.prefs().getBoolean("push_noti_asked", false));
    }

    /** Active on resume, inactive on destroy (as the server holds it); data loaded on resume. */
    @Test public void deviceActiveAndDataOnResume() {
        // A fresh id per run, so the server's active state for this device cannot be left over
        // from another test.
        String device = "device-" + System.nanoTime();
        // The app reports the device by Settings.Secure.ANDROID_ID, so the server's record can
        // then be looked up under this value.
        Settings.Secure.putString(TestSupport.user().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        remembered("sl", true);
        // started returns the controller rather than the activity, so the test can later take the
        // tabs through pause, stop and destroy itself.
        ActivityController<ProteiniTabActivity> tabs = TestSupport.started(TestSupport.launch(), ProteiniTabActivity.class);
        // deviceActive answers null while the server has no record; Boolean.TRUE.equals treats
        // that as "not yet" instead of failing on unboxing.
        TestSupport.runUntil(() -> Boolean.TRUE.equals(StoreServer.deviceActive(device)));
        TestSupport.runUntil(() -> TestSupport.user().getOffers().size() == 3);
        TestSupport.runUntil(() -> TestSupport.user().getProfilePicture() != null);
        // Checked without waiting, because by the time the picture has arrived the barcode image
        // is already set.
        assertNotNull(TestSupport.user().getBarcodeImage());
        // the terms come in their own answer, beside the offers and the picture
        TestSupport.runUntil(() -> "1. Splošno".equals(Terms.getInstance().getTextArray().optJSONObject(0).optString("title")));

        // Follows Android's own order; destroy is the step after which the server should see the
        // device as inactive.
        tabs.pause().stop().destroy();
        // Requires an explicit false, not a missing record.
        TestSupport.runUntil(() -> Boolean.FALSE.equals(StoreServer.deviceActive(device)));
    }

    /** A push becomes a notification on channel "101" that opens the tabs. */
    @Test public void pushMessageNotification() {
        // The message below is sent on topic "news-ba", the topic a "ba" member subscribes to (see
        // pushPrompt).
        TestSupport.logIn("ba", TestSupport.MEMBER, TestSupport.PASSWORD);
        // create() only, with no start command; onMessageReceived is then called directly.
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
        // The title "Akcija" and body "Popust 20 %" come with an empty data map.
        service.onMessageReceived(new RemoteMessage("news-ba", Collections.emptyMap(), "Akcija", "Popust 20 %"));

        NotificationManager manager = (NotificationManager) TestSupport.user().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service must create channel "101" itself before it posts the notification.
        assertNotNull(manager.getNotificationChannel("101"));
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("101", notification.getChannelId());
        assertEquals("Akcija", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent's saved Intent is what a tap on the notification would start; its
        // target must be the tabs activity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProteiniTabActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** Consent pushed on Home; crash reporting follows the support consent. */
    @Test public void consentOnHomeAndCrashReporting() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Forces collection on first, so the false read after launch proves the app turned it off.
        crashlytics.setCrashlyticsCollectionEnabled(true);
        // "sl" is a GDPR language and consent has not been given, so Home must show the consent
        // screen.
        remembered("sl", false);
        ProteiniTabActivity tabs = TestSupport.next(TestSupport.launch(), ProteiniTabActivity.class);
        // Half a second for Home to push the consent fragment into its child container.
        TestSupport.run(500);
        assertFalse(crashlytics.isCrashlyticsCollectionEnabled());
        assertTrue(tabs.getmActiveBaseFragment() instanceof HomeFragment);
        assertTrue(tabs.getmActiveBaseFragment().getChildFragmentManager()
                .findFragmentById(R.id.container_layout) instanceof ConsentFragment);
        // While consent is on screen, the parent of iconView is hidden.
        assertEquals(View.GONE, ((View) tabs.findViewById(R.id.iconView).getParent()).getVisibility());

        // Waits out the one-second double-tap guard so the confirm click is accepted.
        TestSupport.run(1000);
        tabs.findViewById(R.id.confirmButton).performClick();
        TestSupport.run(500);
        // Confirming consent turns crash reporting on, records consent, and pops the consent
        // fragment, leaving the container empty.
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
        assertTrue(Utils.isConsentChecked(tabs));
        assertNull(tabs.getmActiveBaseFragment().getChildFragmentManager().findFragmentById(R.id.container_layout));

        // not a GDPR language: on, without consent
        remembered("rs", false);
        TestSupport.next(TestSupport.launch(), ProteiniTabActivity.class);
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
    }

    /**
     * BannerStore's completion: login opens the tabs at once when the banners are loaded, else when
     * the last banner's image has loaded.
     */
    @Test public void loginWaitsForBanners() {
        // A one-element array, so the anonymous listener can hand the login answer back to the
        // test.
        JSONObject[] member = new JSONObject[1];
        // Logs in through the API directly, with no screens, only to obtain the member JSON that
        // LoginHelper.login expects.
        API.getInstance(TestSupport.user()).loginWithEmailAndPassword(TestSupport.MEMBER, TestSupport.PASSWORD,
                TestSupport.user(), new API.ResponseListener() {
                    @Override public void onResponse(JSONObject response) { member[0] = response; }
                    // Errors are ignored here; the runUntil below then fails after its 10 s limit.
                    @Override public void onError(String message) { }
                });
        TestSupport.runUntil(() -> member[0] != null);

        // the language chooser has not loaded banners
        StartActivity start = TestSupport.launch();
        // The language chooser runs briefly and must not start loading banners.
        TestSupport.run(300);
        assertFalse(TestSupport.user().getBannerStore().areBannersLoaded());
        LoginHelper.login(member[0], start);
        // With the banners not loaded, login starts nothing at once; it waits for the banner
        // images.
        assertNull(shadowOf(start).getNextStartedActivity());
        // Read after login, which is what started the banner load.
        List<Banner> banners = TestSupport.user().getBannerStore().getBanners();
        // Uses peek so the intent stays queued for the getNextStartedActivity call below.
        TestSupport.runUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        // By the time the tabs start, the last banner's image has arrived, which is the completion
        // login waits for.
        assertNotNull(banners.get(banners.size() - 1).getmImage());
        assertTrue(TestSupport.user().getBannerStore().areBannersLoaded());
        assertEquals(ProteiniTabActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // loaded now: at once
        LoginHelper.login(member[0], start);
        // The banners are loaded now, so the tabs start during the call itself, with no looper run
        // between.
        assertEquals(ProteiniTabActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** User.setPersonalData: the birthday's form, and JSON null or "null" fields. */
    @Test public void personalDataBirthdayAndNulls() throws Exception {
        User user = TestSupport.user();
        // Mixes JSON null, the string "null", a missing key (city) and real values, to show how
        // each lands in the personal data map.
        JSONObject member = new JSONObject("{IDstranke: '7', clanski_status: null, clanski_status_naziv: 'null', spol: null,"
                + " barcode: '27', ime: 'Eva', priimek: 'Kos', naslov: 'null', telefon: null, email: 'eva@store.example',"
                + " tocke_zvestobe: '0', user_image: '', naziv: null, country: 'Slovenija', datum_rojstva: '1990-05-23 00:00:00'}");
        user.setPersonalData(member);
        // "1990-05-23 00:00:00" becomes "23.05.1990": the time part is dropped and the date is
        // reordered as day.month.year.
        assertEquals("23.05.1990", user.getPersonalData().get("birthday"));
        // A null clanski_status becomes "0".
        assertEquals("0", user.getPersonalData().get("memberType"));
        // The string "null" is treated like JSON null, giving "".
        assertEquals("", user.getPersonalData().get("memberName"));
        assertEquals("", user.getPersonalData().get("street"));
        assertEquals("", user.getPersonalData().get("phone"));
        // city is absent from the input and still comes out as "".
        assertEquals("", user.getPersonalData().get("city"));
        assertEquals("Slovenija", user.getPersonalData().get("country"));

        // put returns the same object, so member is changed in place; a date without a time,
        // "1985-11-02", gives "02.11.1985".
        user.setPersonalData(member.put("datum_rojstva", "1985-11-02").put("clanski_status", "2"));
        assertEquals("02.11.1985", user.getPersonalData().get("birthday"));
        assertEquals("2", user.getPersonalData().get("memberType"));
        // JSONObject.NULL as the birthday gives "" rather than a date.
        user.setPersonalData(member.put("datum_rojstva", JSONObject.NULL));
        assertEquals("", user.getPersonalData().get("birthday"));
    }

    /** Terms' clean-up: entities, line breaks and the spaces they leave, as the terms screen shows them. */
    @Test public void termsCleanUp() throws Exception {
        ProteiniTabActivity tabs = TestSupport.logIn("rs", TestSupport.MEMBER, TestSupport.PASSWORD);
        // Waits for the server's two terms before appending a third, or the append could come
        // before the load replaces the array.
        TestSupport.runUntil(() -> Terms.getInstance().getTextArray().length() == 2);
        // Appends to the live array that the terms screen reads, with HTML entities, CRLFs and a
        // line separator to clean up.
        Terms.getInstance().getTextArray().put(new JSONObject().put("title", "3. Ostalo").put("content",
                "&Scaron;ola&nbsp;in&nbsp;&nbsp;&nbsp;&nbsp;vrt\r\nCaff&egrave; &Egrave; &agrave;\u2028 &rsquo;"
                + "\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\nKonec"));
        // Tab 4 holds the cell that opens the terms.
        tab(tabs, 4);
        TestSupport.run(1000);
        tabs.findViewById(R.id.tcCell).performClick();
        TestSupport.run(1000);
        ViewGroup text = tabs.findViewById(R.id.textLayout);
        // Each term gives two views, a title and a content, so three terms give six; children 4
        // and 5 are the appended term.
        assertEquals(6, text.getChildCount());
        assertEquals("3. Ostalo", ((TextView) text.getChildAt(4)).getText().toString());
        // Traced: &Scaron; gives Š and &egrave; gives è; four &nbsp; in a row end as two spaces;
        // the single CRLF after "vrt" becomes one space; the line separator and the eight CRLFs
        // before "Konec" leave nothing.
        assertEquals("Šola in  vrt Caffè È à ’Konec", ((TextView) text.getChildAt(5)).getText().toString());
    }

    /** A remembered member (the app logs in by id at start): the language, whether consent was given, no support. */
    private static void remembered(String language, boolean consent) {
        // A stored userId makes StartActivity log the member in by id. push_noti_asked true keeps
        // the push prompt away, and consentShown decides whether the consent screen appears.
        TestSupport.prefs().edit().putString("language", language).putString("userId", "10001")
                .putBoolean("push_noti_asked", true).putBoolean("consentShown", consent).putBoolean("support", false).commit();
    }

    /** The tab bar's tap (Robolectric's TabHost keeps the indicators outside the TabWidget). */
    private static void tab(ProteiniTabActivity tabs, int index) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // Gives the chosen tab's fragment time to attach before the test looks up its views.
        TestSupport.run(300);
    }

    /**
     * Accepts either an Activity or a View, because both have findViewById but share no common
     * type to declare the parameter with.
     */
    private static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
