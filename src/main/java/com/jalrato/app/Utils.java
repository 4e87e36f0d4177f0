/*
 * Static helpers used across screens, sharing no state beyond the TAG constant: keyboard control,
 * image and layout adjustments, input checks, a blocking connectivity probe, web page opening,
 * screen measurements, and consent flags. The consent and support flags live in "MyPreferences"
 * and are checked only when isGdprCountry is true for the stored "language", which defaults to
 * "sl". openWebPageInCustomTab casts the activity's Application to User to read the email, so it
 * requires that User is the app's Application class.
 */
package com.jalrato.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Utils {
    private static final String TAG = Utils.class.getName();

    /**
     * SHOW_IMPLICIT is only a request; the input method may ignore it, for example when view does
     * not have input focus.
     */
    public static void showKeyboard(Activity context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * toggleSoftInput flips the keyboard's current state, so calling this while the keyboard is
     * already showing hides it.
     */
    public static void showKeyboardForce(Activity context, View view){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uses the window token of the content root, so the keyboard is hidden no matter which view
     * holds focus.
     */
    public static void hideKeyboard(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = context.findViewById(android.R.id.content);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * extractThumbnail center-crops to a square first, so the circle is not stretched: a 400x300
     * bitmap becomes 300x300 before it is made circular.
     */
    public static void makeCircleImage(final Resources resources, final ImageView imageView, final Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // По размеру меньшей стороны создается круг
        Bitmap image = ThumbnailUtils.extractThumbnail(bitmap, size, size);

        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, image);
        roundedBitmapDrawable.setCircular(true);
        roundedBitmapDrawable.setAntiAlias(true);
        imageView.setImageDrawable(roundedBitmapDrawable);
    }

    /**
     * cell must be a ConstraintLayout that contains a Guideline with id iconRightGuideline. The
     * icon stays hidden until the first layout pass, when its padding is set so that its height is
     * iconSizeRatio of the cell. For example, a ratio of 0.6 on a 100 px cell gives 20 px of
     * padding at the top and bottom.
     */
    public static void addIconToCell(final Context context, View cell, Drawable icon, float iconSizeRatio){
        ConstraintLayout layout = (ConstraintLayout) cell;
        ConstraintSet constraintSet = new ConstraintSet();
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(icon);
        imageView.setAdjustViewBounds(true);
        imageView.setVisibility(View.GONE);

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener makes the padding run only once instead of on every later
                // layout pass.
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float scalingRatio = 1-iconSizeRatio;
                int padding = (int) (layout.getHeight() * scalingRatio / 2);
                imageView.setPadding(0,padding,0,padding);
                imageView.setVisibility(View.VISIBLE);
            }
        });
        // The view is added before the id loop so that it also receives an id, which it needs for
        // the ConstraintSet connections.
        layout.addView(imageView);
        // The guideline must be found by its XML id before the loop below replaces every child's
        // id.
        Guideline guideline = layout.findViewById(R.id.iconRightGuideline);

        // A new ImageView has no id and cannot be constrained. Every child gets a fresh generated
        // id, so after this call the cell's children can no longer be found by their XML ids.
        for(int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            v.setId(View.generateViewId());
        }

        // clone copies the existing constraints so the other children keep their layout. The icon
        // is then pinned to the cell's top and bottom, which centers it vertically, and its end is
        // aligned with the guideline.
        constraintSet.clone(layout);
        constraintSet.connect(imageView.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
        constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(imageView.getId(), ConstraintSet.END, guideline.getId(), ConstraintSet.END);
        constraintSet.applyTo(layout);
    }

    /**
     * The whole sequence must match, not just a part of it.
     */
    public static boolean isValidEmail(CharSequence emailAddress){
        return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * Returns true as soon as one field is empty; for an empty array it returns false.
     */
    public static boolean areEditTextsEmpty(EditText[] editTexts){
        boolean isEmpty = false;
        for(EditText editText : editTexts){
            if(editText.getText().length() == 0){
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Blocks the calling thread for up to 1.5 seconds while a DNS lookup runs on a worker thread.
     * It returns true only if the name resolves within that time; failure, timeout or interruption
     * all give false.
     */
    public static boolean isInternetAvailable(){
        InetAddress address = null;
        Callable<InetAddress> callable = new Callable<InetAddress>() {
            @Override
            public InetAddress call() {
                try {
                    return InetAddress.getByName("google.com");
                }
                catch (UnknownHostException e) {
                    return null;
                }
            }
        };

        ExecutorService exec = Executors.newSingleThreadExecutor();
        try {
            Future<InetAddress> future = exec.submit(callable);
            address = future.get(1500, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException | ExecutionException ignored) {

        } catch (TimeoutException e) {
        }
        // A new executor is made on each call; shutdownNow interrupts the worker if the lookup is
        // still running after the timeout.
        exec.shutdownNow();

        return !(address == null||address.equals(""));

    }

    public static void openWebPageInCustomTab(Activity activity, String urlLabel) {
        // The address is built by API from the label, the member's email and the device's
        // ANDROID_ID.
        Uri uri = API.getInstance(activity.getApplicationContext()).createUrlWithParameters(urlLabel, ((User)(activity.getApplication())).getEmail(), Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        // If Chrome does not offer the custom-tab service, the page opens through a plain VIEW
        // intent, in whatever app handles it.
        if (isChromeCustomTabsSupported(activity)) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(activity, uri);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        }
    }

    /**
     * Returns true only for sl, hr, en and it, the codes mapped to 203, and false for ba, rs and
     * mn. Callers must pass one of these seven codes; any other makes get return null, and equals
     * then throws.
     */
    public static boolean isGdprCountry(String language){
        // return true for all countries where GDPR law is applied
        Map<String, Integer> countries = new HashMap<>();
        countries.put("sl", 203);
        countries.put("hr", 203);
        countries.put("en", 203);
        countries.put("it", 203);
        countries.put("ba", 29);
        countries.put("rs", 197);
        countries.put("mn", 149);
        return countries.get(language).equals(203);
    }

    public static void restartApp(Activity activity){
        Intent intent = new Intent(activity, StartActivity.class);
        // CLEAR_TASK together with NEW_TASK makes StartActivity the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Also finishes the activities below this one that share its affinity, so none remain in
        // the back stack.
        activity.finishAffinity();
    }

    /**
     * Height over width in pixels: a 1080x2340 display gives about 2.17.
     */
    public static float getScreenResolutionRatio(Context context){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return (float) displayMetrics.heightPixels / (float) displayMetrics.widthPixels;
    }

    public static Point getScreenSize(ProteiniTabActivity context){
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Outside the GDPR languages, consent counts as given. Inside them, it depends on the stored
     * flag, which is false until setConsentChecked stores true.
     */
    public static boolean isConsentChecked(Context context){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language", "sl");
        if(Utils.isGdprCountry(language)) {
            return sharedPreferences.getBoolean("consentShown", false);
        }
        return true;
    }

    public static void setConsentChecked(Context context, boolean isSet){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("consentShown", isSet);
        // commit writes synchronously, so the flag is on disk before this method returns.
        editor.commit();
    }

    /**
     * Same gating as isConsentChecked, applied to the "support" flag.
     */
    public static boolean isSupport(Context context){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language", "sl");
        if(Utils.isGdprCountry(language)) {
            return sharedPreferences.getBoolean("support", false);
        }
        return true;
    }

    public static void setSupport(Context context, boolean isSet){
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("support", isSet);
        editor.commit();
    }

    /**
     * Checks only for Chrome's package; other browsers that offer the custom-tab service are not
     * detected.
     */
    private static boolean isChromeCustomTabsSupported(Context context) {
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        serviceIntent.setPackage("com.android.chrome");
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        return !(resolveInfos == null || resolveInfos.isEmpty());
    }

}
