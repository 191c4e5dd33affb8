/*
 * Lets the user pick a point by panning the map under a fixed centre pin, then returns that
 * point's coordinates and address to the caller. The integer type from the intent sets the mode: 1
 * fills the DataService from slot, 2 the to slot, 3 the to2 slot, and 4 only returns the point.
 * Once the style loads, a 2-second timer reverse-geocodes the camera centre into address. A 400 ms
 * timer watches the centre and, in type 1, runs PosTask to fetch and draw nearby drivers. Types 2
 * and 3 and the free button finish through caprureClose, which fits the trip points and snapshots
 * them into DataService.svrBm.
 */
package com.melrevio.taxi133shaherkord;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;

import ir.map.sdk_map.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares its results with the rest of the app mainly through static DataService fields
 * (from/to/to2 coordinates, selected place, carType, svrBm), as well as through the result intent.
 */
public class Choose extends AppCompatActivity {
    /**
     * Stays null until getMapAsync calls back, so every handler that touches the camera expects
     * the map to be ready by the time the user can tap.
     */
    MapboxMap mMap;
    Style mapStyle;
    private TextView titleT, carTypeT, priceT, addressT, nameT, searchTitleT;
    LinearLayout carTypeL, blackLy, searchPan;
    ScrollView sliderLy;
    Button freeB, okB;
    MapView mapView;
    ListView list;
    /**
     * Created only after the style has loaded; every marker on this screen, including driver
     * icons, is made and deleted through it.
     */
    SymbolManager symbolManager;

    /**
     * Fixed pin over the map centre; the selected point is always the camera target beneath it,
     * not a dropped marker.
     */
    ImageView pos;
    /**
     * Stay null unless a mode needs to show an earlier trip point for context while choosing the
     * next one.
     */
    Symbol toMarker, to2Marker, fromMarker;
    /**
     * Text sent back as the "address" extra; lookups, list taps and Places results overwrite it,
     * and it is reset in onCreate so a stale value is not returned.
     */
    String address = "";
    /**
     * Backs ProcudtAdapter; its indexes line up one-to-one with AddressList or AddressList2,
     * whichever result method filled it last.
     */
    ArrayList<String> Names = new ArrayList<>();
    ArrayList<SimpleAddress> AddressList = new ArrayList<>();
    ArrayList<MyAddress> AddressList2 = new ArrayList<>();
    /**
     * timer drives the 2-second address lookup and posTimer the 400 ms driver polling; both are
     * cancelled in onDestroy.
     */
    Timer timer, posTimer;
    TimerTask posTimerTask;
    /**
     * Built when the activity is constructed, so it posts onto the main thread; Timer callbacks
     * run on a background thread and must hop here before touching views or the map.
     */
    final Handler posHandler = new Handler();
    /**
     * def is the starting camera point; centerPos is the last polled centre, which PosTask reads
     * on its worker thread to build its query.
     */
    LatLng def, centerPos;
    final Handler myHandler = new Handler();
    /**
     * Driver symbols drawn by the last PosTask; they are deleted before each redraw so icons never
     * pile up.
     */
    ArrayList<Symbol> nearMarker = new ArrayList<>();
    /**
     * isInside is true only between onResume and onPause, so driver results that arrive while the
     * screen is hidden are dropped; posFinded records whether the device fix has already been used
     * or offered.
     */
    boolean isInside = false, posFinded = false;
    /**
     * Mode selector 1 to 4, read from the intent; any other value falls through most branches and
     * only shows the generic pin icon.
     */
    protected int type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose);
        address = "";

        mapView = findViewById(R.id.map_view);
        // MapView must get each lifecycle event forwarded, starting here with the saved state, or
        // it will not render or free its resources.
        mapView.onCreate(savedInstanceState);
        // The map arrives asynchronously, so all map-dependent setup lives inside this callback
        // rather than in init().
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull final MapboxMap mapboxMap) {
                mMap = mapboxMap;
                // The style URL is fetched over the network; markers can only be added once
                // onStyleLoaded fires with the loaded style.
                mMap.setStyle(
                        new Style.Builder().fromUri("https://map.ir/vector/styles/main/main_mobile_style.json?fresh=true"),
                        new Style.OnStyleLoaded() {
                            @Override
                            public void onStyleLoaded(@NonNull final Style style) {
                                mapStyle=style;
                                symbolManager = new SymbolManager(mapView, mapboxMap, style);
                                // Overlap lets icons for drivers standing close together all show;
                                // the translate nudges each icon a few pixels, and viewport
                                // alignment keeps icons upright on screen when the map rotates.
                                symbolManager.setIconAllowOverlap(true);
                                symbolManager.setIconTranslate(new Float[]{-4f, 5f});
                                symbolManager.setIconRotationAlignment("viewport");

                                // Marker icons used by the symbol manager
                                mMap.getStyle().addImage("pos_from", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_from));
                                mMap.getStyle().addImage("pos_to", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_to));
                                mMap.getStyle().addImage("pos_to2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_to2));


                                // These numbered sets 2, 3 and 4 are the three variants PosTask
                                // rotates through per driver index; the names here must match the
                                // strings chosen in onPostExecute exactly, or symbols render
                                // without an image.
                                mMap.getStyle().addImage("pos_motor2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_motor2));
                                mMap.getStyle().addImage("pos_carlux2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carlux2));
                                mMap.getStyle().addImage("pos_carb2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carb2));
                                mMap.getStyle().addImage("pos_carv2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carv2));
                                mMap.getStyle().addImage("pos_carx2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carx2));
                                mMap.getStyle().addImage("pos_van2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_van2));
                                mMap.getStyle().addImage("pos_bus2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_bus2));
                                mMap.getStyle().addImage("pos_carbb2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carbb2));
                                mMap.getStyle().addImage("pos_car2", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_car2));


                                mMap.getStyle().addImage("pos_motor3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_motor3));
                                mMap.getStyle().addImage("pos_carlux3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carlux3));
                                mMap.getStyle().addImage("pos_carb3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carb3));
                                mMap.getStyle().addImage("pos_carv3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carv3));
                                mMap.getStyle().addImage("pos_carx3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carx3));
                                mMap.getStyle().addImage("pos_van3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_van3));
                                mMap.getStyle().addImage("pos_bus3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_bus3));
                                mMap.getStyle().addImage("pos_carbb3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carbb3));
                                mMap.getStyle().addImage("pos_car3", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_car3));


                                mMap.getStyle().addImage("pos_motor4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_motor4));
                                mMap.getStyle().addImage("pos_carlux4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carlux4));
                                mMap.getStyle().addImage("pos_carb4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carb4));
                                mMap.getStyle().addImage("pos_carv4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carv4));
                                mMap.getStyle().addImage("pos_carx4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carx4));
                                mMap.getStyle().addImage("pos_van4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_van4));
                                mMap.getStyle().addImage("pos_bus4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_bus4));
                                mMap.getStyle().addImage("pos_carbb4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_carbb4));
                                mMap.getStyle().addImage("pos_car4", BitmapFactory.decodeResource(
                                        Choose.this.getResources(), R.mipmap.pos_car4));
                                // type here still holds the value onCreate read from the intent;
                                // it picks the centre pin so the user sees which point they are
                                // choosing.
                                if (type == 1) {
                                    pos.setImageResource(R.mipmap.pos_from_ex);
                                } else if (type == 2) {
                                    pos.setImageResource(R.mipmap.pos_to_ex);
                                } else if (type == 3) {
                                    pos.setImageResource(R.mipmap.pos_to2_ex);
                                } else {
                                    pos.setImageResource(R.mipmap.pos);
                                }
                                // Only a warning toast in Persian; without GPS the screen still
                                // works from the fallback location or a manual pan.
                                if (!DataService.isGPSEnabled(Choose.this)) {
                                    Toast.makeText(Choose.this, "جی پی اس دستگاه فعال نيست. جی پی اس را فعال کنيد تا نرم افزار بطور خودکار موقعيت شما را بيابد."
                                            , Toast.LENGTH_LONG).show();
                                }

                                // type is read again from the extras, and getInt gives 0 when the
                                // key is missing.
                                Bundle extras = getIntent().getExtras();
                                type = extras.getInt("type");
                                // Start-point priority: explicit lat/lng/address passed in, then
                                // the last device fix (myLat non-zero), then a fixed fallback
                                // coordinate; posFinded becomes true only for the device-fix case,
                                // so PosTask may later offer to jump to the fix.
                                if (extras.containsKey("lat")) {
                                    def = new LatLng(extras.getDouble("lat"), extras.getDouble("lng"));
                                    address = extras.getString("address");
                                } else if (DataService.myLat != 0) {
                                    def = new LatLng(DataService.myLat, DataService.myLng);
                                    posFinded = true;
                                } else {
                                    posFinded = false;
                                    def = new LatLng(32.453097, 50.910362);
                                }
                                // Types 1 and 4 centre on def at zoom 14 and start polling, though
                                // the polling loop only queries drivers in type 1.
                                if (type == 1 || type == 4) {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(def, 14));
                                    startPosTimer();
                                } else if (type == 2) {
                                    // In type 2 the camera ignores def and flies to the stored
                                    // origin, with a from marker for context.
                                    if (fromMarker == null) {

                                        fromMarker = symbolManager.create(new SymbolOptions()
                                                .withLatLng(new LatLng(DataService.fromLat, DataService.fromLng))
                                                .withIconImage("pos_from"));
                                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));
                                    }
                                } else if (type == 3) {
                                    // A positive toLat means the first destination is already set,
                                    // so type 3 shows it; otherwise the origin is shown instead.
                                    if (toMarker == null && DataService.toLat > 0) {
                                        toMarker = symbolManager.create(new SymbolOptions()
                                                .withLatLng(new LatLng(DataService.toLat, DataService.toLng))
                                                .withIconImage("pos_to"));
                                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.toLat, DataService.toLng), 14));
                                    } else {
                                        if (fromMarker == null) {

                                            fromMarker = symbolManager.create(new SymbolOptions()
                                                    .withLatLng(new LatLng(DataService.fromLat, DataService.fromLng))
                                                    .withIconImage("pos_from"));
                                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));
                                        }
                                    }
                                }
                                // Starts only after the style loads, because the lookup runnable
                                // reads mMap on every tick.
                                startTimer();
                            }
                        }
                );


            }
        });

        // Read before init() so that titles, buttons and the car-type slider match the mode; the
        // default 1 applies when the extra is absent.
        if (getIntent().hasExtra("type"))
            type = getIntent().getIntExtra("type", 1);

        init();
        // Puts the name of the current DataService.carType on the label; if no id matches, the
        // label keeps its layout text.
        for (int i = 0; i < DataService.carTypIds.length; i++) {
            if (DataService.carType == DataService.carTypIds[i])
                carTypeT.setText(DataService.carTypName[i]);
        }
    }

    /**
     * Resolves the name among mipmap resources and reads that id as a string; getIdentifier
     * returns 0 when no resource has that name.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "mipmap", packageName);
        return getString(resId);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle override from here to onSaveInstanceState forwards the event to MapView,
        // which the map needs in order to draw and release its resources.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Lets PosTask results be applied again now that the screen is visible.
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Cleared first so any driver response still in flight is ignored while the screen is
        // hidden.
        isInside = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Both timers must stop here, or their tasks would keep posting runnables that reach into
        // a destroyed map.
        if (timer != null)
            timer.cancel();
        stopPosTimerTask();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets MapView keep its camera state across a recreation.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Handlers Typ1Click through Typ10Click all work alike, e.g. with carTypIds {1,3,5}, Typ3Click
     * finds index 1, sets carType 3 and shows carTypName[1]; posChanged = true makes the next
     * still poll query drivers at once instead of waiting out the counter.
     */
    public void Typ1Click(View view) {
        int ii=findCarTyp(1);
        DataService.carType = 1;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;

    }





    /**
     * Set when the centre moves or the car type changes and cleared just before a PosTask starts;
     * PosTask checks it again and drops its work if it was set while the task was running.
     */
    boolean posChanged = false;

    public void Typ2Click(View view) {
        int ii=findCarTyp(2);
        DataService.carType = 2;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }

    public void Typ3Click(View view) {
        int ii=findCarTyp(3);
        DataService.carType = 3;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }

    public void Typ4Click(View view) {
        int ii=findCarTyp(4);
        DataService.carType = 4;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }

    public void Typ5Click(View view) {
        int ii=findCarTyp(5);
        DataService.carType = 5;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }

    public void Typ6Click(View view) {
        int ii=findCarTyp(6);
        DataService.carType = 6;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;

    }

    public void Typ7Click(View view) {
        int ii=findCarTyp(7);
        DataService.carType = 7;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }

    public void Typ8Click(View view) {

        int ii=findCarTyp(8);
        DataService.carType = 8;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }

    public void Typ9Click(View view) {
        int ii=findCarTyp(9);
        DataService.carType = 9;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }

    public void Typ10Click(View view) {
        int ii=findCarTyp(10);
        DataService.carType = 10;
        carTypeT.setText(DataService.carTypName[ii]);
        posChanged =true;
    }
    /**
     * Linear search of carTypIds for id, returning its index; returns 0 when nothing matches, so
     * callers then show the first type's name.
     */
    public int findCarTyp(int id){
        for (int i = 0; i < DataService.carTypIds.length; i++) {
            if (DataService.carTypIds[i] == id)
                return i;
        }
        return 0;
    }

    public void myposClick(View view) {
        // myLat == 0 stands for "no fix yet"; isAcurate only picks which confirmation toast
        // follows the camera move.
        if (DataService.myLat == 0) {
            Toast.makeText(this, getResources().getString(R.string.gpsNotFindYet), Toast.LENGTH_LONG).show();
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.myLat, DataService.myLng), 15));
            if (DataService.isAcurate)
                Toast.makeText(this, getResources().getString(R.string.yourpos), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, getResources().getString(R.string.yourcustompos), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Launches speech recognition with request code 1; onActivityResult passes the first
     * transcription on to the address search.
     */
    public void voiceClick(View view) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.EXTRA_LANGUAGE_MODEL);
            // Asks the recogniser for Persian; if no app can handle the intent, the catch shows a
            // toast instead of crashing.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"fa-IR");
            try {
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(this, getResources().getString(R.string.noSupportVoiceReg), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * The chosen point is always the camera target at tap time, and address is whatever the latest
     * lookup or pick left, so the two can differ if the lookup has not caught up.
     */
    public void okClick(View view) {

        Intent returnIntent = new Intent();
        CameraPosition cam= mMap.getCameraPosition();
        LatLng target = cam.target;

        returnIntent.putExtra("lat", target.getLatitude());
        returnIntent.putExtra("lng", target.getLongitude());
        returnIntent.putExtra("address", address);
        // Type 1 fills the from slot and returns at once; types 2 and 3 fill their slot, drop a
        // marker and finish through caprureClose; type 4 writes no DataService field and only
        // returns the intent; any other type leaves the screen open.
        if (type == 1) {
            DataService.fromLat = cam.target.getLatitude();
            DataService.fromLng = cam.target.getLongitude();
            DataService.fromAddress = address;
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (type == 2) {
            DataService.toLat = cam.target.getLatitude();
            DataService.toLng = cam.target.getLongitude();
            DataService.toAddress = address;
            symbolManager.create(new SymbolOptions()
                    .withLatLng(new LatLng(DataService.toLat, DataService.toLng))
                    .withIconImage("pos_to"));
            caprureClose(returnIntent);
        } else if (type == 3) {
            DataService.to2Lat = cam.target.getLatitude();
            DataService.to2Lng = cam.target.getLongitude();
            DataService.to2Address = address;
            symbolManager.create(new SymbolOptions()
                    .withLatLng(new LatLng(DataService.to2Lat, DataService.to2Lng))
                    .withIconImage("pos_to2"));
            caprureClose(returnIntent);
        } else if (type == 4) {
            Intent returnIntent2 = new Intent();
            returnIntent2.putExtra("address", address);
            returnIntent2.putExtra("lat", target.getLatitude());
            returnIntent2.putExtra("lng", target.getLongitude());
            setResult(RESULT_OK, returnIntent2);
            finish();
        }
    }


    /**
     * Clears the destination slot for type 2 or 3 (zero coordinates, "-" address), then returns a
     * zero point and "-" through caprureClose; in other types the slots are left alone but the
     * same result is still returned.
     */
    public void freeClick(View view) {
        if (type == 2) {
            DataService.toLat = 0;
            DataService.toLng = 0;
            DataService.toAddress = "-";
        } else if (type == 3) {
            DataService.to2Lat = 0;
            DataService.to2Lng = 0;
            DataService.to2Address = "-";
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("lat", 0);
        returnIntent.putExtra("lng", 0);
        returnIntent.putExtra("address", "-");
        caprureClose(returnIntent);

    }

    // Returns the result and renders a snapshot of the trip area into DataService.svrBm
    public void caprureClose(final Intent intent) {
        // With no map there is nothing to snapshot, so svrBm is nulled and the result returned
        // right away.
        if(mMap==null){
            DataService.svrBm=null;

            setResult(RESULT_OK, intent);
            finish();
        }else {
            // Adds each set point (lat > 0) plus corners 0.02 degrees away on both axes, e.g. from
            // (32.45, 50.91) alone gives a box from (32.43, 50.89) to (32.47, 50.93).
            LatLngBounds.Builder latLngboundsBuilder=new LatLngBounds.Builder();
            if(DataService.fromLat>0){
                // Draws an origin symbol when none was placed on this screen; it is not kept in
                // fromMarker.
                if(fromMarker==null ) {
                    symbolManager.create(new SymbolOptions()
                            .withLatLng(new LatLng(DataService.fromLat, DataService.fromLng))
                            .withIconImage("pos_from"));
                }
                latLngboundsBuilder.include(new LatLng(DataService.fromLat, DataService.fromLng));
                latLngboundsBuilder.include(new LatLng(DataService.fromLat-.02, DataService.fromLng-.02));
                latLngboundsBuilder.include(new LatLng(DataService.fromLat+.02, DataService.fromLng+.02));
            }
            if(DataService.toLat>0){
                latLngboundsBuilder.include(new LatLng(DataService.toLat, DataService.toLng));
                latLngboundsBuilder.include(new LatLng(DataService.toLat-.02, DataService.toLng-.02));
                latLngboundsBuilder.include(new LatLng(DataService.toLat+.02, DataService.toLng+.02));
            }
            if(DataService.to2Lat>0){
                latLngboundsBuilder.include(new LatLng(DataService.to2Lat, DataService.to2Lng));
                latLngboundsBuilder.include(new LatLng(DataService.to2Lat-.02, DataService.to2Lng-.02));
                latLngboundsBuilder.include(new LatLng(DataService.to2Lat+.02, DataService.to2Lng+.02));

            }


            LatLngBounds bounds=latLngboundsBuilder.build();
            // Fits the box with 100 px padding, and the snapshot covers the same region at 500x500
            // in the current style.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            MapSnapshotter.Options options = new MapSnapshotter.Options(500, 500);
            options.withRegion(bounds);
            options.withStyle(mMap.getStyle().getUrl());

            MapSnapshotter snapshotter = new MapSnapshotter(this, options);
            // The result is set and finish() called before the snapshot starts, so svrBm is
            // written only when the callback fires, after the activity has closed.
            setResult(RESULT_OK, intent);
            finish();
            snapshotter.start(new MapSnapshotter.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(MapSnapshot snapshot) {
                    DataService.svrBm=snapshot.getBitmap();
                }
            });
        }
    }

    /**
     * Opens Places in mode 1 with request code 3; the pick comes back through the requestCode 3
     * branch of onActivityResult.
     */
    public void selectposClick(View v) {
        Bundle b = new Bundle();
        b.putInt("type", 1);
        Intent intent = new Intent(this, Places.class);
        intent.putExtras(b);
        startActivityForResult(intent, 3);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is speech, 2 is address search and 3 is Places; 1 chains into 2 by
        // starting the search with the spoken text.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                // Shows and searches only the first transcription, which the recogniser lists as
                // its best match.
                Toast.makeText(this, result.get(0), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, SearchAddressActivity.class);
                intent.putExtra("searchText", result.get(0));
                this.startActivityForResult(intent, 2);


            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Missing coordinates default to 0, so a result without lat/lng would move the
                // camera to 0,0.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)), 14));
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // The pick is also stored in DataService.selected*, which makes myRunnable leave
                // this address alone while the camera stays on the point.
                LatLng point = new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0));
                address = data.getStringExtra("address");
                DataService.selectedAddress=address;
                DataService.selectedLat = data.getDoubleExtra("lat", 0);
                DataService.selectedLng = data.getDoubleExtra("lng", 0);
                addressT.setText(address);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
            }
        }
    }

    /**
     * Same search screen as the voice flow, opened with an empty query and request code 2.
     */
    public void searchClick(View view) {
        Intent intent = new Intent(this, SearchAddressActivity.class);
        intent.putExtra("searchText", "");
        this.startActivityForResult(intent, 2);
    }

    /**
     * The first run is immediate, then every 2000 ms; each run only posts myRunnable to the main
     * thread, since the Timer thread must not touch the map.
     */
    public void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                    UpdateGUI();
            }
        }, 0, 2000);
    }

    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }

    /**
     * Centre used for the last lookup; starting at 0 makes the first tick always look up.
     */
    double lastLat2=0, lastLng2=0;
    // Looks up the address of the map center whenever it has moved, unless it is a place chosen from the list
    final Runnable myRunnable = new Runnable() {
        public void run() {
            LatLng targetCam = mMap.getCameraPosition().target;
            // Skips the lookup while the camera is within 0.00008 degrees of a Places pick, e.g.
            // selectedLat 32.45000 and camera 32.45005 differ by 0.00005, so the picked address
            // stays.
            if(DataService.selectedLat>0 && Math.abs(DataService.selectedLat-targetCam.getLatitude()) < .00008
                    && Math.abs(DataService.selectedLng-targetCam.getLongitude()) < .00008){
                return;
            }
            // Only a moved centre triggers a lookup; the selection is forgotten first, so a later
            // return to that spot is looked up normally.
            if(targetCam.getLatitude()!=lastLat2 || targetCam.getLongitude()!=lastLng2) {
                DataService.selectedLat=0;
                DataService.selectedLng=0;
                DataService.selectedAddress="";
                // Starts the lookup for the new centre; lastLat2 and lastLng2 are set right away,
                // so the same centre is not queued twice.
                new ChooseAddressSingle(Choose.this, "", targetCam.getLatitude(), targetCam.getLongitude()).execute();
                lastLat2 = targetCam.getLatitude();
                lastLng2 = targetCam.getLongitude();
            }
        }
    };

    /**
     * Takes lookup results: with dataOk false nothing changes; in single mode the first entry
     * becomes address, while an empty list only blanks the label and keeps the old address; in
     * list mode the list and its tap handler are rebuilt.
     */
    public void addressGeted(boolean dataOk, boolean listOrSingle, List<SimpleAddress> names) {
        if (dataOk) {
            if (!listOrSingle) {
                if (names.size() > 0) {
                    address = names.get(0).address;

                    addressT.setText(address);
                }else{
                    addressT.setText("");
                }

            } else {
                // Names and AddressList are cleared and refilled together so a row's position
                // indexes the matching SimpleAddress in the click handler.
                Names.clear();
                AddressList.clear();
                for (int i = 0; i < names.size(); i++) {
                    Names.add(names.get(i).address);
                    AddressList.add(names.get(i));
                }
                list.setAdapter(new ProcudtAdapter());
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // A tapped row sets address directly and flies there; the next lookup tick
                        // may then replace that text once the camera has moved.
                        LatLng point = new LatLng(AddressList.get(position).lat, AddressList.get(position).lng);
                        address = AddressList.get(position).address;
                        addressT.setText(address);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
                        searchPan.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    /**
     * Same flow as addressGeted for MyAddress items, using name as the text and AddressList2 for
     * positions; an empty single result shows "-" instead of a blank.
     */
    public void addressGeted2(boolean dataOk, boolean listOrSingle, List<MyAddress> names) {
        if (dataOk) {
            if (!listOrSingle) {
                if (names.size() > 0) {
                    address = names.get(0).name;

                    addressT.setText(address);
                } else {
                    addressT.setText("-");
                }

            } else {
                Names.clear();
                AddressList2.clear();
                for (int i = 0; i < names.size(); i++) {
                    Names.add(names.get(i).name);
                    AddressList2.add(names.get(i));
                }
                list.setAdapter(new ProcudtAdapter());
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        LatLng point = new LatLng(AddressList2.get(position).lat, AddressList2.get(position).lng);
                        address = AddressList2.get(position).name;
                        addressT.setText(address);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
                        searchPan.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the menu overlay first, then the search panel; in types up to 2 it also
        // clears the from slot before finishing, and types 3 and 4 fall through to default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (blackLy.getVisibility() == View.VISIBLE) {
                showMenu(false);
                return true;
            } else if (searchPan.getVisibility() == View.VISIBLE) {
                searchPan.setVisibility(View.GONE);
                return true;
            } else if (type <= 2) {
                DataService.fromLat = 0;
                DataService.fromLng = 0;
                DataService.fromAddress = "";
                this.finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu(true);
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The dim layer and the drawer always change together; onKeyDown checks blackLy's visibility
     * to know whether the menu is open.
     */
    public void showMenu(boolean cl) {
        if (cl) {
            blackLy.setVisibility(View.VISIBLE);
            sliderLy.setVisibility(View.VISIBLE);
        } else {
            blackLy.setVisibility(View.GONE);
            sliderLy.setVisibility(View.GONE);
        }
    }

    public void menuClick(View view) {
        showMenu(true);
    }

    public void backlyClick(View view) {
        showMenu(false);
    }

    /**
     * Wraps the Names list itself, so rows show whatever Names holds; the result methods refill
     * Names before making a new adapter.
     */
    class ProcudtAdapter extends ArrayAdapter<String> {
        ProcudtAdapter() {
            super(Choose.this, R.layout.row_place, R.id.addressT, Names);
        }

        /**
         * Uses the stock row binding, then gives each row's text the Titr font.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView tv1 = row.findViewById(R.id.addressT);
            tv1.setTypeface(DataService.Titr);
            return row;
        }
    }

    public void menu1Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, BalanceActivity.class));
    }

    /**
     * Must run after setContentView, since it finds and styles views from activity_choose.
     */
    private void init() {
        titleT = findViewById(R.id.titleT);
        carTypeT = findViewById(R.id.carTypeT);
        carTypeL = findViewById(R.id.carTypeL);
        priceT = findViewById(R.id.priceT);
        addressT = findViewById(R.id.addressT);
        nameT = findViewById(R.id.nameT);
        searchTitleT = findViewById(R.id.searchTitleT);
        okB = findViewById(R.id.okB);
        freeB = findViewById(R.id.freeB);

        titleT.setTypeface(DataService.Roya);
        nameT.setTypeface(DataService.Roya);
        freeB.setTypeface(DataService.Roya);
        carTypeT.setTypeface(DataService.Titr);
        priceT.setTypeface(DataService.Roya);
        addressT.setTypeface(DataService.Roya);
        okB.setTypeface(DataService.Titr);

        blackLy = this.findViewById(R.id.blackLy);
        sliderLy = this.findViewById(R.id.sliderLy);
        searchPan = this.findViewById(R.id.searchPan);
        list = this.findViewById(R.id.list);
        pos = this.findViewById(R.id.pos);
        nameT.setText(DataService.settings.getString("name", ""));

        // Only show the car type buttons that the service offers
        if (type <= 1&&DataService.carTypIds.length>1) {
            // All ten buttons are hidden first, then shown only for ids present in carTypIds; e.g.
            // {1,4} leaves Typ1I and Typ4I visible, and with a single type or type above 1 the
            // whole slider is hidden.
            findViewById(R.id.Typ1I).setVisibility(View.GONE);
            findViewById(R.id.Typ2I).setVisibility(View.GONE);
            findViewById(R.id.Typ3I).setVisibility(View.GONE);
            findViewById(R.id.Typ4I).setVisibility(View.GONE);
            findViewById(R.id.Typ5I).setVisibility(View.GONE);
            findViewById(R.id.Typ6I).setVisibility(View.GONE);
            findViewById(R.id.Typ7I).setVisibility(View.GONE);
            findViewById(R.id.Typ8I).setVisibility(View.GONE);
            findViewById(R.id.Typ9I).setVisibility(View.GONE);
            findViewById(R.id.Typ10I).setVisibility(View.GONE);
            for (int i = 0; i < DataService.carTypIds.length; i++) {
                if (DataService.carTypIds[i] == 1)
                    findViewById(R.id.Typ1I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 2)
                    findViewById(R.id.Typ2I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 3)
                    findViewById(R.id.Typ3I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 4)
                    findViewById(R.id.Typ4I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 5)
                    findViewById(R.id.Typ5I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 6)
                    findViewById(R.id.Typ6I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 7)
                    findViewById(R.id.Typ7I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 8)
                    findViewById(R.id.Typ8I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 9)
                    findViewById(R.id.Typ9I).setVisibility(View.VISIBLE);
                else if (DataService.carTypIds[i] == 10)
                    findViewById(R.id.Typ10I).setVisibility(View.VISIBLE);
            }
        }else{
            findViewById(R.id.typesSlider).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.menu1T)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.menu2T)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.menu3T)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.menu6T)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.menu7T)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.menu8T)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.menu9T)).setTypeface(DataService.Roya);

        // Both start hidden and each mode shows what it needs: the car-type row only for type 1,
        // the free button only for types 2 and 3.
        freeB.setVisibility(View.GONE);
        carTypeL.setVisibility(View.GONE);
        if (type == 1) {
            titleT.setText(getResources().getString(R.string.whereare));
            carTypeL.setVisibility(View.VISIBLE);
            Toast.makeText(this, "مبدا را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت مبداء را تعيين کنيد");
            // When init runs from onCreate the map is not ready yet, so these mMap checks usually
            // fail and the style callback does the same setup.
            if (mMap != null)
                startPosTimer();
        } else if (type == 2) {

            titleT.setText(getResources().getString(R.string.wherego));
            Toast.makeText(this, "مقصد را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت مقصد را تعيين کنيد");
            if (mMap != null) {

                fromMarker = symbolManager.create(new SymbolOptions()
                        .withLatLng(new LatLng(DataService.fromLat, DataService.fromLng))
                        .withIconImage("pos_from"));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));

            }
            freeB.setVisibility(View.VISIBLE);
        } else if (type == 3) {

            titleT.setText(getResources().getString(R.string.wherego2));
            Toast.makeText(this, "مقصد دوم را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت مقصد دوم را تعيين کنيد");
            if (mMap != null && DataService.toLat > 0) {

                toMarker = symbolManager.create(new SymbolOptions()
                        .withLatLng(new LatLng(DataService.toLat, DataService.toLng))
                        .withIconImage("pos_to"));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.toLat, DataService.toLng), 14));
            } else if (mMap != null) {
                fromMarker = symbolManager.create(new SymbolOptions()
                        .withLatLng(new LatLng(DataService.fromLat, DataService.fromLng))
                        .withIconImage("pos_from"));
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(DataService.fromLat, DataService.fromLng), 14));
            }
            freeB.setVisibility(View.VISIBLE);
        } else if (type == 4) {
            titleT.setText("انتخاب آدرس پيشفرض");
            Toast.makeText(this, "آدرس را تعيين کنيد", Toast.LENGTH_LONG).show();
            priceT.setText("موقعيت آدرس را تعيين کنيد");
        }
        // The balance entry is hidden when there is no payment URL or when DataService.directpay
        // is set.
        if (DataService.payURL.trim().length() == 0|| DataService.directpay) {


            findViewById(R.id.menu1Lay).setVisibility(View.GONE);
            findViewById(R.id.liout1).setVisibility(View.GONE);
        }
    }

    public void menu8Click(View view) {
        // Leaves the whole app through DataService rather than finishing only this screen.
        DataService.closeTheApp(Choose.this);
    }

    public void menu5Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, Score.class));
    }

    public void menu6Click(View view) {
        showMenu(false);
        // Clears starSvrID before the support screen opens.
        DataService.starSvrID = 0;
        startActivity(new Intent(this, supportsvrActivity.class));
    }

    public void menu2Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, ServiceReportActivity.class));
    }

    public void menu9Click(View view) {
        DataService.shareApp(this);
    }

    public void menu7Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, About.class));
    }

    /**
     * Opens Places in mode 0 with a plain start, so no result comes back here.
     */
    public void menu3Click(View view) {
        showMenu(false);
        Bundle b = new Bundle();
        b.putInt("type", 0);
        Intent intent = new Intent(this, Places.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    public void cartypeClick(View v) {
        // Each popup item uses the car-type id as its item id, so a tap assigns that id straight
        // to carType without an index lookup.
        PopupMenu puopup = new PopupMenu(this, carTypeL);

        for (int i = 0; i < DataService.carTypIds.length; i++) {
            puopup.getMenu().add(0, DataService.carTypIds[i], i, DataService.carTypName[i]);
        }
        puopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DataService.carType = item.getItemId();
                carTypeT.setText(item.getTitle());
                posChanged =true;
                return false;
            }
        });
        puopup.show();
    }
    public void startPosTimer() {
        //set a new Timer
        if (posTimer != null) stopPosTimerTask();
        // Any running timer is cancelled first so only one polling loop exists; a fresh TimerTask
        // is built every time because a TimerTask cannot be scheduled again once used.
        posTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        // First tick runs at once, then every 400 ms.
        posTimer.schedule(posTimerTask, 0, 400);
    }

    public void stopPosTimerTask() {
        //stop the timer, if it's not already null
        if (posTimer != null) {
            // The field is nulled so startPosTimer can tell no timer is running.
            posTimer.cancel();
            posTimer = null;
        }
    }

    // Polls the map center; once it has stayed still, asks the server for nearby drivers
    public void initializeTimerTask() {
        // If still and unchanged, the counter grows from 0 to 14 over 14 ticks and the 15th tick
        // queries, a refresh every 6 s (15 x 400 ms); a move sets posChanged, so the first still
        // tick after it queries at once.
        posTimerTask = new TimerTask() {
            public void run() {
                posHandler.post(new Runnable() {
                    public void run() {
                        // Runs on the main thread through posHandler; centerPos is also what
                        // PosTask sends, so the query always uses the latest centre.
                        centerPos = mMap.getCameraPosition().target;
                        if (centerPos.getLatitude() != lastLat
                                || centerPos.getLongitude() != lastLng) {
                            posChanged =true;
                            lastLat = centerPos.getLatitude();
                            lastLng = centerPos.getLongitude();
                        } else {


                            // Only type 1 queries drivers; in type 4 the loop only tracks the
                            // centre.
                            if (type == 1) {


                                if (!posChanged && chageCounter <= 13) {
                                    chageCounter++;
                                } else {
                                    posChanged =false;
                                    // Uses the thread pool so a slow request does not hold up
                                    // other AsyncTasks; the version check picks plain execute() on
                                    // older systems.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        new PosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    else
                                        new PosTask().execute();
                                    chageCounter = 0;
                                }

                            }
                        }

                    }
                });
            }
        };
    }

    /**
     * Last polled centre, starting at 0 so the first tick counts as a move.
     */
    double lastLat = 0, lastLng = 0;
    /**
     * Still ticks since the last query; it resets to 0 each time a query is launched.
     */
    int chageCounter = 0;

    /**
     * Fetches nearby drivers for the current centre and car type in the background, then redraws
     * their icons and the count label on the main thread.
     */
    class PosTask extends AsyncTask<Void, String, Void> {

        ArrayList<String> params = new ArrayList<>();
        /**
         * Raw server reply; it stays empty when the request is skipped, which then fails the parse
         * check.
         */
        String s = "";

        public PosTask() {

        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... unused) {
            // Builds the form body with t = car type, x = latitude, y = longitude and id =
            // DataService.idS, e.g. "t=2&x=32.45&y=50.91&id=..." for car type 2.
            String inp = "t=" + String.valueOf(DataService.carType) + "&x=" +
                    String.valueOf(centerPos.getLatitude()) + "&y=" + String.valueOf(centerPos.getLongitude())
                    + "&id=" + DataService.idS;
            // If the map moved after this task started, the request is skipped because a newer
            // poll will follow.
            if (posChanged) return null;
            s = DataService.post("near", inp, 0);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Offered once, in type 1 only, when a device fix shows up after the screen opened
            // without one; only a dialog result of 1 moves the camera.
            if (DataService.myLat > 0 && DataService.myLng > 0 && type == 1 && !posFinded) {
                posFinded = true;
                DataService.showAlert(Choose.this, "موقعيت شما", "دستگاه موقعيت شما را يافته است. آیا می خواهيد بر روی نقشه به موقعيت شما رجوع شود؟", "بله", "خير", new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int selected) {
                        if (selected != 1)
                            return;
                        LatLng point = new LatLng(DataService.myLat, DataService.myLng);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
                    }
                });
            }
            // Results are dropped if the map moved during the request or the screen is no longer
            // showing.
            if (posChanged || !isInside) return;
            // Any exception during redraw or parsing is swallowed, leaving the markers and label
            // as they stood when it was thrown.
            try {

                // Old driver symbols are deleted before new ones are drawn; the label is reset to
                // the no-driver text so an empty or bad reply shows that.
                for (int ii = nearMarker.size()-1; ii >= 0; ii--) {
                    symbolManager.delete(nearMarker.get(ii));
                }
                nearMarker.clear();
                mMap.clear();
                priceT.setText(getString(R.string.noMac30));

                // Parses from the first "{" to the last "}", so stray text around the JSON is
                // ignored; drivers are drawn only when res is positive.
                if (s.length() >= 3 && s.contains("{") && s.contains("}")) {
                    JSONObject root = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                    if (root.getInt("res") > 0) {

                        nearMarker.clear();
                        JSONArray driversA = root.getJSONArray("drivers");

                        for (int i = 0; i < driversA.length(); i++) {
                            // Cycle through three icon variants for the selected car type
                            String markerIcon;
                            // With carType 6, drivers 0, 1, 2 and 3 get pos_carb2, pos_carb3,
                            // pos_carb4 and pos_carb2; types 3 and 7 share the motor icons, and
                            // ids without a branch use pos_car.
                            if (i % 3 == 0) {
                                if (DataService.carType == 3 || DataService.carType == 7)
                                    markerIcon = "pos_motor2";
                                else if (DataService.carType == 2) markerIcon = "pos_carlux2";
                                else if (DataService.carType == 6) markerIcon = "pos_carb2";
                                else if (DataService.carType == 4) markerIcon = "pos_carv2";
                                else if (DataService.carType == 8) markerIcon = "pos_carx2";
                                else if (DataService.carType == 9) markerIcon = "pos_van2";
                                else if (DataService.carType == 10) markerIcon = "pos_bus2";
                                else if (DataService.carType == 5) markerIcon = "pos_carbb2";
                                else
                                    markerIcon = "pos_car2";
                            } else if (i % 3 == 1) {
                                if (DataService.carType == 3 || DataService.carType == 7)
                                    markerIcon = "pos_motor3";
                                else if (DataService.carType == 2) markerIcon = "pos_carlux3";
                                else if (DataService.carType == 6) markerIcon = "pos_carb3";
                                else if (DataService.carType == 4) markerIcon = "pos_carv3";
                                else if (DataService.carType == 8) markerIcon = "pos_carx3";
                                else if (DataService.carType == 9) markerIcon = "pos_van3";
                                else if (DataService.carType == 10) markerIcon = "pos_bus3";
                                else if (DataService.carType == 5) markerIcon = "pos_carbb3";
                                else
                                    markerIcon = "pos_car3";
                            } else {
                                if (DataService.carType == 3 || DataService.carType == 7)
                                    markerIcon = "pos_motor4";
                                else if (DataService.carType == 2) markerIcon = "pos_carlux4";
                                else if (DataService.carType == 6) markerIcon = "pos_carb4";
                                else if (DataService.carType == 4) markerIcon = "pos_carv4";
                                else if (DataService.carType == 8) markerIcon = "pos_carx4";
                                else if (DataService.carType == 9) markerIcon = "pos_van4";
                                else if (DataService.carType == 10) markerIcon = "pos_bus4";
                                else if (DataService.carType == 5) markerIcon = "pos_carbb4";
                                else
                                    markerIcon = "pos_car4";
                            }
                            JSONObject driver = driversA.getJSONObject(i);
                            // Each driver object must have numeric lat and lng fields, or the
                            // catch ends the loop.
                            Symbol symbol = symbolManager.create(new SymbolOptions()
                                    .withLatLng(new LatLng(driver.getDouble("lat"),driver.getDouble("lng")))
                                    .withIconImage(markerIcon));
                            nearMarker.add(symbol);
                        }
                        // Shows the driver count followed by a string resource, or the no-driver
                        // text when the array is empty.
                        if (driversA.length() == 0) {
                            priceT.setText(getString(R.string.noMac30));
                        } else {
                            priceT.setText(String.valueOf(driversA.length()) + " " + getString(R.string.mac30Persent));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }


    }

}
