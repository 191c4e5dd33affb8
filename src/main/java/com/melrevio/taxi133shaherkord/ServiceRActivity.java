/*
 * Shows the details of one service, passed in as a JSON string extra named "svr": a map with up to
 * three markers, the driver's picture, and text fields for addresses, name and code, date, time,
 * id and price. onCreate parses the JSON and starts the map, which loads its style asynchronously
 * and only then places markers and fits the camera. It then binds the views in init and fills them
 * in a single try block, so the first failing field leaves the rest unset. A background task
 * fetches the picture from the host in DataService.IP1, and each lifecycle callback is forwarded
 * to mapView.
 */
package com.melrevio.taxi133shaherkord;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class ServiceRActivity extends AppCompatActivity {

    /**
     * Set from the JSON "ID", or 0 when that is null; nothing else in this class reads it.
     */
    int svrID=0;
    ImageView driverPic;
    TextView dateT,addressT,codeT,titleT,nameT,priceT,timeT;
    JSONObject js;
    MapboxMap mMap;
    MapView mapView;
    /**
     * Becomes true once any point's corners are added to builder, which gates the camera fit.
     */
    boolean included =false;
    Style mapStyle;
    SymbolManager symbolManager;
    LatLngBounds.Builder builder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_r);

        try {
            // If the extra is missing or not valid JSON, js stays null; the later blocks then stop
            // at their first js call.
            js = new JSONObject(getIntent().getStringExtra("svr"));
        } catch (Exception e) { }
        // Get a handle to the MapView
        mapView = findViewById(R.id.map_view);
        // The MapView gets onCreate with the saved state before getMapAsync and before the other
        // forwarded lifecycle calls.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final MapboxMap mapboxMap) {
                mMap = mapboxMap;
                mMap.setStyle(new Style.Builder()
                        .fromUri("https://map.ir/vector/styles/main/main_mobile_style.json?fresh=true"),new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {
                        mapStyle=style;
                        // The symbol manager needs the loaded style, so it and the marker images
                        // are created only inside this callback; the three images are registered
                        // under the names the markers below refer to.
                        symbolManager = new SymbolManager(mapView, mapboxMap, style);
                        symbolManager.setIconAllowOverlap(true);
                        symbolManager.setIconTranslate(new Float[]{-4f, 5f});
                        symbolManager.setIconRotationAlignment("viewport");
                        mMap.getStyle().addImage("pos_from",BitmapFactory.decodeResource(getResources(),R.mipmap.pos_from));
                        mMap.getStyle().addImage("pos_to",BitmapFactory.decodeResource(getResources(),R.mipmap.pos_to));
                        mMap.getStyle().addImage("pos_to2",BitmapFactory.decodeResource(getResources(),R.mipmap.pos_to2));

                        builder =new LatLngBounds.Builder();
                        try {
                            // A latitude of 0 or less counts as an absent point and is skipped.
                            // Each present point adds two corners 0.002 degrees away on both axes,
                            // so even one point gives bounds with area: Fromlat 32.300 and Fromlng
                            // 50.860 include 32.298/50.858 and 32.302/50.862.
                            if(js.getDouble("Fromlat")>0){
                                symbolManager.create(new SymbolOptions()
                                        .withLatLng(new LatLng(js.getDouble("Fromlat"), js.getDouble("Fromlng")))
                                        .withIconImage("pos_from"));
                                builder.include(new LatLng(js.getDouble("Fromlat")-0.002,js.getDouble("Fromlng")-0.002));
                                builder.include(new LatLng(js.getDouble("Fromlat")+0.002,js.getDouble("Fromlng")+0.002));
                                included =true;
                            }
                            if(js.getDouble("Tolat")>0){
                                symbolManager.create(new SymbolOptions()
                                        .withLatLng(new LatLng(js.getDouble("Tolat"), js.getDouble("Tolng")))
                                        .withIconImage("pos_to"));
                                builder.include(new LatLng(js.getDouble("Tolat")-0.002,js.getDouble("Tolng")-0.002));
                                builder.include(new LatLng(js.getDouble("Tolat")+0.002,js.getDouble("Tolng")+0.002));
                                included =true;
                            }
                            if(js.getDouble("To2lat")>0){
                                symbolManager.create(new SymbolOptions()
                                        .withLatLng(new LatLng(js.getDouble("To2lat"), js.getDouble("To2lng")))
                                        .withIconImage("pos_to2"));
                                builder.include(new LatLng(js.getDouble("To2lat")-0.002,js.getDouble("To2lng")-0.002));
                                builder.include(new LatLng(js.getDouble("To2lat")+0.002,js.getDouble("To2lng")+0.002));
                                included =true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Without this guard build() would run on an empty builder, which the
                        // bounds builder rejects.
                        if (included) {
                            LatLngBounds bounds = builder.build();
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
                        }
                    }
                });
            }

        });
        init();
        try {
            // Code stays 0 when the JSON has no driver code, and the task then asks for picture 0.
            int code=0;
            if (!js.isNull("Code")){
                code=js.getInt("Code");
            }
            // From Honeycomb on, executeOnExecutor runs the task on the shared thread pool rather
            // than the serial default executor, so it does not wait behind other AsyncTasks.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                new DownloadImageTask(driverPic,code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new DownloadImageTask(driverPic,code).execute();

            // Replaces the Roya typeface that init gave addressT with Titr.
            addressT.setTypeface(DataService.Titr);
            // A missing origin shows fixed placeholder text for both addresses even if a
            // destination exists; otherwise only a null destination falls back to placeholder
            // text.
            if(js.isNull("FromAddress")){
                addressT.setText(" مبداء : نامشخص\n\nمقصد : نامشخص");
            }
            else if (js.isNull("ToAddress")){
                addressT.setText(" مبداء :"+js.getString("FromAddress")+"\n\n"+"مقصد : نامشخص");
            }
            else{
                addressT.setText(" مبداء :"+js.getString("FromAddress")+"\n\n"+"مقصد : "+js.getString("ToAddress"));
            }
            if (js.isNull("Name")){
                nameT.setText("ارسال نشده");
            }
            else{
                // With a code present, the name is followed by a fixed label and the code.
                if (js.isNull("Code")){
                    nameT.setText(js.getString("Name"));
                }
                else
                    nameT.setText(js.getString("Name")+" \u06a9\u062f "+js.getString("Code"));
            }
            nameT.setTypeface(DataService.Roya);
            // optString yields an empty string for a missing key, so date and time never throw
            // here.
            dateT.setText(js.optString("Date"));
            dateT.setTypeface(DataService.Roya);
            timeT.setText(js.optString("Time"));
            timeT.setTypeface(DataService.Roya);
            if (!js.isNull("ID")){
                // An ID of 842 shows as "MX-842"; a null ID shows "-".
                codeT.setText("MX-"+String.valueOf(js.getInt("ID")));
            }
            else{
                codeT.setText("-");
            }
            codeT.setTypeface(DataService.Roya);
            if (js.isNull("ID")){
                svrID=0;
            }
            else{
                svrID= js.getInt("ID");
            }
            if (js.isNull("FinalPrice")){
                priceT.setText("0");
            }
            else{
                // The price is rounded to the nearest whole number, e.g. 12500.6 becomes "12501".
                priceT.setText(String.valueOf(Math.round(js.getDouble("FinalPrice"))));
            }
            priceT.setTypeface(DataService.Roya);
        } catch (Exception e) {

        }
    }
    public void backClick(View v){
        finish();
    }
    /**
     * Binds the text views and the picture view and sets Roya on them and their label views;
     * onCreate calls it before filling the fields, which would otherwise hit unbound views.
     */
    private void init(){
        titleT=findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Roya);
        nameT=findViewById(R.id.nameT);
        nameT.setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.nameLT)).setTypeface(DataService.Roya);
        addressT=findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Roya);
        priceT=findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.priceLT)).setTypeface(DataService.Roya);
        dateT=findViewById(R.id.dateT);
        timeT=findViewById(R.id.timeT);
        ((TextView)findViewById(R.id.dateLT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.timeLT)).setTypeface(DataService.Roya);
        codeT=findViewById(R.id.CodeT);
        driverPic=findViewById(R.id.driverPic);

    }
    /**
     * Loads one driver picture off the main thread and puts it into the given view; c is the
     * driver code that names the image file.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        int c=0;
        public DownloadImageTask(ImageView bmImage,int c) {
            this.bmImage = bmImage;
            this.c=c;
        }
        protected Bitmap doInBackground(String... urls) {
            // For code 57 this asks host DataService.IP1 for the path /mc/pi/57.png.
            String urldisplay = "http://" +DataService.IP1+ "/mc/pi/"+String.valueOf(c)+".png";
            Bitmap mIcon11 = null;
            // The fallback below runs only when opening or reading throws, such as for an HTTP
            // error status; a response that decodes to null is returned as is.
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // fall back to the default profile picture
                String urldisplay2 = "http://" +DataService.IP1+ "/mc/pi/profile.png";
                try {
                    InputStream in = new URL(urldisplay2).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e2) { }
            }
            // Null when both downloads fail.
            return mIcon11;
        }
        protected void onPostExecute(Bitmap bimg) {
            try {
                // A null bitmap clears the image, and any exception from setting it is swallowed.
                bmImage.setImageBitmap(bimg);
            }
            catch (Exception ex){}
        }
    }

    /**
     * Each of these lifecycle methods forwards the event to mapView after the superclass call.
     */
    @Override
    public void onResume(){
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        mapView.onPause();
    }
    @Override
    public void onStop(){
        super.onStop();
        mapView.onStop();
    }
    @Override
    public void onStart(){
        super.onStart();
        mapView.onStart();
    }
    @Override
    public void onLowMemory(){
        super.onLowMemory();
        mapView.onLowMemory();
    }
    /**
     * symbolManager is still null if the style never finished loading, hence the check before
     * releasing it.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (symbolManager != null)
            symbolManager.onDestroy();
        mapView.onDestroy();
    }

}
