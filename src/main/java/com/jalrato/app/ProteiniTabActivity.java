/*
 * Hosts the app's main tabbed screen: a FragmentTabHost with home and card tabs, plus featured,
 * location and more tabs when the activity is not started in offline mode. A shared top bar with a
 * back arrow and a right button is driven by the active base fragment through the implemented
 * callback interfaces. Pushed fragments go onto that fragment's child back stack, which the back
 * arrow and system back pop. Outside offline mode, create and resume check the application's User
 * data, restarting the app when it is missing, and then load barcode, offers, terms and profile
 * picture. Destroy deactivates the device and clears that data, and creation also sets up the
 * notification channel and a one-time push-topic prompt.
 */
package com.jalrato.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrato.app.dialog.WarningDialogTwoButtonsAllow;
import com.jalrato.app.featured.FeaturedFragment;
import com.jalrato.app.login.LoginHelper;
import com.jalrato.app.service.PushNotificationService;
import com.jalrato.app.terms.Terms;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * All tab views will have position that corresponds to the tab position
 */
public class ProteiniTabActivity extends FragmentActivity implements ProteiniFragment.UpdateBackButtonInterface,
                                                                     ProteiniFragment.UpdateRightButtonInterface, ProteiniFragment.PushFragmentInterface {

    private final static String TAG = ProteiniTabActivity.class.getCanonicalName();
    /**
     * Indicator views in the order tabs are added, filled by tabIndicator, so an index here equals
     * the tab position; indexes 0 and 1 always exist, 2 to 4 only when not in offline mode.
     */
    private ArrayList<View> mTabViews;
    private View mBackArrow;
    private View mRightButton;
    private FragmentTabHost mTabHost;
    /**
     * Null until addKeyboardListener installs its layout listener; the null check there keeps it
     * from being installed twice.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardListener;
    private View mRootView;
    /**
     * Set by the fragments through setActiveBaseFragment; its child fragment manager holds the
     * stack used by pushFragment, the back arrow and onBackPressed. When it is null, system back
     * closes the task instead.
     */
    private ProteiniFragment mActiveBaseFragment;
    /**
     * Read from the intent in onCreate before setupTabHost runs, so it decides how many tabs exist
     * and whether user data is checked and loaded.
     */
    private boolean offlineMode = false;
    /**
     * When false, system back with entries on the stack does nothing at all; the back arrow does
     * not check it.
     */
    private boolean allowBack = true;
    private ShopTypeBarListener shopTypeBarListener;

    /**
     * Returns the activity so calls can be chained.
     */
    public ProteiniTabActivity setActiveBaseFragment(ProteiniFragment activeBaseFragment) {
        mActiveBaseFragment = activeBaseFragment;
        return this;
    }

    public ProteiniFragment getmActiveBaseFragment() {
        return mActiveBaseFragment;
    }

    public View getmRootView() {
        return mRootView;
    }

    public void setShopTypeBarListener(ShopTypeBarListener shopTypeBarListener) { this.shopTypeBarListener = shopTypeBarListener; }

    public ShopTypeBarListener getShopTypeBarListener() { return shopTypeBarListener; }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setAllowBack(boolean allowBack) {
        this.allowBack = allowBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is collected only when Utils.isSupport returns true for this context.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Utils.isSupport(this));

        // Must be read before setupTabHost below, which builds two tabs when it is true and five
        // when it is false.
        offlineMode = getIntent().getBooleanExtra("offline_mode", false);
        Log.d(TAG, offlineMode + ": mode");

        if (!offlineMode) {
            // if the app was restarted from mid-air, set all data and restart app
            User user = (User) getApplication();
            // Both stores being empty is taken as a sign the process was recreated without the
            // normal startup, so the data is reset and the app restarted.
            if (user.getBannerStore().getBanners().isEmpty() && user.getPersonalData().isEmpty()) {
                user.resetPersonalData();
                Utils.restartApp(ProteiniTabActivity.this);
            }
        }
        setContentView(R.layout.activity_tab);
        // Lets the layout extend under the system bars while keeping insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        mRootView = findViewById(R.id.tabActivityLayout);
        // Touches that reach the root layout hide the soft keyboard; returning true consumes them
        // so they go no further.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(ProteiniTabActivity.this);
                return true;
            }
        });

        LoginHelper.removeTimeOutHandler();

        // Order matters: the back arrow and right button start hidden, and the tab host needs
        // offlineMode already set.
        setupBackArrow();
        setupRightButton();
        setupTabHost();

        createNotificationChannel();

        showNotificationForNotifications();
    }



    @Override
    public void onResume() {
        super.onResume();
        // The saved language, defaulting to "sl", is reapplied on every resume so that strings
        // loaded afterwards, including the push topic name, use it.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        Locale locale = new Locale(preferences.getString("language", "sl"));
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        if (!offlineMode) {
            // if personal data is missing, restart app
            User user = (User) getApplication();
            // Missing personal data restarts the app; otherwise each loader below skips work
            // already done, e.g. the barcode is only created when none exists.
            if (user == null || user.getPersonalData() == null || user.getPersonalData().isEmpty()) {
                Utils.restartApp(ProteiniTabActivity.this);
            } else {
                loadBarcode(user);
                loadOffers(user);
                loadTerms();
                loadProfilePicture(user);

                // mark this device as active for the logged in user
                API.getInstance(getApplicationContext()).activeDevice(user.getEmail(), Settings.Secure.getString(ProteiniTabActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID),
                        getApplicationContext(), new API.ResponseListener() {
                            @Override public void onResponse(JSONObject response) {
                                Log.i(TAG, "Device activated");
                            }

                            @Override public void onError(String errorMessage) {
                                Log.w(TAG, "Device activation failed");
                            }
                        });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mark this device as inactive
        API.getInstance(getApplicationContext()).deactiveDevice(Settings.Secure.getString(ProteiniTabActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID),
                getApplicationContext(), new API.ResponseListener() {
                    @Override public void onResponse(JSONObject response) {
                        Log.i(TAG, "Device deactivated");
                    }

                    @Override public void onError(String errorMessage) {
                        Log.w(TAG, "Device dexctivation failed");
                    }
                });

        User user = (User) getApplication();
        mTabHost.clearAllTabs();
        mTabHost = null;
        mTabViews.clear();
        if (user.getBannerStore() != null) {
            user.getBannerStore().close();
        }

        // remove all set datas if the app is being closed
        user.resetPersonalData();

      removeKeyboardListener();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restart the app
        Utils.restartApp(ProteiniTabActivity.this);
    }

    /**
     * Every tab is reset to white, so none is highlighted until the next tab change recolours
     * them.
     */
    public void showTabViews() {
        for (View tabView : mTabViews) {
            setTabViewColor(tabView, false);
            tabView.setVisibility(View.VISIBLE);
        }
    }

    public void hideTabViews() {
        for (View tabView : mTabViews) {
            setTabViewColor(tabView, false);
            tabView.setVisibility(View.GONE);
        }
    }

  /**
   * Each tabIndicator call appends its view to mTabViews, so tabs must be added here in display
   * order for indexes to match tab positions.
   */
  private void setupTabHost() {

    mTabHost = findViewById(android.R.id.tabhost);
    mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

    mTabViews = new ArrayList<View>();

    // The last argument scales each icon, e.g. 0.44f draws the house icon at 44% of its size.
    mTabHost.addTab(mTabHost.newTabSpec("homeTab").setIndicator(tabIndicator(R.string.tab_home_text, R.drawable.house_icon, 0.44f)),
        HomeFragment.class, null);

    mTabHost.addTab(mTabHost.newTabSpec("cardTab").setIndicator(tabIndicator(R.string.tab_card_text, R.drawable.barcode_icon, 0.32f)),
        CardFragment.class, null);

    if (!offlineMode) {
        mTabHost.addTab(mTabHost.newTabSpec("featuredTab").setIndicator(tabIndicator(R.string.tab_featured_text, R.drawable.star_icon, 0.44f)),
                FeaturedFragment.class, null);
        
        mTabHost.addTab(mTabHost.newTabSpec("locationTab").setIndicator(tabIndicator(R.string.tab_location_text, R.drawable.pin_icon, 0.44f)),
                LocationFragment.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("moreTab").setIndicator(tabIndicator(R.string.tab_more_text, R.drawable.dots_icon, 0.23f)),
                MoreFragment.class, null);

    }

    for (View tabView : mTabViews) {
      setTabViewColor(tabView, false);
    }
    // The tab host starts on tab 0, so the first indicator starts highlighted.
    setTabViewColor(mTabViews.get(0), true);

    // keep the "more" tab unhighlighted once consent is checked
    if (!offlineMode && Utils.isConsentChecked(this)) {
      // Index 4 is the fifth tab added, which exists only when not in offline mode; the guard
      // keeps get(4) in range.
      setTabViewColor(mTabViews.get(4), false);
    }

    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        for (View tab : mTabViews) {
          // Only the view whose position equals the current tab index turns yellow; all others
          // turn white.
          setTabViewColor(tab, mTabViews.indexOf(tab) == mTabHost.getCurrentTab());
        }
      }
    });
  }

    @Override public void showBackButton(boolean show) {
        if (show) {
            if (mBackArrow.getVisibility() != View.VISIBLE) {
                mBackArrow.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBackArrow.getVisibility() != View.GONE) {
                mBackArrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Three cases: no active fragment or an empty child stack closes this activity and those below
     * it in the task; a non-empty stack pops one entry only while allowBack is true.
     */
    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);

        if (mActiveBaseFragment == null) {
            finishAffinity();
            return;
        }
        FragmentManager fm = mActiveBaseFragment.getChildFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            if (allowBack) {
                fm.popBackStack();
            }
        }
        else {
            finishAffinity();
        }
    }

    /**
     * A null icon hides the button; otherwise the icon is shown, scaled uniformly by size. The
     * listener is set in both cases, so passing null clears the old one.
     */
    @Override public void updateRightButton(Drawable icon, float size, View.OnClickListener onClickListener) {

        if (icon == null) {
            mRightButton.setVisibility(View.GONE);
        } else {
            ImageView rightButtonIcon = findViewById(R.id.rightButtonIcon);
            rightButtonIcon.setImageDrawable(icon);
            rightButtonIcon.setScaleX(size);
            rightButtonIcon.setScaleY(size);
            mRightButton.setVisibility(View.VISIBLE);
        }

        mRightButton.setOnClickListener(onClickListener);
    }

    /**
     * Enter slides in from the end edge and exit leaves towards the start edge; both are resolved
     * to absolute gravity with the layout direction, so in a left-to-right layout END becomes
     * RIGHT and right-to-left mirrors it.
     */
    @Override public void pushFragment(ProteiniFragment fragment) {

        /* Setup the transition to slide from the right */
        fragment.setEnterTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection())));

        /* Setup the transition to slide to the left. */
        fragment.setExitTransition(new Slide(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection())));

        // Requires mActiveBaseFragment to be set; the fragment replaces whatever is in
        // container_layout inside it.
        FragmentTransaction fragmentTransaction = mActiveBaseFragment.getChildFragmentManager().beginTransaction();
        // Adding to the back stack lets the back arrow and system back undo this replacement.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.container_layout, fragment);
        // Allowing state loss keeps the commit from throwing when it runs after the activity has
        // saved its state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the location request is handled; any other request code is ignored.
            case LocationFragment.MY_PERMISSIONS_REQUEST_LOCATION:
                Fragment activeFragment = getmActiveBaseFragment();
                // Both the returned result and a fresh permission check must show the grant before
                // the location fragment is resumed again to continue with the permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {// permission was granted
                    if (activeFragment != null && activeFragment instanceof LocationFragment) {
                        activeFragment.onResume();
                    }
                }
                break;
        }
    }

    private void showNotificationForNotifications()
    {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The prompt appears on each creation until one of its two buttons is pressed, because
        // only those handlers write this flag.
        boolean pushNotificationAlreadyAsked = preferences.getBoolean("push_noti_asked", false);

        if (!pushNotificationAlreadyAsked) {
            SharedPreferences.Editor editor = preferences.edit();
            final WarningDialogTwoButtonsAllow dialog = new WarningDialogTwoButtonsAllow(this, getResources().getString(R.string.push_notification_title),
                    getResources().getString(R.string.push_notification));
            dialog.setNegativeButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining unsubscribes from all seven language news topics, not just the
                    // current one.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-sl");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-hr");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-en");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-it");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-ba");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-rs");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news-mn");
                    // commit writes synchronously, so the flags are stored before the dialog
                    // closes.
                    editor.putBoolean("enable_push_noti", false);
                    editor.putBoolean("push_noti_asked", true);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Accepting subscribes only to the topic for the saved language, e.g.
                    // "news-sl" with the default.
                    FirebaseMessaging.getInstance().subscribeToTopic("news-" + preferences.getString("language", "sl"));
                    editor.putBoolean("enable_push_noti", true);
                    editor.putBoolean("push_noti_asked", true);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /*
     * Tabs
     */
    private View tabIndicator(int nameResourceID, int iconResourceID, float relativeSize) {
       // Builds one tab indicator and, as a side effect, appends it to mTabViews, which is what
       // ties indicator indexes to tab positions.
       View tab = LayoutInflater.from(this).inflate(R.layout.custom_tab_layout, null);

        ImageView iconView = tab.findViewById(R.id.iconView);
       iconView.setImageResource(iconResourceID);
       iconView.setScaleX(relativeSize);
       iconView.setScaleY(relativeSize);

       TextView textView = tab.findViewById(R.id.textView);
       textView.setText(nameResourceID);

       // The font is loaded from assets again on every call.
       Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Frutiger_Bold.ttf");
       textView.setTypeface(typeface);

       mTabViews.add(tab);

       return tab;
    }

    /**
     * Colours one indicator: yellow when highlighted, white otherwise.
     */
    private void setTabViewColor(View view, boolean highlighted) {
        int yellow = ContextCompat.getColor(getApplicationContext(), R.color.yellowColor);

        ImageView iconView = view.findViewById(R.id.iconView);
        TextView textView = view.findViewById(R.id.textView);

        if (highlighted) {
            // SRC_IN replaces the icon's colours with the tint while keeping its transparency, so
            // the icon shape stays the same.
            iconView.getDrawable().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
            textView.setTextColor(yellow);
        } else {
            iconView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * The arrow starts hidden and is shown by fragments through showBackButton.
     */
    private void setupBackArrow() {
        mBackArrow = findViewById(R.id.backArrow);
        mBackArrow.setVisibility(View.GONE);
        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Requires mActiveBaseFragment to be set when the arrow is clicked.
                final FragmentManager fm = mActiveBaseFragment.getChildFragmentManager();
                // The listener is added before popBackStack because the pop runs asynchronously;
                // it hides the arrow once the stack is empty and then removes itself.
                fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

                    @Override public void onBackStackChanged() {
                        if (fm.getBackStackEntryCount() == 0) {
                            showBackButton(false);
                            fm.removeOnBackStackChangedListener(this);
                        }
                    }
                });
                fm.popBackStack();
                Utils.hideKeyboard(ProteiniTabActivity.this);
            }
        });
    }

    private void setupRightButton() {
        mRightButton = findViewById(R.id.rightButton);
        // Stays hidden until a fragment passes an icon to updateRightButton.
        mRightButton.setVisibility(View.GONE);
    }


    private void addKeyboardListener() {
      ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
          Rect r = new Rect();

          mRootView.getWindowVisibleDisplayFrame(r);
          int screenHeight = mRootView.getRootView().getHeight();
          int keypadHeight = screenHeight - (r.bottom - r.top);

          if (keypadHeight > screenHeight * 0.15) {
            mTabHost.getTabWidget().setVisibility(View.GONE);
          } else {
            mTabHost.getTabWidget().setVisibility(View.VISIBLE);
          }
        }
      };

      if (this.mKeyboardListener == null) {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        this.mKeyboardListener = keyboardListener;
      }
    }

  private void removeKeyboardListener() {
        mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardListener);
  }

    private void loadBarcode(User user) {
        if (user.getBarcodeImage() == null) {
            user.createBarcodeImage(this);
        }
    }

    private void loadOffers(final User user) {
        // Offers are requested only while the user's list is empty, so they are fetched once per
        // loaded user.
        if (user.getOffers().size() == 0) {
            API.getInstance(this).getSpecialOffers(this, user, new API.ResponseListener() {
                @Override public void onResponse(JSONObject response) {
                    try {
                        JSONArray offersArray = response.getJSONArray("offers");
                        // Parsed offers are added to the user's own list in place; a parse error
                        // stops the loop, keeping offers already added.
                        ArrayList<Offer> offers = user.getOffers();
                        for (int offerIndex = 0; offerIndex < offersArray.length(); ++offerIndex) {
                            Offer offer = new Offer(offersArray.getJSONObject(offerIndex), getApplicationContext());
                            offers.add(offer);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override public void onError(String errorMessage) {
                    Log.w(TAG, "Offers were not loaded");
                }
            });
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the one used when posting notifications. Creating an
            // existing channel again does not change its importance.
            NotificationChannel channel = new NotificationChannel(PushNotificationService.CHANNEL_ID, name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void loadTerms() {
        Terms.getInstance().loadTerms(getApplicationContext());
    }

    private void loadProfilePicture(User user) {
        user.loadProfilePicture(this);
    }

    public interface ShopTypeBarListener {
       /**
        * Stored and returned by this activity but not called from it.
        */
       void onShopTypeBarChange(boolean isShop);
    }

}
