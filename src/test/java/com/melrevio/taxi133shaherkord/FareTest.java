/*
 * Checks the trip summary and the fares CabStart shows by reading the numbers in its price text.
 * The tests edit the server's settings JSON before logging in, so the app reads the changed rules.
 * trip and pick drive the Choose maps to CabStart, and price waits until the text is final. fare,
 * km and round rebuild each expected price from the same settings, so each rule is checked on its
 * own. The rules covered are static-point prices, route and straight-line fares, distance tiers,
 * round trip, stops, night rate, rounding to 500, discount codes and the rial discount line.
 */
package com.melrevio.taxi133shaherkord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.MapService;

/** Job 8: the trip summary in CabStart and the fare rules, each read from the price text. */
public class FareTest extends AppTestBase {
    /**
     * Each pair is {latitude, longitude}; AZADI and SAMAN fall on the static points of the price
     * table.
     */
    static final double[] AZADI = {32.3262, 50.8641}, SAMAN = {32.4528, 50.9101}, UNIVERSITY = {32.3512, 50.8341}, FAR = {32.40, 50.78};

    /** On the map screen of the given type, drags the map to p, waits for its address when one is given, and confirms. */
    static void pick(AppTestBase t, int type, double[] p, String address) {
        // Waits for the Choose of this type with its symbol manager set, so the camera is only
        // moved on a ready map.
        Choose c = (Choose) t.waitUntil(() -> t.top() instanceof Choose && ((Choose) t.top()).type == type && ((Choose) t.top()).symbolManager != null);
        c.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(p[0], p[1]), 14));
        // With no address the point is confirmed without waiting for the lookup.
        if (address != null)
            t.waitUntil(() -> t.text(R.id.addressT).endsWith(address));
        t.click(R.id.okB);
    }

    /** Logs in, picks the car type (its button on the origin map, or 0 for the default), the origin and the destination. */
    static void trip(AppTestBase t, int carButton, double[] from, double[] to) {
        t.logIn("9121234567");
        if (carButton != 0)
            t.click(carButton);
        pick(t, 1, from, null);
        pick(t, 2, to, null);
        t.waitUntil(() -> t.top() instanceof CabStart);
    }

    /**
     * The numbers of the price text once it is final. A placeholder tick of the price timer that
     * was queued behind the route reply overwrites the price; the user then touches it to ask again.
     */
    List<Long> price() {
        settle();
        // Loops, running the main thread each pass, while the price timer is pending or the text
        // lacks the currency. When the timer is idle but the text is not final, a tap on the price
        // asks again. The test fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; ((CabStart) top()).timer != null || !text(R.id.dollerT).endsWith(DataService.moneyStr); idle()) {
            assertTrue("no price: " + texts(top()), System.currentTimeMillis() < end);
            if (((CabStart) top()).timer == null)
                click(R.id.dollerT);
        }
        List<Long> n = new ArrayList<>();
        // Every run of digits, in order; a discount line gives three numbers: the raised price,
        // the percent and the price.
        for (Matcher m = Pattern.compile("\\d+").matcher(text(R.id.dollerT)); m.find(); )
            n.add(Long.parseLong(m.group()));
        return n;
    }

    /** Opens the stop-time menu and taps the item. */
    void stop(int item) {
        // The stop menu is a popup, so its list is found in the latest popup window and the item
        // is matched by its menu id.
        click(R.id.minB);
        ListView items = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item)
                items.performItemClick(null, i, 0);
        settle();
    }

    JSONObject car(int index) throws Exception {
        // Edits to this object before login reach the app, because the server sends these settings
        // at login.
        return server.settings.getJSONArray("carTyp").getJSONObject(index);
    }

    /**
     * Nearest multiple of cu; for example round(180049, 100) = 180000, and round(180050, 100) =
     * 180100 because Math.round rounds halves up.
     */
    static long round(double v, int cu) {
        return cu * Math.round(v / cu);
    }

    /**
     * Straight-line distance between two points, in metres converted to km.
     */
    static double km(double[] a, double[] b) {
        float[] d = new float[1];
        Location.distanceBetween(a[0], a[1], b[0], b[1], d);
        return d[0] / 1000.0;
    }

    static ListView list(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        // Depth-first search for the first ListView; null when there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (list(((ViewGroup) v).getChildAt(i)) != null)
                return list(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /**
     * Start price, plus every km beyond minKM at one rate, plus minPrice per minute. From extraKM
     * on, the whole distance uses extraKMPrice. For example, startPrice 1000, minKM 2, kmPrice 500
     * and 5 km under extraKM, with 600 seconds at minPrice 60, give 1000 + 3*500 + 600 = 3100.
     */
    static double fare(JSONObject c, double km, double seconds) throws Exception {
        double rate = km >= c.getDouble("extraKM") ? c.getDouble("extraKMPrice") : c.getDouble("kmPrice");
        return c.getDouble("startPrice") + Math.max(0, km - c.getDouble("minKM")) * rate + seconds * c.getDouble("minPrice") / 60;
    }

    @Test
    public void summaryShowsTripAndStaticPointPrice() {
        logIn("9121234567");
        pick(this, 1, AZADI, "Azadi Square");
        pick(this, 2, SAMAN, "Saman Square");
        waitUntil(() -> top() instanceof CabStart);
        assertTrue(text(R.id.fromT).endsWith(": Shahrekord, Kashani Blvd, Azadi Square"));
        assertTrue(text(R.id.toT).endsWith(": Saman, Imam St, Saman Square"));
        assertEquals("Shahrekord, Kashani Blvd, Azadi Square", text(R.id.adrE));
        assertNotNull(((ImageView) top().findViewById(R.id.mapI)).getDrawable());
        // points 2 (Azadi) and 1 (Saman): the table's [1-2] price for car type 1, either way round
        assertEquals(List.of(180000L), price());
        click(R.id.dest2B);
        pick(this, 3, AZADI, null);
        // The second destination back to Azadi adds the same table price again: 180000 + 180000.
        assertEquals(List.of(360000L), price());
    }

    @Test
    public void routePriceWithRoundTripAndStop() throws Exception {
        trip(this, 0, AZADI, FAR);
        // Asks the map service for the same directions the app gets and keeps the shortest leg,
        // whose distance and duration the fare uses.
        JSONArray routes = new JSONObject(MapService.reply("maps.googleapis.com", "/maps/api/directions/json",
                Map.of("origin", AZADI[0] + "," + AZADI[1], "destination", FAR[0] + "," + FAR[1]))).getJSONArray("routes");
        JSONObject leg = null;
        for (int i = 0; i < routes.length(); i++) {
            JSONObject l = routes.getJSONObject(i).getJSONArray("legs").getJSONObject(0);
            if (leg == null || l.getJSONObject("distance").getLong("value") < leg.getJSONObject("distance").getLong("value"))
                leg = l;
        }
        double f = fare(car(0), leg.getJSONObject("distance").getLong("value") / 1000.0, leg.getJSONObject("duration").getLong("value"));
        assertEquals(List.of(round(f, 100)), price());
        // round trip on and off again before the price comes: no placeholder price follows it
        top().findViewById(R.id.willBackB).performClick();
        top().findViewById(R.id.willBackB).performClick();
        assertEquals(List.of(round(f, 100)), price());
        Thread.sleep(600);
        settle();
        assertTrue(text(R.id.dollerT).endsWith(round(f, 100) + " " + DataService.moneyStr));
        click(R.id.willBackB);
        // The round trip adds backinc percent to the fare; for example backinc 50 turns 100000
        // into 150000.
        double back = f * (1 + car(0).getDouble("backinc") / 100);
        assertEquals(List.of(round(back, 100)), price());
        stop(R.id.Stop20);
        // The 20-minute stop adds the second entry of the min list before rounding.
        assertEquals(List.of(round(back + server.settings.getJSONArray("min").getJSONObject(1).getDouble("price"), 100)), price());
    }

    @Test
    public void straightLineTiersSecondDestinationAndLoadFieldsSent() throws Exception {
        // With directcalc the straight-line distance is used. The tier string gives 3000 per km up
        // to 3 km, 2500 up to 10 km and 2000 up to 30 km. The whole distance beyond minKM is
        // charged at the rate of its tier.
        server.settings.put("directcalc", true);
        car(2).put("totalPrice", "3:3000-10:2500-30:2000");
        trip(this, R.id.Typ3I, AZADI, UNIVERSITY);
        // The motor type shows its load fields.
        assertEquals(View.VISIBLE, top().findViewById(R.id.filtterMotorL).getVisibility());
        double d = km(AZADI, UNIVERSITY);
        assertTrue(d > 3 && d <= 10);
        JSONObject motor = car(2);
        assertEquals(List.of(round(motor.getDouble("startPrice") + (d - motor.getDouble("minKM")) * 2500, 100)), price());
        click(R.id.dest2B);
        pick(this, 3, SAMAN, null);
        double d2 = d + km(UNIVERSITY, SAMAN);
        assertTrue(d2 > 10 && d2 <= 30);
        // Both legs together fall into the 10 to 30 km tier, so the 2000 rate replaces 2500 for
        // the whole distance.
        long shown = round(motor.getDouble("startPrice") + (d2 - motor.getDouble("minKM")) * 2000, 100);
        assertEquals(List.of(shown), price());

        // Weight and value are sent joined as "5 Books", the address box replaces the origin text,
        // and code 1010 should make the final price 90% of the shown one.
        type(R.id.weightE, "5");
        type(R.id.valueE, "Books");
        click(R.id.moreT);
        type(R.id.adrE, "North gate");
        type(R.id.offE, "1010");
        click(R.id.okB);
        answer(android.app.AlertDialog.BUTTON_POSITIVE);
        // ServerSvrID is set once the server has accepted the service.
        waitUntil(() -> DataService.ServerSvrID > 0);
        JSONObject s = server.service(DataService.ServerSvrID);
        assertEquals("North gate", s.getString("FromAddress"));
        assertEquals("5 Books", s.getString("Des"));
        assertEquals(round(shown * 0.9, 100), s.getLong("FinalPrice"));
    }

    @Test
    public void secondLegMissingFromThePriceTableFallsBackToDistance() throws Exception {
        server.settings.put("directcalc", true);
        trip(this, 0, SAMAN, AZADI);
        // From Saman to Azadi the table price applies, as in the other direction.
        assertEquals(List.of(180000L), price());
        click(R.id.dest2B);
        // the university's nearest point is Azadi's own, and the table has no [2-2]
        pick(this, 3, UNIVERSITY, null);
        double d = km(SAMAN, AZADI) + km(AZADI, UNIVERSITY);
        // Once one leg misses the table, the whole trip is priced by distance, with time taken as
        // 48 seconds per km, as the assertion expects.
        assertEquals(List.of(round(fare(car(0), d, 48 * d), 100)), price());
    }

    @Test
    public void nightRateOnStopsThenRoundingTo500() throws Exception {
        // Three stop prices, so each of the four stop choices gives a different price to round.
        JSONArray min = new JSONArray("[{\"name\":\"10\",\"price\":250},{\"name\":\"20\",\"price\":500},{\"name\":\"40\",\"price\":700}]");
        server.settings.put("directcalc", true).put("roundto500", true).put("min", min);
        // With nightStart and nightEnd both 0 the night increase is expected to apply at any time
        // of day.
        car(1).put("nightStart", 0).put("nightEnd", 0);
        trip(this, R.id.Typ2I, AZADI, UNIVERSITY);
        double d = km(AZADI, UNIVERSITY), f = fare(car(1), d, 48 * d), night = 1 + car(1).getDouble("nightInc") / 100;
        int[] stops = {R.id.noStop, R.id.Stop10, R.id.Stop20, R.id.Stop40};
        Set<Long> steps = new HashSet<>();
        for (int i = 0; i < stops.length; i++) {
            stop(stops[i]);
            // The remainder under 1000 decides the rounding: up to 200 it goes down to the
            // thousand, below 800 to the 500, otherwise up to the next thousand. For example,
            // 12200 gives 12000, 12300 gives 12500 and 12800 gives 13000.
            long p = round((f + (i == 0 ? 0 : min.getJSONObject(i - 1).getDouble("price"))) * night, 100), r = p % 1000;
            long up = r <= 200 ? 0 : r < 800 ? 500 : 1000;
            steps.add(up);
            assertEquals(List.of(p - r + up), price());
        }
        // Three different rounding outcomes show that all three branches were reached.
        assertEquals(3, steps.size());
    }

    @Test
    public void discountLineInRialOutsideNightHours() throws Exception {
        server.settings.put("directcalc", true).put("isrial", true).put("lyoff", 10);
        // nightStart 24 with nightEnd 0 is expected to leave the night rate out.
        car(1).put("nightStart", 24).put("nightEnd", 0);
        trip(this, R.id.Typ2I, AZADI, UNIVERSITY);
        double d = km(AZADI, UNIVERSITY);
        long p = round(fare(car(1), d, 48 * d), 1000);
        // In rial the fare is rounded to 1000. The line shows the price raised by lyoff percent,
        // then the percent, then the price; for example 150000 gives 165000, 10, 150000.
        assertEquals(List.of(round(p * 1.1, 1000), 10L, p), price());
    }
}
