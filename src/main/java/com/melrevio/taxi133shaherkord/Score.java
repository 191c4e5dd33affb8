/*
 * Shows the score screen. onCreate inflates the layout, binds the title, message text, score text
 * and list view, applies the DataService.Titr and Yekan typefaces, and then shows a long toast.
 * The back button only finishes the activity.
 */
package com.melrevio.taxi133shaherkord;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Score extends AppCompatActivity {
    TextView placesDes;
    TextView scoreT;
    public ListView list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        init();
        Toast.makeText(Score.this,"\u0627\u064a\u0646 \u0642\u0633\u0645\u062a \u062f\u0631 \u0646\u0633\u062e\u0647 \u062f\u0645\u0648 \u0641\u0639\u0627\u0644 \u0646\u064a\u0633\u062a",Toast.LENGTH_LONG).show();
    }
    public void backClick(View v)
    {
        finish();
    }
    /**
     * Binds the views and sets their typefaces; it must run before placesDes, scoreT or list is
     * used.
     */
    private void init() {
        TextView t=findViewById(R.id.titleT);
        t.setTypeface(DataService.Titr);
        placesDes=findViewById(R.id.msgT);
        scoreT=findViewById(R.id.scoreT);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Titr);
        scoreT.setTypeface(DataService.Yekan);
    }
}
