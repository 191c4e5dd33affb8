/*
 * Runs the screen for a taxi service that is under way. It shows pickup, destination and an
 * optional second destination on a map, polls the server for the driver's position and status, and
 * draws the driver's road route to the next stop. It also offers calling the driver or the agency,
 * sharing a tracking link, cancelling, and a balance-check and payment panel. Most inputs come
 * from static fields on DataService, and endings such as cancel, finish or rating clear that
 * shared state and close the screen. init() fills the views synchronously in onCreate, but the
 * status poll starts only once the map style has loaded, because its UI updates need the style and
 * the symbol manager.
 */
package com.melrevio.taxi133shaherkord;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import ir.map.sdk_map.maps.MapView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every button handler here is public and takes a View, so it can be bound from the layout;
 * background work runs in the inner AsyncTask classes, and their UI callbacks read and write this
 * activity's fields.
 */
public class ServiceActivity extends AppCompatActivity {

    MapboxMap mMap;
    MapView mapView;
    SymbolManager symbolManager;
    /**
     * Map markers for pickup, destination, driver and second destination; driverM stays null until
     * the first position with a positive latitude arrives, and to2M stays null when there is no
     * second destination.
     */
    Symbol fromM, toM, driverM, to2M;
    Style mapStyle;
    TextView nameT, carT, pelakT, titleT, ajancT, balancaL, paylabel;
    EditText priceE;
    Button callAjancB, cancelB, payB, paydueB;
    LinearLayout payStartL;
    View ajancL;

    ImageView driverPic, shareI;
    /**
     * isInside is true only between onResume and onPause; while it is false, task results show
     * toasts instead of dialogs, or are skipped.
     */
    boolean isInside = false, Closed = false;
    /** The service poll; cancelled when the screen is destroyed. */
    LoadStatus loadStatus;
    /**
     * Filled by getBalance from the server's reply: the reported balance and the amount already
     * paid for this service.
     */
    double balance = 0, prvPayment = 0;
    /**
     * Chooses the branch in payStartClick: true means top up the account, false means pay for the
     * service. setPayB switches it.
     */
    boolean isCharge = true;
    /**
     * dLat and dLng are the driver's last reported position, written by the poll's UI update; 0
     * means no position yet. finalValue is the service price after any discount, computed in
     * getBalance.
     */
    double dLat = 0, dLng = 0, finalValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);


        mapView = findViewById(R.id.map_view);

        mapView.onCreate(savedInstanceState);
        // The map loads asynchronously; markers, icons and the poll are all set up inside the
        // style callback, because SymbolManager and addImage need a loaded Style.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final MapboxMap mapboxMap) {
                mMap = mapboxMap;
                mMap.setStyle(new Style.Builder().fromUri("https://map.ir/vector/styles/main/main_mobile_style.json?fresh=true"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {
                        mapStyle = style;
                        symbolManager = new SymbolManager(mapView, mapboxMap, style);

                        // Lets markers overlap so pickup, destination and driver stay visible when
                        // close together.
                        symbolManager.setIconAllowOverlap(true);
                        symbolManager.setIconTranslate(new Float[]{-4f, 5f});
                        symbolManager.setIconRotationAlignment("viewport");

                        // The icon names registered here are the same strings later passed to
                        // withIconImage, so a rename must change both places.
                        mMap.getStyle().addImage("pos_from", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_from));
                        mMap.getStyle().addImage("pos_to", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_to));
                        mMap.getStyle().addImage("pos_to2", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_to2));
                        mMap.getStyle().addImage("pos_car", BitmapFactory.decodeResource(ServiceActivity.this.getResources(), R.mipmap.pos_car));



                        // The camera is centred on the pickup point, not on the driver.
                        LatLng pos = new LatLng(DataService.fromLat, DataService.fromLng);

                        fromM = symbolManager.create(new SymbolOptions()
                                .withLatLng(new LatLng(DataService.fromLat, DataService.fromLng))
                                .withIconImage("pos_from"));


                        toM = symbolManager.create(new SymbolOptions()
                                .withLatLng(new LatLng(DataService.toLat, DataService.toLng))
                                .withIconImage("pos_to"));


                        // A second destination counts as present only when its latitude is above
                        // zero.
                        if (DataService.to2Lat > 0) {
                            LatLng posTo2 =  new LatLng(DataService.to2Lat, DataService.to2Lng);
                            to2M = symbolManager.create(new SymbolOptions()
                                    .withLatLng(posTo2)
                                    .withIconImage("pos_to2"));

                        }
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));

                        // Kept in a field so onDestroy can cancel the loop; without that it would
                        // keep polling after the screen closes.
                        loadStatus = new LoadStatus();
                        // From Honeycomb on, plain execute() runs tasks one at a time, so the
                        // endless poll would block getBalance, setPay, cancelTask and the picture
                        // download; the thread pool runs them side by side.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            loadStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            loadStatus.execute();

                    }
                });
            }
        });
        // Runs before the map is ready, so the views and labels are already bound when the first
        // poll update arrives.
        init();
    }

    public void driverPosClick(View view) {
        // Both coordinates must be positive, so the button does nothing until the poll has
        // reported a position.
        if (dLat > 0 && dLng > 0)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dLat, dLng), 15));


    }

    public void menu10Click(View view) {
        // A svrID of 0 is treated as no active service, and nothing is shared.
        if (DataService.svrID == 0) {
            DataService.showAlert(ServiceActivity.this, "ارسال لينک رديابی", "سرويسی برای ارسال وجود ندارد", "بله", "", null);
            return;
        }

        DataService.showAlert(ServiceActivity.this, "ارسال", "صاحب اين شماره موبايل قادر خواهد بود مسير حرکت سرويس را مشاهده کند. مطمئن به ارسال هستيد؟", "بله", "خير", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int e) {
                // The share sheet opens only when the dialog callback reports 1.
                if (e == 1) {
                    try {
                        // The link ends with the service id, then idS, then idS's length, with no
                        // separators; for example svrID 42 and idS "abc" give "?id=42abc3".
                        String shareBody = "رديابی سرويس من: " + DataService.senSvrLink + "?id=" + String.valueOf(DataService.svrID) + DataService.idS + String.valueOf(DataService.idS.length());
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, "اشتراک گذاری سرويس"));
                    } catch (Exception e1) {
                        Toast.makeText(ServiceActivity.this.getApplicationContext(), e1.getMessage().toString(), Toast.LENGTH_LONG).show();
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    public void callClick(View view) {
        // A number shorter than 10 characters after trimming is treated as unknown; otherwise a
        // leading 0 is added when missing, so "9123456789" becomes "tel:09123456789".
        if (DataService.driverMobile.trim().length() < 10) {
            Toast.makeText(this, "شماره تماس راننده نامشخص است", Toast.LENGTH_LONG).show();
        } else {
            Intent callintent = new Intent(Intent.ACTION_VIEW);
            if (DataService.driverMobile.trim().charAt(0) != '0')
                callintent.setData(Uri.parse("tel:0" + DataService.driverMobile.trim()));
            else
                callintent.setData(Uri.parse("tel:" + DataService.driverMobile.trim()));
            startActivity(callintent);
        }
    }

    public void callAjancClick(View view) {
        // Same rule as callClick: under 10 characters means unknown, and a missing leading 0 is
        // prepended. init shows the button only for numbers over 9 characters, which matches this
        // check.
        if (DataService.ajancPhone.trim().length() < 10) {
            Toast.makeText(this, "شماره تماس موسسه نامشخص است", Toast.LENGTH_LONG).show();
        } else {
            Intent callintent = new Intent(Intent.ACTION_VIEW);
            if (DataService.ajancPhone.trim().charAt(0) != '0')
                callintent.setData(Uri.parse("tel:0" + DataService.ajancPhone.trim()));
            else
                callintent.setData(Uri.parse("tel:" + DataService.ajancPhone.trim()));
            startActivity(callintent);
        }
    }

    /**
     * Opening the payment panel always starts with a fresh balance query; getBalance shows the
     * panel once the reply is parsed.
     */
    public void payClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new getBalance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new getBalance().execute();
    }

    public void cancelClick(View view) {
        // The cancel request goes to the server only when the confirmation callback reports 1.
        DataService.showAlert(this, "انصراف از سرويس", "با اينکار سرويس کنسل خواهد شد. مطمئن به انجام اين کار هستيد؟", "بله", "خير", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int e) {
                if (e == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new cancelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new cancelTask().execute();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        isInside = true;
        // If the shared state no longer holds a running service, for example after the service
        // ended while this screen was in the background, the screen closes on return.
        if (!DataService.serviceStarted)
            finish();
        // Hides the payment panel each time the screen comes back, such as after a payment page,
        // so a stale amount isn't shown.
        payStartL.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        isInside = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        Closed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) only raises the flag that the poll loop checks at the top of each pass, so
        // a request or sleep already under way finishes first.
        if (loadStatus != null)
            loadStatus.cancel(false);
        mapView.onDestroy();
    }


    /**
     * Binds the views, applies the Roya typeface, fills the driver labels from DataService, and
     * sets visibility for the agency row, pay button and share icon; last, it starts the driver
     * picture download.
     */
    private void init() {
        nameT = findViewById(R.id.nameT);
        carT = findViewById(R.id.carT);
        shareI = findViewById(R.id.shareI);
        pelakT = findViewById(R.id.pelakT);
        titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.payB)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.cancelB)).setTypeface(DataService.Roya);

        nameT.setTypeface(DataService.Roya);
        carT.setTypeface(DataService.Roya);
        pelakT.setTypeface(DataService.Roya);

        ajancL = findViewById(R.id.ajancL);
        ajancT = findViewById(R.id.ajancT);
        driverPic = findViewById(R.id.driverPic);
        balancaL = findViewById(R.id.balancaL);
        paylabel = findViewById(R.id.paylabel);
        priceE = findViewById(R.id.priceE);
        paydueB = findViewById(R.id.paydueB);
        payB = findViewById(R.id.payB);



        balancaL.setTypeface(DataService.Roya);
        paylabel.setTypeface(DataService.Roya);
        priceE.setTypeface(DataService.Roya);
        paydueB.setTypeface(DataService.Roya);
        payB.setTypeface(DataService.Roya);


        cancelB = findViewById(R.id.cancelB);
        callAjancB = findViewById(R.id.callAjancB);
        payStartL = findViewById(R.id.payStartL);

        ajancT.setTypeface(DataService.Roya);
        paydueB.setTypeface(DataService.Roya);
        payB.setTypeface(DataService.Roya);
        cancelB.setTypeface(DataService.Roya);
        callAjancB.setTypeface(DataService.Roya);

        nameT.setText("راننده: " + DataService.driverName + "    کد: " + DataService.driverCode);
        carT.setText("خودرو: " + DataService.driverCar + "  " + DataService.driverColor);
        pelakT.setText(DataService.driverPelak);

        // The agency row appears only when serveronly or serverclient is set and the agency name
        // isn't blank.
        if ((DataService.serveronly == false && DataService.serverclient == false) || DataService.ajancName.trim().length() <= 0) {
            ajancL.setVisibility(View.GONE);
            ajancT.setVisibility(View.GONE);
            callAjancB.setVisibility(View.GONE);
        } else {
            ajancL.setVisibility(View.VISIBLE);
            ajancT.setVisibility(View.VISIBLE);
            ajancT.setText(DataService.ajancName.trim() + " " + DataService.ajancPhone.trim());
            if (DataService.ajancPhone.trim().length() > 9)
                callAjancB.setVisibility(View.VISIBLE);
            else
                callAjancB.setVisibility(View.GONE);
        }

        // With no payment URL there is no way to pay, so the pay button is hidden.
        if (DataService.payURL.trim().length() == 0)
            payB.setVisibility(View.GONE);
        else
            payB.setVisibility(View.VISIBLE);

        try {
            // Clears any earlier image first, so the view stays transparent until the download
            // finishes or fails.
            driverPic.setImageResource(0);
            driverPic.setImageResource(android.R.color.transparent);
        } catch (Exception e) {
        }

        try {
            if (DataService.senSvrLink.length() == 0)
                shareI.setVisibility(View.GONE);
            else
                shareI.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        // In serveronly mode the picture code adds AjancID times 1000; driver code 17 with AjancID
        // 3 becomes 3017.
        int picCode = DataService.driverCode;
        if (DataService.serveronly)
            picCode = picCode + DataService.AjancID * 1000;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new DownloadImageTask(driverPic, picCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new DownloadImageTask(driverPic, picCode).execute();
    }


    @Override

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payStartL.getVisibility() == View.VISIBLE) {
                payStartL.setVisibility(View.GONE);
            } else {
                DataService.showAlert(ServiceActivity.this, "در حال سرويس", "شما در حال سرويس هستيد. برای انصراف از سرويس از گزينه انصراف استفاده نماييد", "بله", "", null);
            }
            return true;

        } else {
            return super.onKeyDown(keyCode, event);

        }
    }

    /**
     * Background status poll. Each pass posts to "pos"; a reply with res 1 publishes "1" for
     * marker and status updates, and when a driver position is known it also fetches a road route
     * and publishes "2" for the arrival text and "3" for the route line. The loop ends on res 10
     * or on a res 1 reply that carries a price, and then onPostExecute ends the service.
     */
    class LoadStatus extends AsyncTask<String, String, String> {

        /**
         * s holds the latest raw reply and tm the arrival text; both are written on the worker
         * thread and read later on the UI thread by onProgressUpdate and onPostExecute.
         */
        String s = "", tm = "";
        /**
         * Route vertices from the latest routing reply; if a routing call fails, the previous list
         * is kept and redrawn.
         */
        private ArrayList<Point> routeCoordinates = new ArrayList<>();
        /**
         * Set only from replies with a status; below 2 the route goes to the pickup, and from 2 on
         * it goes to the destination.
         */
        int lastStatus = -1;


        public LoadStatus() {

        }

        private GeoJsonSource routeSource;
        private LineLayer routeLayer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Reads the whole stream line by line, ending each line with '\n'. On an IOException it
         * returns whatever was read so far, and it always closes the stream.
         */
        private String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();
        }

        @Override
        protected String doInBackground(String... params) {
            // Rebuilt inside the loop whenever the reply carries a driverid, so later polls send
            // the updated id.
            String postContent = "did=" + DataService.driverID + "&id=" + DataService.idS + "&svr=" + String.valueOf(DataService.svrID);
            String readstr = "";
            boolean noErr = true;
            JSONObject jsonObj;
            // Poll every 5 seconds once a response arrived; failures add a 10 second pause. A
            // cancelled poll (its screen destroyed) ends without onPostExecute.
            while (!isCancelled()) {
                // noErr starts true, so the first request goes out at once; after any reply it
                // stays false, and each later pass waits first.
                if (noErr == false)
                    SystemClock.sleep(5000);

                try {
                    s = DataService.post("pos", postContent, 0);
                } catch (Exception err) {
                    SystemClock.sleep(10000);
                    continue;
                }
                noErr = false;

                try {
                    if (s.length() != 0) {
                        // Only the text from the first '{' to the last '}' is parsed; a reply with
                        // no braces throws, lands in the outer catch and causes a 10 second wait.
                        jsonObj = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                        // Reset each pass, so stale arrival text is cleared unless this pass
                        // computes it again.
                        tm = "";
                        if (jsonObj.has("driverid")) {
                            DataService.driverID = jsonObj.getInt("driverid");
                            postContent = "did=" + DataService.driverID + "&id=" + DataService.idS + "&svr=" + String.valueOf(DataService.svrID);
                        }
                        // res 1 with a price, or res 10, ends the loop and goes to onPostExecute.
                        // Other res values publish "1" for nothing, but still reach the routing
                        // step below.
                        if (jsonObj.getInt("res") == 1) {
                            if (jsonObj.has("price")) {
                                break;
                            }
                            publishProgress("1");
                        } else if (jsonObj.getInt("res") == 10)
                            break;

                        // Routing needs a driver position from an earlier update and a known
                        // pickup; dLat is set on the UI thread, so the first pass never routes.
                        if (dLat > 0 && DataService.fromLat > 0) {
                            try {
                                String last = "";
                                // Coordinates are written longitude first, as the routing URL
                                // expects.
                                if (lastStatus < 2)
                                    last = String.valueOf(DataService.fromLng) + "," + String.valueOf(DataService.fromLat);
                                else
                                    last = String.valueOf(DataService.toLng) + "," + String.valueOf(DataService.toLat);

                                URL url = new URL("https://map.ir/routes/route/v1/driving/" + dLng + "," + dLat + ";" + last + "?alternatives=true&steps=true&x-api-key=" + DataService.mapAPI);

                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setRequestMethod("GET");

                                readstr = convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));

                            } catch (Exception er) {
                                readstr = "";
                            }

                            try {
                                if (readstr.length() > 0) {


                                    JSONObject rObj = new JSONObject(readstr.substring(readstr.indexOf("{"), readstr.lastIndexOf("}") + 1));
                                    // Only the first route's first leg is used, and each step's
                                    // maneuver location becomes one vertex, so the drawn line
                                    // joins turn points rather than following the full road shape.
                                    JSONArray jArr = rObj.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");
                                    routeCoordinates.clear();

                                    for (int i = 0; i < jArr.length(); i++) {
                                        routeCoordinates.add(Point.fromLngLat(jArr.getJSONObject(i).getJSONObject("maneuver").getJSONArray("location").getDouble(0),
                                                jArr.getJSONObject(i).getJSONObject("maneuver").getJSONArray("location").getDouble(1)));
                                    }
                                    // Arrival time and distance are shown only while the driver is
                                    // heading to the pickup.
                                    if (lastStatus < 2) {
                                        int route2Dist = (int) Math.round(rObj.getJSONArray("routes").getJSONObject(0).getDouble("distance"));
                                        int route2Time = (int) Math.round(rObj.getJSONArray("routes").getJSONObject(0).getDouble("duration"));
                                        if (route2Dist > 0 && route2Time > 0) {
                                            tm = "خودرو در راه است: " + DataService.GetTimeString(String.valueOf(route2Time));
                                            // Integer division drives the unit: 2500 m gives 250,
                                            // then 2, so it shows 2 km; 1500 m gives 1, which
                                            // isn't above 1, so it shows 1500 m; 800 m gives 0, so
                                            // no distance is added.
                                            if (Math.round(route2Dist / 10) / 100 > 0) {
                                                if (Math.round(route2Dist / 10) / 100 > 1)
                                                    tm = tm + "-" + String.valueOf(Math.round(route2Dist / 10) / 100) + " کيلومتر";
                                                else
                                                    tm = tm + "-" + String.valueOf(Math.round(route2Dist)) + "متر ";
                                            }
                                            publishProgress("2");
                                        }
                                    }
                                }
                                // Published even when routing failed, in which case the previous
                                // route list is redrawn.
                                publishProgress("3");
                            } catch (Exception er) {
                            }
                        }
                    }

                } catch (Exception err) {
                    SystemClock.sleep(10000);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. Nothing is updated while the screen is not in front. "3" redraws
         * the route and returns; otherwise, if arrival text is set, only the title changes; if
         * not, the latest reply is parsed for driver position and status.
         */
        protected void onProgressUpdate(String... prog) {
            try {

                if (isInside == false)
                    return;

                if (prog[0].contains("3") && mMap != null) {
                    try {


                        // The source and layer ids are the same on every redraw, so the old pair
                        // must be removed before the new one is added.
                        if (routeLayer != null) {
                            try {
                                mapStyle.removeLayer(routeLayer);
                                mapStyle.removeSource(routeSource);
                            } catch (Exception er) {
                            }
                        }

                        routeSource = new GeoJsonSource("line-source",
                                FeatureCollection.fromFeatures(new Feature[]{Feature.fromGeometry(
                                        LineString.fromLngLats(routeCoordinates)
                                )}));
                        mapStyle.addSource(routeSource);
                        routeLayer = new LineLayer("linelayer", "line-source").withProperties(

                                PropertyFactory.lineDasharray(new Float[]{0.01f, 2f}),
                                PropertyFactory.lineCap("round"),
                                PropertyFactory.lineJoin("round"),
                                PropertyFactory.lineWidth(7f),
                                PropertyFactory.lineColor(Color.parseColor("#e55e5e"))

                        );
                        mapStyle.addLayer(routeLayer);


                    } catch (Exception er) {
                    }

                    return;
                }




                // A length over 2 means arrival text is present; it takes over the title, and the
                // marker and status handling below is skipped for this update.
                if (tm.length() > 2) {
                    titleT.setText(tm);
                    return;
                }


                // Status 2 or above means the passenger was picked up, so the greeting replaces
                // the title and cancelling is no longer offered.
                if (lastStatus > 1) {
                    titleT.setText("سفر خوبی داشته باشيد");
                    cancelB.setVisibility(View.GONE);
                }
                JSONObject jsonObj = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                // The driver marker is deleted and recreated rather than moved; a latitude of 0 or
                // below still updates dLat and dLng but draws no marker.
                if (jsonObj.has("lat")) {
                    LatLng carPos = new LatLng(jsonObj.getDouble("lat"), jsonObj.getDouble("lng"));
                    dLat = jsonObj.getDouble("lat");
                    dLng = jsonObj.getDouble("lng");
                    if (mMap != null && jsonObj.getDouble("lat") > 0) {

                        if (driverM == null)
                            driverM = symbolManager.create(new SymbolOptions()
                                    .withLatLng(carPos)
                                    .withIconImage("pos_car"));
                        else{
                            symbolManager.delete(driverM);
                            driverM = symbolManager.create(new SymbolOptions()
                                    .withLatLng(carPos)
                                    .withIconImage("pos_car"));
                        }
                    }
                }

                if (jsonObj.has("status")) {
                    lastStatus = jsonObj.getInt("status");
                    // The cancel button's visibility works as a once-only flag: it is hidden right
                    // here, so the pickup notice appears a single time.
                    if (lastStatus > 1 && cancelB.getVisibility() == View.VISIBLE) {
                        cancelB.setVisibility(View.GONE);
                        titleT.setText("سفر خوبی داشته باشيد");
                        if (isInside) {
                            DataService.showAlert(ServiceActivity.this, "سوار شدن مسافر", "سوار شدن مسافر توسط راننده اعلام شد", "بله", "", new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int e) {

                                }
                            });
                        } else {
                            Toast.makeText(ServiceActivity.this, "سوار شدن مسافر توسط راننده اعلام شد", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception err) {
            }
        }

        /**
         * Reached only when the loop breaks on a final reply, not when the poll is cancelled. The
         * service id is saved before the shared state is cleared, and the same reply decides what
         * happens next.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            DataService.starSvrID = DataService.svrID;
            DataService.clearService();

            try {
                JSONObject jsonObj = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                // Status 5 with a price opens the rating screen; res 10 means the service is
                // finished; any other final reply is treated as a cancellation. Both of the last
                // two close the screen after the dialog, or at once when the screen is in the
                // background.
                if (jsonObj.has("status") && jsonObj.getInt("status") == 5) {
                    DataService.starSvrPrice = jsonObj.getDouble("price");
                    startActivity(new Intent(ServiceActivity.this, starActivity.class));
                } else {
                    if (jsonObj.getInt("res") == 10) {
                        if (isInside) {
                            DataService.showAlert(ServiceActivity.this, "سرويس اتمام يافته است", "اتمام سرويس ثبت شده است!", "بله", "", new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int e) {
                                    finish();
                                }
                            });
                        } else {
                            finish();
                        }
                    } else {
                        if (isInside) {
                            DataService.showAlert(ServiceActivity.this, "سرويس کنسل شد", "سرويس کنسل شد", "بله", "", new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int e) {
                                    finish();
                                }
                            });
                        } else {
                            finish();
                        }

                    }
                }
            } catch (Exception er) {
                // Any parse failure still closes the screen, since the service state has already
                // been cleared.
                finish();
            }

        }
    }

    /**
     * Loads the driver picture named by code c from the server; if that fails it tries the generic
     * profile picture, and if both fail the result is null, which leaves the view empty.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        int c;

        public DownloadImageTask(ImageView bmImage, int c) {
            this.bmImage = bmImage;
            this.c = c;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap mIcon11 = null;
            String urldisplay = "http://" + DataService.IP1 + "/mc/pi/" + String.valueOf(c) + ".png";
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                String urldisplay2 = "http://" + DataService.IP1 + "/mc/pi/profile.png";
                try {
                    InputStream in = new java.net.URL(urldisplay2).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception er) {
                }
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            try {
                bmImage.setImageBitmap(result);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Minimum amount: 1000 by default, 10000 when isrial is set, and 10 when isothercurency is
     * set; the last check wins. Text that doesn't parse counts as 0 and is rejected.
     */
    public void payStartClick(View view) {

        int minV = 1000;
        if (DataService.isrial)
            minV = 10000;

        if (DataService.isothercurency)
            minV = 10;


        if (isCharge) {
            double price = 0;
            try {
                price = Double.parseDouble(priceE.getText().toString());
            } catch (Exception er) {
            }
            // When topping up, any amount below the minimum is refused.
            if (price == 0 || price < minV) {
                DataService.showAlert(this, "مبلغ نادرست", " حداقل مبلغ شارژ " + String.valueOf(minV) + " " + DataService.moneyStr + " است", getString(R.string.ok), "", null);
                return;
            }

            // With neither currency flag set, the amount is multiplied by 10 before sending; 5000
            // becomes 50000.0, and String.valueOf puts "50000.0" into the URL.
            if (DataService.isrial == false && DataService.isothercurency == false)
                price = price * 10;

            if (DataService.payinternal) {

                Bundle bundle = new Bundle();
                // t=2 marks a top-up; the payment page opens inside the app when payinternal is
                // set, otherwise in an external browser.
                bundle.putString("url", DataService.payURL + "?p=" + String.valueOf(price) + "&id=" + DataService.idS + "&t=2");

                Intent pIntent = new Intent(this, PayActivity.class);
                pIntent.putExtras(bundle);

                startActivity(pIntent);
            } else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + String.valueOf(price) + "&id=" + DataService.idS + "&t=2")));


        } else {
            double price = 0;
            try {
                price = Double.parseDouble(priceE.getText().toString());
            } catch (Exception er) {
            }
            // When paying for the service, an amount below the minimum is still allowed if it
            // covers the remaining due. With finalValue 8000 and prvPayment 7500, 500 passes (500
            // < 500 is false) and 400 is refused.
            if (price == 0 || (price < minV && price < finalValue - prvPayment)) {
                DataService.showAlert(this, "مبلغ نادرست", "حداقل مبلغ پرداختي " + String.valueOf(minV) + " " + DataService.moneyStr + " است", getString(R.string.ok), "", null);
                return;
            }

            if (DataService.directpay) {
                if (DataService.isrial == false && DataService.isothercurency == false)
                    price = price * 10;

                if (DataService.payinternal) {

                    Bundle bundle = new Bundle();
                    // A direct payment uses t=3 and also sends the driver and service ids.
                    bundle.putString("url", DataService.payURL + "?p=" + String.valueOf(price) + "&id=" + DataService.idS + "&t=3&did=" + String.valueOf(DataService.driverID) + "&svr=" + String.valueOf(DataService.svrID));

                    Intent pIntent = new Intent(this, PayActivity.class);
                    pIntent.putExtras(bundle);

                    startActivity(pIntent);
                } else
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.payURL + "?p=" + String.valueOf(price) + "&id=" + DataService.idS + "&t=3&did=" + String.valueOf(DataService.driverID) + "&svr=" + String.valueOf(DataService.svrID))));
            } else {
                // Without direct pay, the amount is charged to the account balance through setPay,
                // without the times-10 conversion.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new setPay(price).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new setPay(price).execute();
            }

        }

    }

    /**
     * Sets the panel's label, button text and suggested amount for the chosen mode. Top-up
     * suggests 10, 100000 or 10000 by currency; paying suggests the rounded remaining due, or 0
     * when nothing is left.
     */
    public void setPayB(boolean isCharge) {
        this.isCharge = isCharge;

        if (isCharge) {
            paylabel.setText("موجودی کافی نيست. مبلغ مورد نظر برای شارژ حساب خود را وارد نماييد(" + DataService.moneyStr + ")");
            paydueB.setText("شارژ حساب");
            if (DataService.isothercurency)
                priceE.setText("10");
            else if (DataService.isrial) {
                priceE.setText("100000");
            } else {
                priceE.setText("10000");
            }
        } else {
            paylabel.setText("مبلغ پرداختی برای سرويس (" + DataService.moneyStr + ")");
            paydueB.setText("پرداخت");
            if (Math.round(finalValue - prvPayment) <= 0)
                priceE.setText("0");
            else
                priceE.setText(String.valueOf(Math.round(finalValue - prvPayment)));
        }

    }

    /**
     * Posts "mudebt" for this service, works out finalValue with any discount, chooses pay or
     * top-up mode from the reported balance, and shows the payment panel with a summary.
     */
    class getBalance extends AsyncTask<String, String, String> {
        String s = "";
        ProgressDialog progDailog;

        public getBalance() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(ServiceActivity.this);
            progDailog.setMessage("بررسی وضعيت سرويس در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();


        }

        @Override
        protected String doInBackground(String... params) {
            String postContent = "id=" + DataService.idS + "&svr=" + String.valueOf(DataService.svrID);
            try {
                s = DataService.post("mudebt", postContent, 0);
            } catch (Exception err) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progDailog != null)
                progDailog.dismiss();

            payStartL.setVisibility(View.GONE);
            // A blank or brace-less reply is a server error, shown only while the screen is in
            // front.
            if (s.trim().length() == 0 || s.contains("{") == false || s.contains("}") == false) {
                if (isInside) {
                    DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                }
                return;
            }
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                // res 0, or a missing "b", is also a server error.
                if (jsonObj.getInt("res") == 0 || jsonObj.isNull("b")) {
                    if (isInside) {
                        DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    }
                    return;
                }

                // Reset on each query, so an amount from an earlier reply isn't carried over.
                prvPayment = 0;
                String bdl = "";
                if (jsonObj.isNull("offvalue") == true) {
                    finalValue = DataService.finalPrice;
                } else {
                    // A fixed discount is subtracted and floored at 0. A percentage discount is
                    // scaled, then rounded to a unit: 45000 less 10% is 40500, which stays 40500
                    // in units of 100 but becomes 41000 in units of 1000, since 40.5 rounds up.
                    if (jsonObj.getBoolean("offisstatic") == true) {
                        finalValue = DataService.finalPrice - jsonObj.getDouble("offvalue");
                        if (finalValue < 0)
                            finalValue = 0;
                    } else {


                        finalValue = DataService.finalPrice * (1.0 - jsonObj.getDouble("offvalue") / 100.0);
                        if (finalValue < 0)
                            finalValue = 0;

                        int uCounver = 1000;
                        if (DataService.isrial == false)
                            uCounver = 100;

                        if (DataService.isothercurency)
                            uCounver = 1;

                        double tArr = finalValue / uCounver;
                        finalValue = ((Math.round(tArr)) * (uCounver));
                    }
                }

                // With direct pay the balance isn't used; pay mode is set only when the reply
                // carries an earlier payment, and otherwise the mode left from the last call
                // stays, which is top-up at start.
                if (DataService.directpay) {
                    if (jsonObj.isNull("pay") == false) {
                        bdl += "  پرداختی : " + String.valueOf(Math.round(jsonObj.getDouble("pay")) + " " + DataService.moneyStr);
                        prvPayment = jsonObj.getDouble("pay");
                        setPayB(false);
                    }
                    bdl += "\nمبلغ پايه سرويس : " + String.valueOf(Math.round(DataService.finalPrice) + " " + DataService.moneyStr);
                } else {
                    bdl = "موجودی : " + String.valueOf(Math.round(jsonObj.getDouble("b")) + " " + DataService.moneyStr);
                    if (jsonObj.isNull("pay") == false) {
                        bdl += "  پرداختی : " + String.valueOf(Math.round(jsonObj.getDouble("pay")) + " " + DataService.moneyStr);
                        prvPayment = jsonObj.getDouble("pay");
                    }
                    bdl += "\nمبلغ پايه سرويس : " + String.valueOf(Math.round(DataService.finalPrice) + " " + DataService.moneyStr);
                    balance = jsonObj.getDouble("b");
                    // Pay mode when the balance covers what is still due; balance 20000 against
                    // 40500 due with nothing paid yet means top-up.
                    if (balance >= finalValue - prvPayment)
                        setPayB(false);
                    else {
                        setPayB(true);
                    }
                }
                if (jsonObj.isNull("offvalue") == false)
                    bdl = bdl + "\nبا اعمال تخفيف : " + String.valueOf(Math.round(finalValue) + " " + DataService.moneyStr);
                balancaL.setText(bdl);
                payStartL.setVisibility(View.VISIBLE);

            } catch (Exception err) {
            }

        }
    }

    /**
     * Charges amount v to the account for this service, through the client address in serveronly
     * mode. A reply of at most one character or containing "false" is an error, and "nocreadit"
     * means too little balance; anything else counts as success and hides the panel.
     */
    class setPay extends AsyncTask<String, String, String> {
        String s = "";
        ProgressDialog progDailog;
        double v = 0;

        public setPay(double ev) {
            this.v = ev;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(ServiceActivity.this);
            progDailog.setMessage("ثبت پرداختی در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();


        }

        @Override
        protected String doInBackground(String... params) {
            String postContent = "id=" + DataService.idS + "&v=" + String.valueOf(v) + "&svr=" + String.valueOf(DataService.svrID);
            try {
                if (DataService.serveronly)
                    s = DataService.postOne(DataService.getUrl(DataService.ClientIP, "setpay"), postContent, 0);
                else
                    s = DataService.post("setpay", postContent, 0);
            } catch (Exception err) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progDailog != null)
                progDailog.dismiss();

            if (s.length() <= 1 || s.contains("false")) {
                if (isInside) {
                    DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                }
                return;
            }

            if (s.contains("nocreadit")) {
                if (isInside) {
                    DataService.showAlert(ServiceActivity.this, "موجود ناکافی", "موجودی حساب شما برای پرداخت اين مبلغ کافی نيست", getString(R.string.ok), "", null);
                }
                return;
            }

            payStartL.setVisibility(View.GONE);
            if (isInside) {
                DataService.showAlert(ServiceActivity.this, "پرداخت موفق", "پرداختی شما برای اين سرويس ثبت شد", getString(R.string.ok), "", null);
            } else {
                Toast.makeText(ServiceActivity.this, "پرداختی شما برای اين سرويس ثبت شد", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Sends the cancel request. A reply containing "true" means cancelled, and one containing
     * "nosvr" means the service had already ended; in both cases the shared state is cleared and
     * the screen closes. Anything else shows a server error.
     */
    class cancelTask extends AsyncTask<String, String, String> {
        String s = "";
        ProgressDialog progDailog;

        public cancelTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(ServiceActivity.this);
            progDailog.setMessage("ثبت انصراف از سرويس در سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();


        }

        @Override
        protected String doInBackground(String... params) {
            String postContent = "svr=" + String.valueOf(DataService.svrID) + "&id=" + DataService.idS + "&did=" + String.valueOf(DataService.driverID);
            if (DataService.serveronly)
                s = DataService.postOne(DataService.getUrl(DataService.ClientIP, "cancel"), postContent + "&uu=" + DataService.uu, 0);
            else
                s = DataService.post("cancel", postContent, 0);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (progDailog != null)
                    progDailog.dismiss();

                // "true" is checked first, so a reply containing both words counts as cancelled.
                if (s.contains("true")) {
                    DataService.clearService();
                    Toast.makeText(ServiceActivity.this, "سرويس کنسل شد", Toast.LENGTH_LONG).show();
                    finish();
                } else if (s.contains("nosvr")) {
                    DataService.clearService();
                    Toast.makeText(ServiceActivity.this, "سرويس اتمام يافته است", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    if (isInside) {
                        DataService.showAlert(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    }
                }
            } catch (Exception err) {
            }
        }
    }


}
