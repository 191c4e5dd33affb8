/*
 * Shows one service's details and its points on a map, from JSON text passed in the svr extra. All
 * work waits for the map and its style. Once the style loads, the SymbolManager and three marker
 * images are registered, init binds the views, and the text fields are filled. Markers are then
 * placed for each latitude above zero and the camera is fitted around them. The lifecycle
 * overrides forward to mapView, and sendClick and RClick pass the service on to other screens.
 */
package com.melrevio.taxi133shaherkord;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import ir.map.sdk_map.maps.MapView;

import org.json.JSONObject;

public class ServiceShowActivity extends AppCompatActivity {
    TextView titleT, nameT, addressT, kmT, priceT, dateT, desT;
    JSONObject js;
    /**
     * Service id taken from the JSON, or 0 when it is missing; sendClick publishes it through
     * DataService.starSvrID.
     */
    int svrID = 0;
    MapboxMap mMap;
    MapView mapView;
    Style mapStyle;
    SymbolManager symbolManager;
    /**
     * Gathers a padded box around each drawn point. build is called only once included is set,
     * which means at least one point has added its two corners.
     */
    LatLngBounds.Builder builder;
    /**
     * Set when any point is drawn; it controls whether the camera is fitted.
     */
    boolean included = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_show);
        mapView = findViewById(R.id.map_view);
        // MapView needs its host's lifecycle calls passed on, starting with onCreate here and
        // continuing in the overrides below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final MapboxMap mapboxMap) {
                mMap = mapboxMap;
                mMap.setStyle(new Style.Builder().fromUri("https://map.ir/vector/styles/main/main_mobile_style.json?fresh=true"),
                        new Style.OnStyleLoaded() {
                            @Override
                            public void onStyleLoaded(Style style) {
                                mapStyle = style;
                                // Created only after the style has loaded, because the symbols and
                                // their icon images belong to that style.
                                symbolManager = new SymbolManager(mapView, mapboxMap, mapStyle);
                                symbolManager.setIconAllowOverlap(true);
                                // Shifts every icon 4 pixels left and 5 pixels down from its
                                // anchor point.
                                symbolManager.setIconTranslate(new Float[]{-4f, 5f});
                                symbolManager.setIconRotationAlignment("viewport");
                                // These three names are the icon images that the SymbolOptions
                                // below refer to for the From, To and To2 points.
                                mMap.getStyle().addImage("pos_from", BitmapFactory.decodeResource(getResources(), R.mipmap.pos_from));
                                mMap.getStyle().addImage("pos_to", BitmapFactory.decodeResource(getResources(), R.mipmap.pos_to));
                                mMap.getStyle().addImage("pos_to2", BitmapFactory.decodeResource(getResources(), R.mipmap.pos_to2));

                                // Views are bound only here, inside the style callback, so the
                                // text fields stay unfilled until the map style has loaded.
                                init();
                                try {
                                    // A missing or invalid extra drops to the empty catch, leaving
                                    // js null; the point block below then draws nothing.
                                    js = new JSONObject(getIntent().getStringExtra("svr"));
                                    if (!js.isNull("ID"))
                                        titleT.setText(getString(R.string.service) + "  کد " + String.valueOf(js.getInt("ID")));
                                    // The driver line falls back to a fixed label when Name is
                                    // missing, and Code is appended only when present.
                                    if (js.isNull("Name"))
                                        nameT.setText("راننده : ارسال نشده");
                                    else if (js.isNull("Code"))
                                        nameT.setText("راننده : " + js.getString("Name"));
                                    else
                                        nameT.setText("راننده : " + js.getString("Name") + " کد " + js.getString("Code"));
                                    nameT.setTypeface(DataService.Titr);
                                    // Same address rule as the report rows: no FromAddress hides
                                    // the field, and ToAddress is added only after it.
                                    if (js.isNull("FromAddress"))
                                        addressT.setVisibility(View.GONE);
                                    else if (js.isNull("ToAddress"))
                                        addressT.setText(" از :" + js.getString("FromAddress"));
                                    else
                                        addressT.setText(" از :" + js.getString("FromAddress") + "\n به : " + js.getString("ToAddress"));
                                    // If ID is 42, sendClick later sets DataService.starSvrID to
                                    // 42; a missing ID gives 0.
                                    if (js.isNull("ID"))
                                        svrID = 0;
                                    else
                                        svrID = js.getInt("ID");
                                    kmT.setTypeface(DataService.Titr);
                                    // Same status ranges as the report rows: below 3, and 3, 4 and
                                    // 6, each get a fixed label, 5 shows trip figures, and any
                                    // other value hides the field.
                                    if (js.isNull("Status"))
                                        kmT.setVisibility(View.GONE);
                                    else if (js.getInt("Status") < 3)
                                        kmT.setText("تکميل نشده");
                                    else if (js.getInt("Status") == 3)
                                        kmT.setText("کنسل توسط راننده");
                                    else if (js.getInt("Status") == 4)
                                        kmT.setText("کنسل توسط مسافر");
                                    else if (js.getInt("Status") == 6)
                                        kmT.setText("کنسل توسط مرکز");
                                    else if (js.getInt("Status") == 5) {
                                        String d = "0";
                                        if (!js.isNull("KM"))
                                            d = js.getString("KM");
                                        if (js.isNull("MinReal"))
                                            kmT.setText(d + " کيلومتر ");
                                        else
                                            kmT.setText(js.getString("MinReal") + " دقيقه");
                                    } else
                                        kmT.setVisibility(View.GONE);

                                    // Rounded half up to a whole number, so 8999.5 shows 9000; a
                                    // null price shows 0.
                                    if (js.isNull("FinalPrice"))
                                        priceT.setText("0");
                                    else
                                        priceT.setText(String.valueOf(Math.round(js.getDouble("FinalPrice"))));
                                    priceT.setTypeface(DataService.Roya);
                                    dateT.setText(js.optString("Date") + "  " + js.optString("Time"));
                                    dateT.setTypeface(DataService.Yekan);

                                    // A Des made only of spaces hides the field just like a
                                    // missing one; shown text is trimmed.
                                    if (js.isNull("Des") || js.getString("Des").trim().isEmpty())
                                        desT.setVisibility(View.GONE);
                                    else
                                        desT.setText(js.getString("Des").trim());
                                } catch (Exception ignored) {
                                }

                                // Each drawn point adds corners 0.002 degrees away on both axes.
                                // For example Fromlat 10.000 and Fromlng 20.000 add (9.998,
                                // 19.998) and (10.002, 20.002), so even a single point gives a
                                // small box to fit.
                                builder = new LatLngBounds.Builder();
                                try {
                                    // getDouble throws for a missing key and ends this block, so
                                    // later points are skipped; points drawn before that stay, and
                                    // included keeps their bounds.
                                    if (js.getDouble("Fromlat") > 0) {
                                        symbolManager.create(new SymbolOptions()
                                                .withLatLng(new LatLng(js.getDouble("Fromlat"), js.getDouble("Fromlng")))
                                                .withIconImage("pos_from"));
                                        builder.include(new LatLng(js.getDouble("Fromlat") - 0.002, js.getDouble("Fromlng") - 0.002));
                                        builder.include(new LatLng(js.getDouble("Fromlat") + 0.002, js.getDouble("Fromlng") + 0.002));
                                        included = true;
                                    }
                                    if (js.getDouble("Tolat") > 0) {
                                        symbolManager.create(new SymbolOptions()
                                                .withLatLng(new LatLng(js.getDouble("Tolat"), js.getDouble("Tolng")))
                                                .withIconImage("pos_to"));
                                        builder.include(new LatLng(js.getDouble("Tolat") - 0.002, js.getDouble("Tolng") - 0.002));
                                        builder.include(new LatLng(js.getDouble("Tolat") + 0.002, js.getDouble("Tolng") + 0.002));
                                        included = true;
                                    }
                                    if (js.getDouble("To2lat") > 0) {
                                        symbolManager.create(new SymbolOptions()
                                                .withLatLng(new LatLng(js.getDouble("To2lat"), js.getDouble("To2lng")))
                                                .withIconImage("pos_to2"));
                                        builder.include(new LatLng(js.getDouble("To2lat") - 0.002, js.getDouble("To2lng") - 0.002));
                                        builder.include(new LatLng(js.getDouble("To2lat") + 0.002, js.getDouble("To2lng") + 0.002));
                                        included = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (included) {
                                    LatLngBounds bounds = builder.build();
                                    // animateCamera starts an animated fit with 20 pixels of
                                    // padding, and moveCamera right after it jumps to the same
                                    // bounds with 30 pixels of padding.
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                                }
                            }
                        });
            }
        });
    }

    public void backClick(View view) {
        finish();
    }

    /**
     * Passes the id through the static DataService.starSvrID rather than an extra; it is 0 if the
     * service had no ID or parsing stopped before ID was read.
     */
    public void sendClick(View view) {
        DataService.starSvrID = svrID;
        startActivity(new Intent(this, supportsvrActivity.class));
    }

    /**
     * Forwards the svr extra unchanged, so ServiceRActivity gets the same JSON text this screen
     * parsed.
     */
    public void RClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("svr", getIntent().getStringExtra("svr"));
        Intent intent = new Intent(this, ServiceRActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Binds the views and sets their fonts. It must run before the fill code in the style
     * callback, which writes through these fields.
     */
    private void init() {
        titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Roya);
        nameT = findViewById(R.id.nameT);
        nameT.setTypeface(DataService.Titr);
        kmT = findViewById(R.id.kmT);
        kmT.setTypeface(DataService.Titr);
        addressT = findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Roya);
        priceT = findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Roya);
        dateT = findViewById(R.id.dateT);
        dateT.setTypeface(DataService.Titr);
        desT = findViewById(R.id.desT);
        desT.setTypeface(DataService.Roya);

        Button rep = findViewById(R.id.RB);
        rep.setTypeface(DataService.Roya);
        Button supi = findViewById(R.id.endB);
        supi.setTypeface(DataService.Roya);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // symbolManager is still null if the screen closes before the style has loaded. When
        // present, it is released before mapView is destroyed.
        if (symbolManager != null)
            symbolManager.onDestroy();
        mapView.onDestroy();
    }
}
