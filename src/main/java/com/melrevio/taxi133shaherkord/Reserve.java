/*
 * Lets the user book a reserved ride: they pick an hour and a minute from two spinners, choose one
 * of three options with radio buttons, type a description, then confirm in an alert. On
 * confirmation LoadStatus posts the trip data held in DataService fields, plus the chosen time,
 * option index and description, to the server on a background thread. onPostExecute parses the
 * reply's "res" value; when it is 1 the activity returns RESULT_OK and closes, and otherwise it
 * reports a server error. isInside, set in onResume and cleared in onPause, decides whether
 * feedback appears as an alert or as a toast.
 */
package com.melrevio.taxi133shaherkord;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Reserve extends AppCompatActivity {
    EditText desE;
    String des,dt,time;
    /**
     * Index of the chosen radio option. Because it is a float, its String.valueOf form sent as dt
     * is "0.0", "1.0" or "2.0".
     */
    float item = 0;
    int svr = 0;
    Spinner hourSp,minSp;
    /**
     * Display strings for the spinners. The chosen entry is copied into hour or min, and those
     * TextViews, not the spinners, are read when the time is built.
     */
    String[] hourItems,minItems;
    TextView hour,min;
    /**
     * True between onResume and onPause. LoadStatus checks it so it shows an alert only while this
     * screen is in front, and a toast otherwise.
     */
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve);
        // init must run first because it binds hourSp, minSp, hour and min, which are used below.
        init();
        // Hour labels run from "1" to "24", so position p shows p+1.
        hourItems=new String[24];
        hourItems[0]="1";
        hourItems[1]="2";
        hourItems[2]="3";
        hourItems[3]="4";
        hourItems[4]="5";
        hourItems[5]="6";
        hourItems[6]="7";
        hourItems[7]="8";
        hourItems[8]="9";
        hourItems[9]="10";
        hourItems[10]="11";
        hourItems[11]="12";
        hourItems[12]="13";
        hourItems[13]="14";
        hourItems[14]="15";
        hourItems[15]="16";
        hourItems[16]="17";
        hourItems[17]="18";
        hourItems[18]="19";
        hourItems[19]="20";
        hourItems[20]="21";
        hourItems[21]="22";
        hourItems[22]="23";
        hourItems[23]="24";
        ArrayAdapter<String> arrayAdapter1 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,hourItems);
        hourSp.setAdapter(arrayAdapter1);
        // Minute labels go in 5-minute steps. Position 0 is "00" and the others are unpadded, e.g.
        // position 1 gives "5".
        minItems= new String[12];
        minItems[0]="00";
        minItems[1]="5";
        minItems[2]="10";
        minItems[3]="15";
        minItems[4]="20";
        minItems[5]="25";
        minItems[6]="30";
        minItems[7]="35";
        minItems[8]="40";
        minItems[9]="45";
        minItems[10]="50";
        minItems[11]="55";
        ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,minItems);
        minSp.setAdapter(arrayAdapter2);
        // Each selection copies the label into the hour TextView; if nothing is selected it falls
        // back to "12".
        hourSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                hour.setText(hourItems[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                hour.setText("12");
            }
        });
        minSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                min.setText(minItems[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                min.setText("00");
            }
        });
        // Preselects position 11 ("12") and position 6 ("30"), so an untouched form sends the time
        // "12:30". The listeners are attached first so the resulting selection callbacks fill the
        // TextViews.
        hourSp.setSelection(11);
        minSp.setSelection(6);
        RadioButton r;
        // clear unchecks all three options before the first one is checked, which makes it the
        // default choice.
        clear();
        r=findViewById(R.id.supr1);
        r.setChecked(true);
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
    }
    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }
    /**
     * Unchecks the three option buttons. t1Click, t2Click and t3Click call it before checking one,
     * so at most one stays checked.
     */
    public void clear()
    {
        RadioButton b;
        b=findViewById(R.id.supr1);
        b.setChecked(false);

        b=findViewById(R.id.supr2);
        b.setChecked(false);

        b=findViewById(R.id.supr3);
        b.setChecked(false);
    }
    /**
     * Reads the description and maps the checked option to item (supr1→0, supr2→1, supr3→2,
     * none→0), then asks for confirmation. Only button index 1 in the alert callback starts the
     * upload.
     */
    public void sendClick(View v)
    {
        des = desE.getText().toString().trim();
        RadioButton b1=findViewById(R.id.supr1);
        RadioButton b2=findViewById(R.id.supr2);
        RadioButton b3=findViewById(R.id.supr3);
        if (b1.isChecked())
        {
            item=0;
        }
        else if (b2.isChecked())
        {
            item=1;
        }
        else if (b3.isChecked())
        {
            item=2;
        }
        else
        {
            item=0;
        }

        DataService.showAlert(this, "\u0631\u0632\u0631\u0648 \u0633\u0631\u0648\u064a\u0633",
                "\u0633\u0631\u0648\u064a\u0633 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0631\u0632\u0631\u0648 \u0648 \u062f\u0631 \u0633\u0627\u0639\u062a \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u0648\u062f\u061f",
                "\u0628\u0644\u0647", "\u062e\u064a\u0631",
                new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int button_index) {
                        if (button_index == 1) {
                            // time and dt are captured here, at confirmation, from the hour and
                            // min TextViews and from item, e.g. "9:45" and "1.0".
                            time=hour.getText().toString()+":"+min.getText().toString();
                            dt=String.valueOf(item);
                            // From API 11 the task runs on the thread pool executor, so it runs in
                            // parallel with other AsyncTasks instead of queuing on the serial
                            // default.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                new LoadStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else{
                                new LoadStatus().execute();
                            }
                        }
                    }
                });

    }
    public void t1Click(View v)
    {
        RadioButton b;
        clear();
        b=findViewById(R.id.supr1);
        b.setChecked(true);
    }
    public void t2Click(View v)
    {
        RadioButton b;
        clear();
        b=findViewById(R.id.supr2);
        b.setChecked(true);
    }
    public void t3Click(View v)
    {
        RadioButton b;
        clear();
        b=findViewById(R.id.supr3);
        b.setChecked(true);
    }
    public void backClick(View v)
    {
        finish();
    }
    /**
     * hourClick and minClick open the matching spinner's dropdown when its label is tapped.
     */
    public void hourClick(View v)
    {
        hourSp.performClick();
    }
    public void minClick(View v)
    {
        minSp.performClick();
    }
    /**
     * Binds the views and applies the DataService.Roya typeface. It must run before any use of
     * hourSp, minSp, hour, min or desE.
     */
    private void init() {
        TextView t;
        t=findViewById(R.id.titleT);
        t.setTypeface(DataService.Roya);
        t=findViewById(R.id.supt1);
        t.setTypeface(DataService.Roya);
        t=findViewById(R.id.supt2);
        t.setTypeface(DataService.Roya);
        t=findViewById(R.id.supt3);
        t.setTypeface(DataService.Roya);
        Button b;
        b=findViewById(R.id.endB);
        b.setTypeface(DataService.Roya);
        desE=findViewById(R.id.desE);
        desE.setTypeface(DataService.Roya);
        b=findViewById(R.id.callB);
        b.setTypeface(DataService.Roya);
        hour= findViewById(R.id.hourE);
        min= findViewById(R.id.minE);
        hour.setTypeface(DataService.Roya);
        min.setTypeface(DataService.Roya);
        hourSp = findViewById(R.id.hourSpinner);
        minSp = findViewById(R.id.minSpinner);
    }
    /**
     * Sends the reservation. onPreExecute shows a non-cancelable progress dialog, doInBackground
     * posts the request and stores the raw reply in s, and onPostExecute interprets s on the UI
     * thread. s starts empty, so any path that never posts ends as a server error.
     */
    class LoadStatus extends AsyncTask<String, String, String> {
        String s ="";
        public LoadStatus() {
            super();
        }
        ProgressDialog progDailog;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progDailog = new ProgressDialog(Reserve.this);
            progDailog.setMessage("\u062b\u0628\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            // Any exception from show is swallowed, so the request still goes ahead without the
            // dialog.
            try {
                progDailog.show();
            } catch (Exception e) {

            }

        }
        int resCode =0;
        @Override
        protected String doInBackground(String... params) {
            try {
                resCode =0;
                // When DataService.svrID is nonzero, no request is made. s stays "", and
                // onPostExecute shows the error and then resets svrID to 0.
                if (DataService.svrID!=0)
                    return null;

                // Builds a form-encoded body. Numeric fields go in as their string form. Text
                // fields pass through setInputPostParam (addresses also pass through SetPrNumbers)
                // and are URL-encoded as UTF-8. reserve=true marks the request as a reservation.
                String param = "fromlat=" + String.valueOf(DataService.fromLat) + "&fromlng=" + String.valueOf(DataService.fromLng)
                        + "&weight=" + DataService.weight +
                        "&value=" + URLEncoder.encode(DataService.setInputPostParam(DataService.value),"UTF-8")
                        + "&fromAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.fromAddress)),"UTF-8") + "&tolat=" + String.valueOf(DataService.toLat) + "&tolng=" + String.valueOf(DataService.toLng)
                        + "&toAddress=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.toAddress)),"UTF-8") + "&to2lat=" + String.valueOf(DataService.to2Lat)
                        + "&to2lng=" + String.valueOf(DataService.to2Lng)
                        + "&to2Address=" + URLEncoder.encode(DataService.SetPrNumbers(DataService.setInputPostParam(DataService.to2Address)), "UTF-8") + "&t=" + String.valueOf(DataService.carType)
                        + "&price=" + DataService.myFinalPrice + "&offcode=" + String.valueOf(DataService.offCode)+ "&dt=" + dt+ "&time=" + time+ "&reserve=true" +"&id=" + DataService.idS
                        + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8");
                // willback is sent as 1 or 0, taken from the DataService flag.
                if (DataService.willBack) {
                    param += "&willback=1";
                } else
                    param += "&willback=0";
                // min is "n" when minInc is -1; otherwise it is the encoded name at that index in
                // minNames. An encoding failure also falls back to "n".
                try {
                    if(DataService.minInc==-1){
                        param += "&min=" + "n";
                    }
                    else {
                        param += "&min=" + URLEncoder.encode(DataService.minNames[DataService.minInc], "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    param += "&min=n";
                }

                resCode =0;
                    // Posts to "svr2" and keeps the reply in s for onPostExecute.
                    s = DataService.post("svr2", param, 0);
                if (s.length() != 0 && s.contains("{") ) {
                    if (s.contains("}")){
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
            return null;
        }
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // svrID is reset on every completion, including the case where the request was
            // skipped.
            DataService.svrID =0;
            try {
                if (progDailog != null)
                    progDailog.dismiss();
                // A reply that lacks either '{' or '}', including the empty one, is treated as a
                // server error.
                if (s.length() == 0 || !s.contains("{") || !s.contains("}") ) {
                    if (isInside) {
                        DataService.showAlert(Reserve.this, Reserve.this.getString(R.string.serverErr),
                                Reserve.this.getString(R.string.serverErrFull), Reserve.this.getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(Reserve.this,
                                Reserve.this.getString(R.string.serverErrFull), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    // Parses only the span from the first '{' to the last '}', so text around the
                    // JSON is ignored, e.g. "x{"res":1}\n" yields {"res":1}. A missing or
                    // non-integer "res" throws and lands in the catch.
                    JSONObject json = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                    resCode = json.getInt("res");
                    // Only res == 1 counts as success. The activity returns RESULT_OK and closes,
                    // after the user dismisses the alert if the screen is in front.
                    if (resCode == 1) {
                        if (isInside) {
                            DataService.showAlert(Reserve.this, "\u062b\u0628\u062a \u0634\u062f", "\u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f \u0648  \u062f\u0631 \u0645\u0648\u0639\u062f \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Reserve.this.getString(R.string.ok), "", new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int button_index) {
                                    setResult(RESULT_OK);
                                    Reserve.this.finish();
                                }
                            });
                        } else {
                            // When the screen is not in front, success is shown as a toast and the
                            // activity finishes at once, without waiting for the user.
                            Toast.makeText(Reserve.this,
                                    "\u0633\u0631\u0648\u064a\u0633 \u0631\u0632\u0631\u0648 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f \u0648  \u062f\u0631 \u0645\u0648\u0639\u062f \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0627\u0631\u0633\u0627\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG)
                                    .show();
                            setResult(RESULT_OK);
                            Reserve.this.finish();
                        }
                    }
                    else {
                        if (isInside) {
                            DataService.showAlert(Reserve.this, Reserve.this.getString(R.string.serverErr),
                                    Reserve.this.getString(R.string.serverErrFull), Reserve.this.getString(R.string.ok), "", null);
                        } else {
                            Toast.makeText(Reserve.this,
                                    Reserve.this.getString(R.string.serverErrFull), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing or showing feedback ends in the error alert, whether
                // or not the screen is in front.
                DataService.showAlert(Reserve.this, Reserve.this.getString(R.string.serverErr),
                        Reserve.this.getString(R.string.serverErrFull), Reserve.this.getString(R.string.ok), "", null);
            }
        }
    }
}
