/*
 * Shows an editable address, prefilled from the launching intent's "address" extra, and passes the
 * result back through the shared DataService.resAddress field. onResume empties that field, so
 * leaving with the end or back button keeps it empty, while sendClick stores the trimmed text
 * before finishing.
 */
package com.melrevio.taxi133shaherkord;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class placeEditActivity extends AppCompatActivity {

    EditText desE;
    String adr;


    boolean isInside = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeedit);

        init();

        // Without this extra the field keeps whatever text the layout gives it.
        if (getIntent().hasExtra("address")) {
            desE.setText(getIntent().getStringExtra("address"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DataService.resAddress = "";
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    public void sendClick(View v) {
        adr = desE.getText().toString().trim();
        // The text is trimmed first, so input made only of spaces is stored as an empty string,
        // the same value a cancel leaves.
        DataService.resAddress = adr;
        finish();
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
        ((TextView) findViewById(R.id.msgT)).setTypeface(DataService.Roya);


        desE = findViewById(R.id.desE);

    }
}
