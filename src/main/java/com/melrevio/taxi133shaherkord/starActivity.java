/*
 * Collects a star rating and an optional comment after a ride and posts them to the server.
 * onCreate builds the message with the fare from DataService.starSvrPrice and the currency string.
 * sendClick asks for confirmation, and a positive answer (result 1) starts upStar. upStar shows a
 * spinner, posts the rating, the comment, DataService.idS and DataService.ServerSvrID in the
 * background, then either reports a server error or shows a toast and closes. isInside, set in
 * onResume and cleared in onPause, decides whether that error appears as a dialog or a toast.
 */
package com.melrevio.taxi133shaherkord;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class starActivity extends AppCompatActivity {

    EditText desE;
    TextView placesDes;
    RatingBar ratingBar;
    /**
     * The rating bar listener updates this value. If the user never touches the bar it stays 0,
     * and that 0 is what gets confirmed and sent.
     */
    float star = 0f;

    String des;

    boolean isInside = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);

        init();
        // Math.round turns the fare into a long, so a price such as 12345.6 is shown as 12346
        // before the currency text.
        placesDes.setText("\u0627\u0645\u064a\u062f\u0648\u0627\u0631\u064a\u0645 \u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u0631\u0627 \u0628\u0627 \u0645\u0627 \u062a\u062c\u0631\u0628\u0647 \u06a9\u0631\u062f\u0647 \u0628\u0627\u0634\u064a\u062f\n" +
                "\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a : " + String.valueOf(Math.round(DataService.starSvrPrice)) + " " + DataService.moneyStr + "\n" +
                "\u0628\u0627 \u062b\u0628\u062a \u0627\u0645\u062a\u064a\u0627\u0631 \u0645\u0627 \u0631\u0627 \u062f\u0631 \u0628\u0647\u0628\u0648\u062f \u062e\u062f\u0645\u0627\u062a \u064a\u0627\u0631\u06cc \u0646\u0645\u0627\u064a\u064a\u062f");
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

    public void sendClick(View v) {
        des = desE.getText().toString().trim();

        // des is read before the dialog opens, so the post sends the comment as it was when send
        // was tapped.
        DataService.showAlert(this, "\u062b\u0628\u062a \u0646\u0638\u0631", "\u0627\u0645\u062a\u064a\u0627\u0632 " + String.valueOf(star) + " \u0627\u0632 5 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0631\u0627\u0646\u0646\u062f\u0647 \u062b\u0628\u062a \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int result) {
                if (result == 1) {
                    // On HONEYCOMB and later, plain execute() runs AsyncTasks one at a time on a
                    // single thread. The thread pool lets this post start without waiting behind
                    // other queued tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new upStar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new upStar().execute();
                }
            }
        });


    }

    public void endClick(View v) {
        finish();
    }

    public void backClick(View v) {
        finish();
    }

    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.endB)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.endCuB)).setTypeface(DataService.Roya);


        ratingBar = findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // This reads the bar's current rating, which is the same value passed in as v.
                star = ratingBar.getRating();
            }
        });

        placesDes = findViewById(R.id.msgT);

        desE = findViewById(R.id.desE);
        desE.setTypeface(DataService.Roya);
        placesDes.setTypeface(DataService.Roya);

    }

    /**
     * Runs the upload in three steps: the spinner in onPreExecute, the network post in
     * doInBackground, and the result check in onPostExecute on the UI thread. The reply is kept in
     * field s instead of being returned, so doInBackground returns null and onPostExecute reads s.
     */
    class upStar extends AsyncTask<String, String, String> {
        ProgressDialog progDailog;
        String s = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDailog = new ProgressDialog(starActivity.this);
            progDailog.setMessage("\u062b\u0628\u062a \u0627\u0645\u062a\u064a\u0627\u0632 \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Being cancelable lets the user dismiss the spinner. Nothing here stops the
            // background post when that happens.
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // des passes through DataService.setInputPostParam and is then URL-encoded as
                // UTF-8, so spaces, & and non-ASCII letters cannot break the form body. star is
                // sent as a float string such as 4.0.
                s = DataService.post("star", "id=" + DataService.idS + "&star=" + String.valueOf(star) + "&svr=" + String.valueOf(DataService.ServerSvrID) + "&des=" + URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"), 0);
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
                // A reply shorter than three characters, or one containing "false", counts as a
                // failure. For example, the empty s left by a failed post has length 0.
                if (s.length() < 3 || s.contains("false")) {
                    // A dialog needs the activity in the foreground, so once it is paused the
                    // error falls back to a toast.
                    if (isInside)
                        DataService.showAlert(starActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(starActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(starActivity.this, "\u0627\u0645\u062a\u064a\u0627\u0632 \u0648 \u0646\u0638\u0631 \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                    // Only success closes the screen. After a failure the user stays here and can
                    // send again.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
