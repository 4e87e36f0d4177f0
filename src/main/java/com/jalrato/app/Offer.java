/*
 * Holds one product offer read from a JSON object, with "EUR" in both prices replaced by the euro
 * sign, so "12.99 EUR" becomes "12.99 €". The constructor starts a Glide bitmap load of img_url
 * into a 300 by 300 target and returns at once, so getImage returns null until onResourceReady
 * stores the bitmap.
 */
package com.jalrato.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import org.json.JSONException;
import org.json.JSONObject;

public class Offer {

    private String name;
    private Bitmap image;
    private String offerUrl;
    private String price;
    private String discountedPrice;

    public Offer(JSONObject offerJSON, Context context) {

        try {
            name = offerJSON.getString("product_name");
            offerUrl = offerJSON.getString("offer_url");
            price = offerJSON.getString("price").replace("EUR", "€");
            discountedPrice = offerJSON.getString("discount_price").replace("EUR", "€");
            String imageUrl = offerJSON.getString("img_url");

            Glide.with(context).asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>(300, 300) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            image = resource;
                        }
                    });
        } catch (JSONException e) {
            // A missing key stops parsing at that point, so later fields stay null and no image
            // load starts.
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getOfferUrl() {
        return offerUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getDiscountedPrice() {
        return discountedPrice;
    }
}
