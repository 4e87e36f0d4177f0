package com.jalrato.app;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the store's server (the string resource api_url) for the latest published version of the
 * app. The result is its text, or null when it can't be had within 1500 ms, the wait that
 * Utils.isInternetAvailable allows too: StartActivity waits for it on the main thread.
 */
public class VersionChecker extends AsyncTask<Void, Void, String> {

    private static final String TAG = VersionChecker.class.getName();

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The caller hands over no context, so the address is read through the running
            // Application.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Request request = new Request.Builder().url(app.getString(R.string.api_url) + "version").build();
            try (Response response = new OkHttpClient.Builder().callTimeout(1500, TimeUnit.MILLISECONDS).build().newCall(request).execute()) {
                return response.isSuccessful() ? response.body().string().trim() : null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Version check failed: " + e);
            return null;
        }
    }
}
