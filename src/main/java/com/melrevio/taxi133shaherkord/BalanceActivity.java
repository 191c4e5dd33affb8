/*
 * Shows the user's account balance and payment history, and lets the user start a top-up. Each
 * time the screen resumes, LoadReport posts the user id to the payreport endpoint off the UI
 * thread and writes the balance. It then hands the returned array to showList, which stores the
 * raw array in svrList and builds one display string per entry in nList; IconicAdapter reads both
 * to fill the status, date and reference of each row. payClick swaps the message or list for the
 * amount panel and records in visibleIM which one was showing, so onResume and the back key can
 * restore it. payStartClick checks the amount against a currency-dependent minimum and opens the
 * payment URL in PayActivity or an external viewer.
 */
package com.melrevio.taxi133shaherkord;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {
	ArrayList<String> nList = new ArrayList<>();
	JSONArray svrList;
	TextView placesDes, balanceT, paylabel;
	public ListView list;
	LinearLayout payStartL, payl;
	EditText priceE;
	/**
	 * True when the message view, not the list, was visible before payClick opened the amount
	 * panel; read back whenever that panel is closed.
	 */
	boolean visibleIM = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);

		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the payment page lands here with the amount panel still open, so the
		// panel is closed and the previous view restored before the report reloads.
		if (payStartL.getVisibility() == View.VISIBLE) {
			payStartL.setVisibility(View.GONE);
			if (visibleIM)
				placesDes.setVisibility(View.VISIBLE);
			else
				list.setVisibility(View.VISIBLE);
			payl.setVisibility(View.VISIBLE);
		}

		// On API 11 and later the task runs on the thread pool executor, so this load is not
		// queued behind other AsyncTasks; older platforms only offer execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LoadReport().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadReport().execute();
	}

	class LoadReport extends AsyncTask<String, String, String> {
		ProgressDialog progDailog;
		/**
		 * Response text, written by doInBackground on a worker thread and read by onPostExecute on
		 * the UI thread; it starts empty, so a request that yields nothing fails the length check.
		 */
		String s = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDailog = new ProgressDialog(BalanceActivity.this);
			progDailog.setMessage("بارگذاری از سرور...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDailog.setCancelable(true);

			progDailog.show();
		}

		@Override
		protected String doInBackground(String... aurl) {
			s = DataService.post("payreport", "id=" + DataService.idS, 0);
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			super.onPostExecute(unused);

			if (progDailog != null)
				progDailog.dismiss();

			// Rejects responses too short to hold JSON or lacking braces. Otherwise only the text
			// from the first { to the last } is parsed, so any text around the object is dropped.
			if (s.length() < 5 || !s.contains("{") || !s.contains("}")) {
				DataService.showAlert(BalanceActivity.this,
						getString(R.string.serverErr),
						getString(R.string.serverErrFull),
						getString(R.string.ok), "", null);
				return;

			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(s.substring(s.indexOf("{"),
						s.lastIndexOf("}") + 1));

				// The balance is shown before res is checked, so it updates even when there are no
				// payments; a missing b key throws and lands in the error alert below.
				balanceT.setText("موجودی شما : " + jsonObject.getString("b"));
				// A res of -1 means no payments, 0 means a server-side error, and 1 means a list
				// is present under r.
				if (jsonObject.getInt("res") == -1) {
					DataService.showAlert(BalanceActivity.this,
							"بدون پرداختی",
							"موردی برای نمايش وجود ندارد",
							getString(R.string.ok), "", null);

				} else if (jsonObject.getInt("res") == 0) {
					DataService.showAlert(BalanceActivity.this,
							getString(R.string.serverErr),
							getString(R.string.serverErrFull),
							getString(R.string.ok), "", null);
				}
				if (jsonObject.getInt("res") == 1) {
					showList(jsonObject.getJSONArray("r"));
				}

			} catch (Exception e) {
				DataService.showAlert(BalanceActivity.this,
						getString(R.string.serverErr),
						getString(R.string.serverErrFull),
						getString(R.string.ok), "", null);

			}

		}

	}


	public void payClick(View v) {
		visibleIM = placesDes.getVisibility() == View.VISIBLE;
		placesDes.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
		payl.setVisibility(View.GONE);
		payStartL.setVisibility(View.VISIBLE);
		// Prefills the default amount rounded to a whole number (for example, 20000.4 becomes
		// 20000) and selects it, so typing replaces it.
		priceE.setText(String.valueOf(Math.round(DataService.payDef)));
		priceE.setSelectAllOnFocus(true);
		priceE.selectAll();

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {

		// Back while the amount panel is open closes the panel and restores the earlier view,
		// consuming the key so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (payStartL.getVisibility() == View.VISIBLE) {
				payStartL.setVisibility(View.GONE);
				if (visibleIM)
					placesDes.setVisibility(View.VISIBLE);
				else
					list.setVisibility(View.VISIBLE);
				payl.setVisibility(View.VISIBLE);
				return true;
			}


		}
		return super.onKeyDown(keyCode, event);
	}

	public void payStartClick(View v) {
		// The minimum is 1000 by default, 10000 in rial and 10 for other currencies; the
		// other-currency check comes last, so it wins if both flags are set.
		int min = 1000;
		if (DataService.isrial)
			min = 10000;
		if (DataService.isothercurency) {
			min = 10;
		}
		double p = 0;
		// Unparsable input leaves p at 0, which then fails the minimum check.
		try {
			p = Double.parseDouble(priceE.getText().toString());

		} catch (Exception ignored) {

		}
		if (p == 0 || p < min) {
			DataService.showAlert(BalanceActivity.this,
					"مبلغ نادرست", " حداقل مبلغ شارژ " + String.valueOf(min)
							+ " " + DataService.moneyStr + " است", getString(R.string.ok),
					"", null);
			return;
		}
		// toman amounts are sent to the gateway in rial
		if (!DataService.isothercurency && !DataService.isrial)
			p *= 10;

		// Example: 5000 toman becomes p = 50000.0, and String.valueOf puts p=50000.0 into the
		// query alongside id and t=2. payinternal decides between the in-app PayActivity, which
		// receives the URL as the url extra, and an external viewer.
		if (DataService.payinternal) {

			Bundle b = new Bundle();
			b.putString("url", DataService.payURL + "?p=" + String.valueOf(p)
					+ "&id=" + DataService.idS + "&t=2");
			Intent newActivity = new Intent(this, PayActivity.class);
			newActivity.putExtras(b);
			startActivity(newActivity);
		} else {
			startActivity(new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(DataService.payURL + "?p=" + String.valueOf(p)
							+ "&id=" + DataService.idS + "&t=2")));

		}

	}


	public void backClick(View v) {
		finish();
	}

	private void init() {
		TextView tv = findViewById(R.id.titleT);
		tv.setTypeface(DataService.Roya);

		placesDes = findViewById(R.id.msgT);
		balanceT = findViewById(R.id.balanceT);
		list = findViewById(R.id.list);

		payl = findViewById(R.id.payl);
		payStartL = findViewById(R.id.payStartL);
		priceE = findViewById(R.id.priceE);
		paylabel = findViewById(R.id.paylabel);
		paylabel.setText("مبلغ مورد نظر را به " + DataService.moneyStr + " وارد کنيد");

		payStartL.setVisibility(View.GONE);
		// The pay button is hidden when no payment URL is set or when directpay is on.
		if (DataService.payURL.trim().length() == 0 || DataService.directpay)
			payl.setVisibility(View.GONE);
		else
			payl.setVisibility(View.VISIBLE);
		balanceT.setTypeface(DataService.Roya);
		paylabel.setTypeface(DataService.Roya);
		placesDes.setTypeface(DataService.Roya);
		((TextView) findViewById(R.id.payb)).setTypeface(DataService.Roya);
		((Button) findViewById(R.id.bottonB2)).setTypeface(DataService.Roya);
		((EditText) findViewById(R.id.priceE)).setTypeface(DataService.Roya);
		// The list stays hidden until showList has rows to display.
		list.setVisibility(View.GONE);

	}

	public void showList(JSONArray arr) {
		svrList = arr;
		nList.clear();

		// A malformed entry adds - instead of being skipped, so each nList index still matches the
		// svrList index that getView reads by position.
		for (int i = 0; i < svrList.length(); i++) {

			try {

				if (DataService.isrial || DataService.isothercurency) {
					nList.add(String.valueOf(Math.round(svrList.getJSONObject(i)
							.getDouble("Value"))) + " " + DataService.moneyStr);
				} else {
					// server values are in rial, shown in toman: a Value of 125000 is shown as 12500
					nList.add(String.valueOf(Math.round(svrList.getJSONObject(i)
							.getDouble("Value") / 10.0)) + " " + DataService.moneyStr);
				}
			} catch (JSONException e) {
				nList.add("-");

			}

		}

		// An empty array shows the message view instead of the list.
		if (nList.size() > 0) {
			placesDes.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			IconicAdapter adapter = new IconicAdapter();

			list.setAdapter(adapter);
		} else {
			placesDes.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}

	}

	class IconicAdapter extends ArrayAdapter<String> {

		IconicAdapter() {
			super(BalanceActivity.this, R.layout.row_pay, R.id.priceT, nList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter fills priceT with the nList string; the remaining fields come from
			// the raw JSON at the same position.
			View row = super.getView(position, convertView, parent);
			try {
				JSONObject ob = svrList.getJSONObject(position);

				TextView tv = row.findViewById(R.id.statusT);
				if (ob.getInt("Status") == 1) {
					tv.setText("وضعيت : پرداخت شده");
				} else {
					tv.setText("وضعيت : ناموفق");
				}
				tv.setTypeface(DataService.Roya);
				tv = row.findViewById(R.id.dateT);

				tv.setText(ob.getString("Date") + " " + ob.getString("Time"));
				tv.setTypeface(DataService.Roya);
				tv = row.findViewById(R.id.refT);

				// With no ref, a Status of 1 is labelled as a cash payment and any other status as
				// failed; otherwise the reference itself is shown.
				if (ob.isNull("ref"))
					if (ob.getInt("Status") == 1)
						tv.setText("پرداخت نقدی");
					else
						tv.setText("ناموفق");
				else
					tv.setText(ob.getString("ref"));
				tv.setTypeface(DataService.Roya);
				tv = row.findViewById(R.id.priceT);
				tv.setTypeface(DataService.Roya);
			} catch (JSONException e) {

			}

			return (row);
		}
	}
}
