/*
 * Builds one banner from a JSON object by reading its id, image URL and click-through URL, then
 * starting an asynchronous Glide bitmap load for the image. The caller's listener hears true once
 * the bitmap is stored, and false if a key is missing or the image fails to load. Until a
 * successful load arrives, getmImage returns null.
 */
package com.jalrato.app.banner;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner {
    private Long id;
    private Bitmap mImage;
    private String bannerUrl;
    private boolean isImageLoaded;

    /**
     * All three keys are read before Glide starts, so a missing key skips the image load entirely
     * and only reports false.
     */
    public Banner(JSONObject data, Context context, isImageLoadedListener listener) {
        try {
            this.id = data.getLong("idbanner_app");
            String thumbnailURL = data.getString("banner_img");
            bannerUrl = data.getString("banner_url");

            Glide.with(context).asBitmap().load(thumbnailURL).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false lets Glide go on to notify the target as well, and the
                    // target ignores failures.
                    listener.imageLoaded(false);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false passes the bitmap on to the target below, where it is stored
                    // and reported as loaded.
                    return false;
                }
            }).into(new SimpleTarget<Bitmap>(800, 800) {
                // The target asks Glide for a bitmap sized to fit within 800 by 800 pixels, and
                // only this success path sets mImage.
                @Override
                public void onResourceReady(Bitmap resource,
                                            Transition<? super Bitmap> transition) {
                    mImage = resource;
                    listener.imageLoaded(true);
                }
            });
            Log.d(TAG, "setData: " + mImage);
        }catch (JSONException ex){
            listener.imageLoaded(false);
        }

    }
    public Long getId() {
        return id;
    }

    public Bitmap getmImage() {
        return mImage;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    //   image listener
    public interface isImageLoadedListener {
        public abstract void imageLoaded(boolean isLoaded);
    }
}
