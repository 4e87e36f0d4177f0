/*
 * Keeps shop and gym data fetched through the API singleton and reports each finished load to a
 * ShopsLoadedListener with true or false. loadShops chains two requests, type "2" into shopList
 * and then type "3" into gymList, and areShopsLoading stays true until the second ends or either
 * one fails. loadNearestShops and loadNearestGyms each rebuild a TreeMap keyed by distance in km,
 * so iterating it yields shops without a distance first and then the rest nearest first. Listeners
 * are read from their fields when a response arrives, so a listener set after a request starts
 * still receives its result.
 */
package com.jalrato.app.shop;

import android.content.Context;
import android.util.Log;

import com.jalrato.app.API;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopStore {

    private static final String TAG = ShopStore.class.getCanonicalName();
    /**
     * Filled by loadShops from type "2" results; it is cleared and refilled in place, so a
     * reference taken from getShopList sees later loads.
     */
    private ArrayList<Shop> shopList;
    /**
     * Filled from type "3" results, and only after shopList has parsed successfully.
     */
    private ArrayList<Shop> gymList;
    // a TreeMap keeps its keys sorted, so the first entry has the smallest distance
    private TreeMap<Double, Shop> nearestShopMap;
    /**
     * Keyed like nearestShopMap, but replaced by a new map on each response, so a map taken
     * earlier from getNearestGymMap does not see later loads.
     */
    private TreeMap<Double, Shop> nearestGymMap;
    private Context context;
    private ShopsLoadedListener nearestShopListener;
    private ShopsLoadedListener nearestGymListener;
    /**
     * Gets false on the first failed step of loadShops and true only after both lists have parsed.
     */
    private ShopsLoadedListener allShopsListener;
    private long mLastLocationLookupTime = 0;
    /**
     * Last coordinates passed to either nearest load; the shop and gym loads share these two
     * fields.
     */
    private Double latitude;
    private Double longitude;
    /**
     * True from the start of loadShops until the gym request finishes or any step fails.
     */
    private boolean areShopsLoading;


    public ShopStore(Context context) {
        this.context = context;
        this.shopList = new ArrayList<>();
        this.gymList = new ArrayList<>();
        this.nearestShopMap = new TreeMap<>();
        this.nearestGymMap = new TreeMap<>();

    }

    public void setAllShopsListener(ShopsLoadedListener listener) {
        this.allShopsListener = listener;
    }




    /**
     * Progress can be polled with areShopsLoading, and the outcome arrives at allShopsListener.
     */
    public void loadShops() {
        loadShopsInternal();
    }

    /**
     * The result is not passed to the listener: it lands in nearestShopMap, and the listener only
     * receives true or false.
     */
    public void loadNearestShops(Double latitude, Double longitude, ShopsLoadedListener shopsLoadedListener) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Kept in the field, so a later setNearestShopListener or a second call changes which
        // listener this callback notifies.
        this.nearestShopListener = shopsLoadedListener;
        API.getInstance(context).getNearestShops(latitude, longitude, "2", "5", context, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A fresh map for each response; if parsing throws partway, the new map keeps
                    // the entries read before the exception and the listener gets false.
                    nearestShopMap = new TreeMap<>();
                    Iterator<String> keys = response.keys();
                    int counterNoDistance = 0;
                    while (keys.hasNext()) {
                        // Each top-level value holds the shop JSON under "other" and its distance
                        // text under "distance"; the key names themselves are not used.
                        JSONObject object = response.getJSONObject(keys.next());
                        Shop shop = new Shop(object.getJSONObject("other"));
                        String distance = object.getString("distance");
                        shop.setDistance(distance);
                        Log.d(TAG, distance);
                        if (distance != null
                                && !distance.isEmpty()
                                && !distance.equals("null")) {
                            // The same text is also kept on the shop via setDistance for display.
                            nearestShopMap.put(distanceKey(distance, nearestShopMap), shop);
                        } else {
                            // Shops without a distance get negative keys ahead of all distances,
                            // in the order the response keys are read.
                            nearestShopMap.put(Double.valueOf(counterNoDistance - response.length()), shop);
                            counterNoDistance++;
                        }

                    }

                    // True is sent even for a response with no entries, which leaves the map
                    // empty.
                    if (nearestShopListener != null) {
                        nearestShopListener.shopsAreLoaded(true);
                    }
                } catch (JSONException ex) {
                    if (nearestShopListener != null) {
                        nearestShopListener.shopsAreLoaded(false);
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (nearestShopListener != null) {
                    nearestShopListener.shopsAreLoaded(false);
                }
            }
        });


    }


    /**
     * Mirrors loadNearestShops with type "3", filling nearestGymMap and notifying
     * nearestGymListener.
     */
    public void loadNearestGyms(Double latitude, Double longitude, ShopsLoadedListener gymsLoadedListener) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.nearestGymListener = gymsLoadedListener;

        Log.d(TAG, "LOAD NEAREST GYMS");
        API.getInstance(context).getNearestShops(latitude, longitude, "3", "5", context, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    nearestGymMap = new TreeMap<>();

                    Iterator<String> keys = response.keys();
                    int counterNoDistance = 0;
                    while (keys.hasNext()) {
                        JSONObject object = response.getJSONObject(keys.next());
                        Shop shop = new Shop(object.getJSONObject("other"));
                        String distance = object.getString("distance");
                        shop.setDistance(distance);
                        if (distance != null
                                && !distance.isEmpty()
                                && !distance.equals("null")) {
                            nearestGymMap.put(distanceKey(distance, nearestGymMap), shop);
                        } else {
                            // Same negative keying as for shops without a distance.
                            nearestGymMap.put(Double.valueOf(counterNoDistance - response.length()), shop);
                            counterNoDistance++;
                        }
                    }

                    if (nearestGymListener != null) {
                        nearestGymListener.shopsAreLoaded(true);
                    }
                } catch (JSONException ex) {
                    if (nearestGymListener != null) {
                        nearestGymListener.shopsAreLoaded(false);
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (nearestGymListener != null) {
                    nearestGymListener.shopsAreLoaded(false);
                }
            }
        });
    }


    public void setNearestShopListener(ShopsLoadedListener listener) {
        this.nearestShopListener = listener;
    }

    public void setNearestGymListener(ShopsLoadedListener listener) {
        this.nearestGymListener = listener;
    }

    public ShopsLoadedListener getNearestGymListener() {
        return nearestGymListener;
    }

    public ShopsLoadedListener getNearestShopListener() {
        return nearestShopListener;
    }

    public ArrayList<Shop> getShopList() {
        return shopList;
    }

    public ArrayList<Shop> getGymList() {
        return gymList;
    }

    public TreeMap<Double, Shop> getNearestGymMap() {
        return nearestGymMap;
    }

    /**
     * Returns the current map object, which the next response replaces rather than updates.
     */
    public TreeMap<Double, Shop> getNearestShopMap() {
        return nearestShopMap;
    }

    public void setLastLocationLookupTime(long lastLocationLookupTime) {
        this.mLastLocationLookupTime = lastLocationLookupTime;
    }

    public long getLastLocationLookupTime() {
        return mLastLocationLookupTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public boolean areShopsLoading() {
        return areShopsLoading;
    }
    /**********
     *
     * INTERN
     *
     **********/

    private void loadShopsInternal() {
        // Set before the request is sent, so areShopsLoading is true as soon as loadShops returns.
        areShopsLoading = true;
        API.getInstance(context).getShops("2", context, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    JSONArray shops = response.getJSONArray("res");
                    // Each call to loadShops replaces the shops of the one before.
                    shopList.clear();
                    for (int i = 0; i < shops.length(); i++) {
                        JSONObject object = shops.getJSONObject(i);
                        shopList.add(new Shop(object));
                    }
                    // Gyms are requested only after the shops parse; here neither the listener is
                    // called nor the flag cleared, because the gym callback finishes both.
                    loadGymsInternal();
                } catch (JSONException ex) {
                    if (allShopsListener != null) {
                        allShopsListener.shopsAreLoaded(false);
                    }

                    areShopsLoading = false;
                }
            }

            @Override
            public void onError(String message) {
                if (allShopsListener != null) {
                    allShopsListener.shopsAreLoaded(false);
                }

                areShopsLoading = false;
            }
        });
    }

    private void loadGymsInternal() {
        API.getInstance(context).getShops("3", context, new API.ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    JSONArray shops = response.getJSONArray("res");
                    // Cleared only when a gym response arrives, so if the shop request fails,
                    // gymList keeps the gyms of the previous load.
                    gymList.clear();
                    for (int i = 0; i < shops.length(); i++) {
                        JSONObject object = shops.getJSONObject(i);
                        gymList.add(new Shop(object));
                    }

                    // True here means both lists have loaded.
                    if (allShopsListener != null) {
                        allShopsListener.shopsAreLoaded(true);
                    }

                    areShopsLoading = false;
                } catch (JSONException ex) {
                    if (allShopsListener != null) {
                        allShopsListener.shopsAreLoaded(false);
                    }

                    areShopsLoading = false;
                }
            }

            @Override
            public void onError(String message) {
                if (allShopsListener != null) {
                    allShopsListener.shopsAreLoaded(false);
                }

                areShopsLoading = false;
            }
        });
    }

    /**
     * Strips the unit and turns a decimal comma into a point, so "1,5 km" becomes the key 1.5 and
     * "800 m" becomes 0.8, in km as well. A shop whose key is taken in map gets the next larger
     * one, so none is lost.
     */
    private static Double distanceKey(String distance, TreeMap<Double, Shop> map) {
        // Text without either unit suffix is parsed as a bare number and taken as km.
        Double key = Double.valueOf(distance.replace(" km", "").replace(" m", "").replace(",", "."))
                / (distance.endsWith(" m") ? 1000 : 1);
        // Two shops at "1,5 km": the second gets Math.nextUp(1.5), the smallest double above 1.5,
        // so it sorts right after the first and before any larger distance.
        while (map.containsKey(key)) {
            key = Math.nextUp(key);
        }
        return key;
    }

    /**********
     *
     * INTERFACE
     *
     **********/


    public interface ShopsLoadedListener {
        /**
         * shopsReceived is true after a parsed response and false after an error or a JSON
         * failure.
         */
        void shopsAreLoaded(boolean shopsReceived);
    }


}
