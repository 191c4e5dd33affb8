/*
 * Holds the app's shared state in static fields and the helpers that screens call. That state
 * covers settings, fonts, server addresses, login results, fare tables, the trip being built and
 * the running service. CheckSettings must run first: it opens the preferences that addShortcut
 * writes and reads the server addresses that post uses. post builds a URL with getUrl and sends a
 * form through postOne, trying the second address only when the first reply is empty; a failure
 * comes back as an empty string. clearService resets the trip and service fields between rides,
 * and the text helpers normalise phone numbers, digits, form values and durations.
 */
package com.melrevio.taxi133shaherkord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the app (settings, login results, trip and service) and the helpers every screen uses.
 */
public class DataService {
    /**
     * Callback for showAlert: it receives 1 when the positive button was pressed and 2 for the
     * other button.
     */
    public interface DialogInterface {
        void onDialogFinished(int result);
    }

    /**
     * Null until CheckSettings runs, so addShortcut must not be called before it.
     */
    public static SharedPreferences settings;
    public static Typeface Titr, Roya, Yekan;
    /**
     * CheckSettings fills IP1 from "ip1" and IP2 from "ip2"; post tries IP1 first and IP2 only as
     * a fallback.
     */
    public static String IP1 = "", IP2 = "", IP1_ = "", IP2_ = "", IP1__ = "", IP2__ = "";
    public static String mapAPI = "YOUR_API_KEY";
    public static String LowLink = "https://ride-service.example/rules";
    public static String senSvrLink = "https://ride-service.example/track";
    public static double version = 1;

    // login results
    public static int id;
    public static String idS = "", uu = "", pp = "", payURL = "", moneyStr = "", supportCall = "";
    /**
     * Login values; payDef starts at 200000 until login replaces it.
     */
    public static double payDef = 200000, lyoff;
    public static boolean isrial = true, isothercurency, payinternal = true, directCalc, directpay,
            serveronly, serverclient, roundto500, isStaticPoints;
    public static String[] ourpoints = new String[0];
    public static List<Location> ourpointLocs = new ArrayList<>();
    public static List<String> prices = new ArrayList<>();
    public static String[] minNames = new String[0];
    public static double[] minPrices = new double[0];
    // one neutral car type until login replaces these
    public static String[] carTypName = {""}, totalPrice = {""};
    /**
     * The carTyp arrays are parallel: one index gives the name, id, night hours and every price of
     * the same car type.
     */
    public static int[] carTypIds = {1}, carTypNightStart = {0}, carTypNightEnd = {0};
    public static double[] carTypBackInc = {0}, carTypStartPrice = {0}, carTypMinPrice = {0}, carTypKmPrice = {0},
            carTypExtraKMPrice = {0}, carTypExtraKM = {0}, carTypMinKM = {0}, carTypNightInc = {0};
    /**
     * Latitude and longitude bounds of a zone; they start at zero.
     */
    public static double zonelat1, zonelat2, zonelng1, zonelng2;

    // trip
    public static double fromLat, fromLng, toLat, toLng, to2Lat, to2Lng, finalPrice, selectedLat, selectedLng;
    public static String fromAddress = "", toAddress = "", to2Address = "", selectedAddress = "";
    /**
     * minInc is -1 at start and again after clearService.
     */
    public static int carType = 1, minInc = -1, offCode;
    public static boolean willBack;
    public static String weight = "", value = "", myFinalPrice = "";
    /**
     * The tests expect CabStart's map image to be this same bitmap.
     */
    public static Bitmap svrBm;

    // service
    public static int svrID, ServerSvrID, driverID, driverCode, AjancID, starSvrID;
    public static double starSvrPrice;
    public static boolean serviceStarted;
    public static String ClientIP = "", driverName = "", driverMobile = "", driverCar = "", driverColor = "",
            driverPelak = "", ajancName = "", ajancPhone = "";

    public static List<Places.Place> places = new ArrayList<>();
    public static String resAddress = "";
    public static boolean loggedIn, closeApp, locating, isAcurate;
    public static double lat, lng, speed, myLat, myLng;

    /**
     * Must run before any other use of settings; ip1 falls back to the default host and ip2 to
     * empty, which turns the fallback in post off. The three typefaces are loaded from the app's
     * assets on every call.
     */
    public static void CheckSettings(Context context) {
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        IP1 = settings.getString("ip1", "ride-service.example");
        IP2 = settings.getString("ip2", "");
        Titr = Typeface.createFromAsset(context.getAssets(), "fonts/Titr.ttf");
        Roya = Typeface.createFromAsset(context.getAssets(), "fonts/Roya.ttf");
        Yekan = Typeface.createFromAsset(context.getAssets(), "fonts/Yekan.ttf");
    }

    /**
     * The dialog cannot be cancelled, so it only closes through its buttons, and both buttons
     * share one listener that maps the pressed button to 1 or 2. A null or empty no gives a
     * single-button dialog. A null callback just closes the dialog.
     */
    public static void showAlert(Context context, String title, String msg, String yes, String no, final DialogInterface callback) {
        android.content.DialogInterface.OnClickListener click = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (callback != null)
                    callback.onDialogFinished(which == AlertDialog.BUTTON_POSITIVE ? 1 : 2);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setCancelable(false).setPositiveButton(yes, click);
        if (no != null && !no.isEmpty())
            builder.setNegativeButton(no, click);
        builder.show();
    }

    public static String getUrl(String ip, String page) {
        return "http://" + ip + "/mc/cu/" + page + ".php";
    }

    /**
     * An empty reply from IP1, whether from a failure or a real empty body, sends the same form to
     * IP2 when one is set; otherwise the empty string is returned as it is.
     */
    public static String post(String page, String params, int timeoutMs) {
        String s = postOne(getUrl(IP1, page), params, timeoutMs);
        if (s.isEmpty() && !IP2.isEmpty())
            s = postOne(getUrl(IP2, page), params, timeoutMs);
        return s;
    }

    /**
     * Returns the whole response body decoded as UTF-8. It returns "" on any status other than 200
     * and on any exception, so callers cannot tell a failure from an empty body. A timeout of zero
     * or less means 15 seconds, for both connecting and reading.
     */
    public static String postOne(String url, String params, int timeoutMs) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(timeoutMs > 0 ? timeoutMs : 15000);
            con.setReadTimeout(timeoutMs > 0 ? timeoutMs : 15000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = con.getOutputStream()) {
                // params are written as they are, so the caller must encode them already;
                // setInputPostParam only strips some characters.
                out.write(params.getBytes("UTF-8"));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[8192];
                // read gives -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(b)) > 0; )
                    buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on success, on error and on the early return alike, so no connection is left
            // open.
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * Resets the trip points and addresses, the driver and agency fields, the stop choice and the
     * round-trip flag. It leaves carType, ServerSvrID, starSvrID, finalPrice, the selected point,
     * weight, value and svrBm untouched.
     */
    public static void clearService() {
        fromLat = fromLng = toLat = toLng = to2Lat = to2Lng = 0;
        fromAddress = toAddress = to2Address = "";
        svrID = driverID = driverCode = AjancID = 0;
        serviceStarted = false;
        ClientIP = driverName = driverMobile = driverCar = driverColor = driverPelak = ajancName = ajancPhone = "";
        minInc = -1;
        willBack = false;
    }

    /**
     * Raises the shared closeApp flag and then finishes only the activity passed in.
     */
    public static void closeTheApp(Activity a) {
        closeApp = true;
        a.finish();
    }

    /**
     * Sends the launcher's install-shortcut broadcast for a shortcut that opens CabStart, then
     * records "shAdded" in settings.
     */
    public static void addShortcut(Context context) {
        Intent shortcut = new Intent(context, CabStart.class).setAction(Intent.ACTION_MAIN);
        Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        add.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        context.sendBroadcast(add);
        settings.edit().putBoolean("shAdded", true).apply();
    }

    public static void shareApp(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + ": https://ride-service.example/download/Passenger.apk");
        Intent chooser = Intent.createChooser(send, context.getString(R.string.app_name));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * False when there is no active network or it is not connected.
     */
    public static boolean isNetworkOK(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGPSEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Writes the same fix into both lat/lng and myLat/myLng.
     */
    public static void updatePos(Location location) {
        lat = myLat = location.getLatitude();
        lng = myLng = location.getLongitude();
        speed = location.getSpeed();
    }

    /**
     * Keeps digits only, with Persian and Arabic-Indic digits turned into ASCII, then strips a
     * country or trunk prefix. For example, "+98 912 123 4567" becomes "989121234567", which
     * starts with 98 and has more than 10 digits, so it gives "9121234567". "09121234567" loses
     * its leading 0 and gives the same result. A 98 start with 10 digits or fewer is kept as part
     * of the number.
     */
    public static String roundMobile(String mobile) {
        StringBuilder sb = new StringBuilder();
        for (char c : mobile.toCharArray()) {
            if (c >= '\u06f0' && c <= '\u06f9') c = (char) ('0' + c - '\u06f0');
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            if (c >= '0' && c <= '9') sb.append(c);
        }
        String s = sb.toString();
        if (s.startsWith("0098")) return s.substring(4);
        if (s.startsWith("98") && s.length() > 10) return s.substring(2);
        return s.startsWith("0") ? s.substring(1) : s;
    }

    /**
     * The reverse of the digit step in roundMobile: each ASCII digit becomes the matching Persian
     * digit, and every other character is kept.
     */
    public static String SetPrNumbers(String s) {
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < sb.length(); i++)
            if (sb.charAt(i) >= '0' && sb.charAt(i) <= '9')
                sb.setCharAt(i, (char) ('\u06f0' + sb.charAt(i) - '0'));
        return sb.toString();
    }

    /**
     * Null gives ""; otherwise every & = ' " \ < > is removed, so a value cannot add form fields
     * to the body.
     */
    public static String setInputPostParam(String s) {
        return s == null ? "" : s.replaceAll("[&='\"\\\\<>]", "");
    }

    /**
     * Rounds seconds to the nearest minute, with at least 1. "10" gives (10+30)/60 = 0, raised to
     * 1 minute. "90" gives 2 minutes. "3700" gives 62 minutes, shown as 1 hour and 2 minutes. A
     * text that is not a number throws NumberFormatException.
     */
    public static String GetTimeString(String seconds) {
        int m = Math.max(1, (Integer.parseInt(seconds.trim()) + 30) / 60);
        return m < 60 ? m + " دقیقه" : (m / 60) + " ساعت" + (m % 60 > 0 ? " و " + (m % 60) + " دقیقه" : "");
    }
}
