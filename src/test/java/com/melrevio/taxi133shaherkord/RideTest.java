/*
 * Robolectric tests that take a trip priced by FareTest.trip from the summary screen into a ride
 * request or a reservation. They drive the UI through the AppTestBase helpers and steer the test
 * server through autoAdvance, driversRefuse, answerDelay and its zone settings. Each outcome is
 * checked on both sides: the screens and dialogs the app shows, and the service records the server
 * holds. Those records are read either directly by ServerSvrID or through the report page for the
 * user idS.
 */
package com.melrevio.taxi133shaherkord;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.melrevio.taxi133shaherkord.FareTest.AZADI;
import static com.melrevio.taxi133shaherkord.FareTest.SAMAN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 9, request a ride (SearchCar), and job 10, reserve one (Reserve), from the trip summary. */
public class RideTest extends AppTestBase {

    /** Confirms the request on the summary and waits for the search screen. */
    Activity request() {
        click(R.id.okB);
        answer(BUTTON_POSITIVE);
        // Returns the SearchCar instance that waitUntil hands back, so a test can still read its
        // driver rows after ServiceActivity has covered it.
        return waitUntil(() -> top() instanceof SearchCar);
    }

    /** Waits for a message dialog (not the progress one) and presses the button. */
    Activity answerMessage(int button) {
        // A ProgressDialog can be up while the request is in flight; waiting past it keeps answer
        // from pressing a button on the wrong dialog.
        waitUntil(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
        return answer(button);
    }

    /** The user's services as the server's report page lists them, newest first. */
    JSONArray services() throws Exception {
        // Reads the whole reply as UTF-8, and try-with-resources closes the stream even when
        // parsing fails.
        try (InputStream in = new URL("http://" + server.address() + "/mc/cu/report.php?id=" + DataService.idS).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).optJSONArray("r");
        }
    }

    int status() {
        try {
            // Gives -1 whenever the lookup throws, so waitUntil(() -> status() == n) keeps polling
            // instead of failing on the first miss.
            return server.service(DataService.ServerSvrID).getInt("Status");
        } catch (Exception e) {
            return -1;
        }
    }

    String row(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int panel(Activity a, int id) {
        // Robolectric's shadow reports the drawable resource the background was created from,
        // which is how refused rows (paneltransred) are told apart from the accepted one (panel).
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void driversAreAskedInTurnUntilOneAccepts() throws Exception {
        // With autoAdvance off, the service is read below at status 1, as it stood at acceptance.
        server.autoAdvance = false;
        // Two refusals: drivers 1 and 2 decline and driver 3 accepts, so rows 1 to 3 are shown and
        // row 4 stays GONE.
        server.driversRefuse(2);
        FareTest.trip(this, 0, SAMAN, AZADI);
        Activity search = request();
        waitUntil(() -> top() instanceof ServiceActivity);
        assertEquals(View.VISIBLE, search.findViewById(R.id.driver3L).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.driver4L).getVisibility());
        assertEquals(R.drawable.paneltransred, panel(search, R.id.driver1L));
        assertEquals(R.drawable.paneltransred, panel(search, R.id.driver2L));
        assertEquals(R.drawable.panel, panel(search, R.id.driver3L));
        // Both refused rows carry the same status text, while the accepting row shows needOK.
        assertEquals(row(search, R.id.driver1StatusT), row(search, R.id.driver2StatusT));
        assertEquals(search.getString(R.string.needOK), row(search, R.id.driver3StatusT));
        JSONObject s = server.service(DataService.ServerSvrID);
        assertEquals(1, s.getInt("Status"));
        assertEquals(180000, s.getLong("FinalPrice"));
        // The driver row joins the server's Name and Code with a single space.
        assertEquals(s.getString("Name") + " " + s.getInt("Code"), row(search, R.id.driver3NameT));
        assertTrue(text(R.id.nameT).contains(s.getString("Name")));
    }

    @Test
    public void noDriverAnswersOrNoneIsNear() throws Exception {
        // All three drivers refuse; the positive answer to the message ends at CabStart with the
        // service at status 6.
        server.driversRefuse(3);
        FareTest.trip(this, 0, SAMAN, AZADI);
        request();
        answerMessage(BUTTON_POSITIVE);
        waitUntil(() -> status() == 6);
        assertTrue(top() instanceof CabStart);

        // Changing the zone's lat1 setting gives the second outcome, whose negative button dials
        // the support number from the settings.
        server.settings.getJSONObject("zone").put("lat1", 33.0);
        request();
        answerMessage(BUTTON_NEGATIVE);
        assertTrue(top() instanceof CabStart);
        assertEquals("tel:" + server.settings.getString("support"), started.get(started.size() - 1).getDataString());
        // Only the first attempt left a service record; the second request created none.
        assertEquals(1, services().length());
    }

    @Test
    public void userCancelsWhileADriverIsAsked() {
        // A 20-second answer delay keeps the first driver in the asked state while the back key
        // and buttons are tried.
        server.answerDelay = 20000;
        FareTest.trip(this, 0, SAMAN, AZADI);
        Activity search = request();
        waitUntil(() -> top().findViewById(R.id.driver1L).getVisibility() == View.VISIBLE);
        // Back is sent as a down event and then an up event, like a real key press; the negative
        // answer to its dialog keeps the same SearchCar instance.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        answer(BUTTON_NEGATIVE);
        assertSame(search, top());
        click(R.id.backB);
        answer(BUTTON_NEGATIVE);
        assertTrue(top() instanceof SearchCar);
        // Only a positive answer to the back button's dialog cancels: the app returns to CabStart
        // and the server moves the service to status 4.
        click(R.id.backB);
        answer(BUTTON_POSITIVE);
        assertTrue(top() instanceof CabStart);
        waitUntil(() -> status() == 4);
    }

    @Test
    public void reserveSendsTimeAndDayThenStartsANewTripWithOneOrigin() throws Exception {
        FareTest.trip(this, 0, SAMAN, AZADI);
        click(R.id.reserveB);
        // The asserted date is tomorrow's, so supt2 is the next-day choice; spinner indexes 8 and
        // 3 come out as 09:15 in the Des text.
        click(R.id.supt2);
        ((Spinner) top().findViewById(R.id.hourSpinner)).setSelection(8);
        ((Spinner) top().findViewById(R.id.minSpinner)).setSelection(3);
        type(R.id.desE, "Two bags");
        passTime(100);
        click(R.id.endB);
        answer(BUTTON_POSITIVE);
        answerMessage(BUTTON_POSITIVE);
        // After the booking a new trip is started with one origin, and that origin screen is a
        // Choose of type 2.
        FareTest.pick(this, 1, SAMAN, null);
        assertTrue(top() instanceof Choose && ((Choose) top()).type == 2);
        JSONObject s = services().getJSONObject(0);
        // Des must hold the date formatted yyyy/MM/dd followed by the time, and must end with the
        // typed note; Des is the failure message.
        assertTrue(s.getString("Des"), s.getString("Des").contains(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 09:15") && s.getString("Des").endsWith("Two bags"));
        assertEquals(180000, s.getLong("FinalPrice"));
    }

    @Test
    public void reserveRefusedByTheServerStaysOnTheForm() throws Exception {
        FareTest.trip(this, 0, SAMAN, AZADI);
        click(R.id.reserveB);
        // With lat1 at 33.0 the server refuses the booking: the form stays open and no service is
        // recorded.
        server.settings.getJSONObject("zone").put("lat1", 33.0);
        click(R.id.endB);
        answer(BUTTON_POSITIVE);
        answerMessage(BUTTON_POSITIVE);
        assertTrue(top() instanceof Reserve);
        assertEquals(0, services().length());

        // accepted while the screen is in the background: it still closes with the booking made
        server.settings.getJSONObject("zone").put("lat1", 32.25);
        click(R.id.endB);
        // The button is pressed directly so that the screen can be paused before the server's
        // reply is handled.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        Activity reserve = top();
        // Pauses the activity controller on top of the stack, so the acceptance lands while the
        // screen is in the background.
        stack.get(stack.size() - 1).pause();
        // Idles the looper until Reserve finishes, and fails once 20 seconds of wall time have
        // passed.
        for (long end = System.currentTimeMillis() + 20000; !reserve.isFinishing(); idle())
            assertTrue(System.currentTimeMillis() < end);
        assertEquals(Activity.RESULT_OK, shadowOf(reserve).getResultCode());
        // The full-server toast must not be the latest one, so the reply that arrived in the
        // background was treated as a success.
        assertNotEquals(reserve.getString(R.string.serverErrFull), ShadowToast.getTextOfLatestToast());
        assertEquals(1, services().length());
        // The screen is resumed before the next trip is started.
        stack.get(stack.size() - 1).resume();
        FareTest.pick(this, 1, SAMAN, null);
    }
}
