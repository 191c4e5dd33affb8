// Stand-in for the map SDK's map controller: holds the camera and the style; moves are immediate.
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapboxMap {
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;

    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        final Style loaded = new Style(builder);
        new Handler(Looper.getMainLooper()).post(() -> {
            style = loaded;
            callback.onStyleLoaded(loaded);
        });
    }

    public Style getStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    /**
     * Moves at once here, while Mapbox animates over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    // Removes the old-style markers, which this stand-in never holds; symbols stay.
    public void clear() {
    }
}
