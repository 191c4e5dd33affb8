/*
 * Robolectric tests of app start-up: settings taken from the test server, the launcher shortcut,
 * the location permission and the first GPS fix, and the four-step introduction shown on a first
 * run. launch() opens CabStart, which puts LoginActivity or FirstTimeActivity on top. The tests
 * then check the resulting screens, the broadcasts sent and the settings saved in DataService.
 */
package com.melrevio.taxi133shaherkord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestBase {
    private int shortcuts() {
        int n = 0;
        // Counts the INSTALL_SHORTCUT broadcasts whose shortcut intent opens CabStart, so a
        // repeated launch can be shown not to add a second one.
        for (Intent i : shadowOf((Application) context()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())
                    && CabStart.class.getName().equals(((Intent) i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName()))
                n++;
        return n;
    }

    @Test
    public void startOpensSignUpAfterSettingsShortcutAndLocation() {
        Activity login = launch();
        assertTrue(stack.get(0).get() instanceof CabStart);
        assertTrue(login instanceof LoginActivity);
        waitUntil(() -> top().findViewById(R.id.signupL).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, top().findViewById(R.id.nameL).getVisibility());
        assertEquals(View.VISIBLE, top().findViewById(R.id.passL).getVisibility());
        assertEquals(View.GONE, top().findViewById(R.id.verifyL).getVisibility());
        assertEquals(context().getString(R.string.signin), text(R.id.T1));
        // IP1 holds the test server's address once start-up has read its settings.
        assertEquals(server.address(), DataService.IP1);
        assertTrue(DataService.settings.getBoolean("shAdded", false));
        assertEquals(1, shortcuts());

        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // No location listener is registered before the permission is granted; the app asks for
        // fine location instead.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Pausing and resuming the login screen's controller makes it check the permission again
        // and register for GPS updates.
        stack.get(1).pause().resume();
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.3262);
        fix.setLongitude(50.8641);
        // The simulated fix reaches myLat and myLng once the looper has run.
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals(32.3262, DataService.myLat, 1e-9);
        assertEquals(50.8641, DataService.myLng, 1e-9);

        // shAdded is already set, so launching again broadcasts no new shortcut.
        launch();
        assertEquals(1, shortcuts());
    }

    @Test
    public void firstRunIntroductionStepsCloseAndRemembered() {
        // Removing isfirsttime makes the app treat this as a first run; the key is read with a
        // default of true.
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("isfirsttime").commit();
        assertTrue(launch() instanceof FirstTimeActivity);
        // Index 0 is unused, so titles[step] lines up with steps 1 to 4.
        String[] titles = new String[5];
        for (int step = 1; step <= 4; step++) {
            titles[step] = text(R.id.titleT);
            // Back is disabled only on the first step, and each step's title differs from the one
            // before it.
            assertEquals(step > 1, top().findViewById(R.id.prvB).isEnabled());
            if (step > 1)
                assertNotEquals(titles[step - 1], titles[step]);
            if (step < 4)
                click(R.id.nextB);
        }
        assertTrue(text(R.id.txtT).contains(context().getString(R.string.supportphone)));
        click(R.id.prvB);
        assertEquals(titles[3], text(R.id.titleT));
        click(R.id.nextB);
        // Next on the last step closes the introduction, opens login and saves isfirsttime as
        // false.
        click(R.id.nextB);
        assertTrue(top() instanceof LoginActivity);
        assertFalse(DataService.settings.getBoolean("isfirsttime", true));

        DataService.settings.edit().remove("isfirsttime").commit();
        launch();
        assertTrue(top() instanceof FirstTimeActivity);
        // After back on step 1 the first title still shows; close on step 2 also ends the
        // introduction and opens login.
        click(R.id.prvB);
        assertEquals(titles[1], text(R.id.titleT));
        click(R.id.nextB);
        click(R.id.closeB);
        assertTrue(top() instanceof LoginActivity);
        // With isfirsttime saved, a further launch goes straight to login.
        launch();
        assertTrue(top() instanceof LoginActivity);
    }
}
