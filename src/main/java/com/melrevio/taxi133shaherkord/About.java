/*
 * Shows an informational screen set in the shared Roya typeface. The back button finishes the
 * activity, and the sign-up button opens DataService.LowLink in an external viewer; init hides
 * that button when the link is blank.
 */
package com.melrevio.taxi133shaherkord;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {
	public ListView list;

	TextView placesDes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		init();

	}


	public void backClick(View v) {
		finish();
	}

	public void lowClick(View v) {
		startActivity(new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(DataService.LowLink)));
	}

	private void init() {
		TextView tv = findViewById(R.id.titleT);
		tv.setTypeface(DataService.Roya);

		placesDes = findViewById(R.id.msgT);
		placesDes.setTypeface(DataService.Roya);

		Button b = findViewById(R.id.signupB);
		b.setTypeface(DataService.Roya);
        // Whitespace-only links count as blank, so the button only appears when lowClick has a
        // non-empty URI to open.
        if(DataService.LowLink.trim().length()==0){
            findViewById(R.id.signupB).setVisibility(View.GONE);
        }else{
            findViewById(R.id.signupB).setVisibility(View.VISIBLE);
        }
	}

}
