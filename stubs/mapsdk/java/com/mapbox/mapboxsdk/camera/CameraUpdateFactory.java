// Stand-in for the map SDK's camera update factory; bounds centre the camera and keep its zoom.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition(latLng, zoom);
    }

    /**
     * Unlike Mapbox, zoom is kept and padding ignored.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> new CameraPosition(bounds.getCenter(), map.getCameraPosition().zoom);
    }
}
