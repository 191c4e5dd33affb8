// Stand-in for the map SDK's style: keeps its URL, images, sources and layers by id.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.HashMap;
import java.util.Map;

public class Style {
    private final String url;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new HashMap<>();
    private final Map<String, Layer> layers = new HashMap<>();

    Style(Builder builder) {
        url = builder.uri;
    }

    public String getUrl() {
        return url;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    /**
     * A repeated id replaces the old source here; the SDK's style throws instead.
     */
    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    public boolean removeSource(Source source) {
        return sources.remove(source.getId()) != null;
    }

    /**
     * Likewise, a repeated layer id overwrites here rather than throwing as the SDK does.
     */
    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer.getId()) != null;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }
    }
}
