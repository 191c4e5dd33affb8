/*
 * Reverse-geocodes one point through map.ir on a background thread and stores the postal_address
 * field as the name of a single MyAddress. On the UI thread it then reports to the Choose screen's
 * addressGeted2 whether a result was found, whether the address text was non-blank, and the list
 * itself.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChooseAddressSingle extends AsyncTask<Void, String, Void> {

	double lat, lng;
	String address="";
	List<MyAddress> addresses=new ArrayList<>();
	Choose chooser;
	boolean worked=false;

	public ChooseAddressSingle(Choose context, String address, double lat, double lng) {
		this.address = address;
		this.lat = lat;
		this.lng = lng;
		this.chooser = context;
	}
	@Override
	protected Void doInBackground(Void... arg0) {
		// Reset at the start of each run, so a failed request reports false.
		worked=false;
		String s = "";
		try {

			final URL url;

				url = new URL("https://map.ir/reverse?lat=" + lat + "&lon="
						+ lng + "&x-api-key=" + DataService.mapAPI);

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			s = convertStreamToString(in);

		} catch (Exception ignored) {


		}
if (s == "")
	return null;
		// A parse failure or a missing postal_address leaves the list empty.
		try {

			JSONObject jsonObject = new JSONObject(s);

				MyAddress m = new MyAddress();
				m.lat = lat;
				m.lng = lng;
				m.name = jsonObject
						.getString("postal_address");
				addresses.add(m);

		} catch (Exception ignored) {
		}
		// Success is judged by the list rather than by the request: one parsed address makes
		// worked true.
		worked=addresses.size()>0;
		return null;

	}

	@Override
	protected void onProgressUpdate(String... progress) {

	}

	@Override
	protected void onPostExecute(Void url) {

		chooser.addressGeted2(worked,address.trim().length()!=0, addresses);
	}

	/**
	 * Reads the whole body line by line and closes the stream in finally; after a read error, the
	 * text read so far is returned.
	 */
	private String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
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
