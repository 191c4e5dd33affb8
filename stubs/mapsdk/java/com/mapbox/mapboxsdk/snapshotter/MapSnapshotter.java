// Stand-in for the map SDK's snapshotter: hands back, later on the main thread, a blank bitmap of the asked size.
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class MapSnapshotter {
    private final Options options;

    public MapSnapshotter(Context context, Options options) {
        this.options = options;
    }

    /**
     * Renders nothing, unlike the SDK: the region and style are ignored and the bitmap is blank.
     */
    public void start(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshotReady(new MapSnapshot(
                Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888))));
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public static class Options {
        private final int width, height;
        private LatLngBounds region;
        private String styleUri;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withRegion(LatLngBounds region) {
            this.region = region;
            return this;
        }

        public Options withStyle(String uri) {
            styleUri = uri;
            return this;
        }
    }
}
