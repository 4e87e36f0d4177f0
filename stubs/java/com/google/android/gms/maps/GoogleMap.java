// Stand-in for a Google Maps map, whose renderer lives in the Google Play services app and can't
// be had here: keeps the camera, and shows each marker as a clickable line with its title, whose
// click is the marker's info-window click.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private final LinearLayout markerList;
    private CameraPosition cameraPosition;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(LinearLayout markerList) {
        this.markerList = markerList;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.cameraPosition;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    // There is no location layer to show.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void clear() {
        markerList.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition(), options.getTitle());
        TextView view = new TextView(markerList.getContext());
        view.setText(marker.getTitle());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        markerList.addView(view);
        return marker;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
