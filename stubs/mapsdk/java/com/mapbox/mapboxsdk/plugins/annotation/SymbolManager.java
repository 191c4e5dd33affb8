// Stand-in for the annotation plugin's symbol manager: keeps the symbols by id; icon settings draw nothing here.
// As in the plugin, what the map shows is taken from the symbols only when one is created or deleted.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import ir.map.sdk_map.maps.MapView;

public class SymbolManager {
    private final LongSparseArray<Symbol> annotations = new LongSparseArray<>();
    private final List<Symbol> shown = new ArrayList<>();
    private long nextId;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
    }

    public Symbol create(SymbolOptions options) {
        Symbol symbol = new Symbol(nextId++, options);
        annotations.put(symbol.getId(), symbol);
        updateSource();
        return symbol;
    }

    public void delete(Symbol symbol) {
        annotations.remove(symbol.getId());
        updateSource();
    }

    private void updateSource() {
        shown.clear();
        for (int i = 0; i < annotations.size(); i++)
            shown.add(annotations.valueAt(i));
    }

    /** The symbols the map shows. */
    public List<Symbol> shown() {
        return shown;
    }

    public void onDestroy() {
        annotations.clear();
        updateSource();
    }

    public LongSparseArray<Symbol> getAnnotations() {
        return annotations;
    }

    public void setIconAllowOverlap(Boolean value) {
    }

    public void setIconTranslate(Float[] value) {
    }

    public void setIconRotationAlignment(String value) {
    }
}
