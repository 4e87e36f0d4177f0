/*
 * Turns each store server endpoint into one method. Each public request method names a server path
 * and passes its form fields as name/value pairs to post. post adds the stored language, sends the
 * form in the background through OkHttp and hands the result back on the main thread. All calls
 * share one lazily built instance and its single OkHttpClient. Answers arrive as a JSONObject
 * through ResponseListener, except getTermsText, whose answer is read as a JSONArray.
 * createUrlWithParameters sends nothing and only builds a link.
 */
package com.jalrato.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the store's server, whose address is the string resource api_url. Every call is a form
 * POST that carries the stored language; the answer is parsed and handed to the listener on the
 * main thread. A failed call, a non-2xx answer or one that doesn't parse goes to onError.
 */
public class API {

    /**
     * Built on the first getInstance and then kept for the life of the process; nothing resets it.
     */
    private static API mInstance;
    private final OkHttpClient mClient = new OkHttpClient();

    /**
     * synchronized so that two threads calling first at the same moment cannot build two
     * instances; every later call returns the same object.
     */
    public static synchronized API getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new API();
        }
        return mInstance;
    }

    private API() {}

    public void loginWithEmailAndPassword(String email, String password, Context context, ResponseListener listener) {
        post(context, "login", listener, null, "email", email, "password", password);
    }

    public void loginWithUserId(String userId, Context context, ResponseListener listener) {
        post(context, "login_id", listener, null, "user_id", userId);
    }

    public void getUserDataByEmail(String email, Context context, ResponseListener listener) {
        post(context, "member", listener, null, "email", email);
    }

    public void register(String email, String password, String name, String surname, Context context, ResponseListener listener) {
        post(context, "register", listener, null, "email", email, "password", password, "name", name, "surname", surname);
    }

    public void resetPassword(String email, Context context, ResponseListener listener) {
        post(context, "reset_password", listener, null, "email", email);
    }

    public void changePassword(String email, String oldPassword, String newPassword, Context context, ResponseListener listener) {
        post(context, "change_password", listener, null, "email", email, "old_password", oldPassword, "new_password", newPassword);
    }

    public void getNewsLetterInfo(Context context, User user, ResponseListener listener) {
        post(context, "newsletter_status", listener, null, "user_id", user.getCurrentUserId());
    }

    public void signUpForNewsLetter(boolean subscribe, User user, Context context, ResponseListener listener) {
        // The flag travels as form text: true is sent as "1", false as "0".
        post(context, "newsletter", listener, null, "user_id", user.getCurrentUserId(), "subscribe", subscribe ? "1" : "0");
    }

    public void getBanner(Context context, ResponseListener listener) {
        post(context, "banners", listener, null);
    }

    public void getSpecialOffers(Context context, User user, ResponseListener listener) {
        post(context, "offers", listener, null, "user_id", user.getCurrentUserId());
    }

    public void getShops(String type, Context context, ResponseListener listener) {
        post(context, "shops", listener, null, "type", type);
    }

    public void getNearestShops(Double latitude, Double longitude, String type, String count, Context context, ResponseListener listener) {
        post(context, "nearest_shops", listener, null, "lat", String.valueOf(latitude), "lng", String.valueOf(longitude), "type", type, "count", count);
    }

    public void getTermsText(Context context, ResponseArrayListener listener) {
        // Passes no ResponseListener, so post parses the body as a JSONArray and answers only
        // through this listener.
        post(context, "terms", null, listener);
    }

    public void activeDevice(String email, String deviceId, Context context, ResponseListener listener) {
        post(context, "device_active", listener, null, "email", email, "device_id", deviceId);
    }

    public void deactiveDevice(String deviceId, Context context, ResponseListener listener) {
        post(context, "device_inactive", listener, null, "device_id", deviceId);
    }

    /**
     * Appends email and device_id, encoded by Uri.Builder, to whatever query the url already has.
     * For example, a url ending in /gdpr becomes /gdpr?email=…&device_id=….
     */
    public Uri createUrlWithParameters(String url, String email, String deviceId) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("email", email)
                .appendQueryParameter("device_id", deviceId)
                .build();
    }

    /**
     * Posts the name/value pairs (plus the language) to path under api_url. The answer goes to
     * arrayListener as a JSONArray when that is given, else to listener as a JSONObject.
     */
    private void post(Context context, String path, final ResponseListener listener,
                      final ResponseArrayListener arrayListener, String... params) {
        // The language is read from the MyPreferences file and falls back to "sl" when none is
        // stored. It goes out with every request, even those that pass no params, such as
        // getBanner.
        FormBody.Builder form = new FormBody.Builder()
                .add("language", context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("language", "sl"));
        // params must alternate name, value, name, value, because the loop steps by two and reads
        // params[i + 1]. For register, i = 0, 2, 4, 6 picks email, password, name, surname.
        for (int i = 0; i < params.length; i += 2) {
            // a missing value (e.g. no ANDROID_ID) is sent empty
            form.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        // The path is appended to api_url as it is, so api_url must already end where a path can
        // follow directly.
        Request request = new Request.Builder()
                .url(context.getString(R.string.api_url) + path)
                .post(form.build())
                .build();

        // enqueue returns at once and runs the call on OkHttp's threads; the callbacks below run
        // there, not on the main thread.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null message into the text "null", so error is never null
                // here and deliver always takes the onError branch.
                deliver(null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status is checked so that a failing answer's
                    // text ends up in the message, for example "HTTP 500: …".
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        deliver(null, "HTTP " + response.code() + ": " + body);
                    } else {
                        // The expected JSON kind follows the listener kind. A body of the other
                        // kind throws JSONException and so reaches onError.
                        deliver(arrayListener != null ? new JSONArray(body) : new JSONObject(body), null);
                    }
                } catch (IOException | JSONException e) {
                    deliver(null, String.valueOf(e.getMessage()));
                } finally {
                    response.close();
                }
            }

            private void deliver(final Object json, final String error) {
                // Posting to the main looper lets listeners update views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // This is the same arrayListener test as in the parsing step, so each cast
                        // matches the object built there.
                        if (arrayListener != null) {
                            if (error == null) arrayListener.onResponse((JSONArray) json);
                            else arrayListener.onError(error);
                        } else {
                            if (error == null) listener.onResponse((JSONObject) json);
                            else listener.onError(error);
                        }
                    }
                });
            }
        });
    }

    public interface ResponseListener {
        void onResponse(JSONObject response);

        void onError(String message);
    }

    public interface ResponseArrayListener {
        void onResponse(JSONArray response);

        void onError(String message);
    }
}
