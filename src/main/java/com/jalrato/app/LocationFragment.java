/*
 * Shows shops or gyms from the application's ShopStore as markers on a Google Map, with a
 * two-button bar to switch between the two lists and a button that opens a nearby list.
 * onCreateView asks for location permission and starts the MapView, and every lifecycle callback
 * is forwarded to it. onMapReady registers a load listener on the store, then either draws the
 * cached lists at once or starts a load. onResume reloads the store once this instance has never
 * loaded or more than five minutes have passed; meanwhile it shows a progress overlay and disables
 * the bar until the listener or loadShopsToMap re-enables it. The static showShops flag decides
 * which list is drawn.
 */
package com.jalrato.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalrato.app.dialog.ErrorDialog;
import com.jalrato.app.dialog.WarningDialogTwoButtonsSettings;
import com.jalrato.app.shop.Shop;
import com.jalrato.app.shop.ShopFragment;
import com.jalrato.app.shop.ShopStore;
import com.jalrato.app.shop.ShopTypeBar;
import com.jalrato.app.shop.ShopsNearFragment;

import java.util.HashMap;

public class LocationFragment extends ProteiniBaseFragment implements OnMapReadyCallback {
    /**
     * Request code sent with the location permission request made in onCreateView.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private static final String TAG = "com.jalrato.app.LocationFragment";
    private FrameLayout progressBarLayout;
    private View shopButton, gymButton;
    private ShopTypeBar shopTypeBar;
    /**
     * SystemClock.elapsedRealtime() of this instance's last store reload; 0 means this instance
     * has not reloaded yet, so its first onResume always loads.
     */
    private long mLastShopsLoadTime = 0;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Static, so the shops/gyms choice is shared by every instance and outlives fragment
     * recreation for as long as the process lives.
     */
    private static boolean showShops = true; // buttton selection, other option is gym
    /**
     * Captured in onPause and applied in onMapReady; it is not written to the bundle, so a
     * recreated fragment starts from the default camera.
     */
    private CameraPosition mCamPos;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);

        setupNearbyButton(view);

        progressBarLayout = view.findViewById(R.id.progressBarLayout);

        setShopTypeBar(view);

        // Holds the MapView's own state, nested under MAPVIEW_BUNDLE_KEY by onSaveInstanceState;
        // it stays null on a first creation.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }

        // The request is asynchronous and the map is built either way; onResume and onMapReady
        // re-check the permission before enabling the my-location layer.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }


        mMapView = view.findViewById(R.id.googleMap);
        // MapView.onCreate must run before getMapAsync; onMapReady then arrives later with the
        // GoogleMap.
        mMapView.onCreate(mapViewBundle);
        mMapView.getMapAsync(this);

        return view;

    }


    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The map may not be ready yet; onMapReady enables the layer itself in that case, so a
            // grant made while paused takes effect here once the map exists.
            if (mGoogleMap != null)
                mGoogleMap.setMyLocationEnabled(true);
        }

        // refresh locations after 5 minutes
        if (getLastShopsLoadTime() == 0 || SystemClock.elapsedRealtime() - getLastShopsLoadTime() > 5*60*1000) {
            // Example: last load at 1,000,000 ms and resume at 1,250,000 gives 250,000, no reload;
            // resume at 1,400,000 gives 400,000 > 300,000, so the store reloads.
            setLastShopsLoadTime(SystemClock.elapsedRealtime());
            User u = (User) mActivity.getApplication();
            u.getShopStore().loadShops();
            // Hidden again only by the listener set in onMapReady, or there when the lists were
            // already loaded before the map was ready.
            progressBarLayout.setVisibility(View.VISIBLE);
            // The tab buttons get new click listeners again through setChangingShopType, which
            // loadShopsToMap calls after a successful load and the listener after a failed one.
            shopTypeBar.disableClickListenerForButtons();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        if (mGoogleMap != null) {
            // Saved so a map recreated while this instance lives reopens at the same view.
            mCamPos = mGoogleMap.getCameraPosition();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();

        User u = (User) mActivity.getApplication();
        if (u.getShopStore() != null) {
            // The listener captures this fragment; clearing it stops the store calling back into a
            // destroyed view.
            u.getShopStore().setAllShopsListener(null);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a nested bundle if one already exists under the key, otherwise creates and
        // attaches one, so the MapView always writes into the bundle onCreateView reads.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        if (mMapView != null)
            mMapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // With no saved camera the map opens at a fixed point with zoom 7.3.
        if (mCamPos == null)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng( 46.054682, 14.898093), 7.3f));
        else
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCamPos));

        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        final ShopStore shopStore = ((User)mActivity.getApplication()).getShopStore();
        // Runs after each store load started from here or from onResume; both outcomes hide the
        // overlay, and success redraws markers and re-enables the bar through loadShopsToMap.
        shopStore.setAllShopsListener(new ShopStore.ShopsLoadedListener() {
            @Override
            public void shopsAreLoaded(boolean shopsReceived) {
                if (shopsReceived) {
                    loadShopsToMap(shopStore);
                } else {
                    new ErrorDialog(mActivity, getResources().getString(R.string.error_text)).show();
                    // The tab buttons were disabled for the load; they switch what the lists hold.
                    setChangingShopType(shopStore);
                }
                progressBarLayout.setVisibility(View.GONE);
            }
        });

        // add shops and gyms to map
        if (shopStore.areShopsLoading() == false && shopStore.getShopList().isEmpty() == false &&
                shopStore.getGymList().isEmpty() == false) {
            // Reached when no load is running and both lists are filled. If a load is running,
            // neither branch runs and the listener handles the result.
            loadShopsToMap(shopStore);
            // A load that finished before the map was ready had no listener to hide the overlay.
            progressBarLayout.setVisibility(View.GONE);
        } else if (shopStore.areShopsLoading() == false && (shopStore.getShopList().isEmpty() ||
                shopStore.getGymList().isEmpty())) {
            // Not loading but one list is empty, so a new load is started and its result reaches
            // the listener above.
            shopStore.loadShops();
        }

    }


    /**
     * Moves the camera to the shop at zoom 10; does nothing until onMapReady has set the map.
     */
    public void zoomToShop(Shop shop) {
        if (mGoogleMap != null) {
            LatLng latLng = new LatLng(Double.valueOf(shop.getLatitude()), Double.valueOf(shop.getLongitude()));
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
        }
    }


    /**
     * Restores the bar's highlight from the static showShops flag; click listeners are added later
     * by setChangingShopType.
     */
    private void setShopTypeBar(View view) {

        shopTypeBar = view.findViewById(R.id.shopBar);

        shopButton = shopTypeBar.findViewById(R.id.shopButton);
        gymButton = shopTypeBar.findViewById(R.id.gymButton);

        if (showShops) {
            shopTypeBar.selectButton(shopButton, true);
            shopTypeBar.selectButton(gymButton, false);
        }
        else {
            shopTypeBar.selectButton(shopButton, false);
            shopTypeBar.selectButton(gymButton, true);
        }

    }

    private void setupNearbyButton(View view) {

        Button nearButton = view.findViewById(R.id.nearButton);
        nearButton.setTypeface(Typeface.createFromAsset(mActivity.getAssets(),
                "fonts/BebasNeue.otf"));
        nearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks less than 1000 ms after the last one, using the click time kept
                // by the base fragment.
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000){
                    return;
                }

                setLastClickTime(SystemClock.elapsedRealtime());

                // First we check if we have permission
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Without permission this dialog offers the app's system settings page, but
                    // execution still continues below and the nearby list is opened.
                    final WarningDialogTwoButtonsSettings dialog = new WarningDialogTwoButtonsSettings(mActivity,getResources().
                            getString(R.string.settings_title_text_dialog),
                            getResources().getString(R.string.settings_text_dialog));
                    dialog.setNegativeButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A "package" URI for this app makes the settings action open its
                            // details page.
                            Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                            i.setData(uri);
                            startActivity(i);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }

                // The current showShops value goes to the nearby list as its starting selection.
                ShopsNearFragment fragment = new ShopsNearFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("showShops", showShops);
                fragment.setArguments(bundle);
                // change shop type bar if user changes the shop type (shops or gyms) on mapfragment
                mActivity.setShopTypeBarListener(new ProteiniTabActivity.ShopTypeBarListener() {
                    @Override
                    public void onShopTypeBarChange(boolean showShops) {
                        User u = (User) mActivity.getApplication();
                        ShopStore s = u.getShopStore();
                        if (showShops) {
                            onShopButtonClick(s);
                        } else {
                            onGymButtonClick(s);
                        }
                    }
                });
                mActivity.pushFragment(fragment);
            }
        });

    }



    /**
     * Re-enables the bar after a load, whether it succeeded or failed; both handlers use the store
     * passed in.
     */
    private void setChangingShopType(final ShopStore shopStore) {
        // add a listener to buttons to detect the selection
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShopButtonClick(shopStore);
            }

        });

        gymButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGymButtonClick(shopStore);
            }

        });

    }

    /**
     * Redraws markers before the highlight and flag change; onGymButtonClick does the same for
     * gyms.
     */
    private void onShopButtonClick(ShopStore shopStore) {
        addShopsToMap(shopStore);
        shopTypeBar.selectButton(shopButton, true);
        shopTypeBar.selectButton(gymButton, false);
        showShops = true;
    }

    private void onGymButtonClick(ShopStore shopStore) {
        addGymsToMap(shopStore);
        shopTypeBar.selectButton(gymButton, true);
        shopTypeBar.selectButton(shopButton, false);
        showShops = false;

    }


    private void addShopsToMap(final ShopStore shopStore) {
        // clear() removes all existing markers, so switching type replaces the pins instead of
        // adding to them.
        mGoogleMap.clear();
        final HashMap<Marker,Integer> markersMap = new HashMap<Marker, Integer>();
        MarkerOptions markerOps;
        Marker marker;

        // Skips drawing, and getResources() with it, while the fragment is being removed.
        if (!isRemoving()) {
            Drawable yellowDraw = getResources().getDrawable(R.drawable.pin_yellow);
            BitmapDescriptor yellowIcon = getMarkerIconFromDrawable(yellowDraw);

            for (int i=0; i < shopStore.getShopList().size(); i++) {

                Shop shop = shopStore.getShopList().get(i);
                Double lat = Double.valueOf(shop.getLatitude());
                Double lng = Double.valueOf(shop.getLongitude());

                markerOps = new MarkerOptions().position(new LatLng(lat, lng)).title(shop.getName()).icon(yellowIcon);

                marker = mGoogleMap.addMarker(markerOps);
                // Maps each marker to its shop's position in the list as it was when drawn.
                markersMap.put(marker, i);
            }

            // Replaces any earlier info-window listener, so taps always use the marker map of the
            // latest draw.
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    ShopFragment shopFragment = new ShopFragment();
                    // Looks up the tapped marker's index and opens that shop's detail fragment.
                    shopFragment.setShop(shopStore.getShopList().get(markersMap.get(marker)));
                    mActivity.pushFragment(shopFragment);
                }
            });
        }
    }

    private void addGymsToMap(final ShopStore shopStore) {
        // Same steps as addShopsToMap, but with the gym list and the gym pin icon.
        mGoogleMap.clear();
        final HashMap<Marker,Integer> markersMap = new HashMap<Marker, Integer>();
        MarkerOptions markerOps;
        Marker marker;

        if (!isRemoving()) {
            Drawable gymDraw = getResources().getDrawable(R.drawable.pin_gym);
            BitmapDescriptor gymIcon = getMarkerIconFromDrawable(gymDraw);

            for (int i=0; i < shopStore.getGymList().size(); i++) {

                Shop gym = shopStore.getGymList().get(i);
                Double lat = Double.valueOf(gym.getLatitude());
                Double lng = Double.valueOf(gym.getLongitude());

                markerOps = new MarkerOptions().position(new LatLng(lat, lng)).title(gym.getName()).icon(gymIcon);

                marker = mGoogleMap.addMarker(markerOps);
                markersMap.put(marker, i);
            }

            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    ShopFragment shopFragment = new ShopFragment();
                    shopFragment.setShop(shopStore.getGymList().get(markersMap.get(marker)));
                    mActivity.pushFragment(shopFragment);
                }
            });
        }
    }


    /**
     * Draws the drawable into a bitmap smaller than its intrinsic size and wraps it as a marker
     * icon.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // Example: a 100 x 120 drawable gives a 62 x 65 bitmap; a drawable no wider than 38 or no
        // taller than 55 would give a non-positive size, which Bitmap.createBitmap rejects with an
        // exception.
        int iconHeight = drawable.getIntrinsicHeight() - 55;
        int iconWidth = drawable.getIntrinsicWidth() - 38;
        Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, iconWidth, iconHeight);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void setLastShopsLoadTime(long lastShopsLoadTime) {
        mLastShopsLoadTime = lastShopsLoadTime;
    }

    private long getLastShopsLoadTime() {
        return mLastShopsLoadTime;
    }

    /**
     * Draws whichever list showShops selects, then enables the bar, so the buttons only react once
     * the store has data.
     */
    private void loadShopsToMap(ShopStore shopStore) {
        if (showShops == true) {
            addShopsToMap(shopStore);
        } else {
            addGymsToMap(shopStore);
        }
        setChangingShopType(shopStore);
    }

}
