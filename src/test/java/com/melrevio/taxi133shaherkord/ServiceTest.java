/*
 * Robolectric tests of the screen that follows a driver's acceptance (ServiceActivity) and of what
 * comes after it: the rating screen, payment through the panel and PayActivity, calls, sharing and
 * cancelling. Every test books through book(), which turns autoAdvance off. Tests then either move
 * the service on themselves with server.advance or switch autoAdvance back on. The map classes are
 * stubs, so map state is read straight from them: the car from symbolManager, and the route from
 * GeoJsonSource's features field by reflection. Intents the app starts are read from started, and
 * dialogs through Robolectric's shadows.
 */
package com.melrevio.taxi133shaherkord;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends AppTestBase {
    /**
     * Short name for the positive dialog button, passed to answer and to getButton.
     */
    static final int OK = AlertDialog.BUTTON_POSITIVE;

    /** From the origin map: the map centre as origin, Saman Bridge as destination, request, a driver accepts. */
    private ServiceActivity book() {
        // Without auto advance the server holds the service where the test leaves it, so later
        // steps move it with server.advance.
        server.autoAdvance = false;
        // Waits until the Choose screen has set up its symbolManager before pressing ok; the same
        // wait after the click covers the destination screen.
        waitUntil(() -> top() instanceof Choose && ((Choose) top()).symbolManager != null);
        click(R.id.okB);
        waitUntil(() -> top() instanceof Choose && ((Choose) top()).symbolManager != null);
        ((Choose) top()).mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.4473, 50.9036), 14));
        click(R.id.okB);
        // A positive finalPrice shows the fare has come back, so the request can be sent.
        waitUntil(() -> top() instanceof CabStart && DataService.finalPrice > 0);
        click(R.id.okB);
        answer(OK);
        return (ServiceActivity) waitUntil(() -> top() instanceof ServiceActivity);
    }

    private ServiceActivity ride() {
        logIn("9121234567");
        return book();
    }

    private void press(String label) {
        ArrayList<View> found = new ArrayList<>();
        top().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches views whose text contains the label, ignoring case; if nothing
        // matches, get(0) throws and the test fails here.
        found.get(0).performClick();
        settle();
    }

    private Intent last() {
        return started.get(started.size() - 1);
    }

    private static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static Symbol car(ServiceActivity s) {
        // Scans every annotation for the pos_car icon and returns null until the car is drawn,
        // which the waitUntil calls rely on.
        for (int i = 0; i < s.symbolManager.getAnnotations().size(); i++)
            if (s.symbolManager.getAnnotations().valueAt(i).getIconImage().equals("pos_car"))
                return s.symbolManager.getAnnotations().valueAt(i);
        return null;
    }

    private static List<Point> line(ServiceActivity s) throws Exception {
        // GeoJsonSource keeps its features private, so reflection reads them; the route is the
        // first feature's LineString in line-source.
        Field f = GeoJsonSource.class.getDeclaredField("features");
        f.setAccessible(true);
        return ((LineString) ((FeatureCollection) f.get(s.mapStyle.getSource("line-source"))).features().get(0).geometry()).coordinates();
    }

    private void openPanel() {
        click(R.id.payB);
        waitUntil(() -> top().findViewById(R.id.payStartL).getVisibility() == View.VISIBLE);
    }

    /** Plays the payment page in PayActivity: loads it as its WebView would, then hands its HTML to the page's script interface. */
    private void payPage() throws Exception {
        WebView w = top().findViewById(R.id.webView1);
        String url = shadowOf(w).getLastLoadedUrl();
        // Robolectric's WebView loads no content, so the page HTML is fetched here from the same
        // URL and handed on by hand.
        String html = new String(new URL(url).openStream().readAllBytes(), UTF_8);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        ((PayActivity.MyJavaScriptInterface) shadowOf(w).getJavascriptInterface("HtmlViewer")).showHTML(html);
        settle();
    }

    @Test
    public void runningServiceShowsDriverRouteAndPickupThenEndsInRating() throws Exception {
        ServiceActivity s = ride();
        // Id of the booked service, kept so the test can drive it with server.advance.
        int svr = DataService.svrID;
        assertEquals("راننده: رضا کریمی    کد: 101", text(R.id.nameT));
        assertEquals("خودرو: پژو ۴۰۵  سفید", text(R.id.carT));
        assertEquals("71 ب 231 ایران 12", text(R.id.pelakT));
        // The car symbol, the route layer and the arriving title appear asynchronously, so all
        // three are awaited together.
        waitUntil(() -> car(s) != null && s.mapStyle.getLayer("linelayer") instanceof LineLayer && text(R.id.titleT).startsWith("خودرو در راه است"));
        assertEquals("خودرو در راه است: 1 دقیقه", text(R.id.titleT));
        assertEquals(32.4551, car(s).getLatLng().getLatitude(), 1e-9);
        assertEquals(50.9123, car(s).getLatLng().getLongitude(), 1e-9);
        // The route runs from the car (longitude 50.9123) to the pickup point at fromLat, fromLng.
        List<Point> route = line(s);
        assertEquals(50.9123, route.get(0).longitude(), 1e-9);
        assertEquals(DataService.fromLat, route.get(route.size() - 1).latitude(), 1e-9);
        assertEquals(DataService.fromLng, route.get(route.size() - 1).longitude(), 1e-9);

        // The first advance brings the passenger-boarding dialog; from then on the cancel button
        // is hidden.
        server.advance(svr, 4);
        waitUntil(() -> dialog() != null && title().equals("سوار شدن مسافر"));
        assertEquals(View.GONE, s.findViewById(R.id.cancelB).getVisibility());
        answer(OK);
        waitUntil(() -> text(R.id.titleT).equals("سفر خوبی داشته باشيد"));

        // The second advance ends the ride and opens the rating screen, whose message holds the
        // final price between spaces.
        server.advance(svr, 4);
        waitUntil(() -> top() instanceof starActivity);
        assertTrue(text(R.id.msgT).contains(" " + server.service(svr).getLong("FinalPrice") + " "));
        // After server.reset, sending the rating brings the serverErr dialog and the rating screen
        // stays open.
        server.reset();
        click(R.id.endB);
        answer(OK);
        waitUntil(() -> dialog() != null && title().equals(context().getString(R.string.serverErr)));
        assertTrue(top() instanceof starActivity);
    }

    @Test
    public void recreatedServiceScreenLeavesOnePoll() {
        ServiceActivity s = ride();
        waitUntil(() -> s.loadStatus != null);
        // Recreating the top activity builds a new ServiceActivity, which must start its own
        // loadStatus.
        stack.get(stack.size() - 1).recreate();
        waitUntil(() -> top() != s && ((ServiceActivity) top()).loadStatus != null);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A single active task in AsyncTask's pool means the old screen's status poll has ended
        // and only the new one runs.
        waitUntil(() -> pool.getActiveCount() == 1);
    }

    @Test
    public void rateDriverAfterTheRide() throws Exception {
        ride();
        int svr = DataService.svrID;
        // With autoAdvance back on, the server carries the service to its end without further
        // calls, which opens the rating screen.
        server.autoAdvance = true;
        waitUntil(() -> top() instanceof starActivity);
        ((RatingBar) top().findViewById(R.id.ratingBar)).setRating(4);
        type(R.id.desE, "Polite driver");
        click(R.id.endB);
        answer(OK);
        waitUntil(() -> top() instanceof Choose);
        JSONObject r = server.service(svr);
        // The server stores the star value and the comment sent with endB.
        assertEquals(4.0, r.getDouble("star"), 0);
        assertEquals("Polite driver", r.getString("comment"));
    }

    @Test
    public void callDriverAgencyShareAndPayInBrowser() throws Exception {
        // With serverclient on, the agency line is shown; with payinternal off, payment goes to
        // the browser rather than to PayActivity.
        server.settings.put("serverclient", true).put("payinternal", false);
        ride();
        press("تماس با راننده");
        assertEquals("tel:09134210001", last().getDataString());
        assertEquals("تاکسی تلفنی ۱۳۳ 03833330133", text(R.id.ajancT));
        click(R.id.callAjancB);
        assertEquals("tel:03833330133", last().getDataString());

        click(R.id.shareI);
        answer(OK);
        // Sharing goes through a chooser, so the ACTION_SEND intent sits inside the chooser's
        // EXTRA_INTENT.
        Intent share = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The tracking link ends with svrID, idS and the length of idS joined as text; for
        // example, 7, "42" and 2 give 7422.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://ride-service.example/track?id="
                + DataService.svrID + DataService.idS + DataService.idS.length()));

        openPanel();
        click(R.id.paydueB);
        assertEquals(Intent.ACTION_VIEW, last().getAction());
        // The browser link carries the amount as a double, the user id and t=2.
        assertEquals("http://" + server.address() + "/mc/pay/start.php?p=100000.0&id=" + DataService.idS + "&t=2", last().getDataString());
    }

    @Test
    public void payThroughThePaymentPageThenFromTheBalance() throws Exception {
        ride();
        // The fare is under 50000, so a 50000 charge covers it and leaves a positive balance.
        long price = Math.round(DataService.finalPrice);
        assertTrue(price < 50000);
        openPanel();
        assertTrue(text(R.id.balancaL).startsWith("موجودی : 0 "));
        type(R.id.priceE, "500");
        // An amount of 500 is rejected with an invalid-amount dialog, and no page opens.
        click(R.id.paydueB);
        assertEquals("مبلغ نادرست", title());
        answer(OK);

        type(R.id.priceE, "50000");
        click(R.id.paydueB);
        assertTrue(top() instanceof PayActivity);
        // Before setNextPaymentPaid(true), the page reports a failed bank transaction and the app
        // stays on ServiceActivity.
        payPage();
        assertEquals("تراکنش بانکی ناموفق بود.", message());
        answer(OK);
        assertTrue(top() instanceof ServiceActivity);

        server.setNextPaymentPaid(true);
        openPanel();
        type(R.id.priceE, "50000");
        click(R.id.paydueB);
        payPage();
        assertEquals("پرداخت با موفقيت انجام و به حساب شما شارژ شد", message());
        answer(OK);

        openPanel();
        assertTrue(text(R.id.balancaL).startsWith("موجودی : 50000 "));
        // The amount field is prefilled with the fare rounded to a whole number.
        assertEquals(String.valueOf(price), text(R.id.priceE));
        type(R.id.priceE, "60000");
        click(R.id.paydueB);
        // 60000 exceeds the 50000 balance, so the insufficient-balance dialog shows.
        waitUntil(() -> dialog() != null && title().equals("موجود ناکافی"));
        answer(OK);
        type(R.id.priceE, String.valueOf(price));
        click(R.id.paydueB);
        waitUntil(() -> dialog() != null && title().equals("پرداخت موفق"));
        answer(OK);

        openPanel();
        // Paying the fare from the balance leaves 50000 minus the fare and records the fare as
        // paid; for example, a 30000 fare leaves 20000.
        assertTrue(text(R.id.balancaL).startsWith("موجودی : " + (50000 - price) + " "));
        assertTrue(text(R.id.balancaL).contains("پرداختی : " + price + " "));
    }

    @Test
    public void cancelTheServiceOrFindItEnded() throws Exception {
        ride();
        int svr = DataService.svrID;
        click(R.id.cancelB);
        answer(OK);
        waitUntil(() -> top() instanceof Choose);
        // Cancelling shows the cancelled toast and sets the service to status 4 on the server.
        assertTrue(ShadowToast.showedToast("سرويس کنسل شد"));
        assertEquals(4, server.service(svr).getInt("Status"));
        quiet();

        // A second booking in the same test, this time without logging in again.
        book();
        click(R.id.cancelB);
        AlertDialog confirm = dialog();
        // The driver cancels between the dialog and the confirmation, so confirming finds the
        // service already ended and shows that toast instead.
        server.driverCancels(DataService.svrID);
        confirm.getButton(OK).performClick();
        waitUntil(() -> top() instanceof Choose);
        assertTrue(ShadowToast.showedToast("سرويس اتمام يافته است"));
    }
}
