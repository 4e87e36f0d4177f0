/*
 * Holds the signed-in member's profile for the whole process. setPersonalData copies fields from a
 * server JSON object into a shared string-keyed map and a few static fields, and the getters,
 * barcode builders and profile-picture loader read from them afterwards. Most of this state is
 * static, so it outlives any one instance and is cleared only by resetPersonalData. onCreate must
 * run first because it allocates the map and the offer list. createBarcodeImage(Activity) depends
 * on setPersonalData having stored "barcode", and loadProfilePicture fills profilePicture later,
 * from the stored "imageUrl".
 */
package com.jalrato.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.jalrato.app.banner.BannerStore;
import com.jalrato.app.shop.ShopStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Application {

    /**
     * Filled by setPersonalData. resetPersonalData replaces it with a new map rather than clearing
     * it, so a map obtained earlier from getPersonalData keeps the old member's data.
     */
    private static HashMap<String, Object> mPersonalData;
    private static String mUserId;
    private static String email;
    private static String deviceId;
    /**
     * Rendered at 70% of the screen width, with a height of one third of that width;
     * barcodeImageFull uses the full screen width with the same 3:1 proportion.
     */
    private static Bitmap barcodeImage;
    private static Bitmap barcodeImageFull;
    private static String barcodeStr;
    private static ArrayList<Offer> mOffers;
    private static Bitmap profilePicture;
    /**
     * Unlike the static profile fields, the two stores belong to the instance and are not touched
     * by resetPersonalData.
     */
    private BannerStore bannerStore;
    private ShopStore shopStore;

    @Override
    public void onCreate(){
        super.onCreate();
        // Until these run, the map is null and every accessor that reads it would throw a
        // NullPointerException.
        mOffers = new ArrayList<>();
        mPersonalData = new HashMap<>();
        bannerStore = new BannerStore();
        shopStore = new ShopStore(getApplicationContext());
    }

    public Bitmap getProfilePicture(){
        return profilePicture;
    }

    /**
     * Does nothing when there is no "imageUrl" or when it equals one fixed string. The bitmap
     * arrives asynchronously at a requested 150x150, so getProfilePicture returns null, or the
     * previous picture, until Glide delivers it.
     */
    public void loadProfilePicture(Context ctx){
        if(mPersonalData.get("imageUrl") != null) {
            if (!mPersonalData.get("imageUrl").equals("https:/images.store.example/sl/user_profile/")) {
                String url = (String) mPersonalData.get("imageUrl");
                if (!url.contains("https://")) {
                    url = url.replace("https:/", "https://");
                }
                Glide.with(ctx)
                        .asBitmap()
                        .load(Uri.parse(url))
                        .into(new SimpleTarget<Bitmap>(150, 150) {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // Runs only when loading succeeds; a failed load leaves
                                // profilePicture unchanged.
                                profilePicture = resource;
                            }
                        });

            }
        }
    }

    public HashMap<String, Object> getPersonalData(){
        return mPersonalData;
    }

    public Bitmap getBarcodeImage() {
        return barcodeImage;
    }

    public Bitmap getBarcodeImageFull() {
        return barcodeImageFull;
    }

    public String getBarcodeStr() {
        return barcodeStr;
    }

    public BannerStore getBannerStore(){
        return bannerStore;
    }

    public ShopStore getShopStore() {
        return shopStore;
    }

    /**
     * Each getString throws JSONException for a missing key, and the catch stops at that key. Keys
     * written before it hold the new values, while later keys keep whatever the map held before.
     * Values passed through stringOrEmpty turn JSON null, which getString returns as the text
     * "null", into ""; barcode, names, email, points and imageUrl keep "null" as text.
     */
    public void setPersonalData(JSONObject jsonObject) {
        Log.d("ContentValues", "setPersonalData: " + jsonObject);
        String memberType;
        String memberName;
        try {
            mUserId = jsonObject.getString("IDstranke");
            mPersonalData.put("user_id", mUserId);
            memberType = stringOrEmpty(jsonObject.getString("clanski_status"));
            // An empty member status is stored as "0".
            if (memberType.isEmpty()) memberType = "0";
            memberName = stringOrEmpty(jsonObject.getString("clanski_status_naziv"));
            mPersonalData.put("memberName", memberName);
            mPersonalData.put("memberType",  memberType);
            mPersonalData.put("gender", stringOrEmpty(jsonObject.getString("spol")));
            mPersonalData.put("barcode", jsonObject.getString("barcode"));
            mPersonalData.put("firstName", jsonObject.getString("ime"));
            mPersonalData.put("lastName", jsonObject.getString("priimek"));
            mPersonalData.put("street", stringOrEmpty(jsonObject.getString("naslov")));
            mPersonalData.put("phone", stringOrEmpty(jsonObject.getString("telefon")));
            mPersonalData.put("email", jsonObject.getString("email"));
            email = jsonObject.getString("email");
            mPersonalData.put("points", jsonObject.getString("tocke_zvestobe"));
            mPersonalData.put("imageUrl", jsonObject.getString("user_image"));
            mPersonalData.put("city", stringOrEmpty(jsonObject.getString("naziv")));
            mPersonalData.put("country", stringOrEmpty(jsonObject.getString("country")));
            String birthday = stringOrEmpty(jsonObject.getString("datum_rojstva"));
            // Expects "yyyy-MM-dd" with an optional " 00:00:00" suffix and reorders it:
            // "1990-04-23 00:00:00" becomes "1990-04-23" and then "23.04.1990". A non-empty value
            // needs at least ten characters for the substrings.
            if(!birthday.isEmpty()){
                String filtered = birthday.replace(" 00:00:00", "");
                birthday = filtered.substring(8,10) + "." + filtered.substring(5,7) + "." + filtered.substring(0,4);
            }
            mPersonalData.put("birthday", birthday);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCurrentUserId(){
        return mUserId;
    }

    public String getEmail(){ return email; }

    public ArrayList<Offer> getOffers() {
        return mOffers;
    }

    /**
     * Strings are reset to "" rather than null, so getCurrentUserId and getEmail return "" after a
     * logout.
     */
    public void resetPersonalData(){
        mPersonalData = new HashMap<>();
        mOffers = new ArrayList<>();
        mUserId = "";
        email = "";
        deviceId = "";
        barcodeImage = null;
        barcodeImageFull = null;
        barcodeStr = "";
        profilePicture = null;
    }

    /**
     * Stores the current id under "userId" in "MyPreferences". apply writes to disk in the
     * background, and after resetPersonalData the stored value is "".
     */
    public void saveUserId(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userId", mUserId);
        Log.d("ContentValues", "saveUserId: " + mUserId);
        editor.apply();
    }

    /**
     * Reads "barcode" from the map and renders two CODE_128 images. On a 1080 px wide screen they
     * are 756x252 and 1080x360. If "barcode" is absent, both images become null.
     */
    public void createBarcodeImage(Activity activity){
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width =  displayMetrics.widthPixels* 7 / 10;
            barcodeStr = (String) getPersonalData().get("barcode");
            barcodeImage = encodeAsBitmap(barcodeStr, BarcodeFormat.CODE_128, width , width / 3, activity.getApplicationContext());
            int fullWidth = displayMetrics.widthPixels;
            barcodeImageFull = encodeAsBitmap(barcodeStr, BarcodeFormat.CODE_128, fullWidth , fullWidth / 3, activity.getApplicationContext());
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rendering for a caller-supplied code. barcodeStr is not updated here, so getBarcodeStr
     * can differ from what the images show.
     */
    public void createBarcodeImage(Activity activity, String barcode){
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width =  displayMetrics.widthPixels* 7 / 10;
            barcodeImage = encodeAsBitmap(barcode, BarcodeFormat.CODE_128, width , width / 3, activity.getApplicationContext());
            int fullWidth = displayMetrics.widthPixels;
            barcodeImageFull = encodeAsBitmap(barcode, BarcodeFormat.CODE_128, fullWidth , fullWidth / 3, activity.getApplicationContext());
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the literal text "null" to ""; s itself must not be null.
     */
    private String stringOrEmpty(String s) {
        return s.equals("null") ? "" : s;
    }

    /**
     * Returns null when contents is null or when the writer rejects the contents or format;
     * otherwise returns a bitmap of the encoded matrix. The character set is fixed to ASCII. The
     * bitmap's size comes from the returned matrix, not from the requested width and height.
     */
    private Bitmap encodeAsBitmap(String contents,
                                 BarcodeFormat format,
                                 int img_width,
                                 int img_height,
                                 Context ctx) throws WriterException {

        if (contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "ASCII");

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            // Row-major index y * width + x, which matches the stride of width passed to setPixels
            // below.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules are black; all other pixels take the colorLightGray resource color,
                // which is looked up once per pixel.
                pixels[offset + x] = result.get(x, y) ?  Color.BLACK : ContextCompat.getColor(ctx, R.color.colorLightGray);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

}
