/*
 * Drives the Choose map screen through the app as a user would, with AppTestBase's activity stack
 * and the dispatch server behind it. origin covers car types and their map symbols, the
 * my-position button for each kind of fix, text search and voice search before confirming the
 * pickup. destinations covers the first and second destination maps up to CabStart and removing
 * the second one. noDestination covers the free button on both maps. The helpers move the map
 * camera in place of a drag, simulate location fixes and find rows in lists and popups.
 */
package com.melrevio.taxi133shaherkord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChooseTest extends AppTestBase {
    /**
     * Addresses the screen is expected to show for the points the tests move to; they are compared
     * with addressT exactly.
     */
    static final String SQUARE = "Saman, Imam St, Saman Square", BAZAAR = "Shahrekord, Hafez St, Shahrekord Bazaar",
            AZADI = "Shahrekord, Kashani Blvd, Azadi Square", MELLI = "Shahrekord, Ayatollah Saeedi St, Melli Park";
    static final String HOSPITAL = "Saman, Shahid Beheshti St, Saman Hospital", PARK = "Saman, Imam St, Saman Park";

    /** The symbols the map shows whose icon starts with the prefix. */
    static int icons(Choose c, String prefix) {
        // Counts only the symbols shown now, so markers that were removed are not counted.
        int n = 0;
        for (Symbol s : c.symbolManager.shown())
            if (s.getIconImage().startsWith(prefix))
                n++;
        return n;
    }

    @Test
    public void origin() {
        // Granted before login so the screen can use location fixes later in the test.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Choose c = (Choose) logIn("9121234567");
        // priceT starts with the count of nearby cars, 3 here, which matches the three pos_car
        // symbols checked next.
        waitUntil(() -> text(R.id.addressT).equals(SQUARE) && text(R.id.priceT).equals("3 " + c.getString(R.string.mac30Persent)));
        assertEquals(3, icons(c, "pos_car"));
        // With the car types the server sends, no seventh type button is shown.
        assertEquals(View.GONE, c.findViewById(R.id.Typ7I).getVisibility());
        // The third type button selects index 2 of carTypName, and two motor symbols replace the
        // car symbols.
        click(R.id.Typ3I);
        waitUntil(() -> text(R.id.priceT).equals("2 " + c.getString(R.string.mac30Persent)));
        assertEquals(DataService.carTypName[2], text(R.id.carTypeT));
        assertEquals(2, icons(c, "pos_motor"));
        // Only two annotations remain, so the markers of the earlier type were removed and not
        // just hidden.
        assertEquals(2, c.symbolManager.getAnnotations().size());
        click(R.id.carTypeL);
        // Choosing index 4 from the popup sets carType to 9, which is that type's id and not its
        // index.
        pick(popup(), DataService.carTypName[4]);
        waitUntil(() -> text(R.id.priceT).equals("1 " + c.getString(R.string.mac30Persent)));
        assertEquals(9, DataService.carType);
        assertEquals(DataService.carTypName[4], text(R.id.carTypeT));
        assertEquals(1, icons(c, "pos_van"));
        click(R.id.Typ6I);
        waitUntil(() -> icons(c, "pos_carb") == 1);

        // Before any fix the button only shows a toast; a network fix gives the custom-position
        // text, and only a GPS fix gives the your-position text and moves the camera.
        click(R.id.myposB);
        assertEquals(c.getString(R.string.gpsNotFindYet), ShadowToast.getTextOfLatestToast());
        fix(LocationManager.NETWORK_PROVIDER, 32.33, 50.86);
        click(R.id.myposB);
        assertEquals(c.getString(R.string.yourcustompos), ShadowToast.getTextOfLatestToast());
        fix(LocationManager.GPS_PROVIDER, 32.3289, 50.8615);
        click(R.id.myposB);
        assertEquals(c.getString(R.string.yourpos), ShadowToast.getTextOfLatestToast());
        assertEquals(32.3289, c.mMap.getCameraPosition().target.getLatitude(), 1e-9);
        // A dialog follows the move to the GPS fix; answering no must leave the camera where the
        // user moved it.
        waitUntil(() -> dialog() != null);
        c.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.3262, 50.8641), 14));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(32.3262, c.mMap.getCameraPosition().target.getLatitude(), 1e-9);
        // A second press returns to the GPS fix, whose address is the bazaar, where no cars are
        // near, so no pos_ symbols are left.
        click(R.id.myposB);
        waitUntil(() -> text(R.id.addressT).equals(BAZAAR) && text(R.id.priceT).equals(c.getString(R.string.noMac30)));
        assertEquals(0, icons(c, "pos_"));

        click(R.id.searchB);
        String hint = text(R.id.msgT);
        // Two letters are too short to search, so the message keeps its hint.
        type(R.id.searchBox, "Az");
        search();
        assertEquals(hint, text(R.id.msgT));
        type(R.id.searchBox, "Azadi");
        search();
        waitUntil(() -> top().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        // Choosing the Azadi row returns to this same Choose and moves its camera to that place.
        pick(top().findViewById(R.id.list), AZADI);
        waitUntil(() -> top() == c && text(R.id.addressT).equals(AZADI));
        assertEquals(32.3262, c.mMap.getCameraPosition().target.getLatitude(), 1e-9);

        click(R.id.voiceB);
        // The voice button starts a speech recognizer; the test then hands the app a spoken result
        // under request code 1.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.get(started.size() - 1).getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("Melli Park");
        shadowOf(c).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        waitUntil(() -> top() instanceof SearchAddressActivity && top().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        pick(top().findViewById(R.id.list), MELLI);
        waitUntil(() -> top() == c && text(R.id.addressT).equals(MELLI));

        // Confirming opens a second Choose for the destination and saves the origin that was last
        // chosen, Melli Park at 32.3236.
        click(R.id.okB);
        waitUntil(() -> top() instanceof Choose && top() != c);
        assertEquals(c.getString(R.string.wherego), text(R.id.titleT));
        assertEquals(MELLI, DataService.fromAddress);
        assertEquals(32.3236, DataService.fromLat, 1e-9);
    }

    @Test
    public void destinations() {
        // The origin map is destroyed once the destination map opens, and its timers are stopped.
        Choose origin = (Choose) logIn("9121234567");
        waitUntil(() -> text(R.id.addressT).equals(SQUARE));
        click(R.id.okB);
        Choose dest = (Choose) waitUntil(() -> top() instanceof Choose && top() != origin);
        assertTrue(origin.isDestroyed() && origin.posTimer == null);
        // A cancelled java.util.Timer rejects new tasks with IllegalStateException, which shows
        // this timer was cancelled.
        assertThrows(IllegalStateException.class, () -> origin.timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        // The destination map marks the origin with one pos_from symbol and offers the free
        // button.
        assertEquals(1, icons(dest, "pos_from"));
        assertEquals(View.VISIBLE, dest.findViewById(R.id.freeB).getVisibility());
        drag(32.4561, 50.9152, HOSPITAL);
        click(R.id.okB);
        CabStart cab = (CabStart) waitUntil(() -> top() instanceof CabStart);
        assertTrue(text(R.id.fromT).endsWith(SQUARE));
        assertTrue(text(R.id.toT).endsWith(HOSPITAL));
        // CabStart shows the shared svrBm itself as its map picture, 500 pixels wide.
        Bitmap snapshot = ((BitmapDrawable) ((ImageView) cab.findViewById(R.id.mapI)).getDrawable()).getBitmap();
        assertSame(DataService.svrBm, snapshot);
        assertEquals(500, snapshot.getWidth());

        // The button's text with no second destination, used to check that it changes and later
        // comes back.
        String none = text(R.id.dest2B);
        click(R.id.dest2B);
        Choose second = (Choose) top();
        assertEquals(second.getString(R.string.wherego2), text(R.id.titleT));
        assertEquals(1, icons(second, "pos_to"));
        // The second-destination map opens at the first destination and marks it with pos_to.
        assertEquals(32.4561, second.mMap.getCameraPosition().target.getLatitude(), 1e-9);
        drag(32.4502, 50.9129, PARK);
        click(R.id.okB);
        // Confirming returns to the same CabStart instance, not a new one.
        assertSame(cab, top());
        assertEquals(PARK, DataService.to2Address);
        assertNotEquals(none, text(R.id.dest2B));
        // Pressing the button again and confirming the dialog removes the second destination and
        // zeroes its latitude.
        click(R.id.dest2B);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(none, text(R.id.dest2B));
        assertEquals(0, DataService.to2Lat, 0);
    }

    @Test
    public void noDestination() {
        logIn("9121234567");
        waitUntil(() -> text(R.id.addressT).equals(SQUARE));
        click(R.id.okB);
        // Free skips the destination, so the "to" line ends in " -" and toLat stays 0.
        click(R.id.freeB);
        assertTrue(top() instanceof CabStart);
        assertTrue(text(R.id.toT).endsWith(" -"));
        assertEquals(0, DataService.toLat, 0);
        click(R.id.dest2B);
        Choose second = (Choose) top();
        // With no first destination, the second-destination map marks the origin.
        assertEquals(1, icons(second, "pos_from"));
        click(R.id.freeB);
        assertTrue(top() instanceof CabStart);
        // Free on the second map stores "-" as the second address.
        assertEquals("-", DataService.to2Address);
    }

    void fix(String provider, double lat, double lng) {
        // The fix is stamped with the current time and fed through Robolectric's LocationManager
        // shadow.
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle();
    }

    void search() {
        // The search button is found by its visible text and not by an id.
        find(top().getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("جستجو")).performClick();
        settle();
    }

    /** The user drags the map so that its centre is at the point, and waits for the address there. */
    Activity drag(double lat, double lng, String address) {
        ((Choose) top()).mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14));
        // Moving the camera stands for the user's drag; the screen then looks up the address of
        // the new centre.
        return waitUntil(() -> text(R.id.addressT).equals(address));
    }

    /** Clicks the row with the text in the list of a popup menu or of a screen. */
    static void pick(ListView list, String text) {
        // Rows are matched by String.valueOf of the adapter item; if no row matches, the test
        // fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** The list of the popup window shown last. */
    static ListView popup() {
        // The root view registered last with the window manager belongs to the newest window, the
        // popup.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return (ListView) find(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]), v -> v instanceof ListView);
    }

    /**
     * Depth-first, parent before children: returns the first view that matches, or null.
     */
    static View find(View v, Predicate<View> match) {
        if (match.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), match);
                if (t != null)
                    return t;
            }
        return null;
    }
}
