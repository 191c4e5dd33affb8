/*
 * Robolectric tests for the login screen's sign-up, code verification, log-in and forgot-password
 * modes, run against the test server behind server.address(). Each test checks which layout
 * sections are visible, which dialog titles appear, which SMS codes the server records and what is
 * stored in DataService.settings. The same phone, pass and name fields and the single submit
 * button signupB serve every mode, so each step depends on the mode the previous step left the
 * screen in. Accounts are created directly on the server with DataService.postOne, and restart()
 * mimics a cold start.
 */
package com.melrevio.taxi133shaherkord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    /**
     * The mobile number is ten digits with no leading zero. Tests also type it as "0" + M and
     * still expect settings to hold M.
     */
    static final String M = "9121234567";
    /**
     * These are dialog titles the app shows on server refusals. alert()'s return value is compared
     * to them exactly, so any change to the app's wording must be copied here.
     */
    static final String TOO_MANY = "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0632\u064a\u0627\u062f",
            NOT_VERIFIED = "\u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc",
            BAD_CODE = "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631",
            NO_MOBILE = "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a",
            REFUSED = "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632",
            BAD_PASS = "\u067e\u0633\u0648\u0631\u062f \u0646\u0627\u062f\u0631\u0633\u062a";

    /** A user who signed up earlier (verified or not), made on the server. */
    private void account(boolean verified) {
        DataService.postOne(DataService.getUrl(server.address(), "reg"), "m=" + M + "&p=secret1&name=Sara", 0);
        if (verified)
            DataService.postOne(DataService.getUrl(server.address(), "verify"), "m=" + M + "&name=" + server.lastSms(M), 0);
    }

    /** The app's process ends and starts again from the launcher. */
    private Activity restart() {
        // Only the top activity is running, so only it is paused and stopped before every activity
        // is destroyed from the top down.
        stack.get(stack.size() - 1).pause().stop();
        while (!stack.isEmpty())
            stack.remove(stack.size() - 1).destroy();
        // Clearing loggedIn drops in-memory login state, so the relaunch has to rely on what was
        // saved in settings.
        DataService.loggedIn = false;
        return launch();
    }

    private boolean shown(int id) {
        return top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Activity form(String mobile, String pass, String name) {
        // In log-in mode the name field is hidden and callers pass an empty name.
        waitUntil(() -> shown(R.id.signupL));
        type(R.id.phone, mobile);
        type(R.id.pass, pass);
        type(R.id.name, name);
        return click(R.id.signupB);
    }

    private String message;

    /** Waits for the app's message and presses its button; returns its title, keeps its text in message. */
    private String alert() {
        // Progress dialogs are skipped, so the wait ends only on the real message shown after the
        // request finishes.
        waitUntil(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
        String title = shadowOf(dialog()).getTitle().toString();
        message = shadowOf(dialog()).getMessage().toString();
        answer(AlertDialog.BUTTON_POSITIVE);
        return title;
    }

    private void logInPage() {
        waitUntil(() -> shown(R.id.signupL));
        click(R.id.loginLink);
        // Log-in mode is recognised by the name field being hidden while the forgot link shows.
        assertTrue(!shown(R.id.nameL) && shown(R.id.forgotLink));
    }

    @Test
    public void signUpWithTextedCodeAndResend() {
        launch();
        form("0" + M, "secret1", "Sara");
        waitUntil(() -> shown(R.id.verifyL));
        assertTrue(!shown(R.id.nameL) && !shown(R.id.passL));
        // The first code is kept so the wait below can tell when a resent code replaces it.
        String first = server.lastSms(M);
        // In verify mode this link asks for the code to be sent again; the positive button
        // confirms the request.
        click(R.id.loginLink);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !first.equals(server.lastSms(M)));
        type(R.id.verify, server.lastSms(M));
        click(R.id.signupB);
        waitUntil(() -> top() instanceof Choose);
        assertEquals(M, DataService.settings.getString("m", ""));
        assertEquals("secret1", DataService.settings.getString("p", ""));
    }

    @Test
    public void signUpRefusalsAndCodeChecks() {
        launch();
        form("0912", "secret1", "Sara");
        assertTrue(shown(R.id.mobErr));
        form(M, "abc", "Sara");
        assertTrue(shown(R.id.passEr));
        form(M, "secret\u06cc", "Sara");
        assertEquals(BAD_PASS, alert());
        form(M, "secret1", "S");
        assertTrue(shown(R.id.nameEr));
        assertNull(server.lastSms(M));

        form(M, "secret1", "Sara");
        waitUntil(() -> shown(R.id.verifyL));
        // Restarting during verification must bring the verify section back.
        restart();
        waitUntil(() -> shown(R.id.verifyL));
        // Two digits fail the local length check. The seven-digit code reaches the server and is
        // refused, and the screen stays in verify mode.
        type(R.id.verify, "12");
        click(R.id.signupB);
        assertTrue(shown(R.id.verifyEr));
        type(R.id.verify, "1234567");
        click(R.id.signupB);
        assertEquals(BAD_CODE, alert());
        assertTrue(shown(R.id.verifyL));
        // From verify mode the forgot link returns to the full sign-up form.
        click(R.id.forgotLink);
        assertTrue(shown(R.id.nameL));

        // After the reset the number belongs to a verified account with secret1, so signing up
        // again with another password is reported as a log-in failure.
        server.reset();
        account(true);
        form(M, "other12", "Sara");
        assertEquals(context().getString(R.string.loginfailTitle), alert());
        assertEquals(context().getString(R.string.loginregfail), message);
    }

    @Test
    public void logInTypedThenWithSavedAtNextStart() {
        account(true);
        launch();
        logInPage();
        // The name is empty because log-in mode does not ask for it; settings still store the
        // number without its zero.
        form("0" + M, "secret1", "");
        waitUntil(() -> top() instanceof Choose);
        assertEquals(M, DataService.settings.getString("m", ""));
        // After a cold start the saved number and password take the app straight to Choose.
        restart();
        waitUntil(() -> top() instanceof Choose);
    }

    @Test
    public void logInRefusals() {
        account(false);
        launch();
        logInPage();
        form(M, "secret1", "");
        // An unverified account is refused and the screen switches to the verify section.
        assertEquals(NOT_VERIFIED, alert());
        assertTrue(shown(R.id.verifyL));

        server.reset();
        account(true);
        // The forgot link leaves verify mode for the sign-up form, and logInPage then switches to
        // log-in mode.
        click(R.id.forgotLink);
        logInPage();
        // Each password is seven characters, so it passes the length check and reaches the server.
        // Four failures give the generic message; the fifth is refused with TOO_MANY.
        for (int i = 1; i < 5; i++) {
            form(M, "wrong" + i + "x", "");
            assertEquals(context().getString(R.string.loginfailTitle), alert());
            assertEquals(context().getString(R.string.loginfail), message);
        }
        form(M, "wrong5x", "");
        assertEquals(TOO_MANY, alert());
        // Once refused, even the right password is rejected and the app stays on the login screen.
        form(M, "secret1", "");
        assertEquals(TOO_MANY, alert());
        assertTrue(top() instanceof LoginActivity);
    }

    @Test
    public void forgotPasswordTextsNewOneToLogInWith() {
        account(true);
        launch();
        logInPage();
        click(R.id.forgotLink);
        // Forgot mode hides both the password and the name fields.
        assertTrue(!shown(R.id.passL) && !shown(R.id.nameL));
        // The code left by account(true) is kept so the wait can detect the new text.
        String code = server.lastSms(M);
        type(R.id.phone, "0" + M);
        click(R.id.signupB);
        waitUntil(() -> !code.equals(server.lastSms(M)) && shown(R.id.passL));
        assertTrue(!shown(R.id.nameL) && shown(R.id.forgotLink));
        // The server texts a new password, which is typed as-is to log in.
        type(R.id.pass, server.lastSms(M));
        click(R.id.signupB);
        waitUntil(() -> top() instanceof Choose);
    }

    @Test
    public void forgotRefusals() {
        account(true);
        launch();
        logInPage();
        click(R.id.forgotLink);
        // A three-digit number gives a field error. An unknown number reaches the server and gets
        // NO_MOBILE.
        type(R.id.phone, "912");
        click(R.id.signupB);
        assertTrue(shown(R.id.mobErr));
        type(R.id.phone, "9130000000");
        click(R.id.signupB);
        assertEquals(NO_MOBILE, alert());
        // The first three requests each text a new password and switch to the password field.
        // Passes after the first reopen forgot mode. The fourth sends no text, so it is not waited
        // on and is refused with REFUSED.
        for (int i = 0; i < 4; i++) {
            String before = server.lastSms(M);
            if (i > 0)
                click(R.id.forgotLink);
            type(R.id.phone, M);
            click(R.id.signupB);
            if (i < 3)
                waitUntil(() -> !before.equals(server.lastSms(M)) && shown(R.id.passL));
        }
        assertEquals(REFUSED, alert());
    }
}
