/*
 * Shows a distance-sorted list of nearby shops or gyms and opens a detail screen for the tapped
 * entry. On resume it either reuses the lists held in the application-wide ShopStore or asks the
 * fused location provider for the last known position. It then loads the selected type first,
 * builds the list, and loads the other type while the progress overlay stays up. The showShops
 * flag comes from the fragment arguments and is rewritten by the type bar's two buttons; it picks
 * which distance-keyed map setupListView reads. When that map is still empty, a listener
 * registered on ShopStore rebuilds the list once loading ends, and onDestroy clears those
 * listeners.
 */
package com.jalrato.app.shop;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalrato.app.ProteiniFragment;
import com.jalrato.app.ProteiniTabActivity;
import com.jalrato.app.R;
import com.jalrato.app.User;
import com.jalrato.app.dialog.WarningDialogTwoButtonsSettings;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Uses mActivity and updateRightButtonInterface from ProteiniFragment; mActivity must already be
 * set in onCreateView, since the shop store is reached through its application.
 */
public class ShopsNearFragment extends ProteiniFragment {

    private static final String TAG = ShopsNearFragment.class.getName();

    /**
     * Kept so asynchronous load callbacks can rebuild the list after onCreateView has returned.
     */
    private View rootView;
    private FrameLayout progressBarLayout;
    /**
     * Comes from the application object, so the loaded maps, coordinates and lookup time outlive
     * this fragment and are shared with any other user of the store.
     */
    private ShopStore shopStore;
    /**
     * True selects shops and false selects gyms; it decides which map setupListView shows and
     * which type onResume loads first.
     */
    private boolean showShops;
    private ShopTypeBar shopTypeBar;
    private View shopButton;
    private View gymButton;

    public ShopsNearFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shops_near, container, false);
        // Casts the application to User; any other application class would throw
        // ClassCastException here.
        shopStore = ((User)mActivity.getApplication()).getShopStore();

        // Sets showShops from the arguments, which must happen before onResume reads the flag; the
        // fragment lifecycle runs onCreateView first.
        setShopTypeBar(rootView);

        progressBarLayout = rootView.findViewById(R.id.progressBarLayout);
        // The overlay starts hidden; it is shown only while a load is running.
        progressBarLayout.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The right button pops the child back stack of the activity's active base fragment, not
        // this fragment's own manager.
        View.OnClickListener onClickRightButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProteiniFragment fragment = mActivity.getmActiveBaseFragment();
                fragment.getChildFragmentManager().popBackStack();
            }
        };

        // onPause clears this button again, so it appears only while this fragment is resumed.
        updateRightButtonInterface.updateRightButton(getResources().getDrawable(R.drawable.pin_button, getContext().getTheme()), 0.55f, onClickRightButton);


        // Reuse the loaded lists after a lookup within the last 5 minutes or when results are already present;
        // a lookup that failed leaves no time stamp.
        if (shopStore.getLastLocationLookupTime() != 0 &&
                (SystemClock.elapsedRealtime() - shopStore.getLastLocationLookupTime() <= 300000 ||
                shopStore.getNearestShopMap().size() >= 1 ||
                shopStore.getNearestGymMap().size() >= 1)) {
            // This path makes no location call; if the selected map is still empty, setupListView
            // registers a listener and waits. Example: a lookup 120000 ms ago passes the 300000 ms
            // limit, and an empty shop map makes the list wait for the store.
            setupListView(rootView);
        } else {
            final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);
            // Only the coarse permission is checked; without it this branch ends with no lookup,
            // no time stamp and no list.
            final int permissionLocationGranted = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionLocationGranted == PackageManager.PERMISSION_GRANTED) {
                // The time stamp is written before the asynchronous call, so a resume during the
                // lookup takes the reuse branch instead of starting a second one; showNoGpsAlert
                // sets it back to 0 on failure.
                shopStore.setLastLocationLookupTime(SystemClock.elapsedRealtime());
                progressBarLayout.setVisibility(View.VISIBLE);
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // getLastLocation can deliver null when the provider has no cached
                                // fix, which is handled as a failure.
                                if (location != null) {
                                    // The selected type is loaded first so its list appears as
                                    // early as possible; the other type follows, so switching tabs
                                    // later can find data already loaded.
                                    if (showShops) {
                                        shopStore.loadNearestShops(location.getLatitude(), location.getLongitude(), new ShopStore.ShopsLoadedListener() {
                                            @Override
                                            public void shopsAreLoaded(boolean shopsReceived) {
                                                if (shopsReceived) {
                                                    setupListView(rootView);
                                                    shopStore.loadNearestGyms(location.getLatitude(), location.getLongitude(), new ShopStore.ShopsLoadedListener() {
                                                        @Override
                                                        public void shopsAreLoaded(boolean shopsReceived) {
                                                            // The overlay hides whatever the second result is; a
                                                            // failed second load raises no alert.
                                                            progressBarLayout.setVisibility(View.GONE);
                                                        }
                                                    });
                                                } else {
                                                    showNoGpsAlert();
                                                }
                                            }
                                        });
                                    } else {
                                        shopStore.loadNearestGyms(location.getLatitude(), location.getLongitude(), new ShopStore.ShopsLoadedListener() {
                                            @Override
                                            public void shopsAreLoaded(boolean shopsReceived) {
                                                if (shopsReceived) {
                                                    setupListView(rootView);
                                                    shopStore.loadNearestShops(location.getLatitude(), location.getLongitude(), new ShopStore.ShopsLoadedListener() {
                                                        @Override
                                                        public void shopsAreLoaded(boolean shopsReceived) {
                                                            progressBarLayout.setVisibility(View.GONE);
                                                        }
                                                    });
                                                } else {
                                                    showNoGpsAlert();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    showNoGpsAlert();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the button installed in onResume.
        updateRightButtonInterface.updateRightButton(null, 0.0f, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shopStore is null when onCreateView never ran. Clearing both listeners keeps the store
        // from calling back into views of a destroyed fragment.
        if (shopStore != null){
            shopStore.setNearestShopListener(null);
            shopStore.setNearestGymListener(null);
        }
    }

    /**
     * Wires the bar buttons, then sets the initial selection from the arguments. A missing
     * "showShops" key reads as false and so selects gyms; a null arguments bundle would throw
     * here.
     */
    private void setShopTypeBar(View rootView) {
        shopTypeBar = rootView.findViewById(R.id.shopBar);
        shopButton = shopTypeBar.findViewById(R.id.shopButton);
        gymButton = shopTypeBar.findViewById(R.id.gymButton);

        setChangingShopType(rootView);

        showShops = getArguments().getBoolean("showShops");
        if (showShops) {
            shopTypeBar.selectButton(gymButton, false);
            shopTypeBar.selectButton(shopButton, true);
        } else {
            shopTypeBar.selectButton(gymButton, true);
            shopTypeBar.selectButton(shopButton, false);
        }
    }

    /**
     * Builds the adapter from the selected map. If that map is empty, it hides the list, shows the
     * overlay and registers a listener, then still sets an adapter over an empty list. Example:
     * showShops true with 0 shops gives an empty list now; when the listener reports success, the
     * list is shown again and this method reruns with the filled map.
     */
    private void setupListView(final View rootView) {
        final ListView listView = rootView.findViewById(R.id.shopListView);
        final ArrayList<Shop> arrayList = new ArrayList<>();
        TreeMap<Double, Shop> treeMap = new TreeMap<>();
        if (showShops) {
            if (shopStore.getNearestShopMap().size() < 1) {
                listView.setVisibility(View.GONE);
                progressBarLayout.setVisibility(View.VISIBLE);
                shopStore.setNearestShopListener(new ShopStore.ShopsLoadedListener() {
                    @Override
                    public void shopsAreLoaded(boolean shopsReceived) {
                        if (shopsReceived) {
                            listView.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            // Runs the method again; if the map now has entries, it takes the
                            // branch that reads it.
                            setupListView(rootView);
                        } else {
                            showNoGpsAlert();
                        }
                    }
                });
            } else {
                treeMap = shopStore.getNearestShopMap();
            }
        } else {
            if (shopStore.getNearestGymMap().size() < 1) {
                listView.setVisibility(View.GONE);
                progressBarLayout.setVisibility(View.VISIBLE);
                shopStore.setNearestGymListener(new ShopStore.ShopsLoadedListener() {
                    @Override
                    public void shopsAreLoaded(boolean shopsReceived) {
                        if (shopsReceived) {
                            progressBarLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            setupListView(rootView);
                        } else {
                            showNoGpsAlert();
                        }
                    }
                });
            } else {
                treeMap = shopStore.getNearestGymMap();
            }
        }
        // TreeMap iterates keys in ascending order, so the list runs from nearest to farthest.
        // Shops at the same distance have keys a step apart, so each of them is listed.
        for (Double distance : treeMap.keySet()) {
            arrayList.add(treeMap.get(distance));
        }

        // mActivity can be null when a load callback arrives after the fragment has detached; the
        // adapter is then left unchanged.
        if (mActivity != null) {
            ArrayAdapter<Shop> listAdapter = new ShopsCloseAdapter(mActivity, arrayList);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                    // Taps less than 1000 ms after the stored click time are ignored. Example: a
                    // click at 5000 ms is recorded, a tap at 5600 ms is dropped, and one at 6100
                    // ms opens a shop.
                    if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                        return;
                    }
                    setLastClickTime(SystemClock.elapsedRealtime());

                    ShopFragment shopFragment = new ShopFragment();
                    // getItemAtPosition returns the adapter's item for that row, the Shop from
                    // arrayList at the same index.
                    shopFragment.setShop((Shop) listView.getItemAtPosition(position));
                    mActivity.pushFragment(shopFragment);
                }
            });
        }
    }

    /**
     * The shared failure path for a missing location and for a failed first load or a failed
     * waiting load.
     */
    private void showNoGpsAlert() {
        progressBarLayout.setVisibility(View.GONE);
        // A failed lookup is not one to reuse: the next resume looks the location up again.
        shopStore.setLastLocationLookupTime(0);
        final WarningDialogTwoButtonsSettings dialog = new WarningDialogTwoButtonsSettings(mActivity, getResources().getString(R.string.settings_title_text_dialog), getResources().getString(R.string.settings_text_dialog));
        dialog.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings, where the user can change its
                // permissions.
                Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Both buttons follow the same steps: set the flag, store it in new arguments so a recreated
     * view reopens on the same type, update the bar, then show or load the list. The limit here is
     * 5 entries, unlike the 1 in setupListView. Example: with 3 cached shops, tapping shops hides
     * the list and loads or waits; with 5 or more, the list is built at once.
     */
    private void setChangingShopType(final View rootView) {
        final ListView listView = rootView.findViewById(R.id.shopListView);
        final ProteiniTabActivity.ShopTypeBarListener shopTypeBarListener = mActivity.getShopTypeBarListener();
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShops = true;
                Bundle bundle = new Bundle();
                bundle.putBoolean("showShops", showShops);
                // setShopTypeBar reads this bundle the next time the view is created.
                setArguments(bundle);
                shopTypeBar.selectButton(shopButton, true);
                shopTypeBar.selectButton(gymButton, false);
                if (shopStore.getNearestShopMap().size() < 5) {
                    listView.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.VISIBLE);
                    // When setupListView has left a listener waiting on this map, it is replaced
                    // with one that also makes the list visible again, and no new request is sent.
                    if (shopStore.getNearestShopListener() != null) {
                        shopStore.setNearestShopListener(new ShopStore.ShopsLoadedListener() {
                            @Override
                            public void shopsAreLoaded(boolean shopsReceived) {
                                if (shopsReceived) {
                                    listView.setVisibility(View.VISIBLE);
                                    progressBarLayout.setVisibility(View.GONE);
                                    setupListView(rootView);
                                } else {
                                    showNoGpsAlert();
                                }
                            }
                        });
                    } else {
                        // Uses the coordinates the store kept from its earlier lookup rather than
                        // asking for a new location.
                        shopStore.loadNearestShops(shopStore.getLatitude(), shopStore.getLongitude(), new ShopStore.ShopsLoadedListener() {
                            @Override
                            public void shopsAreLoaded(boolean shopsReceived) {
                                if (shopsReceived) {
                                    listView.setVisibility(View.VISIBLE);
                                    progressBarLayout.setVisibility(View.GONE);
                                    setupListView(rootView);
                                } else {
                                    showNoGpsAlert();
                                }
                            }
                        });

                    }
                } else {
                    setupListView(rootView);
                }
                // Tells the activity's listener about the switch: true for shops here, false for
                // gyms in the other button.
                if (shopTypeBarListener != null) {
                    shopTypeBarListener.onShopTypeBarChange(true);
                }
            }
        });

        // Mirrors the shop button for gyms, using the gym map, gym listener and loadNearestGyms.
        gymButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShops = false;
                Bundle bundle = new Bundle();
                bundle.putBoolean("showShops", showShops);
                setArguments(bundle);
                shopTypeBar.selectButton(gymButton, true);
                shopTypeBar.selectButton(shopButton, false);
                if (shopStore.getNearestGymMap().size() < 5){
                    listView.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.VISIBLE);
                    if (shopStore.getNearestGymListener() != null) {
                        shopStore.setNearestGymListener(new ShopStore.ShopsLoadedListener() {
                            @Override
                            public void shopsAreLoaded(boolean shopsReceived) {
                                if (shopsReceived) {
                                    listView.setVisibility(View.VISIBLE);
                                    progressBarLayout.setVisibility(View.GONE);
                                    setupListView(rootView);
                                } else {
                                    showNoGpsAlert();
                                }
                            }
                        });
                    } else {
                        shopStore.loadNearestGyms(shopStore.getLatitude(), shopStore.getLongitude(), new ShopStore.ShopsLoadedListener() {
                            @Override
                            public void shopsAreLoaded(boolean shopsReceived) {
                                if (shopsReceived) {
                                    listView.setVisibility(View.VISIBLE);
                                    progressBarLayout.setVisibility(View.GONE);
                                    setupListView(rootView);
                                } else {
                                    showNoGpsAlert();
                                }
                            }
                        });
                    }
                } else {
                    setupListView(rootView);
                }
                if (shopTypeBarListener != null) {
                    shopTypeBarListener.onShopTypeBarChange(false);
                }
            }
        });
    }
}
