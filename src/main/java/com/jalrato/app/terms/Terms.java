/*
 * Caches the terms text in one shared instance: loadTerms fetches it asynchronously and replaces
 * the array that getTextArray returns, so any reader before a successful response sees an empty
 * array.
 */
package com.jalrato.app.terms;

import android.content.Context;
import android.util.Log;

import com.jalrato.app.API;

import org.json.JSONArray;

public class Terms {

    private final static String TAG = Terms.class.getName();

    private static Terms mTerms = null;
    private JSONArray textArray = new JSONArray();

    public static Terms getInstance() {
        // The first call creates the instance and later calls return that same one.
        if(mTerms == null) {
            mTerms = new Terms();
        }
        return mTerms;
    }

    private Terms() {}

    public JSONArray getTextArray() { return textArray; }

    public void loadTerms(Context context) {
        API.getInstance(context).getTermsText(context, new API.ResponseArrayListener() {
            @Override
            public void onResponse(JSONArray result) {
                textArray = result;
            }

            @Override
            public void onError(String message) {
                // On failure the earlier array stays in place, whether it is the initial empty one
                // or the result of a previous load.
                Log.w(TAG, "Error loading terms text");
            }
        });
    }
}
