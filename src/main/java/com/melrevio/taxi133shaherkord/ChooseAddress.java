/*
 * Geocodes against map.ir on a background thread. An empty address asks for the street address of
 * the given point; otherwise the text is searched for roads and points of interest within 20 km.
 * Results are collected as SimpleAddress objects and then, on the UI thread, passed to the Choose
 * screen's addressGeted, together with whether the request succeeded and whether it was a text
 * search.
 */
package com.melrevio.taxi133shaherkord;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseAddress extends AsyncTask<Void, String, Void> {

    /**
     * Set true only after a full response has been parsed; any network or parse failure leaves it
     * false.
     */
    boolean worked = false;
	double lat, lng;
	String address;
	List<SimpleAddress> addresses = new ArrayList<>();
	Choose chooser;

	public ChooseAddress(Choose context, String address, double lat, double lng) {
		this.address = address;
		this.lat = lat;
		this.lng = lng;
		this.chooser = context;
		worked = false;
	}
	@Override
	protected Void doInBackground(Void... arg0) {

		String s = "";
		try {

			// empty text means reverse geocoding of the given point
			final URL url;
			if (address.length() == 0)
				url = new URL("https://map.ir/reverse?lat=" + lat + "&lon="
						+ lng + "&x-api-key=" + DataService.mapAPI);
			else
				url = new URL("https://map.ir/search/v2/?text=" + URLEncoder.encode(address, "UTF-8")
						+ "&$select=roads,poi&$filter=distance%20eq%2020km"
						+ "&x-api-key=" + DataService.mapAPI);


			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			s = convertStreamToString(in);

		} catch (Exception ignored) {


		}
		try {
			// Network errors are swallowed above and leave s empty, which is reported here as a
			// failure.
			if (s.length() == 0){
                worked = false;
                return null;
            }

			JSONObject jsonObject = new JSONObject(s);
			if (address.length() == 0) {
				SimpleAddress m = new SimpleAddress();
				m.lat = lat;
				m.lng = lng;
				m.address = jsonObject
						.getString("address");
				addresses.add(m);
                worked = true;
                return null;
			}

			JSONArray results = jsonObject.getJSONArray("value");

			for (int i = 0; i < results.length(); i++) {
				SimpleAddress m = new SimpleAddress();
				// Coordinates arrive as [longitude, latitude], so index 1 is the latitude and
				// index 0 the longitude.
				m.lat = results.getJSONObject(i).getJSONArray("coordinates").getDouble(1);
				m.lng = results.getJSONObject(i).getJSONArray("coordinates").getDouble(0);
				m.address = results.getJSONObject(i).getString("address");
				addresses.add(m);
			}
            // If an entry throws midway, the entries added before it stay in addresses while
            // worked stays false.
            worked = true;
		} catch (JSONException ignored) {

        }catch (Exception ignored) {

		}

		return null;

	}

	@Override
	protected void onProgressUpdate(String... progress) {

	}

	@Override
	protected void onPostExecute(Void url) {

		chooser.addressGeted(worked, address.length() != 0, addresses);
	}

	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Lines are rejoined with newlines. The stream is closed in finally even after a
				// read error, and whatever was read before the error is returned.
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
