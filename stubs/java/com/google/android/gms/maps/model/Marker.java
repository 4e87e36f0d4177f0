// Stand-in for a Google Maps marker (the map renderer can't be had here): its place and title.
package com.google.android.gms.maps.model;

public class Marker {

    private final LatLng position;
    private final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
