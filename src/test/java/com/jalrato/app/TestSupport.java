package com.jalrato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.jalrato.app.login.LoginActivity;
import com.jalrato.storeserver.StoreServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the store server replacement, running the main looper while the app works
 * (the clock moves with it, so the app's delays and 1 s double-tap guards pass), and the app's own
 * way from one activity to the next.
 */
public final class TestSupport {

    public static final String MEMBER = "ana@store.example";
    public static final String PASSWORD = "secret1";

    private TestSupport() {}

    public static void startServer() {
        StoreServer.start();
    }

    /**
     * While body runs, a server of the test's own answers the app in place of the store server:
     * each path gets what its supplier gives (which may first wait), any other path 404.
     */
    public static void serveInstead(Map<String, Supplier<byte[]>> answers, Runnable body) throws IOException {
        StoreServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", StoreServer.PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Supplier<byte[]> answer = answers.get(exchange.getRequestURI().getPath().substring(1));
            byte[] bytes = answer == null ? new byte[0] : answer.get();
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            body.run();
        } finally {
            server.stop(0);
            StoreServer.start();
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    public static User user() {
        return (User) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper for about ms milliseconds of app time, letting background work land. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start another one, and starts that one as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return started(from, expected).get();
    }

    /** As next, with the started activity's controller, to take it on through its lifecycle. */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /** The app's start: StartActivity, as the launcher starts it. */
    public static StartActivity launch() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** From the start with a chosen language to the login screen. */
    public static LoginActivity loginScreen(String language) {
        prefs().edit().putString("language", language).commit();
        return next(launch(), LoginActivity.class);
    }

    /** Logs in through the login screen and opens the tabs, the way a member does. */
    public static ProteiniTabActivity logIn(String language, String email, String password) {
        prefs().edit().putBoolean("push_noti_asked", true).commit();
        LoginActivity login = loginScreen(language);
        run(1000);
        ((TextView) login.findViewById(R.id.emailText)).setText(email);
        ((TextView) login.findViewById(R.id.passTextField).findViewById(R.id.editText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        ProteiniTabActivity tabs = next(login, ProteiniTabActivity.class);
        run(1000);
        return tabs;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogText() {
        Dialog dialog = dialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString();
    }

    public static void clickDialog(boolean positive) {
        View button = dialog().findViewById(positive ? R.id.dialogPositiveButton : R.id.dialogNegativeButton);
        button.performClick();
        run(100);
    }

    public static String string(int id, Object... args) {
        return user().getString(id, args);
    }
}
