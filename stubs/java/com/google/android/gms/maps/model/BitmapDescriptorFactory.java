// Stand-in for the Google Maps marker icon maker (the map renderer can't be had here, so the
// bitmap is not drawn).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor();
    }
}
