package com.melrevio.taxi133shaherkord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DispatchServer;

/**
 * Runs the app as Android would: each activity a screen starts is created on top of it, and one that
 * finishes hands its result to the screen below, which resumes. The app's server is the dispatch
 * stand-in, reached through the setting ip1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Filled once per process, on the first resetApp and before any test has changed a field. It
     * therefore holds the values DataService starts with.
     */
    private static final Map<Field, Object> initial = new HashMap<>();
    protected final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Every intent the app started, ours or not (call, share, browser). */
    protected final List<Intent> started = new ArrayList<>();
    protected DispatchServer server;

    @Before
    public void resetApp() throws Exception {
        // The app keeps its state in static fields, which live as long as the process; each test is a new start.
        for (Field f : DataService.class.getDeclaredFields()) {
            // Final fields cannot be set, and instance fields are not app state.
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
                continue;
            f.setAccessible(true);
            if (!initial.containsKey(f))
                initial.put(f, copy(f.get(null)));
            // A fresh copy on every restore keeps a test that writes into an array or list from
            // changing the saved value.
            f.set(null, copy(initial.get(f)));
        }
        server = DispatchServer.start();
        server.reset();
        // commit rather than apply, so ip1 is stored before launch, where CheckSettings reads it.
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("ip1", server.address()).putBoolean("isfirsttime", false).commit();
    }

    /** A service screen polls the server until it hears the service ended: end them all, so that no test's work runs on in the next. */
    @After
    public void endBackgroundWork() {
        server.reset();
        quiet();
    }

    /** Waits until none of the app's background tasks runs, then runs what they handed to the main thread. */
    protected void quiet() {
        // Assumes AsyncTask's pool is a ThreadPoolExecutor; the cast fails otherwise.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The queue must be empty too: a task that is queued but not yet running has an active
        // count of 0.
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        settle();
    }

    /**
     * A shallow copy: list and array elements, such as the Locations in ourpointLocs, are shared.
     * Any other value is returned as is.
     */
    private static Object copy(Object o) {
        if (o instanceof List)
            return new ArrayList<>((List<?>) o);
        if (o instanceof Object[])
            return ((Object[]) o).clone();
        if (o instanceof double[])
            return ((double[]) o).clone();
        if (o instanceof int[])
            return ((int[]) o).clone();
        return o;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher and lets it run until a screen waits for the user. */
    protected Activity launch() {
        return open(new Intent(context(), CabStart.class), -1);
    }

    /** Signs up through the login screen with the texted code; ends on the origin map (Choose type 1). */
    protected Activity logIn(String mobile) {
        launch();
        waitUntil(() -> top().findViewById(R.id.signupL).getVisibility() == View.VISIBLE);
        type(R.id.phone, "0" + mobile);
        type(R.id.pass, "secret1");
        type(R.id.name, "Sara");
        click(R.id.signupB);
        waitUntil(() -> top().findViewById(R.id.verifyL).getVisibility() == View.VISIBLE);
        type(R.id.verify, server.lastSms(mobile));
        click(R.id.signupB);
        return waitUntil(() -> top() instanceof Choose);
    }

    /** Opens one screen directly, as another app or the system would. */
    protected Activity open(Intent intent, int requestCode) {
        push(intent, requestCode);
        return settle();
    }

    private void push(Intent intent, int requestCode) {
        // The covered screen pauses and stops, as on a device.
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        stack.add(c);
        // Kept at the same index as stack; the two lists are pushed and popped together.
        requestCodes.add(requestCode);
        c.setup();
    }

    protected Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main thread until nothing more is to be done now: opens started screens, closes finished ones. */
    protected Activity settle() {
        // Each round idles the main looper, then handles at most one started activity or one
        // finished screen. It returns once the top screen neither starts nor finishes anything.
        while (true) {
            idle();
            if (stack.isEmpty())
                return null;
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                started.add(next.intent);
                // Only this app's screens are pushed; calls, shares and browser intents are only
                // recorded in started.
                if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(context().getPackageName()))
                    push(next.intent, next.requestCode);
                continue;
            }
            if (!top().isFinishing())
                return top();
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            int code = requestCodes.remove(requestCodes.size() - 1);
            done.pause().stop().destroy();
            if (stack.isEmpty())
                return null;
            // As on Android, a request code below 0 gets no onActivityResult. The result is
            // delivered before the revealed screen resumes.
            if (code >= 0)
                shadowOf(top()).callOnActivityResult(code, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's background work (its posts to the server) until the condition holds. */
    protected Activity waitUntil(BooleanSupplier condition) {
        // Gives up after 20 s of real time and polls every 20 ms. Each round settles first, so
        // replies from background posts reach the screen.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.getAsBoolean())
                return stack.isEmpty() ? null : top();
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; screen: " + (stack.isEmpty() ? "none" : top().getClass().getSimpleName() + " " + texts(top())));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's own timers run for the given time. */
    protected Activity passTime(long ms) {
        // Advances the paused looper's clock, which fires every timer due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return settle();
    }

    protected Activity click(int id) {
        View v = top().findViewById(id);
        if (v == null)
            throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
        v.performClick();
        return settle();
    }

    protected void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed; only a showing one counts.
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses a button of the showing dialog (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    protected Activity answer(int button) {
        // Fails with a NullPointerException when no dialog is showing.
        dialog().getButton(button).performClick();
        return settle();
    }

    /** The visible texts of a screen, in layout order. */
    protected static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
