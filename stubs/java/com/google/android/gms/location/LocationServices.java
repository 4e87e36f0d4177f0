// Stand-in for Google Play services location, whose fused location provider lives in the Google
// Play services app and can't be had here.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
