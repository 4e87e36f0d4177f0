// Stand-in for a Google Maps marker icon (the map renderer can't be had here, so it is not drawn).
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
