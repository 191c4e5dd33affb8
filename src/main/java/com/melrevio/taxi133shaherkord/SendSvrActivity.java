/*
 * Lets the user share a link for tracking a service through the system share sheet. The layout's
 * buttons call sendClick, sendOClick and backClick, and init (run from onCreate) must bind desE
 * before either send handler reads it. Both send handlers ask for confirmation through
 * DataService.showAlert. Only when its callback reports code 1 do they build the same text from
 * DataService.senSvrLink, svrID and idS and send it as an ACTION_SEND intent. sendClick first
 * requires at least seven characters in the field and goes through a chooser, while sendOClick
 * checks nothing and starts the intent directly.
 */
package com.melrevio.taxi133shaherkord;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SendSvrActivity extends AppCompatActivity {
    /**
     * True between onResume and onPause, so it marks whether the screen is in the foreground;
     * nothing in this class reads it.
     */
    boolean isInside = false;
    TextView placesDes;
    EditText  desE;
    /**
     * Trimmed content of desE, refreshed on every send click; the shared text is built without it.
     */
    String des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendsvr);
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

    public void sendClick(View V){
        des=desE.getText().toString().trim();
        // Input under seven characters after trimming, e.g. "09123" with five, gets a one-button
        // alert with a null callback and nothing is sent.
        if (des.trim().length()<7){
            DataService.showAlert(this,"\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0646\u0627\u062f\u0631\u0633\u062a","\u0644\u0637\u0641\u0627 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644\u06cc \u06a9\u0647 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0633\u0631\u0648\u064a\u0633 \u0634\u0645\u0627 \u0631\u0627 \u0631\u062f\u064a\u0627\u0628\u06cc \u06a9\u0646\u062f \u0628\u0647 \u062f\u0631\u0633\u062a\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f","\u0628\u0644\u0647","",null);
        }
        else{
            DataService.showAlert(this,"\u0627\u0631\u0633\u0627\u0644","\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f","\u0628\u0644\u0647","\u062e\u064a\u0631",new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int code) {
                    if (code == 1) {
                        try {

                            // The id parameter is svrID followed by idS and then idS's length, so
                            // svrID 42 with idS "abc" gives "?id=42abc3".
                            String sub="\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: "+DataService.senSvrLink+"?id="+String.valueOf(DataService.svrID)+DataService.idS
                                    +String.valueOf(DataService.idS.length());
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT,sub);
                            // The chooser lets the user pick a target app each time; a failure to
                            // start it lands in the catch and is shown as a long toast.
                            startActivity(Intent.createChooser(sharingIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633"));
                        } catch(Exception ex) {
                            Toast.makeText(getApplicationContext(),ex.getMessage().toString(),Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                        }

                    }
                }
            });
        }
    }
    public void sendOClick(View V){
        des=desE.getText().toString().trim();
        // Unlike sendClick, no length check runs here, so the confirmation appears even with an
        // empty field.
        DataService.showAlert(this,"\u0627\u0631\u0633\u0627\u0644","\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f","\u0628\u0644\u0647","\u062e\u064a\u0631",new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int code) {
                if (code==1){
                    Intent myIntent = new Intent();
                    myIntent.setAction(Intent.ACTION_SEND);
                    myIntent.putExtra(Intent.EXTRA_TEXT,"\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: "+DataService.senSvrLink+"?id="+String.valueOf(DataService.svrID)+DataService.idS
                            +String.valueOf(DataService.idS.length()));
                    myIntent.setType("text/plain");
                    // With no chooser, a device that has no app for a text/plain send says so.
                    try {
                        startActivity(myIntent);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
    }
    public void backClick(View V){
        finish();
    }
    /**
     * Applies DataService.Titr to the title, the two send buttons and the message text, and keeps
     * the message view and the input field that sendClick and sendOClick read.
     */
    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.endB)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.endOtherB)).setTypeface(DataService.Titr);
        placesDes=findViewById(R.id.msgT);
        desE=findViewById(R.id.desE);
        placesDes.setTypeface(DataService.Titr);
    }
}
