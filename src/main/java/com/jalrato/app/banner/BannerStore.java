/*
 * Fetches banner data through the app's API singleton and turns each entry of the response's "res"
 * array into a Banner whose image loads in the background. The store keeps the resulting list,
 * which getBanners hands out directly, and two flags: loadingBanners is set at the start of
 * loadBanners and cleared when a load ends, and loadedBanners marks results as ready. An optional
 * areImagesLoaded listener, set through setListener, is told the overall outcome; without one the
 * flags are set as soon as the banners are created.
 */
package com.jalrato.app.banner;

import android.content.Context;
import android.util.Log;

import com.jalrato.app.API;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the banners from the latest loadBanners call, plus flags telling whether a load is running
 * or has finished.
 */
public class BannerStore {

    /**
     * The same list object is cleared and refilled on each load, so a reference obtained earlier
     * from getBanners changes along with it.
     */
    private ArrayList<Banner> banners = new ArrayList<>();
    private areImagesLoaded listener;
    private boolean loadingBanners = false;
    private boolean loadedBanners = false;

    private static final String TAG = BannerStore.class.getName();

    public BannerStore() {
    }

    /**
     * Getters
     */
    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public boolean areBannersLoaded() {
        return loadedBanners;
    }

    public void setListener(areImagesLoaded listener) {
        this.listener = listener;
    }

    public boolean isLoadingBanners() {
        return loadingBanners;
    }

    /**
     * Carga los banners
     */
    public void loadBanners(final Context context) {
        loadingBanners = true;
        // The list is emptied at once, so callers see no banners from an earlier load while the
        // request is pending.
        banners.clear();
        API.getInstance(context).getBanner(context, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null && response.has("res") && response.getJSONArray("res").length() > 0) {
                        Log.d(TAG, "Response has banner images");
                        Log.d(TAG, "listener: " + listener);

                        final JSONArray bannersArray = response.getJSONArray("res");

                        banners.clear();

                        // Images that have reported, and whether every one of them loaded.
                        final int[] reported = {0};
                        // Single-element arrays let the anonymous callbacks update these values,
                        // since captured locals must be effectively final. Example with three
                        // banners where the second fails: allLoaded goes true, false, false, and
                        // reported reaches 3 on the last callback, so the listener gets false.
                        final boolean[] allLoaded = {true};
                        for (int i = 0; i < bannersArray.length(); i++) {
                            JSONObject jsonObject = bannersArray.getJSONObject(i);
                            banners.add(new Banner(jsonObject, context, new Banner.isImageLoadedListener() {
                                @Override
                                public void imageLoaded(boolean isLoaded) {
                                    // Completion is reported once every image has loaded or
                                    // failed, in whatever order they finish. A failed image
                                    // reports false and leaves the banners to load again.
                                    allLoaded[0] &= isLoaded;
                                    if (++reported[0] == bannersArray.length()) {
                                        // With a listener, the flags change only here, after the
                                        // last image has reported, and loadedBanners stays false
                                        // if any image failed.
                                        if (listener != null) {
                                            listener.imagesAreLoaded(allLoaded[0]);
                                            loadingBanners = false;
                                            loadedBanners = allLoaded[0];
                                            Log.d(TAG,"IMAGES LOADED");
                                        }
                                    }
                                }
                            }));
                            // Without a listener, the store counts as loaded right after each
                            // banner is created, without waiting for any image.
                            if (listener == null) {
                                loadingBanners = false;
                                loadedBanners = true;
                                Log.d(TAG,"IMAGES LOADED");
                            }
                        }

                    } else {
                        // A response without banners still counts as loaded, with an empty list,
                        // and the listener gets true.
                        if (listener != null) {
                            listener.imagesAreLoaded(true);
                        }
                        loadedBanners = true;
                        loadingBanners = false;
                        Log.w(TAG, "Response error");
                    }
                } catch (JSONException e) {
                    // A malformed response is handled like an empty one: the listener is told true
                    // and loadedBanners is set.
                    if (listener != null) {
                        listener.imagesAreLoaded(true);
                    }
                    loadingBanners = false;
                    loadedBanners = true;
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(String message) {
                // On a request error the listener is not called and loadedBanners keeps its
                // previous value.
                loadingBanners = false;
                Log.w(TAG, message);
            }
        });
    }

    /**
     * Only the loading flag is cleared; a request already sent can still deliver its response and
     * update the list and flags.
     */
    public void close() {
        loadingBanners = false;
    }

    //   image listener
    public interface areImagesLoaded {
        public abstract void imagesAreLoaded(boolean areLoaded);
    }
}
