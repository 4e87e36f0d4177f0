// Stand-in for the Google Play services fused location client (its provider lives in the Google
// Play services app and can't be had here): hands on the platform's last known location, trying
// the GPS, network and fused providers in turn; null when there is none.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            for (int i = 0; i < PROVIDERS.length && location == null; i++) {
                location = locationManager.getLastKnownLocation(PROVIDERS[i]);
            }
        } catch (SecurityException e) {
            location = null;
        }
        return new Task<Location>(location);
    }
}
