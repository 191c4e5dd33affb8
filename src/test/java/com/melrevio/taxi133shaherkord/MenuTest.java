/*
 * Robolectric tests for the side-menu entries of the logged-in main screen: balance and charging,
 * ride history with its detail and route screens, support requests, about, score, share and exit,
 * plus the trip-link sharing screen. Rides are created by posting to the server's endpoints
 * through DataService.post rather than through the UI. The server's helpers (advance,
 * driverCancels, setNextPaymentPaid, service) set each ride's state before the history screen
 * reads it. row() and markers() flatten a list row and a map's symbols into plain strings for
 * comparison. Payments run by fetching the pay start URL, then either handing its HTML to
 * PayActivity's script interface or resuming the balance screen as if returning from a browser.
 */
package com.melrevio.taxi133shaherkord;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {
    /**
     * ride() sends these as the pickup and drop-off addresses, and the history row and route
     * screen are expected to show them back.
     */
    static final String FROM = "Azadi Square", TO = "Bazaar";

    @Test
    public void balanceShowsPaymentsAndChargesThroughPayPage() throws Exception {
        logIn("9121234567");
        menu(R.id.menu1T);
        waitUntil(() -> text(R.id.balanceT).length() > 0);
        // A new account has a zero balance and no payments, so a no-payments dialog opens over the
        // balance screen.
        assertEquals("موجودی شما : 0", text(R.id.balanceT));
        assertEquals("بدون پرداختی", shadowOf(dialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        click(R.id.payb);
        // The amount field starts at 50000. A typed 900 is below the minimum, so a dialog naming
        // 1000 appears and the screen stays on BalanceActivity.
        assertEquals("50000", text(R.id.priceE));
        type(R.id.priceE, "900");
        click(R.id.bottonB2);
        assertTrue(message().contains("1000"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(top() instanceof BalanceActivity);
        type(R.id.priceE, "5000");
        click(R.id.bottonB2);
        // This is set before payPage() fetches the start page, so the server records this payment
        // as paid.
        server.setNextPaymentPaid(true);
        // With isrial off the amount is multiplied by ten: 5000 is typed, the URL carries
        // p=50000.0 and the balance becomes 5000. Compare the rial test, where 20000 is sent as
        // p=20000.0.
        assertTrue(payPage().endsWith("/mc/pay/start.php?p=50000.0&id=" + DataService.idS + "&t=2"));
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> top() instanceof BalanceActivity && top().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        assertEquals("موجودی شما : 5000", text(R.id.balanceT));
        assertEquals(View.VISIBLE, top().findViewById(R.id.payb).getVisibility());
        String row = row(0);
        // The paid row ends with a nine-digit reference followed by the separator.
        assertTrue(row, row.startsWith("5000 " + DataService.moneyStr + " | وضعيت : پرداخت شده | ") && row.matches(".*\\| \\d{9} \\| $"));
    }

    @Test
    public void rialChargeOpensBrowserWithRialMinimum() throws Exception {
        // With isrial on and internal payment off, charging opens an external browser and the
        // minimum becomes 10000.
        server.settings.put("isrial", true).put("payinternal", false);
        logIn("9121234567");
        menu(R.id.menu1T);
        waitUntil(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
        answer(AlertDialog.BUTTON_POSITIVE);
        click(R.id.payb);
        type(R.id.priceE, "9000");
        click(R.id.bottonB2);
        assertTrue(message().contains("10000"));
        answer(AlertDialog.BUTTON_POSITIVE);
        type(R.id.priceE, "20000");
        click(R.id.bottonB2);
        Intent browser = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        assertTrue(url, url.endsWith("/mc/pay/start.php?p=20000.0&id=" + DataService.idS + "&t=2"));
        // No browser runs here, so the test fetches the URL itself. With no paid flag set, the
        // payment ends failed and the balance stays 0.
        fetch(url);
        // Pausing and resuming the same activity stands for the user returning from the browser,
        // which makes the list reload.
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        waitUntil(() -> top().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        assertEquals("موجودی شما : 0", text(R.id.balanceT));
        assertTrue(row(0), row(0).startsWith("20000 " + DataService.moneyStr + " | وضعيت : ناموفق | ") && row(0).endsWith(" | ناموفق | "));
    }

    @Test
    public void historyShowsServiceRouteAndSendsSupport() throws Exception {
        logIn("9121234567");
        // The ended ride is created first and the cancelled one second. Rows come newest first, so
        // row 0 is the cancellation.
        JSONObject done = ride(true);
        ride(false);
        int id = done.getInt("ID");
        menu(R.id.menu2T);
        waitUntil(() -> top().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        ListView list = top().findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertTrue(row(0).contains("کنسل توسط مسافر"));
        // The finished row shows price, driver, addresses, date and distance; it has no visible
        // status or reference text between them.
        assertEquals("60000 | راننده : " + done.getString("Name") + " |         از : " + FROM + "\n        به : " + TO + " | "
                + done.getString("Date") + "  " + done.getString("Time") + " | " + done.getString("KM") + " کيلومتر در "
                + done.getString("MinReal") + " دقيقه | ", row(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The map loads asynchronously, so the wait is for symbolManager before any markers are
        // read.
        waitUntil(() -> top() instanceof ServiceShowActivity && ((ServiceShowActivity) top()).symbolManager != null);
        assertTrue(text(R.id.titleT).endsWith("  کد " + id));
        assertEquals("راننده : " + done.getString("Name") + " کد " + done.getString("Code"), text(R.id.nameT));
        assertEquals(done.getString("MinReal") + " دقيقه", text(R.id.kmT));
        assertEquals("60000", text(R.id.priceT));
        // The two markers sit at the pickup and drop-off coordinates that ride() posted.
        assertEquals("[pos_from 32.3262,50.8641, pos_to 32.34,50.85]", markers(((ServiceShowActivity) top()).symbolManager));
        click(R.id.RB);
        waitUntil(() -> top() instanceof ServiceRActivity && ((ServiceRActivity) top()).symbolManager != null);
        assertEquals("MX-" + id, text(R.id.CodeT));
        assertEquals("60000", text(R.id.priceT));
        assertTrue(text(R.id.addressT).contains(FROM) && text(R.id.addressT).contains(TO));
        assertEquals("[pos_from 32.3262,50.8641, pos_to 32.34,50.85]", markers(((ServiceRActivity) top()).symbolManager));
        // Back returns to ServiceShowActivity, whose endB opens the support screen for this ride.
        back();
        click(R.id.endB);
        assertTrue(top() instanceof supportsvrActivity);
        click(R.id.supt3);
        type(R.id.desE, "Left my bag in the car");
        click(R.id.endB);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> top() instanceof ServiceShowActivity);
        // The request carries the chosen item 3 and the ride's id, and exactly one request is
        // sent.
        assertEquals("{\"user\":" + DataService.idS + ",\"item\":3,\"svr\":" + id + ",\"des\":\"Left my bag in the car\"}",
                server.supportRequests.get(0).toString());
        assertEquals(1, server.supportRequests.size());
    }

    @Test
    public void historyEmptyThenEachStatusText() throws Exception {
        logIn("9121234567");
        menu(R.id.menu2T);
        // With no rides, a no-services dialog opens and the empty-state text stays visible.
        waitUntil(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
        assertEquals("بدون سرويس", shadowOf(dialog()).getTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, top().findViewById(R.id.msgT).getVisibility());
        back();
        // One ride is cancelled by the driver, then a second is left running. The running one is
        // newer, so it is row 0.
        server.driverCancels(ride(null).getInt("ID"));
        JSONObject running = ride(null);
        menu(R.id.menu2T);
        waitUntil(() -> top() instanceof ServiceReportActivity && top().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        assertTrue(row(0), row(0).contains("تکميل نشده") && row(0).contains(running.getString("Name")));
        assertTrue(row(1), row(1).contains("کنسل توسط راننده"));

        // a service sent without addresses, status or date, and a full one drawn on its recycled row
        ((ServiceReportActivity) top()).showList(new JSONArray().put(new JSONObject().put("ID", 7)).put(running));
        ListView list = top().findViewById(R.id.list);
        View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.addressT).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.kmT).getVisibility());
        // Opening the sparse entry shows price 0, hides the distance, and yields the route code
        // MX-7 from its ID alone.
        list.performItemClick(null, 0, 0);
        waitUntil(() -> top() instanceof ServiceShowActivity && ((ServiceShowActivity) top()).symbolManager != null);
        assertEquals("0", text(R.id.priceT));
        assertEquals(View.GONE, top().findViewById(R.id.kmT).getVisibility());
        click(R.id.RB);
        assertEquals("MX-7", text(R.id.CodeT));
        assertEquals("0", text(R.id.priceT));
        // Opened with no ride extras, the detail screen draws no markers.
        open(new Intent(context(), ServiceShowActivity.class), -1);
        waitUntil(() -> ((ServiceShowActivity) top()).symbolManager != null);
        assertEquals("[]", markers(((ServiceShowActivity) top()).symbolManager));
    }

    @Test
    public void supportAboutScoreShareAndExitFromMenu() throws Exception {
        logIn("9121234567");
        menu(R.id.menu6T);
        // Sending with no support item chosen shows a dialog and posts nothing.
        click(R.id.endB);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(top() instanceof supportsvrActivity && server.supportRequests.isEmpty());
        click(R.id.supt6);
        type(R.id.desE, "Please call me");
        click(R.id.endB);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> top() instanceof Choose);
        // A request from the menu is not tied to a ride, so svr is 0.
        assertEquals("{\"user\":" + DataService.idS + ",\"item\":6,\"svr\":0,\"des\":\"Please call me\"}", server.supportRequests.get(0).toString());
        menu(R.id.menu7T);
        assertTrue(top() instanceof About);
        click(R.id.signupB);
        assertEquals(DataService.LowLink, started.get(started.size() - 1).getDataString());
        click(R.id.backB);
        menu(R.id.menu5T);
        assertTrue(top() instanceof Score);
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        click(R.id.backB);
        menu(R.id.menu9T);
        Intent share = started.get(started.size() - 1);
        // The share may be wrapped in a chooser; it is unwrapped before the inner send intent is
        // checked.
        if (Intent.ACTION_CHOOSER.equals(share.getAction()))
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
        assertTrue(top() instanceof Choose);
        click(R.id.menuB);
        click(R.id.menu8T);
        // The exit entry finishes every activity, leaving the stack empty.
        assertTrue(stack.isEmpty());
    }

    @Test
    public void trackingLinkScreenSharesLink() {
        DataService.idS = "101";
        DataService.svrID = 5001;
        open(new Intent(context(), SendSvrActivity.class), -1);
        type(R.id.desE, "0912");
        // A four-digit number is refused, and no intent starts.
        click(R.id.endB);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(started.isEmpty());
        type(R.id.desE, "09121112233");
        click(R.id.endB);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The expected id is svrID 5001 and idS 101 written back to back, followed by a 3.
        String link = DataService.senSvrLink + "?id=50011013";
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // The other button sends a plain ACTION_SEND without a chooser, which becomes the second
        // started intent.
        click(R.id.endOtherB);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SEND, started.get(1).getAction());
        assertTrue(started.get(1).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }

    private Activity menu(int entry) {
        click(R.id.menuB);
        // Checking the slider first ensures the entry is clicked only while the menu is open.
        assertEquals(View.VISIBLE, top().findViewById(R.id.sliderLy).getVisibility());
        return click(entry);
    }

    private void back() {
        // A down and an up event make one full back press; settle() then lets posted work run.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private static String message() {
        // This assumes a dialog is showing.
        return shadowOf(dialog()).getMessage().toString();
    }

    /** The texts of a row of the screen's list, as the user sees it. */
    private String row(int i) {
        ListView list = top().findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row. Visible texts are joined in the
        // array's order, not the layout's, and each is followed by " | ", so hidden fields simply
        // drop out.
        View v = list.getAdapter().getView(i, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.priceT, R.id.nameT, R.id.statusT, R.id.addressT, R.id.dateT, R.id.refT, R.id.kmT}) {
            TextView t = v.findViewById(id);
            if (t != null && t.getVisibility() == View.VISIBLE)
                sb.append(t.getText()).append(" | ");
        }
        return sb.toString();
    }

    private static String markers(SymbolManager m) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < m.getAnnotations().size(); i++) {
            // Annotations are held in a sparse array, so they are read by index with valueAt.
            Symbol s = m.getAnnotations().valueAt(i);
            sb.append(i > 0 ? ", " : "").append(s.getIconImage()).append(' ').append(s.getLatLng().getLatitude()).append(',').append(s.getLatLng().getLongitude());
        }
        return sb.append(']').toString();
    }

    /** Plays PayActivity's web view: loads its page and hands the HTML to its script interface. Returns the URL. */
    private String payPage() throws Exception {
        WebView web = top().findViewById(R.id.webView1);
        // The page is fetched and its HTML is passed to the HtmlViewer interface, as the loaded
        // page's script would do. settle() then lets the app act on the result.
        String url = shadowOf(web).getLastLoadedUrl();
        ((PayActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HtmlViewer")).showHTML(fetch(url));
        settle();
        return url;
    }

    private static String fetch(String url) throws Exception {
        // The whole response body is read and decoded as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), UTF_8);
    }

    /** Books a ride through the server's pages; ends it (true), cancels it (false) or leaves it running (null). Returns its report row. */
    private JSONObject ride(Boolean end) throws Exception {
        // This creates a 60000 ride with no second destination, where the to2 coordinates are
        // zero. The reply holds its id and the available drivers.
        JSONObject r = new JSONObject(DataService.post("svr2", "id=" + DataService.idS + "&t=1&price=60000&fromlat=32.3262&fromlng=50.8641&fromAddress="
                + FROM + "&tolat=32.34&tolng=50.85&toAddress=" + TO + "&to2lat=0&to2lng=0", 0));
        int id = r.getInt("id");
        // The first offered driver is chosen, which puts the ride in progress.
        DataService.post("svrchoose", "id=" + DataService.idS + "&svrid=" + id + "&driver=" + r.getJSONArray("drivers").getJSONObject(0).getInt("ID"), 0);
        // true advances the ride by 20 to finish it, false cancels it as the passenger, and null
        // leaves it running.
        if (end != null && end)
            server.advance(id, 20);
        else if (end != null)
            DataService.post("cancel", "id=" + DataService.idS + "&svr=" + id, 0);
        // This returns the server's own record, whose ID, Name, Date, Time, KM, MinReal and Code
        // fields the tests compare with the screens.
        return server.service(id);
    }
}
