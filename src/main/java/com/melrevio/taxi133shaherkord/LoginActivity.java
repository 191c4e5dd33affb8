/*
 * Runs the passenger sign-in screen. On resume it checks an installed package's version, asks for
 * location permission and waits for a network connection. It then either logs in automatically
 * with the mobile number and password saved in DataService.settings, or shows one of the form
 * modes that pageState selects. Each form submit starts a background AsyncTask that posts to the
 * server through DataService.post, and the reply is handled on the UI thread. A successful login
 * copies the server's pricing, zone, car-type and running-service data into DataService statics,
 * then finishes through startApp. The "status" preference carries a pending forgot or verify step
 * across launches, and isInside decides whether feedback appears as an alert or as a toast.
 */
package com.melrevio.taxi133shaherkord;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity holding the form state. Its inner tasks read and write the activity's fields and
 * DataService statics directly, so they must only be created from this activity.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Created together with the activity, so it is bound to the main looper. Animation timer
     * ticks, which run on a Timer thread, go through it to change views.
     */
    final Handler handler = new Handler();
    /**
     * Row and panel containers that ShowSignupDialog shows and hides. progressL is the loading
     * panel, and signupL with bkL make up the form.
     */
    LinearLayout bkL, progressL, signupL, nameL, passL, verifyL;
    public Timer timerAmin;
    public TimerTask timerAnimTask;
    public ImageView msgI;
    /**
     * AnimC cycles 0, 1, 2 to pick the loading frame. pageState is the form mode from the
     * ShowSignupDialog legend. It stays 0 until a positive page is shown, is sent as the request
     * type from signupClick, and is read by the click handlers and error callbacks to decide which
     * form to return to.
     */
    public int AnimC, pageState = 0;
    TextView T1, T2, loginLink, forgotLink;
    LinearLayout mobileL;
    /**
     * True between onResume and onPause. Task results that arrive while the screen is in the
     * background are shown as toasts instead of dialogs.
     */
    public boolean isInside;
    /**
     * Main submit button. Its label changes with the mode, and it is expected to trigger
     * signupClick.
     */
    Button signupB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // DataService.settings must already be set before this runs, because init, this method and
        // checkUser all read it without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs before any view work, so each new login screen starts with no leftover service
        // data. loginTask uses the same call to wipe a partly parsed running service.
        DataService.clearService();

        // init has to come after setContentView, because it looks up views in that layout.
        init();
        // FirstTimeActivity is started on top only while the "isfirsttime" key is missing. This
        // activity stays alive underneath, and its onResume runs again when the user comes back.
        if (!DataService.settings.contains("isfirsttime"))
            startActivity(new Intent(this, FirstTimeActivity.class));
    }

    /**
     * Final step of a successful login. It marks the session as logged in and clears closeApp,
     * which also ends a waiting PosTask loop. It then finishes this activity, after offering an
     * update when the server reports a newer version. Example: DataService.version 2.1 with
     * newVersion 2.3 shows the prompt, while 2.3 against 2.3 finishes at once.
     */
    protected void startApp(double newVersion) {
        SharedPreferences.Editor editor = DataService.settings.edit();
        // Resets the pending-step flag to 0 so the next launch's checkUser tries a direct login.
        editor.putInt("status", 0);
        editor.apply();
        DataService.loggedIn = true;
        DataService.closeApp = false;

        // newVersion defaults to DataService.version when the reply has no "version" key, so in
        // that case this comparison is false.
        if (DataService.version < newVersion) {
            DataService.showAlert(LoginActivity.this, "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f", "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f\u061f", getResources().getString(R.string.yes), getResources().getString(R.string.no), new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int result) {
                    // 1 is the first (yes) button. The download URL is opened in whatever app
                    // handles ACTION_VIEW, and the activity finishes for either answer.
                    if (result == 1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ride-service.example/download/Passenger.apk"));
                        startActivity(intent);
                    }
                    // Runs after the download intent too, so the login screen never stays open
                    // behind it.
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Request code passed to both location permission requests in checkPermission.
     */
    final private int REQUEST_CODE_ASK_PERMISSIONS = 1;

    /**
     * Chooses the startup path from stored state. Status 1 (waiting for a new password after
     * forgot) opens the login form, and status 2 (waiting for a verify code) opens the verify
     * form. Otherwise the stored mobile and password are copied into the fields: missing
     * credentials open signup, and saved ones start an automatic login.
     */
    protected void checkUser() {
        int status = DataService.settings.getInt("status", 0);
        if (status == 1) {
            ShowSignupDialog(2);
        } else if (status == 2) {
            ShowSignupDialog(4);
        } else {
            // Keys "m", "p" and "name" are written by loginTask after a successful reply, so they
            // are empty on a fresh install.
            String mobile = DataService.settings.getString("m", "");
            String pass = DataService.settings.getString("p", "");
            String name = DataService.settings.getString("name", "");

            ((EditText) findViewById(R.id.phone)).setText(mobile);
            ((EditText) findViewById(R.id.pass)).setText(pass);

            // Trimmed lengths are checked, so a password made only of spaces also counts as
            // missing and leads to the signup form.
            if (mobile.trim().length() == 0 || pass.trim().length() == 0) {
                ShowSignupDialog(1);
            } else {
                // Page 0 shows the spinner panel and does not change pageState. Setting pageState
                // to 2 right after makes later error callbacks and link clicks treat the screen as
                // the login form.
                ShowSignupDialog(0);
                this.pageState = 2;
                LoginActivity.loginTask loginTask = new loginTask(LoginActivity.this);
                loginTask.m = mobile;
                loginTask.p = pass;
                // Type 2 is sent to the "login" page. The stored name is sent along, so the
                // request matches a manual login.
                loginTask.typ = 2;
                loginTask.name = name;
                // On Honeycomb and later, executeOnExecutor with THREAD_POOL_EXECUTOR lets this
                // task run alongside other AsyncTasks instead of waiting in the serial queue, and
                // plain execute is used on older systems. Every task start in this class repeats
                // the same split.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    loginTask.execute();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before any dialog can be opened, so results arriving during this resume are shown as
        // alerts.
        isInside = true;

        String package_name = "com.google.android.gms";
        String varsion_of_package = "";
        // A missing package throws NameNotFoundException, which leaves the version empty so
        // startup goes straight to goStart.
        try {
            varsion_of_package = LoginActivity.this.getPackageManager().getPackageInfo(package_name, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            varsion_of_package = "";
        }

        if (varsion_of_package != "") {
            try {
                // Tests for a single-digit first version component: "9.8.77" has '.' at index 1
                // and shows the update prompt, while "12.4.83" does not. A version string shorter
                // than two characters throws, and the catch below continues with goStart.
                if (varsion_of_package.charAt(1) == '.') {
                    DataService.showAlert(LoginActivity.this, "\u0622\u067e\u062f\u064a\u062a \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc", "\u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0634\u0645\u0627 \u0642\u062f\u064a\u0645\u064a \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int result) {
                            // 1 is the first button, which opens the package download. goStart
                            // runs afterwards whatever the choice, so startup is only delayed,
                            // never blocked.
                            if (result == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ride-service.example/download/com.google.android.gms.apk"));
                                startActivity(intent);
                            }
                            goStart();
                        }
                    });
                } else {
                    goStart();
                }
            } catch (Exception e) {
                goStart();
            }
        } else {
            goStart();
        }
    }

    /**
     * Startup continues only through here. checkPermission returns true on every path, so
     * checkNetMsg runs even while a permission dialog from that call is still showing.
     */
    public void goStart() {
        if (checkPermission()) {
            checkNetMsg();
        }
    }

    /**
     * Handler for the secondary link, whose text ShowSignupDialog sets for each mode. From signup
     * or forgot it goes to login, from login it goes to signup, and from verify it offers to
     * resend the code. With pageState 0 it does nothing.
     */
    public void loginLinkClick(View v) {
        if (pageState == 1 || pageState == 3)
            ShowSignupDialog(2);
        else if (pageState == 2)
            ShowSignupDialog(1);
        else if (pageState == 4) {
            // A confirmation comes first. Only result 1 sends the request, and it uses the mobile
            // saved in settings rather than the field, because the verify form hides the mobile
            // row.
            DataService.showAlert(LoginActivity.this, "\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u060c \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f. \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int result) {
                    if (result == 1) {
                        String sMobile = DataService.settings.getString("m", "");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            new LoginActivity.sendVerifyTask(sMobile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            new LoginActivity.sendVerifyTask(sMobile).execute();
                    }
                }
            });

        }
    }

    /**
     * In verify mode this link is labelled from R.string.resignup and returns to the signup form.
     * In every other mode it opens the forgot form.
     */
    public void forgatClick(View v) {
        if (pageState == 4)
            ShowSignupDialog(1);
        else
            ShowSignupDialog(3);
    }

    /**
     * Validates the visible fields for the current mode and starts the matching request. In mode 3
     * it starts forgotTask. In mode 4 it starts a verify loginTask with the stored credentials.
     * Otherwise it starts a signup or login loginTask with the typed values. A failed check shows
     * the related error label and focuses its field.
     */
    public void signupClick(View v) {
        // Error labels left over from an earlier attempt are hidden before validating again.
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);

        EditText mobE = findViewById(R.id.phone);
        EditText passE = findViewById(R.id.pass);
        EditText nameE = findViewById(R.id.name);
        EditText verifyE = findViewById(R.id.verify);

        // All mobile checks below, and every request sent from this method, use the value returned
        // by DataService.roundMobile, not the raw field text.
        String smobile = DataService.roundMobile(mobE.getText().toString());

        if (pageState == 3) {
            // Needs at least 10 characters with '9' first. For example "9123456789" passes, while
            // "0912345678" fails unless roundMobile has already changed it.
            if (smobile.length() < 10 || (smobile.charAt(0) != '9')) {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                mobE.requestFocus();
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    new LoginActivity.forgotTask(smobile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new LoginActivity.forgotTask(smobile).execute();
            }
        } else {
            // Modes 1 and 2 (signup and login) share the password and mobile checks.
            if (pageState != 4) {
                String pass = passE.getText().toString();
                String name = nameE.getText().toString();

                // Any character above code point 127 rejects the password. This check runs before
                // the mobile check and returns early with an alert, so no field error label is
                // shown for it.
                boolean isEng = true;
                for (int i = 0; i < pass.length(); i++) {
                    if (pass.charAt(i) > 127) {
                        isEng = false;
                        break;
                    }
                }
                if (!isEng) {
                    DataService.showAlert(this, "\u067e\u0633\u0648\u0631\u062f \u0646\u0627\u062f\u0631\u0633\u062a", "\u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0641\u0642\u0637 \u0628\u0627 \u0627\u0639\u062f\u0627\u062f \u0648 \u062d\u0631\u0648\u0641 \u0627\u0646\u06af\u0644\u064a\u0633\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
                    return;
                }
                if (smobile.length() < 10 || (smobile.charAt(0) != '9')) {
                    findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                    mobE.requestFocus();
                } else {
                    // Passwords need at least 6 characters, so "abc12" is rejected and "abc123" is
                    // accepted.
                    if (pass.length() < 6) {
                        findViewById(R.id.passEr).setVisibility(View.VISIBLE);
                        passE.requestFocus();
                    } else {
                        // A name of at least 2 characters is required only for signup. Login sends
                        // whatever the hidden name field holds.
                        if (pageState == 1 && name.length() < 2) {
                            findViewById(R.id.nameEr).setVisibility(View.VISIBLE);
                            nameE.requestFocus();
                        } else {
                            // Passing a positive page keeps the form visible and only clears error
                            // labels. The request itself is covered by loginTask's progress
                            // dialog.
                            ShowSignupDialog(pageState);
                            LoginActivity.loginTask loginTask = new loginTask(LoginActivity.this);
                            loginTask.m = smobile;
                            loginTask.p = pass;
                            // Mode 1 maps to the "reg" page and mode 2 to the "login" page in
                            // loginTask.doInBackground.
                            loginTask.typ = pageState;
                            loginTask.name = name;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                loginTask.execute();
                            }
                        }
                    }
                }
            } else {
                // Verify mode: only the code field is shown, so the credentials come from
                // settings.
                String sVerify = verifyE.getText().toString();

                String regexStr = "^[0-9]*$";
                // The trimmed code must contain only digits and have 6 to 9 characters. For
                // example "123456" passes, "12345" is too short and "12a456" is rejected by the
                // pattern.
                if (!sVerify.trim().matches(regexStr) || sVerify.trim().length() < 6 || sVerify.trim().length() > 9) {
                    findViewById(R.id.verifyEr).setVisibility(View.VISIBLE);
                } else {
                    LoginActivity.loginTask loginTask = new loginTask(LoginActivity.this);
                    // The stored "m" and "p" are the ones written by an earlier signup reply. The
                    // typed code travels in the name parameter to the "verify" page.
                    loginTask.m = DataService.settings.getString("m", "");
                    loginTask.p = DataService.settings.getString("p", "");
                    loginTask.typ = 4;
                    loginTask.name = sVerify;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        loginTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Asks for fine location first and for coarse location only once fine is granted, so a full
     * grant can take two resumes. When both are held and DataService.locating is false, it starts
     * a MyLocation lookup. Both branches of each rationale test make the same request.
     */
    protected boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(LoginActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {

            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_CODE_ASK_PERMISSIONS);
                } else {
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_CODE_ASK_PERMISSIONS);
                }
            } else {
                // The locating flag stops a second lookup from starting on each resume while one
                // is already running.
                if (!DataService.locating)
                    new MyLocation().getLocation(LoginActivity.this);
                return true;
            }
        }

        return true;
    }

    /**
     * With a network it goes straight to checkUser. Without one it shows a toast and starts
     * PosTask, which calls checkUser once the network comes back.
     */
    protected void checkNetMsg() {
        if (!DataService.isNetworkOK(LoginActivity.this)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                new LoginActivity.PosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new LoginActivity.PosTask().execute();

            Toast.makeText(LoginActivity.this, "\u0628\u0647 \u0627\u064a\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u064a\u0633\u062a\u064a\u062f", Toast.LENGTH_LONG).show();
        } else
            checkUser();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, task results use toasts instead of dialogs.
        isInside = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the loading-frame timer so it stops posting frame changes to this activity's
        // views after it is destroyed.
        stopAnim();
    }

    /**
     * Looks up the views the form logic needs and applies the DataService typefaces. Titles use
     * Titr and body text, links, inputs and the button use Roya. It runs once from onCreate after
     * setContentView, and it relies on those typefaces being loaded already.
     */
    private void init() {
        progressL = findViewById(R.id.progL);
        nameL = findViewById(R.id.nameL);
        passL = findViewById(R.id.passL);
        verifyL = findViewById(R.id.verifyL);
        bkL = findViewById(R.id.bkL);
        signupL = findViewById(R.id.signupL);
        mobileL = findViewById(R.id.mobileL);

        msgI = findViewById(R.id.progressI);

        T1 = findViewById(R.id.T1);
        T2 = findViewById(R.id.T2);
        loginLink = findViewById(R.id.loginLink);
        forgotLink = findViewById(R.id.forgotLink);

        T1.setTypeface(DataService.Titr);
        T2.setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.T3)).setTypeface(DataService.Titr);
        loginLink.setTypeface(DataService.Roya);
        forgotLink.setTypeface(DataService.Roya);

        ((TextView) findViewById(R.id.T4)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.T5)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.T6)).setTypeface(DataService.Roya);

        ((EditText) findViewById(R.id.name)).setTypeface(DataService.Roya);
        ((TextView) findViewById(R.id.phone)).setTypeface(DataService.Roya);
        signupB = findViewById(R.id.signupB);
        signupB.setTypeface(DataService.Roya);
    }

    /**
     * One login-type request per instance. The caller sets m, p, name and typ before starting it.
     * doInBackground picks the server pair and posts, and onPostExecute parses the reply into
     * preferences and DataService statics, or shows the matching failure and restores the form.
     */
    class loginTask extends AsyncTask<Void, String, Void> {
        public String res = "";
        /**
         * Request type that follows the page legend: 1 reg, 2 login, 3 forgot, 4 verify. It
         * selects the server page and how onPostExecute handles the reply.
         */
        public int typ;
        public String m = "";
        public String p = "";
        public String name = "";
        /**
         * Created in onPreExecute and dismissed first thing in onPostExecute.
         */
        ProgressDialog progDailog;
        /**
         * Filled while parsing a successful reply and read by the message dialog callbacks when
         * they call startApp.
         */
        public double newVersion;

        public loginTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the form can't be submitted again while this request is running.
            progDailog = new ProgressDialog(LoginActivity.this);
            progDailog.setMessage("\u0628\u0631\u0631\u0633\u06cc \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            // ips counts configured server pairs. It becomes 2 when IP1_ differs from the empty
            // literal and 3 when IP1__ does, whatever IP1_ holds.
            int ips = 1;
            if (DataService.IP1_ != "")
                ips = 2;
            if (DataService.IP1__ != "")
                ips = 3;

            // spread logins over the configured servers by the current second
            if (ips == 2) {
                // The current second picks the pair. With two pairs, second 37 gives 37 % 2 = 1
                // and switches to IP1_ and IP2_. With three pairs, 37 % 3 = 1 selects IP1_, 38 % 3
                // = 2 selects IP1__, and 36 keeps IP1. These writes change the statics, so later
                // requests keep the chosen server.
                Calendar calendar = Calendar.getInstance();
                if (calendar.get(Calendar.SECOND) % 2 == 1)
                {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                }
            } else if (ips == 3) {
                Calendar calendar = Calendar.getInstance();
                if (calendar.get(Calendar.SECOND) % 3 == 1)
                {
                    DataService.IP1 = DataService.IP1_;
                    DataService.IP2 = DataService.IP2_;
                } else if (calendar.get(Calendar.SECOND) % 3 == 2)
                {
                    DataService.IP1 = DataService.IP1__;
                    DataService.IP2 = DataService.IP2__;
                }
            }

            // The pending-step flag is cleared before every attempt. A status of 1 or 2 only
            // survives if onPostExecute writes it again.
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putInt("status", 0);
            editor.apply();

            try {
                // m is sent as is, while p and name are URL-encoded as UTF-8. Any exception from
                // encoding or posting leaves res empty, which onPostExecute reports through
                // goerror.
                String param = "m=" + m + "&k=YOUR_API_KEY&p=" + URLEncoder.encode(p, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8");
                // 1 maps to "reg", 3 to "forgot", 4 to "verify", and every other value, 2
                // included, to "login".
                String page = typ == 1 ? "reg" : (typ == 3 ? "forgot" : (typ == 4 ? "verify" : "login"));
                res = DataService.post(page, param, 0);
            } catch (Exception e) {
                res = "";
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The dialog is always closed before any parsing, so a parse failure never leaves
                // the spinner on screen.
                if (progDailog != null) {
                    progDailog.dismiss();
                }

                if (res.trim().length() >= 2 && res.contains("{") && res.contains("}")) // test for correct response from Server
                {
                    // Example: "ok{\"res\":1}\n" becomes "{\"res\":1}".
                    res = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1); // keep only the JSON part of the response
                    if (res.length() < 25 && res.contains("{pp:")) // change IP
                    {
                        SharedPreferences.Editor editor = DataService.settings.edit();
                        // The text between "{pp:" and the last brace becomes the new "ip1"
                        // preference and "ip2" is cleared. For example "{pp:host}", 9 characters
                        // and so under the 25 limit, stores "host". The app is then closed after
                        // the alert, and the return skips all further parsing.
                        editor.putString("ip1", res.substring(res.indexOf("{") + "{pp:".length(), res.lastIndexOf("}")));
                        editor.putString("ip2", "");
                        editor.apply();

                        DataService.showAlert(LoginActivity.this, "\u062a\u063a\u064a\u064a\u0631 \u0633\u0631\u0648\u0631", "\u0645\u062d\u0644 \u0633\u0631\u0648\u0631 \u062a\u063a\u064a\u064a\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0647 \u0633\u0631\u0648\u0631 \u062c\u062f\u064a\u062f \u0648\u0635\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0644\u0637\u0641\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u062c\u0631\u0627 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int result) {
                                DataService.closeTheApp(LoginActivity.this);
                            }
                        });
                        return;
                    }

                    // A reply without an integer "res" throws here and is handled by the outer
                    // catch through goerror.
                    final JSONObject resObj = new JSONObject(res);
                    int resv = resObj.getInt("res");
                    if (resv == 1) // correct password
                    {
                        // The in-memory credentials are set for every res 1 reply, the forgot type
                        // included.
                        DataService.uu = m;
                        DataService.pp = p;
                        if (typ != 3) // not forgot page
                        {
                            // All preference changes for this reply are grouped in one editor and
                            // applied together.
                            SharedPreferences.Editor prefeditor = DataService.settings.edit();
                            if (typ != 4) // not code verify , code verify get old ones
                            {
                                prefeditor.putString("m", m);
                            }
                            prefeditor.putInt("status", 0); // status is: mobile verified

                            // The server can return a replacement password in "pp". It is stored
                            // in place of the typed one and used by the next automatic login.
                            String serverpass = p;
                            if (resObj.has("pp"))
                                serverpass = resObj.getString("pp");
                            prefeditor.putString("p", serverpass);

                            if (typ != 4) // not code verify , code verify get old ones  (put null name when code verify)
                            {
                                prefeditor.putString("name", name);
                            }
                            prefeditor.apply();
                        }

                        // A reg reply with "reged" false means the mobile still needs a code: the
                        // flag and the verify form make the next launch reopen verify through
                        // checkUser.
                        if (typ == 1 && resObj.has("reged") && resObj.getBoolean("reged") == false) {
                            SharedPreferences.Editor prefeditor = DataService.settings.edit();
                            prefeditor.putInt("status", 2); // status is: waiting for verify code
                            prefeditor.apply();
                            ShowSignupDialog(4);
                        } else if (typ == 3) {
                            SharedPreferences.Editor prefeditor = DataService.settings.edit();
                            prefeditor.putInt("status", 1); // status is: waiting for new password
                            prefeditor.apply();
                            ShowSignupDialog(2);
                            // The alert appears only while the screen is in front, and a shorter
                            // toast is used otherwise.
                            if (isInside)
                                DataService.showAlert(LoginActivity.this, "\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f", "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u06a9\u0645\u06cc \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", "\u0628\u0644\u0647", "", null);
                            else
                                Toast.makeText(LoginActivity.this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                        } else {
                            // Every other res 1 case is a completed login, and the rest of this
                            // block loads the session data.
                            SharedPreferences.Editor prefeditor = DataService.settings.edit();
                            prefeditor.putInt("status", 0); // status is: correct password
                            prefeditor.apply();

                            // getInt throws if "id" is missing, which sends the whole reply to
                            // goerror after the preferences above have already been saved.
                            DataService.id = resObj.getInt("id");
                            DataService.idS = String.valueOf(DataService.id);

                            // Replaced by the pay page on the current IP1 server when the value
                            // contains "self" or has 2 to 9 characters. For example "self" and
                            // "abc" are replaced, while "" and "x" are kept, as is any value of 10
                            // or more characters without "self".
                            DataService.payURL = resObj.isNull("payurl") ? "" : resObj.getString("payurl");
                            if (DataService.payURL.contains("self") || (DataService.payURL.length() < 10 && DataService.payURL.length() > 1))
                                DataService.payURL = "http://" + DataService.IP1 + "/mc/pay/start.php";

                            // org.json's isNull is also true for a missing key, so each default
                            // here covers both an absent and a null value.
                            DataService.payDef = resObj.isNull("payDef") ? 200000 : resObj.getDouble("payDef");

                            // isrial defaults to true and picks one of two fixed currency labels.
                            // A "curency" value longer than one character then overrides the label
                            // and forces both isrial and isothercurency to true.
                            DataService.isrial = resObj.isNull("isrial") ? true : resObj.getBoolean("isrial");
                            if (DataService.isrial)
                                DataService.moneyStr = "\u0631\u064a\u0627\u0644";
                            else
                                DataService.moneyStr = "\u062a\u0648\u0645\u0627\u0646";
                            if (!resObj.isNull("curency") && resObj.getString("curency").length() > 1) {
                                DataService.moneyStr = resObj.getString("curency");
                                DataService.isrial = true;
                                DataService.isothercurency = true;
                            } else
                                DataService.isothercurency = false;

                            DataService.payinternal = resObj.isNull("payinternal") ? true : resObj.getBoolean("payinternal");

                            DataService.supportCall = resObj.isNull("support") ? "" : resObj.getString("support");
                            DataService.directCalc = resObj.isNull("directcalc") ? false : resObj.getBoolean("directcalc");
                            DataService.directpay = resObj.isNull("directpay") ? false : resObj.getBoolean("directpay");
                            DataService.serveronly = resObj.isNull("serveronly") ? false : resObj.getBoolean("serveronly");

                            DataService.serverclient = resObj.isNull("serverclient") ? false : resObj.getBoolean("serverclient");
                            DataService.roundto500 = resObj.isNull("roundto500") ? false : resObj.getBoolean("roundto500");

                            // Wrapped on its own because getDouble throws for a non-numeric value,
                            // which is read as 0 instead of failing the login.
                            try {
                                DataService.lyoff = resObj.isNull("lyoff") ? 0 : resObj.getDouble("lyoff");
                            } catch (Exception e) {
                                DataService.lyoff = 0;
                            }

                            // Fixed points need both keys. If either is missing or null, the flag
                            // is cleared and the existing lists are left alone.
                            if (resObj.isNull("points") || resObj.isNull("pointprices")) {
                                DataService.isStaticPoints = false;
                            } else {
                                DataService.isStaticPoints = true;
                                // The string is split on '-' into triples of value, latitude and
                                // longitude. For example "1-35.1-51.4-2-35.2-51.5" yields two
                                // locations, and the bound length - 2 drops an incomplete last
                                // triple.
                                DataService.ourpoints = resObj.getString("points").split("-");
                                for (int i = 0; i < DataService.ourpoints.length - 2; i += 3) {
                                    // Triples with an empty first part are skipped. A triple whose
                                    // numbers don't parse is dropped silently by the empty catch.
                                    if (!DataService.ourpoints[i].isEmpty()) {
                                        Location loc = new Location("gps");
                                        try {
                                            loc.setLatitude(Double.valueOf(DataService.ourpoints[i + 1]));
                                            loc.setLongitude(Double.valueOf(DataService.ourpoints[i + 2]));
                                            // The first value of each triple is carried in the
                                            // Location's speed field.
                                            loc.setSpeed(Float.valueOf(DataService.ourpoints[i]));
                                            DataService.ourpointLocs.add(loc);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                                // Always fills exactly nine entries, for slots 1 to 9 in order,
                                // with "-" for a missing slot.
                                DataService.prices.clear();
                                String pricesStr = resObj.getString("pointprices");
                                int last = 0;
                                for (int i = 1; i <= 9; i++) {
                                    // Searching starts at the end of the previous match, so slots
                                    // must appear in ascending order. For example
                                    // ":1:5000\n:2:7000" finds ":1:" at 0, ends it at the ':' at
                                    // index 8 and takes "5000\n". It then finds ":2:" at 8 and
                                    // runs to the end of the string for "7000". Slots 3 to 9
                                    // become "-".
                                    int pos = pricesStr.indexOf(":" + String.valueOf(i) + ":", last);
                                    if (pos == -1) {
                                        DataService.prices.add("-");
                                    } else {
                                        // The end of a value is the next ':' from pos + 4, or the
                                        // end of the string. This only works for the single-digit
                                        // slot markers used here.
                                        last = pricesStr.indexOf(':', pos + 4);
                                        if (last == -1) last = pricesStr.length();
                                        String s = pricesStr.substring(pos + 3, last);
                                        // Up to two trailing line-break characters are removed, so
                                        // a "\r\n" ending is stripped completely. An empty value
                                        // makes charAt(-1) throw, and the outer catch then reports
                                        // the reply through goerror.
                                        if (s.charAt(s.length() - 1) == '\n' || s.charAt(s.length() - 1) == '\r') {
                                            s = s.substring(0, s.length() - 1);
                                        }
                                        if (s.charAt(s.length() - 1) == '\n' || s.charAt(s.length() - 1) == '\r') {
                                            s = s.substring(0, s.length() - 1);
                                        }
                                        DataService.prices.add(s);
                                    }
                                }
                            }

                            // Starts at the running version so that a reply without "version"
                            // never triggers the update prompt in startApp.
                            newVersion = DataService.version;
                            if (!resObj.isNull("version"))
                                newVersion = resObj.getDouble("version");

                            // Reorders the two returned addresses so that the one currently in use
                            // is saved as ip1. For example, with IP1 at "B" and a reply of ip1
                            // "A", ip2 "B", it saves ip1 "B" and ip2 "A". Only preferences change
                            // here, not DataService.IP1.
                            if (resObj.has("ip1")) {
                                String newip1 = "";
                                String newip2 = "";
                                if (DataService.IP1.equals(resObj.getString("ip2"))) {
                                    newip1 = resObj.getString("ip2");
                                    newip2 = resObj.getString("ip1");
                                } else {
                                    newip1 = resObj.getString("ip1");
                                    newip2 = resObj.getString("ip2");
                                }
                                SharedPreferences.Editor savePrefs = DataService.settings.edit();
                                savePrefs.putString("ip2", newip2);
                                savePrefs.putString("ip1", newip1);
                                savePrefs.apply();
                            }

                            // The service block has its own catch. A missing or malformed field
                            // wipes whatever was already copied, through clearService, and the
                            // login continues without a running service.
                            try {
                                if (resObj.has("svr") && !resObj.isNull("svr")) {
                                    JSONObject myser = resObj.getJSONObject("svr");
                                    DataService.fromLat = myser.isNull("Fromlat") ? 0 : myser.getDouble("Fromlat");
                                    DataService.fromLng = myser.isNull("Fromlng") ? 0 : myser.getDouble("Fromlng");
                                    DataService.fromAddress = myser.isNull("FromAddress") ? "" : myser.getString("FromAddress");
                                    DataService.toLat = myser.isNull("Tolat") ? 0 : myser.getDouble("Tolat");
                                    DataService.toLng = myser.isNull("Tolng") ? 0 : myser.getDouble("Tolng");
                                    DataService.toAddress = myser.isNull("ToAddress") ? "" : myser.getString("ToAddress");
                                    DataService.to2Lat = myser.isNull("To2lat") ? 0 : myser.getDouble("To2lat");
                                    DataService.to2Lng = myser.isNull("To2lng") ? 0 : myser.getDouble("To2lng");
                                    DataService.to2Address = myser.isNull("To2Address") ? "" : myser.getString("To2Address");
                                    // The total is the two parts added. For example BPrice 50000
                                    // and SPrice 5000 give 55000.
                                    DataService.finalPrice = myser.getDouble("BPrice") + myser.getDouble("SPrice");
                                    DataService.svrID = myser.getInt("ID");
                                    // ServerSvrID starts as the local ID and is replaced by
                                    // "serverID" when the reply has it.
                                    DataService.ServerSvrID = myser.getInt("ID");
                                    if (myser.has("serverID")) {
                                        DataService.ServerSvrID = myser.getInt("serverID");
                                    }
                                    DataService.driverID = myser.getInt("DriverID");
                                    // In server-only mode the driver ID is always zeroed, whatever
                                    // the reply holds.
                                    if (DataService.serveronly) {
                                        DataService.driverID = 0;
                                    }
                                    // Only the value 1 counts as a return trip, and any other
                                    // integer means no return.
                                    DataService.willBack = myser.getInt("Willback") == 1;

                                    // Driver details, and the serviceStarted flag, are read only
                                    // when "drivername" exists. Every other key listed here is
                                    // then required, or the catch clears the service.
                                    if (myser.has("drivername")) {
                                        DataService.driverCode = myser.getInt("drivercode");
                                        DataService.AjancID = myser.getInt("driverajancid");
                                        DataService.ClientIP = myser.getString("driverajancip").trim();
                                        DataService.driverName = myser.getString("drivername");
                                        DataService.ajancName = myser.getString("AjancName");
                                        DataService.ajancPhone = myser.getString("Phone");
                                        DataService.driverMobile = myser.getString("drivermobile");
                                        DataService.driverCar = myser.getString("drivercar");
                                        DataService.driverColor = myser.getString("drivercolor");
                                        DataService.driverPelak = myser.getString("driverpelak");
                                        DataService.serviceStarted = true;
                                    }
                                }
                            } catch (Exception e) {
                                DataService.clearService();
                            }

                            // "min", "carTyp" and "zone" are required. Without them getJSONArray
                            // or getJSONObject throws and the reply ends in goerror, even though
                            // the login preferences have already been saved.
                            final JSONArray minArray = resObj.getJSONArray("min");
                            DataService.minNames = new String[minArray.length()];
                            DataService.minPrices = new double[minArray.length()];
                            for (int i = 0; i < minArray.length(); i++) {
                                DataService.minNames[i] = minArray.getJSONObject(i).getString("name");
                                DataService.minPrices[i] = minArray.getJSONObject(i).getDouble("price");
                            }

                            // Every car-type array is sized from the same JSON array, so index i
                            // refers to the same car type in all of them.
                            final JSONArray carArray = resObj.getJSONArray("carTyp");
                            DataService.carTypName = new String[carArray.length()];
                            DataService.carTypIds = new int[carArray.length()];
                            DataService.carTypBackInc = new double[carArray.length()];
                            DataService.carTypStartPrice = new double[carArray.length()];
                            DataService.carTypMinPrice = new double[carArray.length()];
                            DataService.carTypKmPrice = new double[carArray.length()];
                            DataService.carTypExtraKMPrice = new double[carArray.length()];
                            DataService.carTypExtraKM = new double[carArray.length()];
                            DataService.carTypMinKM = new double[carArray.length()];

                            DataService.carTypNightInc = new double[carArray.length()];
                            DataService.carTypNightStart = new int[carArray.length()];
                            DataService.carTypNightEnd = new int[carArray.length()];

                            DataService.totalPrice = new String[carArray.length()];
                            for (int i = 0; i < carArray.length(); i++) {
                                DataService.carTypName[i] = carArray.getJSONObject(i).getString("name");
                                DataService.carTypIds[i] = carArray.getJSONObject(i).getInt("id");
                                DataService.carTypBackInc[i] = carArray.getJSONObject(i).getDouble("backinc");
                                DataService.carTypStartPrice[i] = carArray.getJSONObject(i).getDouble("startPrice");
                                DataService.carTypMinPrice[i] = carArray.getJSONObject(i).getDouble("minPrice");
                                DataService.carTypKmPrice[i] = carArray.getJSONObject(i).getDouble("kmPrice");
                                DataService.carTypExtraKMPrice[i] = carArray.getJSONObject(i).getDouble("extraKMPrice");
                                DataService.carTypExtraKM[i] = carArray.getJSONObject(i).getDouble("extraKM");
                                DataService.carTypMinKM[i] = carArray.getJSONObject(i).getDouble("minKM");

                                // A present total is wrapped in dashes, so "12000" becomes
                                // "-12000-". A missing total becomes an empty string.
                                if (carArray.getJSONObject(i).has("totalPrice"))
                                    DataService.totalPrice[i] = "-" + carArray.getJSONObject(i).getString("totalPrice") + "-";
                                else
                                    DataService.totalPrice[i] = "";

                                // The night fields stay at their default 0 when "nightInc" is
                                // missing. When it is present, "nightStart" and "nightEnd" are
                                // required too.
                                if (carArray.getJSONObject(i).has("nightInc")) {
                                    DataService.carTypNightInc[i] = carArray.getJSONObject(i).getDouble("nightInc");
                                    DataService.carTypNightStart[i] = carArray.getJSONObject(i).getInt("nightStart");
                                    DataService.carTypNightEnd[i] = carArray.getJSONObject(i).getInt("nightEnd");
                                }
                            }

                            // The four zone bounds are copied as sent, without checking their
                            // order.
                            final JSONObject zone = resObj.getJSONObject("zone");
                            DataService.zonelat1 = zone.getDouble("lat1");
                            DataService.zonelat2 = zone.getDouble("lat2");
                            DataService.zonelng1 = zone.getDouble("lng1");
                            DataService.zonelng2 = zone.getDouble("lng2");

                            // "msgfrombase" takes priority over "msgstart", and only one message
                            // is shown. In both cases startApp waits until the dialog is closed.
                            if (resObj.has("msgfrombase")) {
                                DataService.showAlert(LoginActivity.this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", resObj.getString("msgfrombase"), getResources().getString(R.string.yes), "", new DataService.DialogInterface() {
                                    @Override
                                    public void onDialogFinished(int result) {
                                        startApp(newVersion);
                                    }
                                });
                            } else if (resObj.has("msgstart")) {
                                DataService.showAlert(LoginActivity.this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", resObj.getString("msgstart"), getResources().getString(R.string.yes), "", new DataService.DialogInterface() {
                                    @Override
                                    public void onDialogFinished(int result) {
                                        startApp(newVersion);
                                    }
                                });
                            } else
                                startApp(newVersion);
                        }
                    } else if (resObj.getInt("res") == -1) // wrong
                    {
                        // res -1 is a rejected request. Only types 1, 2 and 4 produce feedback
                        // here, and any other type shows nothing.
                        if (isInside) {
                            if (typ == 2) {
                                // ErrorFinished() runs while the arguments are evaluated, so the
                                // form is rebuilt before the alert appears, and the alert gets a
                                // null callback.
                                DataService.showAlert(LoginActivity.this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginfail), getResources().getString(R.string.yes), "", ErrorFinished());
                            } else if (typ == 1) { // reg
                                DataService.showAlert(LoginActivity.this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginregfail), getResources().getString(R.string.yes), "", ErrorFinished());
                            } else if (typ == 4) { // verify
                                DataService.showAlert(LoginActivity.this, "\u0646\u0627\u0645\u0648\u0641\u0642", "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", ErrorFinished());
                            }
                        } else {
                            if (typ == 2) {
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.loginfail), Toast.LENGTH_LONG).show();
                            } else if (typ == 1) { // reg
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.loginregfail), Toast.LENGTH_LONG).show();
                            } else if (typ == 4) { // verify
                                Toast.makeText(LoginActivity.this, "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (resObj.getInt("res") == -2) // mobile not verified
                    {
                        // For an automatic or manual login, an unverified mobile switches the form
                        // to the verify step. Other request types only get the message.
                        if (typ == 2) {
                            if (isInside)
                                DataService.showAlert(LoginActivity.this, "\u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u067e\u064a\u0627\u0645\u06a9 \u0628\u0627 \u0645\u0642\u062f\u0627\u0631\u06cc \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                            // pageState becomes 4, so the secondary link then offers to resend the
                            // code.
                            ShowSignupDialog(4);
                        } else if (isInside)
                            DataService.showAlert(LoginActivity.this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", Toast.LENGTH_LONG).show();
                    } else if (resObj.getInt("res") == -3) // too many failed logins, or invalid verify code
                    {
                        // The code's own note lists two meanings for -3. The login type gets one
                        // message, and every other type gets the invalid-code message.
                        if (typ == 2) {
                            if (isInside)
                                DataService.showAlert(LoginActivity.this, "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0632\u064a\u0627\u062f", "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getString(R.string.ok), "", null);
                            else
                                Toast.makeText(LoginActivity.this, "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                        } else if (isInside)
                            DataService.showAlert(LoginActivity.this, "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631", "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                    } else if (isInside) {
                        // Covers any res value other than 1, -1, -2 and -3. Button 2 dials
                        // DataService.supportCall, and both answers rebuild the current form.
                        DataService.showAlert(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int result) {
                                if (result == 2) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("tel:" + DataService.supportCall));
                                    startActivity(intent);
                                }
                                // Re-shows the mode that was active, because pageState was not
                                // changed by this request.
                                ShowSignupDialog(pageState);
                            }
                        });
                    } else
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    // Reached when the reply is empty or has no braces, which includes the empty
                    // result set after a failed post.
                    goerror();
                }
            } catch (Exception e)
            {
                // Any exception thrown during parsing or display ends up here, including a missing
                // required key.
                goerror();
            }
        }

        /**
         * Shared server-error feedback. The dialog's second button calls the support number, and
         * closing it restores the form for the current pageState. In the background only a toast
         * is shown, and the form is left as it is.
         */
        private void goerror() {
            if (isInside)
                DataService.showAlert(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int result) {
                        if (result == 2) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("tel:" + DataService.supportCall));
                            startActivity(intent);
                        }
                        ShowSignupDialog(pageState);
                    }
                });
            else
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
        }

        /**
         * Rebuilds the form for the current pageState when called and returns null. Callers
         * therefore get the reset right away, not when the dialog closes.
         */
        private DataService.DialogInterface ErrorFinished() {
            ShowSignupDialog(pageState);
            return null;
        }
    }

    /**
     * Background wait that holds the startup flow until the device is online.
     */
    class PosTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... aVoid) {
            // Stops polling when the network returns, when a login has completed or when the app
            // is closing, whichever happens first.
            while (!DataService.closeApp && !DataService.loggedIn && !DataService.isNetworkOK(LoginActivity.this)) {
                // Checks every 500 ms on the background thread, so the UI is never blocked while
                // waiting.
                SystemClock.sleep(500);
            }
            return null;
        }

        public PosTask() {
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Continues startup with checkUser unless the app is closing. That also happens when
            // the loop ended because loggedIn became true.
            if (!DataService.closeApp) {
                checkUser();
            }
        }
    }

    /**
     * Asks the server to send the verify code again for one mobile. The reply is read as plain
     * text by looking for substrings, not as JSON.
     */
    class sendVerifyTask extends AsyncTask<String, String, String> {
        String s = "";
        ProgressDialog progDailog;
        String sMobile;

        public sendVerifyTask(String mobile) {
            sMobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(LoginActivity.this);
            progDailog.setMessage("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Unlike loginTask's dialog, this one can be cancelled. Cancelling only hides the
            // dialog, and the request keeps running.
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                String param = "m=" + sMobile;

                // An exception leaves s empty, and onPostExecute treats that the same as a failed
                // reply.
                s = DataService.post("sendverify", param, 0);

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            if (progDailog != null) {
                progDailog.dismiss();
            }
            try {
                // Fewer than 3 characters, an empty reply included, or any reply containing
                // "false" counts as a server error.
                if (s.length() < 3 || s.contains("false")) {
                    if (isInside)
                        DataService.showAlert(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(LoginActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    // A reply containing "nothing" gets its own alert or toast. Any other reply
                    // counts as success and only shows a toast, without changing the form.
                    if (s.contains("nothing")) {
                        if (isInside)
                            DataService.showAlert(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to send a new password for one mobile, and reads the reply the same way
     * sendVerifyTask does.
     */
    class forgotTask extends AsyncTask<String, String, String> {
        String s = "";
        ProgressDialog progDailog;
        String sMobile;

        public forgotTask(String mobile) {
            sMobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(LoginActivity.this);
            progDailog.setMessage("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                String param = "m=" + sMobile;

                s = DataService.post("forgot", param, 0);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            super.onPostExecute(unused);
            if (progDailog != null) {
                progDailog.dismiss();
            }
            try {
                // The same failure rule as sendVerifyTask: short or "false" replies are server
                // errors.
                if (s.length() < 3 || s.contains("false")) {
                    if (isInside)
                        DataService.showAlert(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(LoginActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    // "nothing" and "more" each get their own message and leave the forgot form in
                    // place. Only the check order decides which one wins when both appear.
                    if (s.contains("nothing")) {
                        if (isInside)
                            DataService.showAlert(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                    } else if (s.contains("more")) {
                        if (isInside)
                            DataService.showAlert(LoginActivity.this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", Toast.LENGTH_LONG).show();
                    } else {
                        // On success the status is set to 1, so a restart also opens the login
                        // form. The form switches to login right away so the sent password can be
                        // entered.
                        Toast.makeText(LoginActivity.this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = DataService.settings.edit();
                        editor.putInt("status", 1);
                        editor.apply();
                        ShowSignupDialog(2);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Back always goes through DataService.closeTheApp and is consumed, so it never simply pops
     * this activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataService.closeTheApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the three-frame loading animation on msgI, changing frames every second on the main
     * thread through the handler.
     */
    public void startAnim() {
        // The old timer is cancelled first, so only one timer runs even if this is called twice in
        // a row.
        stopAnim();
        timerAmin = new Timer();
        timerAnimTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The counter wraps at 3, so the frames go 1, 2, 0, 1, and so on. The
                        // first tick, one second in, therefore shows load2.
                        AnimC++;
                        if (AnimC == 3) {
                            AnimC = 0;
                        }

                        if (AnimC == 0)
                            msgI.setImageResource(R.mipmap.load1);
                        else if (AnimC == 1)
                            msgI.setImageResource(R.mipmap.load2);
                        else
                            msgI.setImageResource(R.mipmap.load3);
                    }
                });
            }
        };
        // The counter is reset here rather than in the tick, so every restart begins from the same
        // frame.
        AnimC = 0;
        // First tick after 1000 ms, then one every 1000 ms until stopAnim.
        timerAmin.schedule(timerAnimTask, 1000, 1000);
    }

    /**
     * Cancels and drops the timer. A second call finds null and does nothing, so ShowSignupDialog
     * and onDestroy can both call it.
     */
    private void stopAnim() {
        if (timerAmin != null) {
            timerAmin.cancel();
            timerAmin = null;
        }
    }

    private void ShowSignupDialog(int page) // 0:progress , 1:signup , 2:login, 3: forgot, 4: verify
    {
        // Every mode change hides all four error labels, so none carries over to another form.
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);

        // Only positive pages update pageState. Page 0 leaves it unchanged, so an error callback
        // that passes pageState returns to the last real form.
        if (page > 0) {
            this.pageState = page;
            stopAnim();
            progressL.setVisibility(View.GONE);
            // Hidden by default. Only the login and verify modes show the secondary link again.
            forgotLink.setVisibility(View.GONE);
            bkL.setVisibility(View.VISIBLE);
            signupL.setVisibility(View.VISIBLE);
            // Login shows the mobile and password rows, hides name and verify, and offers both the
            // signup link and the forgot link.
            if (page == 2) {
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);
                forgotLink.setVisibility(View.VISIBLE);

                signupB.setText("\u0648\u0631\u0648\u062f");
                T1.setText("\u0648\u0631\u0648\u062f \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631");
                T2.setText("\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648 \u067e\u0633\u0648\u0631\u062f \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                loginLink.setText("\u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u06a9\u0631\u062f\u0647 \u0627\u064a\u062f. \u0627\u064a\u0646\u062c\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u06a9\u0646\u064a\u062f");
            } else if (page == 1) {
                nameL.setVisibility(View.VISIBLE);
                passL.setVisibility(View.VISIBLE);
                mobileL.setVisibility(View.VISIBLE);
                verifyL.setVisibility(View.GONE);
                loginLink.setVisibility(View.VISIBLE);

                T2.setText("\u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0646\u0627\u0645 \u0645\u0648\u0627\u0631\u062f \u0632\u064a\u0631 \u0631\u0627 \u067e\u0631 \u06a9\u0646\u064a\u062f");
                signupB.setText("\u062b\u0628\u062a \u0646\u0627\u0645");
                T1.setText(getString(R.string.signin));
                loginLink.setText(getString(R.string.loginLink));
            } else if (page == 4) // verify
            {
                // Verify hides every credential row, because the request reuses the stored mobile
                // and password. Both links are relabelled for resending and signing up again.
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                mobileL.setVisibility(View.GONE);
                verifyL.setVisibility(View.VISIBLE);
                forgotLink.setVisibility(View.VISIBLE);
                T2.setText("\u06a9\u062f \u062f\u0631\u064a\u0627\u0641\u062a\u06cc \u0627\u0632 \u0637\u0631\u064a\u0642 \u067e\u064a\u0627\u0645\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                signupB.setText("\u0627\u0631\u0633\u0627\u0644");
                T1.setText("\u062a\u0627\u064a\u064a\u062f \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644");
                loginLink.setText(getString(R.string.resend));
                forgotLink.setText(getString(R.string.resignup));
            } else {
                // Forgot mode, and any other positive page, only hides name and password and sets
                // the texts. The mobile and verify rows keep their visibility from the previous
                // mode, and forgatClick reaches this mode only when pageState is not 4.
                nameL.setVisibility(View.GONE);
                passL.setVisibility(View.GONE);
                loginLink.setText("\u0628\u0631\u06af\u0634\u062a");
                signupB.setText("\u0631\u064a\u0633\u062a \u067e\u0633\u0648\u0631\u062f");
                T1.setText("\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f");
                T2.setText("\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0632\u06cc\u0631 \u0628\u0647 \u0647\u0645\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u067e\u064a\u0627\u0645\u06a9 \u062e\u0648\u0627\u0647\u062f \u0634\u062f");

            }
        } else {
            // Page 0 swaps the form for the progress panel and starts the frame timer. The next
            // positive page stops the timer again.
            progressL.setVisibility(View.VISIBLE);
            bkL.setVisibility(View.GONE);
            signupL.setVisibility(View.GONE);
            startAnim();
        }
    }

}
