/*
 * Lists saved places kept in DataService.settings and lets the user add, move, rename or delete
 * them, or in pick mode return one to the caller. fillList reloads DataService.places from
 * preferences and rebuilds the row labels, so each change is made on DataService.places, written
 * by saveDefPlace, then shown by fillList. New or moved points come back from Choose through
 * onActivityResult; renamed addresses come back through DataService.resAddress, read in onResume.
 * selectedPos ties a tapped row to the result that later updates it.
 */
package com.melrevio.taxi133shaherkord;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class Places extends Activity {
    /**
     * Mode from the caller's extras; 1 makes a tap return the place instead of opening the menu,
     * and any other value, including the default 0, opens the menu.
     */
    int type;
    TextView placesDes;
    public ListView list;
    /**
     * Index in DataService.places of the last tapped row; results that arrive later update this
     * entry, so it must still point at the same place when they return.
     */
    int selectedPos;
    /**
     * Row labels for the adapter, rebuilt from place addresses on each fillList.
     */
    ArrayList<String> Names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places);
        Bundle extras = getIntent().getExtras();
        // A missing type key falls back to mode 0.
        if (extras.containsKey("type")) {
            type = extras.getInt("type");
        } else
            type = 0;

        init();
        fillList();
    }

    public void backClick(View view){
        setResult(RESULT_CANCELED);
        finish();
    }
    /**
     * Opens Choose in mode 4 under request code 1; the picked point is appended in
     * onActivityResult.
     */
    public void addClick(View view){
        Bundle b = new Bundle();
        b.putInt("type", 4);
        Intent intent = new Intent(Places.this, Choose.class);
        intent.putExtras(b);
        Toast.makeText(Places.this, getResources().getString(R.string.selectforplace), Toast.LENGTH_LONG).show();
        startActivityForResult(intent,1);
    }

    /**
     * Stores the list as a count under placesC plus three keys per index, with coordinates as
     * strings. For two places: placesC=2, then ad0, lat0, lng0, ad1, lat1, lng1. After a delete,
     * the keys of the old last index stay in the file but are never read, since loading stops at
     * placesC.
     */
    public static void saveDefPlace() {
        SharedPreferences.Editor editor = DataService.settings.edit();
        editor.putInt("placesC", DataService.places.size());
        for (int i = 0; i < DataService.places.size(); i++) {
            editor.putString("ad" + String.valueOf(i), DataService.places.get(i).address);
            editor.putString("lat" + String.valueOf(i), String.valueOf(DataService.places.get(i).lat));
            editor.putString("lng" + String.valueOf(i), String.valueOf(DataService.places.get(i).lng));
        }
        editor.apply();
    }
    /**
     * Replaces DataService.places with what saveDefPlace last stored; a missing entry reads as
     * address "-" at 0,0. Double.valueOf parses the String.valueOf text that saveDefPlace wrote.
     */
    public void loadDefPlace() {

        int c = DataService.settings.getInt("placesC",0);
        DataService. places.clear();
        for (int i = 0; i < c; i++) {
            Place p= new Place(
                    DataService.settings.getString("ad" + String.valueOf(i), "-"),
                    Double.valueOf(DataService.settings.getString("lat" + String.valueOf(i), "0")),
                    Double.valueOf(DataService.settings.getString("lng" + String.valueOf(i), "0")));
            DataService. places.add(p);
        }
    }

    /**
     * Reloads from preferences before anything else, so any change to DataService.places not yet
     * saved is dropped here. With no places, the hint text is shown in place of the list and no
     * listeners are set.
     */
    public void fillList() {
        Names.clear();
        loadDefPlace();
        if (DataService.places.size() == 0) {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            for (int i = 0; i < DataService.places.size(); i++) {
                Names.add(DataService.places.get(i).address);
            }
            ProcudtAdapter adapter = new ProcudtAdapter();
            list.setAdapter(adapter);
            // Long press opens the same menu as a tap outside pick mode, so the menu is reachable
            // even when type is 1.
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
                    selectedPos=position;
                    PopupMenu popup = new PopupMenu(Places.this, placesDes);
                    popup.getMenuInflater()
                            .inflate(R.menu.place_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            // Change reopens Choose in mode 4 with the current address and point
                            // under request code 2, so its result overwrites this entry.
                            if(id==R.id.change){
                                Bundle b = new Bundle();
                                b.putString("address", DataService.places.get(selectedPos).address);
                                b.putInt("type", 4);
                                b.putDouble("lat", DataService.places.get(selectedPos).lat);
                                b.putDouble("lng", DataService.places.get(selectedPos).lng);
                                Intent intent = new Intent(Places.this, Choose.class);
                                intent.putExtras(b);
                                startActivityForResult(intent, 2);
                                Toast.makeText(Places.this, getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                            }
                            else if(id==R.id.edit){
                                Bundle b = new Bundle();
                                b.putString("address", DataService.places.get(selectedPos).address);
                                Intent intent = new Intent(Places.this, placeEditActivity.class);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                            else{
                                DataService.places.remove(selectedPos);
                                saveDefPlace();
                                fillList();
                            }
                            return true;
                        }
                    });
                    popup.show();
                    return true;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    selectedPos=position;
                    // Pick mode hands address, lat and lng back to the caller and closes.
                    if(type==1) {
                        Intent intent = new Intent();
                        intent.putExtra("address", DataService.places.get(selectedPos).address);
                        intent.putExtra("lat", DataService.places.get(selectedPos).lat);
                        intent.putExtra("lng", DataService.places.get(selectedPos).lng);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    else {
                        PopupMenu popup = new PopupMenu(Places.this, placesDes);
                        popup.getMenuInflater()
                                .inflate(R.menu.place_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();
                                if (id == R.id.change) {
                                    Bundle b = new Bundle();
                                    b.putString("address", DataService.places.get(selectedPos).address);
                                    b.putInt("type", 4);
                                    b.putDouble("lat", DataService.places.get(selectedPos).lat);
                                    b.putDouble("lng", DataService.places.get(selectedPos).lng);
                                    Intent intent = new Intent(Places.this, Choose.class);
                                    intent.putExtras(b);
                                    startActivityForResult(intent, 2);
                                    Toast.makeText(Places.this, getResources().getString(R.string.selectedit), Toast.LENGTH_LONG).show();
                                }
                                else if(id==R.id.edit){
                                    Bundle b = new Bundle();
                                    b.putString("address", DataService.places.get(selectedPos).address);
                                    Intent intent = new Intent(Places.this, placeEditActivity.class);
                                    intent.putExtras(b);
                                    startActivity(intent);
                                }
                                else {
                                    DataService.places.remove(selectedPos);
                                    saveDefPlace();
                                    fillList();
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                }
            });
        }
    }

    /**
     * Request code 1 appends a new place, 2 replaces the address and point at selectedPos, and 3
     * takes a renamed address from DataService.resAddress. Each branch saves before fillList
     * because fillList reloads from preferences. Missing coordinate extras read as 0.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1)
        {
            if(resultCode==RESULT_OK && data!=null){
                DataService.places.add(new Place(data.getStringExtra("address"),
                        data.getDoubleExtra("lat", 0),
                        data.getDoubleExtra("lng", 0)));
                saveDefPlace();
                fillList();
            }
        }
        else if(requestCode==2)
        {
            if(resultCode==RESULT_OK){
                DataService.places.get(selectedPos).address=data.getStringExtra("address");
                DataService.places.get(selectedPos).lat=data.getDoubleExtra("lat", 0);
                DataService.places.get(selectedPos).lng=data.getDoubleExtra("lng",0);
                saveDefPlace();
                fillList();
            }
        }
        else if(requestCode==3){
            // Clearing resAddress after use keeps onResume from applying the same text again.
            if(DataService.resAddress.length()>0){
                DataService.places.get(selectedPos).address=DataService.resAddress;
                DataService.resAddress="";
                saveDefPlace();
                fillList();
            }
        }
    }

    /**
     * Returning from placeEditActivity lands here; a non-empty resAddress is written to the entry
     * at selectedPos, then cleared so it is applied once.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(DataService.resAddress.length()>0){
            DataService.places.get(selectedPos).address=DataService.resAddress;
            DataService.resAddress="";
            saveDefPlace();
            fillList();
        }
    }



    /**
     * Binds the hint and list views that fillList uses, so it runs first in onCreate.
     */
    private void init() {
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Roya);
        placesDes = findViewById(R.id.msgT);
        list = findViewById(R.id.list);
        placesDes.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.payb)).setTypeface(DataService.Roya);
    }
    /**
     * In-memory saved place; the move and rename paths change its fields in place.
     */
    class Place {
        public String address;
        public double lat;
        public double lng;
        public Place(String ad, double la, double lo) {
            address = ad;
            lat = la;
            lng = lo;
        }
    }
    /**
     * Adapter over Names; getView sets the font and label text on every call, since a recycled
     * convertView keeps what was set for its previous position.
     */
    class ProcudtAdapter extends ArrayAdapter<String> {
        ProcudtAdapter() {
            super(Places.this, R.layout.row_place, R.id.addressT, Names);
        }

        public View getView(int position, View convertView,
                            @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            ((TextView) row.findViewById(R.id.addressT)).setTypeface(DataService.Titr);
            ((TextView) row.findViewById(R.id.addressT)).setText(Names.get(position));
            return row;
        }
    }



}
