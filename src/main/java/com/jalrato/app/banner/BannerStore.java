package com.jalrato.app.banner;

import android.content.Context;
import android.util.Log;

import com.jalrato.app.API;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the banners from the latest loadOffers call, plus flags telling whether a load is running
 * or has finished.
 */
public class BannerStore {

    private ArrayList<Banner> banners = new ArrayList<>();
    private areImagesLoaded listener;
    private boolean loadingOffers = false;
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

    public boolean isLoadingOffers() {
        return loadingOffers;
    }

    /**
     * Carga los banners
     */
    public void loadOffers(final Context context) {
        loadingOffers = true;
        banners.clear();
        API.getInstance(context).getBanner(context, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response != null && response.has("res")) {
                        Log.d(TAG, "Response has banner images");
                        Log.d(TAG, "listener: " + listener);

                        final JSONArray offersArray = response.getJSONArray("res");

                        // Cleared again so the list holds only this response's banners.
                        banners.clear();

                        // An empty "res" array adds nothing, leaves loadingOffers true and never
                        // calls the listener.
                        for (int i = 0; i < offersArray.length(); i++) {
                            JSONObject jsonObject = offersArray.getJSONObject(i);
                            final int count = i;
                            banners.add(new Banner(jsonObject, context, new Banner.isImageLoadedListener() {
                                @Override
                                public void imageLoaded(boolean isLoaded) {
                                    // Only the banner at the last index reports completion.
                                    // Earlier images may still be loading when it fires. If the
                                    // last image fails, neither the listener nor the flags are
                                    // updated.
                                    if (count >= offersArray.length() - 1) {
                                        if (listener != null && isLoaded) {
                                            listener.imagesAreLoaded(true);
                                            loadingOffers = false;
                                            loadedBanners = true;
                                            Log.d(TAG,"IMAGES LOADED");
                                        }
                                    }
                                }
                            }));
                            // Without a listener, loading counts as done once the banners are
                            // created, without waiting for images.
                            if (listener == null) {
                                loadingOffers = false;
                                loadedBanners = true;
                                Log.d(TAG,"IMAGES LOADED");
                            }
                        }

                    } else {
                        // A response without "res" still counts as loaded, with an empty list, and
                        // the listener gets true.
                        if (listener != null) {
                            listener.imagesAreLoaded(true);
                        }
                        loadedBanners = true;
                        loadingOffers = false;
                        Log.w(TAG, "Response error");
                    }
                } catch (JSONException e) {
                    // Parse errors are handled the same way: the listener gets true and the flags
                    // mark loading as finished.
                    if (listener != null) {
                        listener.imagesAreLoaded(true);
                    }
                    loadingOffers = false;
                    loadedBanners = true;
                    Log.w(TAG, e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(String message) {
                // loadedBanners is left as it was, so areBannersLoaded still reports the previous
                // result.
                loadingOffers = false;
                Log.w(TAG, message);
            }
        });
    }

    /**
     * Only resets the flag; a request already running can still call back and change both flags.
     */
    public void close() {
        loadingOffers = false;
    }

    //   image listener
    public interface areImagesLoaded {
        public abstract void imagesAreLoaded(boolean areLoaded);
    }
}
