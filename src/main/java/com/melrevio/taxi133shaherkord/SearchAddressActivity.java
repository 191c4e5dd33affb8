/*
 * Lets the user find an address by text and returns the chosen one to the caller. A search starts
 * either from the launching Intent's searchText or from the search button, and runs PosTask, which
 * queries the autocomplete endpoint off the UI thread and parses the results into MyPlace objects.
 * On completion places is replaced, and fillList either shows a no-results message or lists the
 * addresses through ProcudtAdapter. Tapping an entry returns address, lat and lng with RESULT_OK,
 * while back returns RESULT_CANCELED.
 */
package com.melrevio.taxi133shaherkord;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAddressActivity extends Activity {
    TextView placesDes ;
    EditText searchBox ;
    public ListView list ;
    public ArrayList<MyPlace> places=new ArrayList<MyPlace>();
    public String searchText = "";
    ArrayList<String> Names = new ArrayList<String>();
    int selectedPos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The launching Intent must carry extras with a non-null "searchText". An empty string
        // shows a prompt instead of searching.
        Bundle extras = getIntent().getExtras();
        searchText = "";
        searchText = extras.getString("searchText");
        init();
		if (searchText.length()>0)
        {
            searchBox.setText(searchText);
            doSearch(searchText);
        }
		else
        {
            placesDes.setText("\u0645\u062a\u0646 \u062c\u0633\u062a\u062c\u0648 \u0631\u0627 \u062f\u0631 \u0628\u0627\u06a9\u0633 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f");
        }

    }
    /**
     * searchText is stored before the task starts because PosTask reads it on the background
     * thread.
     */
    public void doSearch(String stext)
    {
            searchText = stext;
            placesDes.setText("\u062f\u0631 \u062d\u0627\u0644 \u062c\u0633\u062a\u062c\u0648");
        new PosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void backClick(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    public void searchClick(View v)
    {
        // Only queries longer than two characters run, e.g. "ab" is ignored and "abc" searches.
        if (searchBox.getText().toString().length()>2)
            doSearch(searchBox.getText().toString());
    }
    /**
     * Names is rebuilt to mirror places index by index, so a tapped row's position indexes places
     * directly.
     */
    public void fillList()
    {
        Names.clear();
        if(places.size()==0)
        {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            placesDes.setText("\u0645\u0648\u0631\u062f\u06cc \u0628\u0631\u0627\u06cc \u062c\u0633\u062a\u062c\u0648\u06cc \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f");
        }
        else
        {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            for (int i = 0; i < places.size(); i++)
                Names.add(places.get(i).address);
            list.setAdapter(new ProcudtAdapter());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    selectedPos=position;
                    Intent ret = new Intent();
                    ret.putExtra("address", places.get(selectedPos).address);
                    ret.putExtra("lat", places.get(selectedPos).lat);
                    ret.putExtra("lng", places.get(selectedPos).lng);
                    setResult(Activity.RESULT_OK, ret);
                    finish();
                }
            });
        }
    }
    /**
     * Backed by Names. getView lets ArrayAdapter recycle the row, then sets the Titr typeface and
     * the text on addressT.
     */
    class ProcudtAdapter extends ArrayAdapter<String> {
        ProcudtAdapter() {
            super(SearchAddressActivity.this, R.layout.row_place, R.id.addressT, Names);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView addressT = row.findViewById(R.id.addressT);
            addressT.setTypeface(DataService.Titr);
            addressT.setText(Names.get(position));
            return row;
        }
    }
    /**
     * Runs the search on the thread pool into its own list, which replaces places on the UI thread
     * before fillList runs.
     */
    class PosTask extends AsyncTask<Void, String, Void> {
        ArrayList<MyPlace> found = new ArrayList<MyPlace>();
        public PosTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            String ret = "";
            try {
                // Queries around a fixed lat/lon with a 50 km distance filter. Any network or
                // encoding failure leaves ret empty.
                URL url = new URL("https://map.ir/search/v2/autocomplete?text="+URLEncoder.encode(searchText, "UTF-8")+"&lat="+32.453097+"&lon="+50.910362+"&$filter=distance eq 50km&x-api-key="+ DataService.mapAPI);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                ret = convertStreamToString(in);
            } catch (Exception Ex) {
                ret = "";
            }
            // Replies of 10 characters or fewer are treated as no results.
            if (ret.length() > 10) {
                // If an entry fails to parse, the entries already added to found are kept and the
                // rest are dropped.
                try {
                    JSONObject jsonMainNode = new JSONObject(ret);
                    JSONArray places1 = jsonMainNode.getJSONArray("value");
                    for (int counter = 0; counter < places1.length(); counter++) {
                        MyPlace point = new MyPlace();
                        point.address = places1.getJSONObject(counter).getString("address");
                        // Coordinates follow GeoJSON order [lng, lat], so index 1 is the latitude
                        // and index 0 the longitude.
                        point.lat = places1.getJSONObject(counter).getJSONObject("geom").getJSONArray("coordinates").getDouble(1);
                        point.lng = places1.getJSONObject(counter).getJSONObject("geom").getJSONArray("coordinates").getDouble(0);
                        found.add(point);
                    }
                }
                catch (Exception e)
                {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // places is swapped only here, on the UI thread, after the background list is
            // complete.
            places = found;
            fillList();
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }
        /**
         * Reads the stream line by line, appending '\n' after each line, and always closes it. A
         * read error returns what was read so far.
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
    }
    /**
     * One search hit: the display address and its latitude and longitude.
     */
    class MyPlace
    {
        public String address;
        public double lat;
        public double lng;
    }
    private void init() {
        TextView t=findViewById(R.id.titleT);
        t.setTypeface(DataService.Roya);
        placesDes=findViewById(R.id.msgT);
        searchBox = findViewById(R.id.searchBox);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Roya);
        searchBox.setTypeface(DataService.Roya);
    }
}
