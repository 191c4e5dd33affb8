/*
 * Runs the customer's driver search for a trip. LoadStatus posts the trip details from DataService
 * to the server, fills up to four driver rows from the reply, and then searchNext offers the
 * request to the listed drivers one at a time. Each offer is a LoadStatusAjanc request, while a
 * Timer and Handler count down on the current row. An accepted reply copies the driver into
 * DataService and finishes with RESULT_OK; a refusal moves to the next driver until the list runs
 * out and goEnd sends a cancel. searchNo, the one-based index of the driver being asked, ties
 * these steps together.
 */
package com.melrevio.taxi133shaherkord;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoadStatus writes drivers and svrID on its background thread before its onPostExecute reads
 * them, and AsyncTask orders those steps; every other write to these fields happens on the main
 * thread.
 */
public class SearchCar extends AppCompatActivity {
    /**
     * Row n shows drivers element n-1, and searchNo n picks which row's time and status views the
     * countdown and the reply handlers update.
     */
    TextView driver1TimeT,driver2TimeT,driver3TimeT,driver4TimeT,driver1StatusT
            ,driver2StatusT,driver3StatusT,driver4StatusT;
    /**
     * Driver list from the "svr2" reply, set in LoadStatus.doInBackground; elements are read for
     * ID, IP, Name, Code, CarTyp and CarColor. It stays null if the reply has no "drivers" key.
     */
    public JSONArray drivers;
    Timer timer;
    /**
     * True only between onResume and onPause; each ending path uses it to choose a dialog while
     * the screen is shown and a Toast otherwise.
     */
    boolean isInside=false;
    /**
     * Request body built by LoadStatus for the "svr2" call; goBack and goEnd build their own local
     * params strings instead.
     */
    public String params = "";
    /**
     * Service id as text, taken from the "id" key of the "svr2" reply; it goes into every
     * "svrchoose" request and is parsed into DataService.svrID once drivers are listed.
     */
    public String svrID = "";
    /**
     * Host for BackTask; when empty, BackTask goes through DataService.post. goEnd and
     * LoadStatusAjanc set it back to empty.
     */
    public String ip = "";
    /**
     * One-based position of the driver being asked; searchNext raises it before each offer. goBack
     * sets it to 20, so a reply still in flight finds searchNo+1 above the list length and calls
     * goEnd instead of asking another driver.
     */
    int searchNo=0;
    //*********
    final Handler myHandler = new Handler();
    /**
     * Seconds left on the current driver's countdown; startTimer resets it to 40 and myRunnable
     * lowers it once per tick.
     */
    int cnt = 0;
    //*********
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchcar);
        //*********
        init();
        // From HONEYCOMB on, plain execute runs AsyncTasks one after another. Naming the thread
        // pool lets this search, the image downloads, the svrchoose request and cancel requests
        // run side by side. Older versions lack executeOnExecutor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadStatus().execute();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside=true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isInside=false;
    }
    /**
     * Takes a View so it can serve as an onClick handler; it leads to the same confirmation as the
     * hardware back key.
     */
    public void backClick(View v)
    {
        goBack();
    }
    /**
     * Must run after setContentView because it looks views up. It applies the two DataService
     * typefaces and hides all four rows and their divider lines, so nothing shows until LoadStatus
     * fills rows from the driver list.
     */
    private void init()
    {
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.desT)).setTypeface(DataService.Roya);
        driver1TimeT=findViewById(R.id.driver1TimeT);
        driver2TimeT=findViewById(R.id.driver2TimeT);
        driver3TimeT=findViewById(R.id.driver3TimeT);
        driver4TimeT=findViewById(R.id.driver4TimeT);
        driver1StatusT=findViewById(R.id.driver1StatusT);
        driver2StatusT=findViewById(R.id.driver2StatusT);
        driver3StatusT=findViewById(R.id.driver3StatusT);
        driver4StatusT=findViewById(R.id.driver4StatusT);
        driver1TimeT.setTypeface(DataService.Yekan);
        driver2TimeT.setTypeface(DataService.Yekan);
        driver3TimeT.setTypeface(DataService.Yekan);
        driver4TimeT.setTypeface(DataService.Yekan);
        driver1StatusT.setTypeface(DataService.Roya);
        driver2StatusT.setTypeface(DataService.Roya);
        driver3StatusT.setTypeface(DataService.Roya);
        driver4StatusT.setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver1NameT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver2NameT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver3NameT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver4NameT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver1DistanceT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver2DistanceT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver3DistanceT)).setTypeface(DataService.Roya);
        ((TextView)findViewById(R.id.driver4DistanceT)).setTypeface(DataService.Roya);
        findViewById(R.id.driver1L).setVisibility(View.GONE);
        findViewById(R.id.driver2L).setVisibility(View.GONE);
        findViewById(R.id.driver3L).setVisibility(View.GONE);
        findViewById(R.id.driver4L).setVisibility(View.GONE);
        findViewById(R.id.driver2Line).setVisibility(View.GONE);
        findViewById(R.id.driver3Line).setVisibility(View.GONE);
        findViewById(R.id.driver4Line).setVisibility(View.GONE);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Consuming back by returning true means the activity never closes without the
        // confirmation in goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                    return true;
            }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Asks the user to confirm leaving. On result 1 the countdown stops, a cancel is sent if a
     * service id is set, the id is cleared and the activity finishes.
     */
    public void goBack()
    {
        DataService.showAlert(this, "\u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633", "\u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0646\u0635\u0631\u0627\u0641 \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int Res) {
                if(Res==1)
                {
                    stopTimer();
                    // Only a positive DataService.svrID leads to a cancel request; zero skips
                    // straight to finishing.
                    if(DataService.svrID>0)
                    {
                    String params = "svr="+String.valueOf(DataService.svrID)+"&id="+DataService.idS+"&did="+0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new BackTask("cancel",params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new BackTask("cancel",params).execute();
                        }
                        // Cleared right after queuing the task, since the params string already
                        // carries the id; code reading DataService.svrID afterwards sees no open
                        // service.
                        DataService.svrID=0;
                        searchNo=20;
                        finish();
                    } else
                    {
                        searchNo=20;
                        finish();
                    }
                }
            }
        });
    }
    //*********
    public void searchNext()
    {
        // LoadStatus calls this first, so searchNo goes from 0 to 1 and row 1 (drivers index 0) is
        // asked; each refusal in LoadStatusAjanc calls it again for the next row. Any value above
        // 3 falls to the row-4 branch.
        searchNo++;

        if(searchNo==1)
        {
            //it will need ok
            driver1StatusT.setText(getString(R.string.needOK));
            // The panel background marks the active row; refused rows later switch to
            // paneltransred.
            findViewById(R.id.driver1L).setBackgroundResource(R.drawable.panel);
        }
        else if(searchNo==2)
        {
            //it will need ok
            driver2StatusT.setText(getString(R.string.needOK));
            findViewById(R.id.driver2L).setBackgroundResource(R.drawable.panel);

        }
        else if(searchNo==3)
        {
            //it will need ok
            driver3StatusT.setText(getString(R.string.needOK));
            findViewById(R.id.driver3L).setBackgroundResource(R.drawable.panel);

        }
        else
        {
            //it will need ok
            driver4StatusT.setText(getString(R.string.needOK));
            findViewById(R.id.driver4L).setBackgroundResource(R.drawable.panel);

        }
        //send the request to the current driver
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // searchNo is one-based while drivers is zero-based, hence searchNo-1. If starting
                // the task throws, goEnd ends the search before any countdown starts.
                new LoadStatusAjanc(searchNo-1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadStatusAjanc(searchNo-1).execute();
            }
        }catch (Exception ex){goEnd();return;}
        try {
            // The countdown only drives the display. Moving to the next driver waits for
            // LoadStatusAjanc's reply, not for cnt to run out.
            startTimer();
        } catch (Exception ex)
        {  }

    }
    /**
     * Each call makes a new Timer without cancelling an earlier one, so stopTimer must run first;
     * LoadStatusAjanc.onPostExecute does this before calling searchNext. The first tick comes
     * after one second and then one every second.
     */
    public void startTimer() {
        timer = new Timer();
            // Starting from 40, the ticks show 39, 38 and so on down to 1, where myRunnable stops
            // the timer, about 39 seconds in all.
            cnt=40;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, where views must not be
                // touched, so it only hands work to the main-thread handler.
                UpdateGUI();
            }
        }, 1000, 1000);
    }
    /**
     * The null check turns repeat calls into no-ops, and clearing the field marks that no
     * countdown is running; goBack, myRunnable and each reply all call it.
     */
    public void stopTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Runs on the main thread through myHandler. It lowers cnt, writes it into the time view of
     * the row chosen by searchNo, and sets that row's status again.
     */
    final Runnable myRunnable = new Runnable() {
        public void run() {
            cnt--;
            if(searchNo==1)
            {
                driver1StatusT.setText(getString(R.string.needOK));
                driver1TimeT.setText(String.valueOf(cnt));
            }
            else if(searchNo==2)
                {
                    driver2StatusT.setText(getString(R.string.needOK));
                    driver2TimeT.setText(String.valueOf(cnt));

                }
                    else if(searchNo==3) {
                        driver3StatusT.setText(getString(R.string.needOK));
                        driver3TimeT.setText(String.valueOf(cnt));
                        }
                    else {
                        driver4StatusT.setText(getString(R.string.needOK));
                        driver4TimeT.setText(String.valueOf(cnt));
                        }
            // Stopping at 1 leaves the time view at 1 until a refusal sets that row's view to "0".
            if(cnt<=1)
            {
                stopTimer();
            }
        }
    };

    /**
     * It posts rather than running the work directly because this is called from the Timer thread.
     */
    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }
    /**
     * Ends the search when no listed driver accepted. It clears ip so the cancel goes through
     * DataService.post, sends a cancel for the current DataService.svrID, clears that id, tells
     * the user, and finishes.
     */
    public void goEnd()
    {
        ip="";
        // Unlike goBack, this sends the cancel even when svrID is 0.
        String params = "svr="+String.valueOf(DataService.svrID)+"&id="+DataService.idS+"&did="+0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new BackTask("cancel",params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new BackTask("cancel",params).execute();
        }
        DataService.svrID=0;
        // A dialog needs a visible activity, so when paused the message goes out as a Toast and
        // the activity finishes at once.
        if(isInside){
        DataService.showAlert(this, "\u062e\u0648\u062f\u0631\u0648 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a! ", "\u0628\u0644\u0647", "", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int Res) {
                    finish();
            }
        });}
        else
        {
            Toast.makeText(SearchCar.this, "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a!", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    /**
     * Offers the service to one driver: sIndex selects the drivers element whose ID is posted to
     * "svrchoose" with the customer id and svrID. A resCode of 1 means acceptance; every other
     * result, errors included, moves on to the next driver or ends the search.
     */
    class LoadStatusAjanc extends AsyncTask<String, String, String>
    {
        /**
         * Raw reply, kept so onPostExecute can parse the driver object from it again.
         */
        String s="";
        int resCode=0;
        int sIndex=0;
        public LoadStatusAjanc(int searchIndex)
        {
            sIndex=searchIndex;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Cleared for every offer, so any BackTask cancel sent meanwhile goes through
                // DataService.post.
                ip="";
                // A drivers element without an integer ID throws here; the catch below then leaves
                // s empty and resCode 0, which onPostExecute treats as a refusal.
                s = DataService.post("svrchoose", "id="+DataService.idS+"&svrid="+svrID+"&driver="+String.valueOf(drivers.getJSONObject(sIndex).getInt("ID")), 70000);
                resCode=0;
                if(s.length()==0)
                    return null;
                if(s.contains("{")&&s.contains("}"))
                {
                    try{
                        // Only the text from the first '{' to the last '}' is parsed, so output
                        // around the JSON is ignored; for example x{"res":1}y parses as {"res":1}.
                        JSONObject jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                        resCode = jsonObject.getInt("res");

                    }catch (Exception ex)
                    {
                        resCode=0;
                    }
                }
            }catch (Exception ex){s="";resCode=0;}
            return null;
        }
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            try {
                // Stopped here because startTimer replaces the timer field without cancelling the
                // old Timer.
                stopTimer();
                // On acceptance the same JSON is parsed again for the service id and driver
                // details, which are copied into DataService for later screens.
                if(resCode==1){
                    try {

                        JSONObject jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                        DataService.svrID = jsonObject.getInt("id");
                        JSONObject driver = jsonObject.getJSONObject("driver");
                        DataService.driverID = driver.getInt("ID");
                        DataService.AjancID = driver.getInt("AjancID");
                        DataService.driverCode = driver.getInt("Code");
                        DataService.driverCar = driver.getString("CarTyp");
                        DataService.driverColor = driver.getString("CarColor");
                        DataService.driverPelak = driver.getString("Pelak");
                        DataService.driverName = driver.getString("Name");
                        DataService.ajancName = driver.getString("AjancName");
                        DataService.ajancPhone = driver.getString("Phone");
                        DataService.driverMobile = driver.getString("Mobile");
                        // The driver's IP comes from the listed drivers element, trimmed, not from
                        // the reply's driver object.
                        DataService.ClientIP= drivers.getJSONObject(sIndex).getString("IP").trim();
                    } catch (Exception ex) {}
                    DataService.serviceStarted =true;
                    // RESULT_OK is set before finish so the calling activity receives it.
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    // With three drivers, refusals at searchNo 1 and 2 give 2 and 3, neither above
                    // 3, so searchNext moves on. A refusal at searchNo 3 gives 4, which is above
                    // 3, so goEnd cancels.
                    if((searchNo+1)>drivers.length())
                        goEnd();
                    else{
//reject and go to next
                        if(searchNo==1){
                            findViewById(R.id.driver1L).setBackgroundColor(0xFFFFCCCC);
                            driver1StatusT.setText("\u0648\u0636\u0639\u064a\u062a: \u0639\u062f\u0645 \u067e\u0627\u0633\u062e");
                            findViewById(R.id.driver1L).setBackgroundResource(R.drawable.paneltransred);
                            driver1TimeT.setText("0");
                        }
                        else if(searchNo==2){
                            findViewById(R.id.driver2L).setBackgroundColor(0xFFFFCCCC);
                            driver2TimeT.setText("0");
                            driver2StatusT.setText("\u0648\u0636\u0639\u064a\u062a: \u0639\u062f\u0645 \u067e\u0627\u0633\u062e");
                            findViewById(R.id.driver2L).setBackgroundResource(R.drawable.paneltransred);
                        }
                        else if(searchNo==3){
                            findViewById(R.id.driver3L).setBackgroundColor(0xFFFFCCCC);
                            driver3TimeT.setText("0");
                            driver3StatusT.setText("\u0648\u0636\u0639\u064a\u062a: \u0639\u062f\u0645 \u067e\u0627\u0633\u062e");
                            findViewById(R.id.driver3L).setBackgroundResource(R.drawable.paneltransred);
                        }
                        searchNext();
                    }
                }
            }catch (Exception ee){}
        }
    }
    /**
     * Starts the search: posts the trip to "svr2" behind a spinner, then acts on the reply's res
     * code. Only a code outside -4 to 0 with a non-empty driver list leads to searchNext.
     */
    class LoadStatus extends AsyncTask<String, String, String> {
        ProgressDialog progDailog;
        String s="";
        int resCode=0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(SearchCar.this);
            progDailog.setMessage("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648\u06cc \u0646\u0632\u062f\u064a\u06a9\u062a\u0631\u064a\u0646 \u062e\u0648\u062f\u0631\u0648 ...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the spinner stays until onPostExecute dismisses it; show is
            // wrapped because it throws if the activity's window is no longer valid.
            progDailog.setCancelable(false);
            try{
                progDailog.show();
            }catch (Exception ex){}
        }
        @Override
        protected String doInBackground(String... args) {
            try {
                resCode=0;
                // With an id already set, no request is made and resCode stays 0, so onPostExecute
                // shows the server error alert.
                if(DataService.svrID!=0)
                    return null;
                // Free-text values pass through DataService.setInputPostParam, and the addresses
                // also through SetPrNumbers, before URL encoding; coordinates and numeric fields
                // go in as plain text.
                params="fromlat="+String.valueOf(DataService.fromLat)+"&fromlng="+String.valueOf(DataService.fromLng)+"&weight="+DataService.weight
                        + "&value="+ URLEncoder.encode(DataService.setInputPostParam(DataService.value),"UTF-8")+"&fromAddress="+URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)),"UTF-8")
                        +"&tolat="+String.valueOf(DataService.toLat)+"&tolng="+String.valueOf(DataService.toLng)+"&toAddress="+URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)),"UTF-8")
                        +"&to2lat="+String.valueOf(DataService.to2Lat)+"&to2lng="+String.valueOf(DataService.to2Lng)+"&to2Address="+URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)),"UTF-8")
                        +"&t="+String.valueOf(DataService.carType)+"&price="+DataService.myFinalPrice+"&offcode="+String.valueOf(DataService.offCode)+"&id="+DataService.idS;
                if(DataService.willBack)
                    params=params+"&willback=1";
                else
                    params=params+"&willback=0";
                // minInc -1 sends "n"; any other value sends the encoded minNames entry at that
                // index.
                if(DataService.minInc==-1)
                    params=params+"&min=n";
                else {
                    try {
                        params=params+"&min="+URLEncoder.encode(DataService.minNames[DataService.minInc],"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        params=params+"&min=n";
                    }
                }
                s = DataService.post("svr2", params, 0);
                resCode=0;
                // An empty reply leaves resCode 0, the server error path.
                if(s.length()==0)
                    return null;
                if(s.contains("{")&&s.contains("}"))
                {
                    try{
                        JSONObject jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                        resCode = jsonObject.getInt("res");
                        // drivers and svrID are set only when their keys are present; otherwise
                        // they keep their earlier values.
                        if(jsonObject.has("drivers"))
                            drivers = jsonObject.getJSONArray("drivers");
                        if(jsonObject.has("id"))
                        {
                            svrID = String.valueOf(jsonObject.getInt("id"));
                            // ServerSvrID gets the same id here; on the -4 path a serverID key can
                            // override it.
                            DataService.ServerSvrID = jsonObject.getInt("id");
                        }
                    }catch (Exception ex)
                    {
                        resCode=0;
                    }
                }
            } catch (UnsupportedEncodingException e) {

            }
            return null;
        }
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // Cleared before branching, so only the -4 path and the driver-list path set a new id;
            // every failure path leaves 0, which goBack reads as nothing to cancel.
            DataService.svrID=0;
            try {
                if (progDailog != null)
                    progDailog.dismiss();
            }catch(Exception e){}
            try {
                // A -4 reply carries a driver object directly, so the activity finishes with
                // RESULT_OK without asking the listed drivers.
                if (resCode == -4) {
                    try {

                        JSONObject jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                        DataService.svrID = jsonObject.getInt("id");
                        DataService.ServerSvrID = jsonObject.getInt("id");
                        if(jsonObject.has("serverID"))
                            DataService.ServerSvrID = jsonObject.getInt("serverID");
                        JSONObject driver = jsonObject.getJSONObject("driver");

                        DataService.driverID = driver.getInt("ID");
                        DataService.AjancID = driver.getInt("AjancID");
                        DataService.driverCode = driver.getInt("Code");
                        DataService.driverCar = driver.getString("CarTyp");
                        DataService.driverColor = driver.getString("CarColor");
                        DataService.driverPelak = driver.getString("Pelak");
                        DataService.driverName = driver.getString("Name");
                        DataService.ajancName = driver.getString("AjancName");
                        DataService.ajancPhone = driver.getString("Phone");
                        DataService.driverMobile = driver.getString("Mobile");
                        // Here the IP comes from the reply's driver object, untrimmed, unlike the
                        // accepted path in LoadStatusAjanc.
                        DataService.ClientIP=driver.getString("IP");
                    } catch (JSONException e) {
                    }

                    // As in LoadStatusAjanc, a JSON error partway through still marks the service
                    // started and returns RESULT_OK.
                    DataService.serviceStarted = true;
                    setResult(RESULT_OK);
                    finish();
                } else if (resCode == -3) {
                    if(isInside){
                    DataService.showAlert(SearchCar.this, "\u0639\u062f\u0645 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0628\u0647 \u0634\u0645\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0633\u064a\u0633\u062a\u0645 \u0628\u0647 \u062f\u0644\u064a\u0644 \u0633\u0631\u0648\u064a\u0633 \u0647\u0627\u06cc \u06a9\u0646\u0633\u0644 \u0634\u062f\u0647 \u0632\u064a\u0627\u062f \u0634\u0645\u0627 \u0631\u0627 \u0628\u0644\u0627\u06a9 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0627\u06af\u0631 \u0641\u06a9\u0631 \u0645\u06cc \u06a9\u0646\u064a\u062f \u06a9\u0647 \u0627\u0634\u062a\u0628\u0627\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u064a\u0631\u064a\u062f \u062a\u0627 \u0631\u0641\u0639 \u0628\u0644\u0627\u06a9 \u0634\u0648\u064a\u062f.", "\u0628\u0644\u0647", "", new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int Res) {
                                finish();
                        }
                    });
                    }
                    else
                    {
                        Toast.makeText(SearchCar.this, "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0628\u0647 \u0634\u0645\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u0633\u064a\u0633\u062a\u0645 \u0628\u0647 \u062f\u0644\u064a\u0644 \u0633\u0631\u0648\u064a\u0633 \u0647\u0627\u06cc \u06a9\u0646\u0633\u0644 \u0634\u062f\u0647 \u0632\u064a\u0627\u062f \u0634\u0645\u0627 \u0631\u0627 \u0628\u0644\u0627\u06a9 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0627\u06af\u0631 \u0641\u06a9\u0631 \u0645\u06cc \u06a9\u0646\u064a\u062f \u06a9\u0647 \u0627\u0634\u062a\u0628\u0627\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0628\u0627 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u064a\u0631\u064a\u062f \u062a\u0627 \u0631\u0641\u0639 \u0628\u0644\u0627\u06a9 \u0634\u0648\u064a\u062f.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else if (resCode == -2) {
                    if(isInside){
                    DataService.showAlert(SearchCar.this, "\u0639\u062f\u0645 \u067e\u0627\u0633\u062e\u06af\u0648\u06cc\u06cc", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a! \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0628\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06af\u0632\u064a\u0646\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u060c \u0628\u0635\u0648\u0631\u062a \u062a\u0644\u0641\u0646\u06cc \u0627\u0632 \u0645\u0627 \u0633\u0631\u0648\u064a\u0633 \u0628\u06af\u064a\u0631\u064a\u062f", "\u0628\u0644\u0647", "\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc", new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int Res) {
                            // Result 2 opens the dialer on DataService.supportCall through a tel:
                            // URI; the activity finishes either way.
                            if (Res == 2) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                startActivity(intent);
                            }
                                finish();
                        }
                    });}
                    else
                        finish();
                } else if (resCode == -1) {
                    if(isInside){
                    DataService.showAlert(SearchCar.this, "\u062e\u0648\u062f\u0631\u0648 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f! \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0628\u0635\u0648\u0631\u062a \u062a\u0644\u0641\u0646\u06cc \u0627\u0632 \u0645\u0627 \u0633\u0631\u0648\u064a\u0633 \u0628\u06af\u064a\u0631\u064a\u062f. \u0628\u0631\u0627\u06cc \u0627\u064a\u0646\u06a9\u0627\u0631 \u06af\u0632\u064a\u0646\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc", new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int Res) {
                            if (Res == 2) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                startActivity(intent);
                            }
                                finish();
                        }
                    });}
                    else
                        finish();
                } else if (resCode == 0) {
                    if(isInside){
                    // Code 0 covers empty or unparsable replies and the early return in
                    // doInBackground.
                    DataService.showAlert(SearchCar.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFull), getResources().getString(R.string.yes), "", new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int Res) {
                                finish();
                        }
                    });}
                    else
                        finish();
                } else {

                    // A positive code with an empty list gets the same message and call option as
                    // -1.
                    if (drivers.length() == 0) {
                        if(isInside){
                        DataService.showAlert(SearchCar.this, "\u062e\u0648\u062f\u0631\u0648 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0634\u0645\u0627 \u0647\u064a\u0686 \u062e\u0648\u062f\u0631\u0648\u064a\u064a \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f! \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0628\u0635\u0648\u0631\u062a \u062a\u0644\u0641\u0646\u06cc \u0627\u0632 \u0645\u0627 \u0633\u0631\u0648\u064a\u0633 \u0628\u06af\u064a\u0631\u064a\u062f. \u0628\u0631\u0627\u06cc \u0627\u064a\u0646\u06a9\u0627\u0631 \u06af\u0632\u064a\u0646\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "\u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc", new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int Res) {
                                if (Res == 2) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                    startActivity(intent);
                                }
                                    finish();
                            }
                        });}
                        else
                            finish();
                    } else {
                        // svrID must hold the numeric id from this reply; parsed, it becomes the
                        // open service id that cancel requests send.
                        DataService.svrID = Integer.parseInt(svrID);
                        if (drivers.length() > 0) {
                            // Rows fill in list order, one per driver up to four. Each shows name
                            // with code, car type with colour, and a picture fetched by code in
                            // the background.
                            findViewById(R.id.driver1L).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.driver1NameT)).setText(drivers.getJSONObject(0).getString("Name") + " " + drivers.getJSONObject(0).getString("Code"));
                            ((TextView) findViewById(R.id.driver1DistanceT)).setText(drivers.getJSONObject(0).getString("CarTyp") + " " + drivers.getJSONObject(0).getString("CarColor"));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DownloadImageTask(findViewById(R.id.driver1I), drivers.getJSONObject(0).getInt("Code"))
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new DownloadImageTask(findViewById(R.id.driver1I), drivers.getJSONObject(0).getInt("Code"))
                                        .execute();
                            }

                            // The waiting status; for row 1, searchNext replaces it with needOK
                            // straight away.
                            driver1StatusT.setText("\u0648\u0636\u0639\u064a\u062a: \u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631");


                        }
                        if (drivers.length() > 1) {
                            findViewById(R.id.driver2L).setVisibility(View.VISIBLE);
                            findViewById(R.id.driver2Line).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.driver2NameT)).setText(drivers.getJSONObject(1).getString("Name") + " " + drivers.getJSONObject(1).getString("Code"));
                            ((TextView) findViewById(R.id.driver2DistanceT)).setText(drivers.getJSONObject(1).getString("CarTyp") + " " + drivers.getJSONObject(1).getString("CarColor"));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DownloadImageTask(findViewById(R.id.driver2I), drivers.getJSONObject(1).getInt("Code"))
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new DownloadImageTask(findViewById(R.id.driver2I), drivers.getJSONObject(1).getInt("Code"))
                                        .execute();
                            }
                            driver2StatusT.setText("\u0648\u0636\u0639\u064a\u062a: \u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631");
                            findViewById(R.id.driver2Line).setVisibility(View.GONE);

                        }
                        if (drivers.length() > 2) {
                            findViewById(R.id.driver3L).setVisibility(View.VISIBLE);
                            findViewById(R.id.driver3Line).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.driver3NameT)).setText(drivers.getJSONObject(2).getString("Name") + " " + drivers.getJSONObject(2).getString("Code"));
                            ((TextView) findViewById(R.id.driver3DistanceT)).setText(drivers.getJSONObject(2).getString("CarTyp") + " " + drivers.getJSONObject(2).getString("CarColor"));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DownloadImageTask(findViewById(R.id.driver3I), drivers.getJSONObject(2).getInt("Code"))
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new DownloadImageTask(findViewById(R.id.driver3I), drivers.getJSONObject(2).getInt("Code"))
                                        .execute();
                            }
                            driver3StatusT.setText("\u0648\u0636\u0639\u064a\u062a: \u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631");
                            findViewById(R.id.driver3Line).setVisibility(View.GONE);

                        }
                        if (drivers.length() > 3) {
                            findViewById(R.id.driver4L).setVisibility(View.VISIBLE);
                            findViewById(R.id.driver4Line).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.driver4NameT)).setText(drivers.getJSONObject(3).getString("Name") + " " + drivers.getJSONObject(3).getString("Code"));
                            ((TextView) findViewById(R.id.driver4DistanceT)).setText(drivers.getJSONObject(3).getString("CarTyp") + " " + drivers.getJSONObject(3).getString("CarColor"));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DownloadImageTask(findViewById(R.id.driver4I), drivers.getJSONObject(3).getInt("Code"))
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new DownloadImageTask(findViewById(R.id.driver4I), drivers.getJSONObject(3).getInt("Code"))
                                        .execute();
                            }
                            driver4StatusT.setText("\u0648\u0636\u0639\u064a\u062a: \u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631");
                            findViewById(R.id.driver4Line).setVisibility(View.GONE);
                        }
                            // Begins the offers with the first driver.
                            searchNext();
                    }
                }
            }catch(Exception ex){}
        }
    }

/**
 * Fetches a driver's picture by code from DataService.IP1 and places it in the given ImageView; if
 * that attempt throws, it tries the shared profile picture.
 */
private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    int code=0;
    public DownloadImageTask(ImageView bmImage,int code) {
        this.bmImage = bmImage;
        this.code=code;
    }

    protected Bitmap doInBackground(String... urls) {
        Bitmap mIcon11 = null;
        // For example, code 57 requests /mc/pi/57.png on DataService.IP1.
        String urldisplay = "http://"+DataService.IP1+"/mc/pi/"+String.valueOf(code)+".png";
        try {
            InputStream in = new URL(urldisplay).openStream();
            // decodeStream returns null for undecodable data without throwing, so only failed
            // connections and HTTP errors reach the fallback.
            mIcon11 = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            // fall back to the default profile picture
            String urldisplay2 = "http://"+DataService.IP1+"/mc/pi/profile.png";
            try {
                InputStream in = new URL(urldisplay2).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e2) {
            }
        }
        // null when both attempts fail.
        return mIcon11;
    }

    protected void onPostExecute(Bitmap result) {try{
        // A null result clears the image view.
        bmImage.setImageBitmap(result);}catch (Exception e){}
    }
}
    /**
     * Background Async Task that sends a request to the server or directly to the driver's IP
     */
    class BackTask extends AsyncTask<Void, String, Void> {
        /**
         * sFile names the endpoint and sParams holds the request body.
         */
        String sFile,sParams;

        public BackTask(String sFile,String sParams)
        {
            this.sFile=sFile;
            this.sParams=sParams;
        }

        /**
         * With ip empty, the request goes through DataService.post by endpoint name. Otherwise the
         * uu and pp values are appended and the body is posted straight to that host's
         * /mc/cu/<sFile>.php. The reply is ignored in both cases.
         */
        protected Void doInBackground(Void... args) {
            if(ip.length()==0)
                DataService.post(sFile,sParams,0);
            else {
                sParams=sParams+"&uu="+DataService.uu+"&pp="+DataService.pp;
                DataService.postOne("http://"+ip+"/mc/cu/"+sFile+".php",sParams,60000);
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Void await) {
        }
    }
}
