/*
 * Shows the list of services for the id held in DataService.idS. onCreate sets up the empty state
 * and starts LoadReport, which posts that id to the report endpoint off the UI thread and parses
 * the reply on the UI thread. A res of 1 passes the array under r to showList, which fills nList
 * with each entry's dname and replaces the empty-state text and image with the list. IconicAdapter
 * draws each row from svrList by position, so nList and svrList must keep the same length and
 * order. Tapping a row sends that entry's JSON text to ServiceShowActivity.
 */
package com.melrevio.taxi133shaherkord;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceReportActivity extends AppCompatActivity {

    public ListView list;
    public ImageView im;
    /**
     * Display strings backing IconicAdapter, one per svrList entry in the same order; showList
     * clears and refills it.
     */
    ArrayList<String> nList = new ArrayList<>();
    /**
     * Raw service entries from the last successful report; row drawing and item clicks both index
     * into it by position.
     */
    JSONArray svrList;
    TextView placesDes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicereport);
        init();
        // From API 11, plain execute() runs tasks one at a time on a shared thread, so the thread
        // pool lets this load run alongside other AsyncTasks; older versions use execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new LoadReport().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new LoadReport().execute();
    }

    public void backClick(View view) {
        finish();
    }

    /**
     * Starts in the empty state, with message and image shown and the list hidden, until showList
     * finds at least one entry.
     */
    private void init() {
        TextView titleT = findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Roya);
        placesDes = findViewById(R.id.msgT);
        im = this.findViewById(R.id.imI);
        list = this.findViewById(R.id.list);
        placesDes.setTypeface(DataService.Roya);
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);
    }

    /**
     * The reply is kept in the field s rather than returned; onPostExecute reads it on the UI
     * thread after doInBackground has finished.
     */
    class LoadReport extends AsyncTask<String, String, String> {
        String s = "";
        ProgressDialog progDailog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(ServiceReportActivity.this);
            progDailog.setMessage("بارگذاری گزارش از سرور...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only closes the dialog; the task keeps running and still delivers its
            // result.
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            s = DataService.post("report", "id=" + DataService.idS, 0);
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // A screen the user has already left shows nothing.
            if (isFinishing())
                return;
            // Closed before parsing, so whichever alert or list follows appears without the
            // spinner over it.
            if (progDailog != null)
                progDailog.dismiss();

            JSONObject js;
            // The reply must have at least 5 characters and contain both braces, and only the text
            // from the first { to the last } is parsed, so text around the object is ignored:
            // xx{"res":1,"r":[]}yy parses as {"res":1,"r":[]}.
            if (s.length() >= 5 && s.contains("{") && s.contains("}"))
                try {
                    js = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));
                    // A res of -1 or 0 each shows its own alert, and 1 passes the array under r to
                    // showList; any other value shows nothing and leaves the empty state.
                    if (js.getInt("res") == -1)
                        DataService.showAlert(ServiceReportActivity.this, "بدون سرويس", "سرويس برای نمايش وجود ندارد",
                                getString(R.string.ok), "", null);
                    else if (js.getInt("res") == 0)
                        DataService.showAlert(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                getString(R.string.ok), "", null);
                    if (js.getInt("res") == 1) {
                        showList(js.getJSONArray("r"));
                    }
                } catch (Exception e) {
                    // A malformed object or a missing res or r lands here and shows the same
                    // server-error alert as an unusable reply.
                    DataService.showAlert(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", null);

                }
            else
                DataService.showAlert(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                        getString(R.string.ok), "", null);
        }
    }

    /**
     * Replaces svrList and nList with the new entries. An entry without dname still gets a "-"
     * placeholder, so each position in nList keeps matching svrList.
     */
    public void showList(JSONArray list2) {
        this.svrList = list2;
        AdapterView.OnItemClickListener listClick;
        nList.clear();
        for (int i = 0; i < svrList.length(); i++) {
            try {
                nList.add(svrList.getJSONObject(i).getString("dname"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        // An empty array brings back the empty state instead of showing an empty list.
        if (nList.size() > 0) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            // set listview with nList data
            list.setAdapter(new IconicAdapter());
            // Position i maps straight into svrList because the adapter shows one row per entry,
            // in order. The entry travels as its JSON text under the key svr, and
            // ServiceShowActivity parses it back.
            listClick = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("svr", svrList.getJSONObject(i).toString());
                        Intent intent = new Intent(ServiceReportActivity.this, ServiceShowActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (JSONException ignored) {
                    }
                }
            };
            // assign listview click listener
            list.setOnItemClickListener(listClick);

        }
        else {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ArrayAdapter inflates row_svr and writes the nList string into nameT; getView then
     * overwrites that and fills the other fields from the svrList entry at the same position.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(ServiceReportActivity.this, R.layout.row_svr, R.id.nameT, nList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when one is given, so the fields below reset their
            // text and visibility to clear values left from an earlier row.
            View row = super.getView(position, convertView, parent);

            TextView name = row.findViewById(R.id.nameT);
            JSONObject service;
            try {
                service = svrList.getJSONObject(position);

                if (service.isNull("Name")) {
                    name.setText("راننده : ارسال نشده");
                } else {
                    name.setText("راننده : " + service.getString("Name"));
                }
                name.setTypeface(DataService.Titr);

                TextView addressT = row.findViewById(R.id.addressT);
                addressT.setTypeface(DataService.Roya);
                addressT.setVisibility(View.VISIBLE);
                // With no FromAddress the whole field is hidden; ToAddress is shown only as a
                // second line after a FromAddress.
                if (service.isNull("FromAddress"))
                    addressT.setVisibility(View.GONE);
                else
                if (service.isNull("ToAddress"))
                    addressT.setText("        از : " + service.getString("FromAddress"));
                else
                    addressT.setText("        از : " + service.getString("FromAddress") + "\n        به : " + service.getString("ToAddress"));

                TextView kmT = row.findViewById(R.id.kmT);
                kmT.setTypeface(DataService.Roya);
                // Status below 3 is not finished, 3, 4 and 6 are cancellations, 5 shows distance
                // and time; any other value, or none, hides the field.
                kmT.setVisibility(View.VISIBLE);
                if (service.isNull("Status"))
                    kmT.setVisibility(View.GONE);
                else if (service.getInt("Status") < 3)
                    kmT.setText("تکميل نشده");
                else if (service.getInt("Status") == 3)
                    kmT.setText("کنسل توسط راننده");
                else if (service.getInt("Status") == 4)
                    kmT.setText("کنسل توسط مسافر");
                else if (service.getInt("Status") == 6)
                    kmT.setText("کنسل توسط مرکز");
                else if (service.getInt("Status") == 5) {
                    // With status 5 a missing KM prints as 0, and a missing MinReal leaves out the
                    // minutes part.
                    String d = "0";
                    if (!service.isNull("KM"))
                        d = service.getString("KM");
                    if (service.isNull("MinReal"))
                        kmT.setText(d + " کيلومتر ");
                    else
                        kmT.setText(d + " کيلومتر در " + service.getString("MinReal") + " دقيقه");
                } else
                    kmT.setVisibility(View.GONE);

                TextView price = row.findViewById(R.id.priceT);
                // FinalPrice is rounded half up to a whole number, so 12500.5 shows 12501 and
                // 12499.4 shows 12499; a null price shows 0.
                if (service.isNull("FinalPrice"))
                    price.setText("0");
                else
                    price.setText(String.valueOf(Math.round(service.getDouble("FinalPrice"))));
                price.setTypeface(DataService.Yekan);

                TextView date = row.findViewById(R.id.dateT);
                // A missing Date or Time is left blank.
                date.setText(service.optString("Date") + "  " + service.optString("Time"));
                date.setTypeface(DataService.Yekan);

            } catch (JSONException ignored) {
            }
            // A JSON type error stops filling the row partway, and the row is still returned with
            // whatever was set before it.
            return (row);
        }
    }
}
