/*
 * Runs the trip-setup screen of a ride-booking app: it collects an origin, destination, optional
 * second destination, return trip and waiting time, shows a fare, and sends the booking on to
 * driver search or reservation. All trip state lives in static DataService fields, which the
 * picker, login, search and reserve activities also read and write. onResume inspects that state
 * on every return and routes to the next step: it opens the origin or destination picker, the
 * running service screen, the driver search, or this screen's summary via showSvr. The fare comes
 * from static zone-pair prices, a straight-line distance, or a directions web request run in
 * PosTask while a Timer animates placeholder figures. showPrice and calcTotalPrice turn distance
 * and time into a base fare, and showPriceInUI adds surcharges, rounds, stores
 * DataService.finalPrice and shows it.
 */
package com.melrevio.taxi133shaherkord;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CabStart extends AppCompatActivity {
    /**
     * True only while the activity is between onResume and onPause.
     */
    boolean isInside=false;
    TextView fromT,toT,dollerT,titleT,moreMotorT;
    Button dest2B,willBackB,minB;
    LinearLayout filtterL,filtterMotorL;
    ImageView mapI;
    EditText adrE,weightE,valueE,offE;
    /**
     * When true, the next showSvr call sets which filter panel starts open; goSelectPos sets it
     * again for the origin and destination pickers.
     */
    boolean itIsFirstTime=true;
    /**
     * Counts returns to this screen while no origin is set. onResume uses it to reopen the picker,
     * then show a toast, then close the app. Later steps reset it to 1, and a finished reservation
     * resets it to 0.
     */
    int closeapp=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before init, because init looks up views that onResume then
        // uses, for example clearing offE.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_start);

        // Settings load first, because the shortcut check reads DataService.settings.
        DataService.CheckSettings(CabStart.this);
        DataService.supportCall=this.getResources().getString(R.string.supportphone);
        // The shAdded flag limits the home-screen shortcut to a single creation, as long as
        // addShortcut stores that flag.
        if (!DataService.settings.getBoolean("shAdded",false))
            DataService.addShortcut(getApplicationContext());

        // Asks MyLocation for the device location at start, ahead of the origin picker.
        MyLocation myLocation=new MyLocation();
        myLocation.getLocation(CabStart.this);

        init();
        // Login runs at once with request code 1. onActivityResult closes the app if it returns
        // result 1 while the user is still not logged in.
        Intent in=new Intent(CabStart.this,LoginActivity.class);
        startActivityForResult(in, 1);

    }

    public void onPause() {
        super.onPause();
        // Cleared so other code can tell this screen is no longer in the foreground.
        isInside = false;
    }//onPause

    public void onResume() {
        super.onResume();
        isInside = true;
        // The discount-code field is emptied on every return, so a code typed for a previous
        // request is not sent again.
        offE.setText("");
        // A close request set elsewhere wins over all routing below.
        if (DataService.closeApp)
            DataService.closeTheApp(CabStart.this);
        else  if (DataService.loggedIn) {
            // A zero latitude means no origin has been chosen yet. The same zero test is used for
            // every point in this class.
            if (DataService.fromLat == 0) {
                // Trace: closeapp starts at 0. The first return with no origin only raises it to
                // 1. The second shows the toast and raises it to 2. The third calls closeTheApp.
                // goSelectPos(1) still runs after any of these branches.
                if (closeapp==2)
                    DataService.closeTheApp(CabStart.this);
                else if (closeapp==1) {
                    Toast.makeText(CabStart.this,"\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u06af\u0634\u062a \u0631\u0627 \u0628\u0632\u0646\u064a\u062f",Toast.LENGTH_SHORT).show();
                    closeapp++;
                } else
                    closeapp++;
                goSelectPos(1);
            }
            else if (DataService.toLat == 0 &&(DataService.toAddress.trim().length()>1||!DataService.toAddress.trim().contains("-")))
            {
                // Once an origin exists, closeapp is set to 1. A later return without an origin
                // then goes straight to the toast step.
                closeapp=1;
                goSelectPos(2);
            }
            else {
                closeapp=1;
                // The screen the user lands on follows trip progress: a started service, then a
                // chosen driver search (svrID), and only otherwise this fare summary.
                if (DataService.serviceStarted)
                    startActivity(new Intent(CabStart.this, ServiceActivity.class));
                else if (DataService.svrID>0)
                {
                    // Request code 2 falls under requestCode<24 in onActivityResult, the same
                    // handling as login.
                    Intent in1 = new Intent(CabStart.this,SearchCar.class);
                    startActivityForResult(in1, 2);
                }
                else
                    showSvr();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes below 24 cover login (1) and driver search (2). Code 24 is the reservation screen
        // started in reserveClick.
        if (requestCode<24) {
            if (resultCode==1) {
                if (!DataService.loggedIn)
                    DataService.closeTheApp(CabStart.this);
            }
        } else if (requestCode==24 ){
            // A completed reservation clears every trip field, including the origin, unlike
            // goBack, which keeps the origin.
            if (resultCode==RESULT_OK) {
                DataService.fromLat = 0;
                DataService.fromLng = 0;
                DataService.toLat = 0;
                DataService.toLng = 0;
                DataService.to2Lat = 0;
                DataService.to2Lng = 0;
                DataService.svrID = 0;
                DataService.toAddress = "";
                DataService.fromAddress = "";
                DataService.to2Address = "";
                DataService.serviceStarted = false;
                DataService.driverID = 0;
                // -1 means no waiting time is selected; showSvr and showPriceInUI test for it.
                DataService.minInc = -1;
                DataService.willBack = false;
                // onResume, which follows, opens the origin screen as on a new start.
                closeapp = 0;
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes whichever filter panel is open. Only when neither is open does it ask
        // whether to restart the destination. Returning true consumes the key, so back never
        // finishes the activity directly.
        if( keyCode == KeyEvent.KEYCODE_BACK)
            if (filtterL.getVisibility()==View.VISIBLE)
                filtterL.setVisibility(View.GONE);
            else if (filtterMotorL.getVisibility()==View.VISIBLE)
                filtterMotorL.setVisibility(View.GONE);
            else goBack();
        else  return super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * goTo is passed to Choose as "type": 1 for origin, 2 for destination, 3 for the second
     * destination.
     */
    protected void goSelectPos(int goTo) {
        // Choosing origin or destination counts as a fresh trip, so showSvr sets up the filter
        // panels again. Picking a second destination keeps the panels as they are.
        if (goTo<3)
            itIsFirstTime=true;
        Bundle b= new Bundle();
        b.putInt("type", goTo);
        Intent i=new Intent(CabStart.this,Choose.class);
        i.putExtras(b);
        // Started without a result; onResume reads the chosen point from DataService when this
        // screen returns.
        startActivity(i);

    }
    public void backClick(View v)
    {
        goBack();
    }
    protected void goBack() {
        // A yes/no dialog; onDialogFinished receives 1 when the first button is chosen.
        DataService.showAlert(CabStart.this, "\u0634\u0631\u0648\u0639 \u0645\u062c\u062f\u062f", "\u0628\u0627 \u0627\u064a\u0646\u06a9\u0627\u0631 \u0645\u0642\u0635\u062f \u062a\u0639\u064a\u064a\u0646 \u0634\u062f\u0647 \u060c \u062d\u0630\u0641 \u0634\u062f\u0647 \u0648 \u0627\u0632 \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u06cc\u062f \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0648\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0628\u0631\u06af\u0634\u062a \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u0627\u0646\u0635\u0631\u0627\u0641",new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int result) {
                // Clears the destination, the second destination and all extras, but keeps the
                // origin, then reopens the destination picker.
                if (result==1) {
                    DataService.toLat = 0;
                    DataService.toLng = 0;
                    DataService.to2Lat = 0;
                    DataService.to2Lng = 0;
                    DataService.svrID = 0;
                    DataService.toAddress = "";
                    DataService.to2Address = "";
                    DataService.serviceStarted = false;
                    DataService.driverID = 0;
                    DataService.minInc = -1;
                    DataService.willBack = false;
                    goSelectPos(2);
                }
            }
        });
    }
    protected void calcShowPrice() {
        // Reset first, so a stale fare cannot be booked while a new one is being worked out; the
        // timer shows finalPrice only if it is above 0.
        DataService.finalPrice = 0;
        // With no destination, or a second-destination address of just "-", a placeholder text is
        // shown and nothing is priced.
        if (DataService.toLat == 0 || (DataService.to2Address.trim().length() == 1 && (DataService.to2Address.trim().contains("-"))))
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u062f\u0631 \u0627\u062e\u062a\u064a\u0627\u0631");
        else {
            // Static pricing is tried first. It needs every leg's endpoints to snap to a known
            // point and a price for each pair; otherwise control falls through to distance
            // pricing.
            if (DataService.isStaticPoints) {
                // findNear returns 0 when no point is within 8000 m, so loc1 > 0 means the origin
                // snapped.
                int loc1 = findNear(DataService.fromLat, DataService.fromLng);
                if (loc1 > 0) {
                    int loc2 = -1;
                    Location locationFrom, locationTo;
                    locationFrom = new Location("gps");
                    locationFrom.setLatitude(DataService.fromLat);
                    locationFrom.setLongitude(DataService.fromLng);
                    locationTo = new Location("gps");
                    locationTo.setLatitude(DataService.toLat);
                    locationTo.setLongitude(DataService.toLng);
                    // An origin and destination under 1 m apart share one point, so the pair price
                    // is looked up as (loc1, loc1).
                    if (locationFrom.distanceTo(locationTo) < 1) {
                        loc2 = loc1;
                    } else
                        loc2 = findNear(DataService.toLat, DataService.toLng);

                    if (loc2 > 0) {
                        int loc3 = -1;
                        // loc3 stays -1 when there is no second destination. It becomes 0 when the
                        // second destination has no static point within range, and in that case
                        // static pricing is skipped, as it is when the second leg has no price.
                        if (DataService.to2Lat != 0)
                            loc3 = findNear(DataService.to2Lat, DataService.to2Lng);
                        if (loc3 != 0) {
                            double staticPrice = getStaticPrice(loc1, loc2);
                            // Trace: loc1=1, loc2=2, no second stop (loc3=-1), price[1-2]=15000
                            // gives 15000. With loc3=3 and price[2-3]=5000, the fare is 20000. If
                            // either price is 0, this branch is skipped.
                            if (staticPrice > 0 && (loc3 < 0 || getStaticPrice(loc2, loc3) > 0)) {
                                if (loc3 > 0)
                                    staticPrice += getStaticPrice(loc2, loc3);
                                // -1 tells showPriceInUI to find the car index itself.
                                showPriceInUI(staticPrice,-1);
                                return;
                            }
                        }
                    }
                }
            }
            // Straight-line pricing: the distances of the legs are added and converted to
            // kilometres, and the time is set at 48 per km. Trace: 10 km gives time 480.
            if (DataService.directCalc) {
                Location locationFrom, locationTo;
                locationFrom = new Location("gps");
                locationFrom.setLatitude(DataService.fromLat);
                locationFrom.setLongitude(DataService.fromLng);
                locationTo = new Location("gps");
                locationTo.setLatitude(DataService.toLat);
                locationTo.setLongitude(DataService.toLng);
                double dis = locationFrom.distanceTo(locationTo);
                if (DataService.to2Lat != 0) {
                    Location location = new Location("gps");
                    location.setLatitude(DataService.to2Lat);
                    location.setLongitude(DataService.to2Lng);
                    double dis2 = locationTo.distanceTo(location);
                    dis = dis + dis2;
                }
                dis = dis / 1000;
                double time=(4*dis/5)*60;
                showPrice(dis,time);
            } else {
                // The placeholder animation starts before the request, and PosTask stops it in
                // onPostExecute.
                startTimer();
                // On API 11 and later, executeOnExecutor runs the task on the thread pool rather
                // than the shared serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new PosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new PosTask().execute();
                }
            }
        }
    }

    public void priceClick(View v) {
        // A live timer means a price lookup or its animation is still running, so a tap during
        // that time is ignored.
        if (timer==null)
            calcShowPrice();
    }


    protected void showSvr() {
        // The fare lookup is started before the labels are filled, so a PosTask request runs while
        // the rest of the screen is set up.
        calcShowPrice();
        fromT.setText("\u0645\u0628\u062f\u0627\u0621: "+DataService.fromAddress);
        if (DataService.toAddress.isEmpty())
            toT.setText("\u0645\u0642\u0635\u062f: \u062f\u0631 \u0627\u062e\u062a\u064a\u0627\u0631");
        else
            toT.setText("\u0645\u0642\u0635\u062f: "+DataService.toAddress);
        adrE.setText(DataService.fromAddress);
        weightE.setText(DataService.weight);
        valueE.setText(DataService.value);
        if (DataService.to2Lat==0)
            dest2B.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u062a\u0639\u064a\u064a\u0646 \u0646\u0634\u062f\u0647");
        else
            dest2B.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647");
        if (DataService.willBack)
            willBackB.setText("\u0631\u0641\u062a \u0648 \u0628\u0631\u06af\u0634\u062a");
        else
            willBackB.setText("\u0628\u062f\u0648\u0646 \u0628\u0631\u06af\u0634\u062a");
        // minInc indexes DataService.minNames, and getMinIndex keeps it between -1 and 3.
        if (DataService.minInc==-1)
            minB.setText("\u0628\u062f\u0648\u0646 \u062a\u0648\u0642\u0641");
        else
            minB.setText(DataService.minNames[DataService.minInc]+" \u062f\u0642\u064a\u0642\u0647 \u062a\u0648\u0642\u0641");
        if (DataService.svrBm!=null)
            mapI.setImageBitmap(DataService.svrBm);
        else {
            // With no map image yet, svrBm is polled every 500 ms for up to 30 s. The first image
            // found is shown, and the polling then cancels itself.
            CountDownTimer countDownTimer;
            countDownTimer = new CountDownTimer(30*1000, 500) {

                public void onTick(long millisUntilFinished) {
                    if (DataService.svrBm!=null)
                    {
                        mapI.setImageBitmap(DataService.svrBm);
                        cancel();
                    }

                }

                public void onFinish() {
                }
            };
            countDownTimer.start();
        }

        if (itIsFirstTime) {
            itIsFirstTime = false;
            // Car types 3 and 7 open the motor filter panel on first display; all other types
            // start with both panels closed.
            if (DataService.carType==3||DataService.carType==7) {
                filtterMotorL.setVisibility(View.VISIBLE);
                filtterL.setVisibility(View.GONE);
            } else {
                filtterMotorL.setVisibility(View.GONE);
                filtterL.setVisibility(View.GONE);
            }
        }

        // The extra-options label is shown only for types 3, 4, 5 and 7, and its text differs
        // between 3/7 and 4/5. Other types also get the motor panel hidden.
        if (DataService.carType==3
                ||DataService.carType==4
                ||DataService.carType==5
                ||DataService.carType==7) {
            moreMotorT.setVisibility(View.VISIBLE);
            if (DataService.carType==3||DataService.carType==7)
                moreMotorT.setText("\u0645\u0634\u062e\u0635\u0627\u062a \u06a9\u0627\u0644\u0627");
            else
                moreMotorT.setText("\u0645\u0634\u062e\u0635\u0627\u062a \u0628\u0627\u0631");
        } else {
            filtterMotorL.setVisibility(View.GONE);
            moreMotorT.setVisibility(View.GONE);
        }
    }

    public void reserveClick(View v) {
        // A finalPrice of -1 blocks booking with an alert, and Reserve is not opened.
        if (DataService.finalPrice == -1)
            DataService.showAlert(CabStart.this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", "\u0628\u0644\u0647", "", null);
        else {
            // The fare is passed on as text in myFinalPrice; Reserve's result comes back under
            // request code 24.
            DataService.myFinalPrice=String.valueOf(DataService.finalPrice);
            Intent in1 = new Intent(CabStart.this, Reserve.class);
            startActivityForResult(in1, 24);
        }
    }

    public void okClick(View v) {
        if (DataService.finalPrice == -1)
            DataService.showAlert(CabStart.this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", "\u0628\u0644\u0647", "", null);
        else {
            DataService.myFinalPrice=String.valueOf(DataService.finalPrice);
        DataService.showAlert(CabStart.this, "\u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u0631\u0627\u0646\u0646\u062f\u0647", "\u0646\u0632\u062f\u064a\u06a9\u062a\u0631\u064a\u0646 \u0631\u0627\u0646\u0646\u062f\u0647 \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u064a \u0634\u0645\u0627 \u0627\u0639\u0632\u0627\u0645 \u0645\u06cc \u0634\u0648\u062f. \u0627\u0646\u062c\u0627\u0645 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int result) {
                if (result == 1)
                {
                    try {
                        // An empty or blank field gives discount code 0. A value that is not a
                        // number makes parseInt throw, and the catch also stores 0.
                        if (offE.getText().toString().trim().length() < 1||offE.getText().toString().length() == 0)
                            DataService.offCode=0;
                        else
                            DataService.offCode = Integer.parseInt(offE.getText().toString());
                    }catch (Exception ex) {
                        DataService.offCode=0;
                    }
                    Intent in1 = new Intent(CabStart.this,SearchCar.class);
                    startActivityForResult(in1, 2);
                }
            }
        });
        }
    }

    public void dest2Click(View v) {
        // The same button adds a second destination (picker type 3) when there is none and offers
        // to remove it when there is one.
        if (DataService.to2Lat==0)
            goSelectPos(3);
        else
        {
            DataService.showAlert(CabStart.this, "\u062d\u0630\u0641 \u0645\u0642\u0635\u062f \u062f\u0648\u0645", "\u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u062d\u0630\u0641 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int result) {
                    if (result == 1) {
                        DataService.to2Lat = 0;
                        DataService.to2Lng = 0;
                        DataService.to2Address = "";
                        dest2B.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u062a\u0639\u064a\u064a\u0646 \u0646\u0634\u062f\u0647");
                    }
                }
            });
        }
        // The fare is recalculated right after the choice is shown, so that it reflects the
        // current second destination.
        calcShowPrice();
    }

    public void willBackClick(View v) {
        // Toggling changes the surcharge that showPriceInUI adds, so the fare is recalculated at
        // once.
        DataService.willBack=!DataService.willBack;
        if (DataService.willBack)
            willBackB.setText("\u0631\u0641\u062a \u0648 \u0628\u0631\u06af\u0634\u062a");
        else
            willBackB.setText("\u0628\u062f\u0648\u0646 \u0628\u0631\u06af\u0634\u062a");
        calcShowPrice();
    }

    public void minClick(View v) {
        PopupMenu popup = new PopupMenu(CabStart.this, minB);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.min_menu, popup.getMenu());
        // Menu item 0 keeps its own title; items from index 1 get names from minNames[i-1]. The
        // length check stops indexing past minNames when the menu has more items than names.
        for (int i=1;i<popup.getMenu().size();i++)
            if (DataService.minNames.length>=i)
                popup.getMenu().getItem(i).setTitle(DataService.minNames[i-1]+" \u062f\u0642\u064a\u0642\u0647");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A no-stop choice maps to -1 through getMinIndex's default branch, which removes
                // the waiting charge.
                DataService.minInc=getMinIndex(item.getItemId());
                if (item.getItemId()==R.id.noStop)
                    minB.setText(item.getTitle());
                else
                    minB.setText(item.getTitle()+" \u062a\u0648\u0642\u0641");
                calcShowPrice();
                // Returning false leaves the click unconsumed, so the popup's default handling
                // still runs.
                return false;
            }
        });
        popup.show();

    }
    public void moreClick(View v) {
        // The two filter panels are exclusive: opening one hides the other.
        if (filtterL.getVisibility()==View.VISIBLE)
            filtterL.setVisibility(View.GONE);
        else {
            filtterMotorL.setVisibility(View.GONE);
            filtterL.setVisibility(View.VISIBLE);
            // bringToFront draws the panel above sibling views in its parent.
            filtterL.bringToFront();
        }
    }
    public void moreMotorClick(View v) {
        if (filtterMotorL.getVisibility()==View.VISIBLE)
            filtterMotorL.setVisibility(View.GONE);
        else {
            filtterL.setVisibility(View.GONE);
            filtterMotorL.setVisibility(View.VISIBLE);
        }
    }
    private void init() {
        // Every view lookup must run after setContentView; onResume relies on offE being set here.
        fromT= findViewById(R.id.fromT);
        toT= findViewById(R.id.toT);
        dollerT= findViewById(R.id.dollerT);
        titleT= findViewById(R.id.titleT);
        moreMotorT= findViewById(R.id.moreMotorT);
        dest2B= findViewById(R.id.dest2B);
        willBackB= findViewById(R.id.willBackB);
        minB= findViewById(R.id.minB);
        filtterL= findViewById(R.id.filtterL);
        filtterMotorL= findViewById(R.id.filtterMotorL);
        mapI= findViewById(R.id.mapI);
        adrE= findViewById(R.id.adrE);
        weightE= findViewById(R.id.weightE);
        valueE= findViewById(R.id.valueE);
        offE= findViewById(R.id.offE);
        fromT.setTypeface(DataService.Roya);
        toT.setTypeface(DataService.Roya);
        dollerT.setTypeface(DataService.Roya);
        titleT.setTypeface(DataService.Roya);
        minB.setTypeface(DataService.Roya);
        dest2B.setTypeface(DataService.Roya);
        willBackB.setTypeface(DataService.Roya);
        offE.setTypeface(DataService.Roya);

        ((TextView) findViewById(R.id.moreT)).setTypeface(DataService.Roya);
        ((Button) findViewById(R.id.okB)).setTypeface(DataService.Roya);

        // Each watcher copies its field into DataService on every edit, so typed values survive
        // screen changes and reach later screens. showSvr writes the stored values back.
        adrE.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                DataService.fromAddress=s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        weightE.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                DataService.weight=s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        valueE.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                DataService.value=s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }
    /**
     * Created on the main thread, so runnables posted to it can update views from the Timer's
     * background thread.
     */
    final Handler myHandler = new Handler();

    Timer timer;

    public void startTimer() {
        //set a new Timer, in place of one still running
        stopTimer();
        timer = new Timer();

        cnt=0;
        // Ticks every 200 ms from the first moment. cnt counts ticks, so the animation stops on
        // its own after 51 ticks, about 10 s.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on a background thread, so the view update is posted to the
                // main-thread Handler.
                UpdateGUI();
            }
        }, 0, 200);
    }

    public void stopTimer(){
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    private void UpdateGUI() {
        myHandler.post(myRunnable);
    }
    int cnt=0;
    final Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows a random whole multiple of 10000 from 10000 to 100000 as a placeholder while
            // the real fare is computed.
            double calcdouble = new Random().nextInt(10) + 1;
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: "+String.valueOf((int) calcdouble*10000));
            cnt++;
            if (cnt>50) {
                stopTimer();
                // When the animation ends, a computed fare is shown if one exists; otherwise a
                // prompt to tap and retry is shown, which priceClick handles.
                if (DataService.finalPrice>0) {
                    dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: " + String.valueOf(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);
                } else {
                    dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 - \u0644\u0645\u0633 \u06a9\u0646\u064a\u062f");
                }
            }
        }
    };
    public void showPrice(double dis,double tm)
    {
        try
        {
            double calcdouble = 0;
            int carIn=0;
            // carIn is the position of carType in carTypIds. If no id matches, it stays 0 and the
            // first car's tariffs are used.
            for (int i = 0; i <DataService.carTypIds.length; i++) {
                if (DataService.carType==DataService.carTypIds[i]) {
                    carIn=i; break;}
            }
            // A tariff string longer than 3 characters switches to stepped pricing in
            // calcTotalPrice, and the time charge is not applied.
            if (DataService.totalPrice[carIn].length()>3)
                showPriceInUI(calcTotalPrice(dis,DataService.totalPrice[carIn],carIn),carIn);
            else {
                double incEach = DataService.carTypKmPrice[carIn];
                // At or beyond carTypExtraKM, every chargeable kilometre uses the extra rate, not
                // only the kilometres past that point.
                if (dis >= DataService.carTypExtraKM[carIn])
                    incEach = DataService.carTypExtraKMPrice[carIn];
                if (dis - DataService.carTypMinKM[carIn] > 0) {
                    // Trace: start 20000, minKM 2, rate 3000, dis 10, tm 480, per-minute 500 gives
                    // 20000 + 8*3000 + 480*500/60 = 48000.
                    calcdouble = DataService.carTypStartPrice[carIn] + (dis - DataService.carTypMinKM[carIn]) * incEach + (tm * DataService.carTypMinPrice[carIn]) / 60;
                } else {
                    calcdouble = DataService.carTypStartPrice[carIn] + (tm * DataService.carTypMinPrice[carIn]) / 60;
                }
                showPriceInUI(calcdouble,carIn);
            }
        } catch (Exception e) {
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");
        }


    }
    public double calcTotalPrice(double dis,String pricesSt,int carIn)
    {
        // pricesSt holds steps of the form "-maxKm:pricePerKm-"; the first step covering dis is used
        double calcdouble=0;
        // st marks the ':' after a limit, and en marks the '-' in front of it. The limit is the
        // text between them.
        int st=pricesSt.indexOf(':',0);
        int en=pricesSt.indexOf('-',0);
        while (true) {
            // A missing separator or a '-' after the ':' ends parsing with rate 0, so only the
            // start price is charged.
            if (st==-1||en==-1||en>st) {
                calcdouble = 0;
                break;
            }
            double limit;
            try {
                // Trace: "-5:3000-10:2500-" with dis 7. The first limit 5 is below dis, so the
                // pointers move to "-10:". There 7 <= 10, and the rate read is 2500.
                limit = Double.parseDouble(pricesSt.substring(en+1,st));
            } catch (Exception e) {
                calcdouble = 0;
                break;
            }
            if (dis<=limit) {
                st++;
                en=pricesSt.indexOf('-',st);
                if (en!=-1) {
                    calcdouble = Double.parseDouble(pricesSt.substring(st, en));
                    break;
                }
            } else {
                // When the step does not cover dis, en moves to the next '-' and st to the next
                // ':'. Past the last step, st becomes -1 and the loop ends with rate 0.
                st++;
                en=pricesSt.indexOf('-',st);
                st=pricesSt.indexOf(':',st);
            }
        }
        // Only distance above carTypMinKM is charged at the step rate. Trace: start 20000, minKM
        // 2, dis 7, rate 2500 gives 32500.
        if (DataService.carTypMinKM[carIn]<dis) {
            return (DataService.carTypStartPrice[carIn] + calcdouble * (dis - DataService.carTypMinKM[carIn]));
        } else
            return (DataService.carTypStartPrice[carIn]);
    }
    public void showPriceInUI(double calcdouble,int inputCar)
    {
        try {
            int carIn=0;
            // -1 comes from static pricing, which has no car index, so it is looked up here the
            // same way showPrice does it.
            if (inputCar==-1) {
                for (int i = 0; i < DataService.carTypIds.length; i++) {
                    if (DataService.carType == DataService.carTypIds[i]) {
                        carIn = i;
                        break;
                    }
                }
            } else {
                carIn=inputCar;
            }
            if (DataService.willBack)
                calcdouble = (DataService.carTypBackInc[carIn] / 100.0 + 1) * calcdouble;
            if (DataService.minInc > -1)
                calcdouble += DataService.minPrices[DataService.minInc];
            // cu1 is the rounding unit: 100 by default, 1000 when isrial is set, and 1 when
            // isothercurency is set, which overrides isrial.
            int cu1 = 100;
            if (DataService.isrial)
                cu1 = 1000;
            if (DataService.isothercurency)
                cu1 = 1;
            // Trace: 12345 with cu1 100 gives round(123.45) = 123, so 12300.
            DataService.finalPrice = cu1 * (Math.round((calcdouble) / cu1));
            if (DataService.carTypNightInc[carIn] > 0) {
                int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // The window may cross midnight. Trace: start 22 and end 6 cover hours 22–23 and
                // 0–5. The night fare is recomputed from the unrounded amount, not from the
                // rounded one.
                if (nHour >= DataService.carTypNightStart[carIn] || nHour < DataService.carTypNightEnd[carIn])
                    DataService.finalPrice = cu1 * (Math.round(((calcdouble * (1 + DataService.carTypNightInc[carIn] / 100.0)) / cu1)));
            }


            if (DataService.roundto500) {
                // Rounds to half steps of ten units. Trace with cu1 100: 12300 has remainder 300,
                // which is above 200 and below 800, so it becomes 12500. 12900 becomes 13000, and
                // 12150 becomes 12000.
                double whole = cu1 * 10;
                double finalb = DataService.finalPrice % whole;
                calcdouble = 0;
                int fi = (int) Math.round(finalb);
                if (fi > cu1 * 2) {
                    if (fi >= cu1 * 8) {
                        calcdouble = whole;
                    } else
                        calcdouble = 5 * cu1;
                }
                finalb = whole * Math.round(Math.floor(DataService.finalPrice / whole));
                DataService.finalPrice = finalb + calcdouble;
            }
            if (DataService.lyoff>0) {
                // finalPrice is the amount that gets booked. The first figure shown is that price
                // raised by lyoff percent, followed by the percent and finalPrice. Trace: 12500
                // with 20 shows 15000, then 20 and 12500.
                double  finaltot= cu1 * (Math.round((DataService.finalPrice*(1+(DataService.lyoff/100.0))) / cu1));
                dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: "+String.valueOf(Math.round(finaltot))+" "+DataService.moneyStr+'\n'+String.valueOf(Math.round(DataService.lyoff))+" \u062f\u0631\u0635\u062f \u062a\u062e\u0641\u064a\u0641: "+String.valueOf(Math.round(DataService.finalPrice))+" "+DataService.moneyStr);



            } else     dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: " + String.valueOf(Math.round(DataService.finalPrice)) + " " + DataService.moneyStr);

        } catch (Exception e) {
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");
        }
    }
    public int findNear(double clat,double clng)
    {
        // Only points closer than 8000 m count. Each closer point lowers the bound, so the loop
        // ends on the nearest one.
        double shortDis = 8000;
        int shortIndex = 0;
        Location mLocation1;
        mLocation1 = new Location("gps");
        mLocation1.setLatitude(clat);
        mLocation1.setLongitude(clng);
        for (int i = 0; i < DataService.ourpointLocs.size(); i++) {
            if (mLocation1.distanceTo(DataService.ourpointLocs.get(i)) < shortDis) {
                // The point's number is read from its Location speed field. A result of 0 means no
                // point was in range, which calcShowPrice treats as no match.
                shortIndex = Math.round(DataService.ourpointLocs.get(i).getSpeed());
                shortDis = mLocation1.distanceTo(DataService.ourpointLocs.get(i));
            }
        }
        return shortIndex;
    }

    public double getStaticPrice(int first,int end)
    {
        int st, en;
        // Pairs are stored with the smaller number first, so (2,1) and (1,2) find the same price.
        if (first > end) {
            st = end;
            en = first;
        } else {
            st = first;
            en = end;
        }
        String priSt;
        // prices holds one string per car type, indexed from carType 1. Types past its end have no
        // static price and return 0.
        if (DataService.carType > DataService.prices.size()) {
            return 0;
        }
        priSt = DataService.prices.get(DataService.carType - 1);
        // Trace: "[1-2]15000[1-3]20000" for (1,2) finds "[1-2]". The price is the text after its
        // ']' up to the next '[' or the end of the string, here 15000.
        int fIn = priSt.indexOf('[' + String.valueOf(st) + '-' + String.valueOf(en) + ']');
        if (fIn == -1) {
            return 0;
        }
        fIn++;
        fIn = priSt.indexOf(']', fIn);
        fIn++;
        int fEn = priSt.indexOf('[', fIn);
        if (fEn == -1)
            fEn = priSt.length();
        try
        {
            return Double.valueOf(priSt.substring(fIn, fEn));
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMinIndex(int menuIn)
    {
        // The returned index selects both minNames and minPrices. Items not listed, such as no
        // stop, give -1.
        switch (menuIn) {
            case R.id.Stop10:
                return 0;
            case R.id.Stop20:
                return 1;
            case R.id.Stop40:
                return 2;
            case R.id.Stop60:
                return 3;
            default:
                return -1;
        }
    }
    class PosTask extends AsyncTask<Void, String, Void> {
        /**
         * params is never filled or read in the code shown.
         */
        ArrayList<String> params = new ArrayList<String>();
        String s,s2;
        public PosTask() {
            s="";
            s2="";
        }

        protected Void doInBackground(Void... unused) {
            // The first request covers origin to destination. Both responses are read in
            // onPostExecute on the main thread.
            String ur="http://maps.googleapis.com/maps/api/directions/json?origin="+String.valueOf(DataService.fromLat)+","+String.valueOf(DataService.fromLng) +"&destination="+String.valueOf(DataService.toLat)+","+String.valueOf(DataService.toLng)+"&sensor=false";
            s= DataService.postOne(ur,"",0);
            if (DataService.to2Lat  != 0.0 ){
                ur ="http://maps.googleapis.com/maps/api/directions/json?origin="+ String.valueOf(DataService.toLat)+","+String.valueOf(DataService.toLng) +"&destination="+String.valueOf(DataService.to2Lat )+","+String.valueOf(DataService.to2Lng )+ "&sensor=false";

                s2 = DataService.postOne(ur,"",0);
                // If the second leg request returns nothing, the first response is discarded as
                // well, so no fare is shown that leaves out a leg.
                if (s2.length()==0)
                {
                    s="";
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... stringUpdate) {

        }

        protected void onPostExecute(Void unused)
        {
            // Stopping the timer ends the placeholder animation and re-enables priceClick,
            // whatever the outcome of the request.
            stopTimer();
            if ((s.length() > 1) && (s.contains("{") && s.contains("}")))
            {

                double tmin = 0.0;
                double dis = 0.0;
                try
                {
                    // Only the text from the first '{' to the last '}' is parsed, which drops
                    // anything that wraps the JSON body.
                    JSONObject jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));

                    int okIn = 0;

                    // When several routes come back, the one with the shortest total leg distance
                    // is chosen. Distances are in metres, as in the "value" field of a directions
                    // response.
                    if (jsonObject.getJSONArray("routes").length() > 1) {
                        int bestPath=0;
                        double shortDis=999999999;

                        for(int r = 0; r < jsonObject.getJSONArray("routes").length(); ++r) {
                            dis=0;
                            for(int i = 0; i < jsonObject.getJSONArray("routes").getJSONObject(r).getJSONArray("legs").length(); ++i) {
                                dis+=jsonObject.getJSONArray("routes").getJSONObject(r).getJSONArray("legs").getJSONObject(i).getJSONObject("distance").getDouble("value");
                            }
                            if (dis<shortDis) {
                                shortDis=dis;
                                bestPath=r;
                            }
                        }
                        okIn = bestPath;
                    }
                    // Only the first leg of the chosen route is priced, since each request has
                    // just one origin and one destination.
                    JSONObject leg=jsonObject.getJSONArray("routes").getJSONObject(okIn).getJSONArray("legs").getJSONObject(0);



                    dis = leg.getJSONObject("distance").getInt("value");
                    // The duration value is in seconds, as the directions response gives it;
                    // showPrice multiplies it by the per-minute rate and divides by 60.
                    tmin = leg.getJSONObject("duration").getInt("value");
                    if (s2.length()>0) {
                        jsonObject = new JSONObject(s2);
                        // The second leg uses route 0 without choosing among routes.
                        leg=jsonObject.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                        dis+=leg.getJSONObject("distance").getInt("value");
                        tmin+=leg.getJSONObject("duration").getInt("value");
                    }

                } catch (Exception e) {
                    dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");
                    return;
                }
                // Converted to kilometres to match the km-based tariffs in showPrice.
                dis=dis/1000;
                showPrice(dis, tmin);
            }
            else
                dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");

        }
    }


}
