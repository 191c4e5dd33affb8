/*
 * Tests for the saved-places screen. A place is added by moving the main map and confirming, then
 * moved, renamed and deleted through its row's popup menu. The test then checks that the saved
 * place survives exiting the app and clearing in-memory state, and can be picked as the pickup.
 * Place names and the list and popup helpers come from ChooseTest.
 */
package com.melrevio.taxi133shaherkord;

import static com.melrevio.taxi133shaherkord.ChooseTest.HOSPITAL;
import static com.melrevio.taxi133shaherkord.ChooseTest.PARK;
import static com.melrevio.taxi133shaherkord.ChooseTest.pick;
import static com.melrevio.taxi133shaherkord.ChooseTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlacesTest extends AppTestBase {
    List<String> rows() {
        ListView list = top().findViewById(R.id.list);
        List<String> r = new ArrayList<>();
        // A hidden list, as in the empty state, gives an empty result.
        if (list.getVisibility() == View.VISIBLE)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                r.add(String.valueOf(list.getAdapter().getItem(i)));
        return r;
    }

    void placeAt(double lat, double lng, String address) {
        ((Choose) top()).mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14));
        // Moving the camera makes Choose look up the address. The wait until it matches ensures
        // the confirmed place carries that name.
        waitUntil(() -> text(R.id.addressT).equals(address));
        click(R.id.okB);
    }

    void menu(String row, String item) {
        pick(top().findViewById(R.id.list), row);
        pick(popup(), item);
        settle();
    }

    @Test
    public void savedPlaces() {
        logIn("9121234567");
        click(R.id.menuB);
        click(R.id.menu3T);
        assertTrue(top() instanceof Places);
        assertEquals(View.VISIBLE, top().findViewById(R.id.msgT).getVisibility());
        click(R.id.payb);
        // Picking a place hides the trip-type slider.
        assertEquals(View.GONE, top().findViewById(R.id.typesSlider).getVisibility());
        placeAt(32.4561, 50.9152, HOSPITAL);
        assertEquals(List.of(HOSPITAL), rows());

        menu(HOSPITAL, "تغيير موقعيت روی نقشه");
        // Moving a place reopens the map centred on its saved point.
        assertEquals(32.4561, ((Choose) top()).mMap.getCameraPosition().target.getLatitude(), 1e-9);
        placeAt(32.4502, 50.9129, PARK);
        assertEquals(List.of(PARK), rows());
        menu(PARK, "ويرايش نام");
        assertEquals(PARK, text(R.id.desE));
        type(R.id.desE, "Home");
        click(R.id.endB);
        assertEquals(List.of("Home"), rows());
        menu("Home", "ويرايش نام");
        // A blank name is not accepted, and the row keeps Home.
        type(R.id.desE, " ");
        click(R.id.endB);
        assertEquals(List.of("Home"), rows());
        click(R.id.payb);
        placeAt(32.4561, 50.9152, HOSPITAL);
        assertEquals(List.of("Home", HOSPITAL), rows());
        menu(HOSPITAL, "حذف");
        assertEquals(List.of("Home"), rows());

        click(R.id.backB);
        click(R.id.menuB);
        // Exiting leaves no activity, so the click returns null.
        assertNull(click(R.id.menu8T));
        // Clearing the in-memory places and flags makes the next launch reload them from storage.
        DataService.places.clear();
        DataService.closeApp = DataService.loggedIn = false;
        launch();
        waitUntil(() -> top() instanceof Choose);
        click(R.id.selectposB);
        assertEquals(List.of("Home"), rows());
        pick(top().findViewById(R.id.list), "Home");
        settle();
        assertEquals("Home", text(R.id.addressT));
        click(R.id.okB);
        assertEquals("Home", DataService.fromAddress);
        // The latitude is that of the moved point, not the first one.
        assertEquals(32.4502, DataService.fromLat, 1e-9);
    }
}
