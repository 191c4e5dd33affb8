/*
 * Lets the user pick one of six support topics, describe the problem, and send a support request
 * tied to DataService.starSvrID. It also offers a dial button for DataService.supportCall. Each tN
 * click handler clears all six radio buttons and then checks its own, so at most one stays checked
 * through these handlers. sendClick turns the checked button into item 1 to 6 and rejects
 * descriptions shorter than two characters. It then asks for confirmation and runs upStar, which
 * posts the request and reports the result. isInside tracks whether the activity is in the
 * foreground, which decides how a server error is shown.
 */
package com.melrevio.taxi133shaherkord;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class supportsvrActivity extends AppCompatActivity {

    EditText desE;

    String des;
    /**
     * item is a float that is not reset between sends. If nothing is checked, it keeps the value
     * from an earlier send, or 0 if nothing was ever checked.
     */
    float item = 0f;

    /**
     * Copied once in onCreate, so later changes to DataService.starSvrID do not affect this
     * screen.
     */
    int svr = 0;
    boolean isInside = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supportsvr);

        svr = DataService.starSvrID;
        init();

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
     * Unchecks all six buttons so that each tN handler can then check exactly one.
     */
    public void clear() {
        ((RadioButton) findViewById(R.id.supr1)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr2)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr3)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr4)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr5)).setChecked(false);
        ((RadioButton) findViewById(R.id.supr6)).setChecked(false);
    }

    public void sendClick(View v) {
        des = desE.getText().toString().trim();


        // The buttons are tested in order 1 to 6, and the first checked one sets item.
        if (((RadioButton) findViewById(R.id.supr1)).isChecked())
            item = 1;
        else if (((RadioButton) findViewById(R.id.supr2)).isChecked())
            item = 2;
        else if (((RadioButton) findViewById(R.id.supr3)).isChecked())
            item = 3;
        else if (((RadioButton) findViewById(R.id.supr4)).isChecked())
            item = 4;
        else if (((RadioButton) findViewById(R.id.supr5)).isChecked())
            item = 5;
        else if (((RadioButton) findViewById(R.id.supr6)).isChecked())
            item = 6;


        // des is already trimmed, so a one-letter description padded with spaces is rejected here
        // with a single-button alert, and nothing is sent. Choosing a topic is not required.
        if (des.trim().length() < 2)
            DataService.showAlert(this, "\u062a\u0648\u0636\u06cc\u062d\u0627\u062a \u062e\u0627\u0644\u06cc", "\u0644\u0637\u0641\u0627 \u062a\u0648\u0636\u06cc\u062d \u06a9\u0627\u0645\u0644 \u062f\u0631 \u0645\u0648\u0631\u062f \u0646\u064a\u0627\u0632 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062e\u0648\u062f \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", "\u0628\u0644\u0647", "", null);
        else
            DataService.showAlert(this, "\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc", "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int result) {
                    // Only the positive answer, result 1, starts the upload. On HONEYCOMB and
                    // later it runs on the thread pool so it does not queue behind other
                    // AsyncTasks.
                    if (result == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            new upStar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            new upStar().execute();
                    }
                }
            });


    }

    /**
     * Each tN handler follows the same pattern. For example, t3Click clears all six buttons and
     * leaves only supr3 checked.
     */
    public void t1Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr1)).setChecked(true);
    }

    public void t2Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr2)).setChecked(true);
    }

    public void t3Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr3)).setChecked(true);
    }

    public void t4Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr4)).setChecked(true);
    }

    public void t5Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr5)).setChecked(true);
    }

    public void t6Click(View v) {
        clear();
        ((RadioButton) findViewById(R.id.supr6)).setChecked(true);
    }


    public void callClick(View v) {
        // A number needs more than two characters. ACTION_VIEW with a tel: URI opens the dialer
        // with the number filled in rather than placing the call directly.
        if (DataService.supportCall.length() > 2) {
            Intent callIntent = new Intent(Intent.ACTION_VIEW);
            callIntent.setData(Uri.parse("tel:" + DataService.supportCall));
            startActivity(callIntent);
        }
    }

    public void backClick(View v) {
        finish();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Roya);

        ((TextView) findViewById(R.id.supt1)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt2)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt3)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt4)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt4)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt5)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.supt6)).setTypeface(DataService.Roya);

        ((Button) findViewById(R.id.endB)).setTypeface(DataService.Roya);


        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Roya);

        // With one character or none, the call button is set to GONE, so it takes up no space in
        // the layout.
        if (DataService.supportCall.length() <= 1)
            findViewById(R.id.callB).setVisibility(View.GONE);
        else
            ((Button) findViewById(R.id.callB)).setTypeface(DataService.Roya);

    }

    /**
     * Follows the same three steps as the rating upload, but posts to "support" with the user id,
     * item, svr and the encoded description. The reply is kept in s, and doInBackground returns
     * null.
     */
    class upStar extends AsyncTask<String, String, String> {
        ProgressDialog progDailog;
        String s = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDailog = new ProgressDialog(supportsvrActivity.this);
            progDailog.setMessage("\u062b\u0628\u062a \u0627\u0645\u062a\u064a\u0627\u0632 \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            // Being cancelable lets the spinner be dismissed, and the post keeps running in the
            // background when that happens.
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // item goes out as a float string, so topic 3 is sent as 3.0, while svr is sent as
                // a plain integer. des is URL-encoded as UTF-8 after
                // DataService.setInputPostParam.
                s = DataService.post("support", "id=" + DataService.idS + "&item=" + String.valueOf(item) + "&svr=" + String.valueOf(svr) + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"), 0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            if (progDailog != null) {
                progDailog.dismiss();
            }
            try {
                // An empty or very short reply, or one containing "false", counts as a failure. A
                // paused activity gets a toast instead of a dialog.
                if (s.length() < 3 || s.contains("false")) {
                    if (isInside)
                        DataService.showAlert(supportsvrActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(supportsvrActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(supportsvrActivity.this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                    // Only a successful post closes this screen, so after an error the user can
                    // send again.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
