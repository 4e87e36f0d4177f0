/*
 * Tests the online start at StartActivity against the store server: the first launch with language
 * choice, the update offer, a remembered or unknown member, and going back from the login's flag.
 * Two tests use serveInstead to swap single server answers, one to stall the version check and one
 * to shape the banner list and its images.
 */
package com.jalrato.app;

import static com.jalrato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrato.app.banner.BannerStore;
import com.jalrato.app.login.LoginActivity;
import com.jalrato.storeserver.StoreServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start at StartActivity (online path). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        startServer();
    }

    @Test
    public void firstLaunchChoosesLanguageThenGoesToLogin() {
        // On a first launch no language is stored yet. Choosing England sets both the preference
        // and the default Locale, shows the logo and starts loading banners, then opens
        // LoginActivity.
        StartActivity start = launch();
        run(1000);
        start.findViewById(R.id.englandLayout).performClick();
        assertEquals("en", prefs().getString("language", null));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals(View.VISIBLE, start.findViewById(R.id.logoLayout).getVisibility());
        // Either state is accepted, because the load may already have finished by this point.
        assertTrue(user().getBannerStore().isLoadingBanners() || user().getBannerStore().areBannersLoaded());
        next(start, LoginActivity.class);
        runUntil(() -> user().getBannerStore().areBannersLoaded());
        assertEquals(2, user().getBannerStore().getBanners().size());
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // A latest version of "9.9.9" triggers the update dialog. The finally block puts back
        // "1.0.0" so the other tests are not offered the update.
        StoreServer.setLatestVersion("9.9.9");
        try {
            prefs().edit().putString("language", "rs").commit();
            StartActivity start = launch();
            runUntil(() -> string(R.string.update_new_version).equals(dialogText()));
            clickDialog(true);
            Intent market = shadowOf(start).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.jalrato.app", market.getDataString());
            // Accepting opens the store page and closes the dialog.
            assertFalse(dialog().isShowing());

            StartActivity again = launch();
            runUntil(() -> string(R.string.update_new_version).equals(dialogText()));
            // Declining the update lets the start go on to LoginActivity.
            clickDialog(false);
            next(again, LoginActivity.class);
        } finally {
            StoreServer.setLatestVersion("1.0.0");
        }
    }

    @Test
    public void rememberedMemberOpensTheTabsOthersTheLogin() {
        prefs().edit().putString("language", "rs").putString("userId", "10002")
                .putBoolean("push_noti_asked", true).commit();
        next(launch(), ProteiniTabActivity.class);
        assertEquals("marko@store.example", user().getEmail());

        // A userId the server does not know sends the start to LoginActivity, not to the tabs.
        prefs().edit().putString("userId", "99999").commit();
        next(launch(), LoginActivity.class);
    }

    @Test
    public void flagGoesBackToTheLanguageChooser() {
        LoginActivity login = loginScreen("rs");
        // The flag finishes the login and opens StartActivity with "fromLogin" set. That extra
        // makes the back button visible, and choosing Italian returns to LoginActivity.
        login.findViewById(R.id.languageFrameLayout).performClick();
        assertTrue(login.isFinishing());
        StartActivity chooser = next(login, StartActivity.class);
        assertTrue(chooser.getIntent().getBooleanExtra("fromLogin", false));
        run(1000);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.backFrameLayout).getVisibility());
        chooser.findViewById(R.id.italyLayout).performClick();
        assertEquals("it", prefs().getString("language", null));
        next(chooser, LoginActivity.class);
    }

    // A version answer that does not come holds the start no longer than the check's wait
    @Test
    public void stalledVersionCheckGoesOnToTheLogin() throws Exception {
        prefs().edit().putString("language", "rs").commit();
        // The replaced version answer sleeps 8 s. The start must still reach LoginActivity within
        // 5 s, so it cannot be waiting for that answer.
        Map<String, Supplier<byte[]>> answers = new HashMap<>();
        answers.put("version", () -> {
            sleep(8000);
            return "9.9.9".getBytes();
        });
        serveInstead(answers, () -> {
            long began = System.currentTimeMillis();
            next(launch(), LoginActivity.class);
            assertTrue(System.currentTimeMillis() - began < 5000);
        });
    }

    // The banner load reports once every image has answered, whatever their order, also for
    // no banners or a broken image
    @Test
    public void bannerLoadReportsOnceEveryImageAnswered() throws Exception {
        // A real PNG from the stub server's data is served for both image names.
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/banner1.png"));
        Map<String, Supplier<byte[]>> answers = new HashMap<>();
        answers.put("slow.png", () -> {
            sleep(1000);
            return png;
        });
        answers.put("fast.png", () -> png);
        BannerStore store = user().getBannerStore();
        // A null value means no report has come yet; each case resets it to null before loading.
        Boolean[] loaded = new Boolean[1];
        boolean[] allImages = new boolean[1];
        store.setListener(areLoaded -> {
            loaded[0] = areLoaded;
            allImages[0] = store.getBanners().stream().allMatch(banner -> banner.getmImage() != null);
        });
        serveInstead(answers, () -> {
            // Each case is a space-separated list of image names and the expected result. For
            // "fast.png missing.png" the result is false, because missing.png has no replaced
            // answer. For "" the split yields one empty string, which the isEmpty check skips, so
            // the answer is an empty array and the result is true.
            Object[][] cases = {{"slow.png fast.png", true}, {"", true}, {"fast.png missing.png", false}};
            for (Object[] c : cases) {
                StringBuilder banners = new StringBuilder();
                for (String image : ((String) c[0]).split(" ")) {
                    if (!image.isEmpty()) {
                        banners.append(banners.length() == 0 ? "" : ",").append("{\"idbanner_app\": 1, \"banner_img\": \"")
                                .append(string(R.string.api_url)).append(image).append("\", \"banner_url\": \"https://a.example/\"}");
                    }
                }
                // The answer is replaced for each case. The served JSON holds one banner object
                // per image name, all pointing at the api_url.
                answers.put("banners", () -> ("{\"res\": [" + banners + "]}").getBytes());
                loaded[0] = null;
                store.loadBanners(user());
                runUntil(() -> loaded[0] != null);
                assertEquals(c[0].toString(), c[1], loaded[0]);
                assertEquals(c[1], allImages[0]);
                assertFalse(store.isLoadingBanners());
                // After the report the store must no longer be loading, and its loaded flag must
                // match the reported value.
                assertEquals(c[1], store.areBannersLoaded());
            }
        });
    }
}
