// Stand-in for Google Maps' MarkerOptions (see com.google.android.gms.maps.MapView).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    boolean draggable;

    public MarkerOptions position(LatLng latLng) {
        // A null position is kept here, whereas Google Maps' own MarkerOptions rejects it.
        position = latLng;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
