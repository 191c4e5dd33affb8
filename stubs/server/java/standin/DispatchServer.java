// Stand-in for the taxi dispatch server, which commands the drivers' phones: users, drivers and
// services kept in memory, answering the passenger app's pages (/mc/cu/<page>.php) from its own
// parameters, the driver pictures (/mc/pi/) and the payment page (/mc/pay/start.php, a billing
// stand-in: unpaid unless a test calls setNextPaymentPaid). SMS texts are written to System.out.
// It also serves MapService under /<host>/... and routes the app's map-host URLs to itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DispatchServer {
    /**
     * STEPS is the number of position updates per leg of a ride, NEAR_M is the search radius
     * compared against MapService.dist, MAX_TRIES is the number of failed logins that triggers a
     * lock, MAX_SMS is the number of texts allowed per mobile for registration and again for
     * password resets, and OFFERS caps the drivers offered for one ride.
     */
    static final int STEPS = 3, NEAR_M = 5000, MAX_TRIES = 5, MAX_SMS = 3, OFFERS = 4;
    /**
     * The login reply copies these settings; zone feeds inZone, isrial and curency drive the
     * rounding in due and the conversion in pay, and serveronly makes svr2 assign a driver itself.
     */
    static final String DEFAULTS = """
            {"payurl":"self","payDef":50000,"isrial":false,"curency":"","payinternal":true,"support":"03833330133",
             "directcalc":false,"directpay":false,"serveronly":false,"serverclient":false,"roundto500":false,"lyoff":0,
             "points":"1-32.4528-50.9101-2-32.3262-50.8641","pointprices":":1:[1-2]180000:2:[1-2]260000","version":1,
             "min":[{"name":"10","price":5000},{"name":"20","price":9000},{"name":"40","price":16000},{"name":"60","price":22000}],
             "carTyp":[
              {"id":1,"name":"اقتصادی","startPrice":15000,"minPrice":300,"kmPrice":4000,"extraKMPrice":3000,"extraKM":10,"minKM":2,"backinc":70},
              {"id":2,"name":"ویژه","startPrice":25000,"minPrice":500,"kmPrice":6000,"extraKMPrice":5000,"extraKM":10,"minKM":2,"backinc":70,"nightInc":20,"nightStart":22,"nightEnd":6},
              {"id":3,"name":"موتور پیک","startPrice":10000,"minPrice":0,"kmPrice":2500,"extraKMPrice":2500,"extraKM":100,"minKM":1,"backinc":50,"totalPrice":"3:3000-10:2500-30:2000"},
              {"id":4,"name":"وانت","startPrice":40000,"minPrice":400,"kmPrice":8000,"extraKMPrice":7000,"extraKM":20,"minKM":3,"backinc":50,"totalPrice":"5:9000-20:8000-60:7000"},
              {"id":9,"name":"ون","startPrice":35000,"minPrice":400,"kmPrice":7000,"extraKMPrice":6000,"extraKM":15,"minKM":2,"backinc":60,"nightInc":15,"nightStart":23,"nightEnd":5},
              {"id":6,"name":"بار سبک","startPrice":30000,"minPrice":300,"kmPrice":5000,"extraKMPrice":4000,"extraKM":10,"minKM":2,"backinc":50}],
             "zone":{"lat1":32.25,"lat2":32.52,"lng1":50.78,"lng2":50.98}}""";
    /**
     * Indexed by a driver's agency minus one; each row holds a display name and a phone number.
     */
    static final String[][] AGENCIES = {{"تاکسی تلفنی ۱۳۳", "03833330133"}, {"آژانس سامان", "03833341000"}};
    // car type, name, car, colour, plate, lat, lng, agency: round Saman (32.4528, 50.9101) and Shahrekord (32.3262, 50.8641)
    static final Object[][] DRIVERS = {
            {1, "رضا کریمی", "پژو ۴۰۵", "سفید", "71 ب 231 ایران 12", 32.4551, 50.9123, 0},
            {1, "مهدی احمدی", "سمند", "نقره ای", "71 ج 845 ایران 13", 32.4496, 50.9068, 0},
            {1, "حسین موسوی", "پراید", "سفید", "71 د 372 ایران 14", 32.4583, 50.9162, 1},
            {1, "علی رحیمی", "پژو ۲۰۶", "مشکی", "71 س 519 ایران 15", 32.3275, 50.8652, 0},
            {1, "امیر نوروزی", "تیبا", "سفید", "71 ص 604 ایران 16", 32.3231, 50.8597, 1},
            {2, "سعید جعفری", "تویوتا کمری", "مشکی", "71 ط 118 ایران 17", 32.4539, 50.9087, 0},
            {2, "محمد صادقی", "هیوندای سوناتا", "سفید", "71 ق 227 ایران 18", 32.3298, 50.8620, 0},
            {3, "بهروز قاسمی", "هوندا ۱۲۵", "قرمز", "71-45821", 32.4507, 50.9112, 1},
            {3, "جواد کاظمی", "باجاج پالس", "آبی", "71-36907", 32.4560, 50.9145, 1},
            {3, "کاوه مرادی", "هوندا ۱۲۵", "مشکی", "71-52013", 32.3249, 50.8668, 0},
            {4, "یوسف عباسی", "نیسان وانت", "آبی", "71 ن 443 ایران 21", 32.4565, 50.9052, 1},
            {4, "ناصر حیدری", "مزدا وانت", "سفید", "71 ن 681 ایران 22", 32.3310, 50.8583, 1},
            {6, "مجید رضایی", "نیسان زامیاد", "سفید", "71 ن 305 ایران 24", 32.4544, 50.9128, 0},
            {9, "فرهاد اکبری", "هیوندای اچ ۱", "نقره ای", "71 ع 902 ایران 23", 32.4520, 50.9175, 0}};
    /**
     * The single server that start creates and returns.
     */
    static DispatchServer running;

    /**
     * Kept in users under its mobile; the counters are checked against MAX_SMS (regs, forgots),
     * MAX_TRIES (failed) and cancelLimit (cancels), and lockedUntil is epoch milliseconds.
     */
    static class User {
        String mobile, name, pass, code;
        boolean verified;
        int id, regs, forgots, failed, cancels;
        long lockedUntil, balance;
        /**
         * Appended by pay, oldest first; payReport lists them newest first.
         */
        final List<JSONObject> payments = new ArrayList<>();
    }

    /**
     * id is the driver's 1-based position in drivers, which svrChoose relies on; agency is 1-based
     * into AGENCIES; svr is the service holding the driver, or null while free.
     */
    static class Driver {
        int id, type, code, agency;
        String name, car, color, plate, mobile;
        double lat, lng;
        Service svr;
    }

    /**
     * status 0 awaits a driver, 1 has a driver coming, 2 has the passenger on board, 3 the driver
     * cancelled, 4 the passenger cancelled, 5 finished, 6 found no driver.
     */
    static class Service {
        int id, type, status, step, refused;
        User user;
        Driver driver;
        List<Driver> offered = new ArrayList<>();
        /**
         * pts holds from, to and to2 as {lat, lng}, where a zero latitude marks an unused stop;
         * path is built by offer and walked by step.
         */
        double[][] pts, path;
        String[] addr = new String[3];
        long price, paid;
        String off, des, date, time, comment;
        boolean willBack, reported;
        /**
         * Stays negative until star.php rates the ride, so row leaves out the rating until then.
         */
        double star = -1;
    }

    final HttpServer http;
    final Random random = new Random();
    /**
     * Keyed by mobile.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Insertion order is creation order, which report reverses to list the newest first.
     */
    final Map<Integer, Service> services = new LinkedHashMap<>();
    final List<Driver> drivers = new ArrayList<>();
    /**
     * The last code or password texted to each mobile, so tests can read it back.
     */
    final Map<String, String> sms = new HashMap<>();
    /**
     * Both counters are incremented before use, so the first user gets id 101 and the first
     * service 5001; refuse is the number of offers still to be refused.
     */
    int nextUser = 100, nextService = 5000, refuse;
    boolean nextPaid;

    /** The login reply's settings, sent as they are; extra keys (msgstart, msgfrombase) go out too. */
    public JSONObject settings;
    /** Discount codes: "10%" takes a percentage off, "5000" a fixed amount. */
    public final Map<Integer, String> offCodes = new HashMap<>();
    public final List<JSONObject> supportRequests = new ArrayList<>();
    /** Passenger cancels after which svr2 refuses the user (res -3). */
    public volatile int cancelLimit;
    /** Whether each pos request moves a running service one step. */
    public volatile boolean autoAdvance;
    /** How long (ms) a driver takes to answer a ride offer; cancelling the ride ends the wait. */
    public volatile long answerDelay;

    /**
     * Builds the server once; later calls return the same instance, and a checked exception from
     * the constructor surfaces as an IllegalStateException.
     */
    public static synchronized DispatchServer start() {
        if (running == null)
            try {
                running = new DispatchServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        return running;
    }

    DispatchServer() throws Exception {
        reset();
        // Port 0 lets the system pick a free port, which port() reads back and route publishes.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::exchange);
        // A cached pool runs requests in parallel, so a request sleeping in awaitDriver does not
        // hold up the others.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatch-server");
            t.setDaemon(true);
            return t;
        }));
        Thread t = new Thread(http::start); // the dispatcher thread inherits daemon from its starter
        t.setDaemon(true);
        t.start();
        // Waiting for start to return ensures the server is listening before route points the map
        // hosts at it.
        t.join();
        route(port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String address() {
        return "127.0.0.1:" + port();
    }

    /** Back to the first state: default settings, no users or services, drivers at their places. */
    public synchronized void reset() {
        try {
            // Rebuilt from DEFAULTS each time, so tests that replace or edit settings do not leak
            // into the next test.
            settings = new JSONObject(DEFAULTS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.clear();
        services.clear();
        sms.clear();
        supportRequests.clear();
        offCodes.clear();
        offCodes.put(1010, "10%");
        offCodes.put(2020, "5000");
        cancelLimit = 5;
        autoAdvance = true;
        answerDelay = 0;
        refuse = 0;
        nextPaid = false;
        drivers.clear();
        for (Object[] r : DRIVERS) {
            Driver d = new Driver();
            // Numbering follows the DRIVERS order, so driver id n sits at drivers.get(n - 1), and
            // the code for id 1 is 101.
            d.id = drivers.size() + 1;
            d.code = 100 + d.id;
            d.type = (Integer) r[0];
            d.name = (String) r[1];
            d.car = (String) r[2];
            d.color = (String) r[3];
            d.plate = (String) r[4];
            d.lat = (Double) r[5];
            d.lng = (Double) r[6];
            // The table stores the agency as 0 or 1; adding one makes it the 1-based index that
            // AGENCIES expects.
            d.agency = (Integer) r[7] + 1;
            // Pads 4210000 + id to seven digits after the fixed prefix, so id 1 ends in 4210001.
            d.mobile = String.format("0913%07d", 4210000 + d.id);
            drivers.add(d);
        }
    }

    /** The last code or password texted to the mobile (9xxxxxxxxx). */
    public synchronized String lastSms(String mobile) {
        // Null until something has been texted to that mobile.
        return sms.get(mobile);
    }

    /** The next n ride offers are refused by the drivers they go to. */
    public synchronized void driversRefuse(int n) {
        // Counted down by offer, only when it meets a free driver.
        refuse = n;
    }

    /** Moves a running service on as that many pos requests would. */
    public synchronized void advance(int svr, int steps) {
        // Uses the same step as pos, so extra steps on a finished service do nothing.
        for (int i = 0; i < steps; i++)
            step(services.get(svr));
    }

    /** The driver cancels the service (status 3). */
    public synchronized void driverCancels(int svr) {
        Service s = services.get(svr);
        // pos then reports status 3 once, with price 0.
        s.status = 3;
        free(s);
    }

    /** The next answer of the payment page is paid and credits the amount. */
    public synchronized void setNextPaymentPaid(boolean paid) {
        nextPaid = paid;
    }

    /** A service as the report page lists it, with its rating ("star", "comment") once rated. */
    public synchronized JSONObject service(int id) throws JSONException {
        return row(services.get(id));
    }

    static void route(int port) throws IOException {
        // The port is updated on every call, while the handler factory below is installed only
        // once, because the JVM allows a single URL stream handler factory.
        System.setProperty("standin.port", String.valueOf(port));
        if (System.getProperty("standin.routed") != null)
            return;
        System.setProperty("standin.routed", "true");
        // Created before the factory is set, so they carry the built-in handlers; URLs resolved
        // against them reuse those handlers rather than coming back through this factory.
        URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
        // Returning null for protocols other than http and https leaves them with their default
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String host = u.getHost();
                if (!host.equals("map.ir") && !host.equals("maps.googleapis.com"))
                    return new URL(protocol.equals("http") ? http : https, u.toExternalForm()).openConnection();
                return new URL(http, "http://127.0.0.1:" + System.getProperty("standin.port") + "/" + host + u.getPath()
                        + (u.getQuery() == null ? "" : "?" + legal(u.getQuery()))).openConnection();
            }
        });
    }

    /**
     * Percent-encodes each UTF-8 byte outside printable ASCII, along with the characters listed.
     */
    static String legal(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(UTF_8))
            b.append(c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0 ? String.valueOf((char) c) : String.format("%%%02X", c & 0xff));
        return b.toString();
    }

    /**
     * Decodes a query or form body; null gives an empty map, pairs without '=' or with an empty
     * name are dropped, and a repeated key keeps its last value, so "a=1&b&=2&a=3" gives {a=3}.
     */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            // A malformed escape such as "%zz" leaves the text undecoded rather than failing the
            // request.
            return s;
        }
    }

    /**
     * Missing or non-numeric parameters read as 0, so an absent id, type or amount becomes 0
     * throughout the pages.
     */
    static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    void exchange(HttpExchange ex) throws IOException {
        byte[] out = null;
        int code = 404;
        String type = "text/html; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            // Body parameters are added after the query ones, so on a clash the posted value wins.
            q.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            String s = null;
            if (path.startsWith("/mc/pi/")) {
                out = picture(path.substring(7));
                type = "image/png";
            } else if (path.startsWith("/mc/")) {
                // Runs before page and outside the server lock, so the wait can end when a cancel
                // request changes the service.
                if (path.equals("/mc/cu/svrchoose.php"))
                    awaitDriver(q);
                s = page(path.substring(4), q);
            } else {
                // The first path segment names the map host, for example "/h/search" calls
                // reply("h", "/search"); a path with no second slash throws and answers 500.
                int i = path.indexOf('/', 1);
                s = MapService.reply(path.substring(1, i), path.substring(i), q);
                type = "application/json; charset=UTF-8";
            }
            if (s != null)
                out = s.getBytes(UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        // An unknown page or picture keeps 404, and an exception gives 500; both are sent without
        // a body.
        if (out == null)
            ex.sendResponseHeaders(code, -1);
        else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    /**
     * Synchronized like the public test methods, so every page sees and changes the shared state
     * one request at a time.
     */
    synchronized String page(String page, Map<String, String> q) throws JSONException {
        Object o = switch (page) {
            case "cu/reg.php" -> reg(q);
            case "cu/verify.php" -> verify(q);
            case "cu/sendverify.php" -> sendVerify(q);
            case "cu/login.php" -> login(q);
            case "cu/forgot.php" -> forgot(q);
            case "cu/near.php" -> near(q);
            case "cu/svr2.php" -> svr2(q);
            case "cu/svrchoose.php" -> svrChoose(q);
            case "cu/pos.php" -> pos(q);
            case "cu/cancel.php" -> cancel(q);
            case "cu/mudebt.php" -> muDebt(q);
            case "cu/setpay.php" -> setPay(q);
            case "cu/payreport.php" -> payReport(q);
            case "cu/report.php" -> report(q);
            case "cu/star.php" -> star(q);
            case "cu/support.php" -> support(q);
            case "pay/start.php" -> pay(q);
            default -> null;
        };
        // An unknown page yields null, which exchange answers with 404.
        return o == null ? null : o.toString();
    }

    static JSONObject res(Object v) throws JSONException {
        return new JSONObject().put("res", v);
    }

    /**
     * Draws six zero-padded digits, so 42 becomes "000042", and stores them as the mobile's last
     * text.
     */
    String sms(String mobile, String what) {
        String code = String.format("%06d", random.nextInt(1000000));
        System.out.println("SMS to " + mobile + ": " + what + " " + code);
        sms.put(mobile, code);
        return code;
    }

    /**
     * Matches the id parameter as text, so "101" finds user 101 but "101.0" finds no one; null
     * when there is no match.
     */
    User user(Map<String, String> q) {
        for (User u : users.values())
            if (String.valueOf(u.id).equals(q.get("id")))
                return u;
        return null;
    }

    Service svc(Map<String, String> q, String key) {
        Service s = services.get((int) parse(q.get(key)));
        // Gives null when the service belongs to another user or the request carries no known user
        // id.
        return s != null && s.user == user(q) ? s : null;
    }

    JSONObject reg(Map<String, String> q) throws JSONException {
        String m = q.get("m");
        User u = users.get(m);
        // A verified mobile registering again acts as a login: the right password gets the full
        // login reply, and any other password gets -1.
        if (u != null && u.verified)
            return u.pass.equals(q.get("p")) ? loginReply(u) : res(-1);
        if (u == null) {
            users.put(m, u = new User());
            u.mobile = m;
            u.id = ++nextUser;
        }
        // The counter rises even when the request is refused, so the first three registrations
        // text a code and the fourth and later ones get -2.
        if (u.regs++ >= MAX_SMS)
            return res(-2);
        // Each accepted attempt replaces the name, password and pending code.
        u.name = q.get("name");
        u.pass = q.get("p");
        u.code = sms(m, "code");
        return res(1).put("reged", false);
    }

    JSONObject verify(Map<String, String> q) throws JSONException {
        User u = users.get(q.get("m"));
        if (u == null || u.code == null)
            return res(-1);
        // The code travels in the name parameter; a wrong one gives -3, and no pending code gives
        // -1.
        if (!u.code.equals(q.get("name")))
            return res(-3);
        u.verified = true;
        // Clearing the code makes a second verify fail with -1 and makes sendVerify answer
        // "nothing".
        u.code = null;
        return loginReply(u);
    }

    JSONObject sendVerify(Map<String, String> q) throws JSONException {
        User u = users.get(q.get("m"));
        if (u == null || u.code == null)
            return res("nothing");
        // Replaces the pending code without touching regs, so resends are not counted against
        // MAX_SMS.
        u.code = sms(u.mobile, "code");
        return res(1);
    }

    JSONObject login(Map<String, String> q) throws JSONException {
        User u = users.get(q.get("m"));
        if (u == null)
            return res(-1);
        // A locked account gets -3 even with the right password.
        if (u.lockedUntil > System.currentTimeMillis())
            return res(-3);
        if (!u.pass.equals(q.get("p"))) {
            // Failures count across calls; the fifth wrong password in a row resets the count and
            // locks the account for two hours (7,200,000 ms).
            if (++u.failed < MAX_TRIES)
                return res(-1);
            u.failed = 0;
            u.lockedUntil = System.currentTimeMillis() + 2 * 3600 * 1000;
            return res(-3);
        }
        // The password is checked first, so an unverified user with the right password gets -2 and
        // the failure count is left as it is.
        if (!u.verified)
            return res(-2);
        u.failed = 0;
        return loginReply(u);
    }

    JSONObject forgot(Map<String, String> q) throws JSONException {
        User u = users.get(q.get("m"));
        if (u == null)
            return res("nothing");
        // Only three resets are texted per mobile; the fourth gets "more".
        if (u.forgots++ >= MAX_SMS)
            return res("more");
        // The new password is the texted six-digit code, and it also verifies the account and
        // lifts any lock.
        u.pass = sms(u.mobile, "new password");
        u.verified = true;
        u.code = null;
        u.failed = 0;
        u.lockedUntil = 0;
        return res(1);
    }

    JSONObject loginReply(User u) throws JSONException {
        // Copying through toString keeps the added keys out of the shared settings object.
        JSONObject r = new JSONObject(settings.toString()).put("res", 1).put("id", u.id);
        for (Service s : services.values())
            if (s.user == u && (s.status == 1 || s.status == 2)) {
                // A status of 1 or 2 is only set by offer, which always sets the driver.
                Driver d = s.driver;
                String[] agency = AGENCIES[d.agency - 1];
                r.put("svr", points(new JSONObject(), s).put("ID", s.id).put("BPrice", s.price).put("SPrice", 0)
                        .put("DriverID", d.id).put("Willback", s.willBack ? 1 : 0).put("drivername", d.name)
                        .put("drivercode", d.code).put("driverajancid", d.agency).put("driverajancip", address())
                        .put("AjancName", agency[0]).put("Phone", agency[1]).put("drivermobile", d.mobile)
                        .put("drivercar", d.car).put("drivercolor", d.color).put("driverpelak", d.plate));
            }
        return r;
    }

    static JSONObject points(JSONObject o, Service s) throws JSONException {
        String[] n = {"From", "To", "To2"};
        // Writes keys such as Fromlat, Tolng and To2Address for the three points in order.
        for (int i = 0; i < 3; i++)
            o.put(n[i] + "lat", s.pts[i][0]).put(n[i] + "lng", s.pts[i][1]).put(n[i] + "Address", s.addr[i]);
        return o;
    }

    boolean inZone(double[] p) {
        JSONObject z = settings.optJSONObject("zone");
        // With no zone every point is inside; the bounds are inclusive, and a missing bound reads
        // as NaN and rejects every point; the default zone accepts (32.4528, 50.9101).
        return z == null || p[0] >= z.optDouble("lat1") && p[0] <= z.optDouble("lat2") && p[1] >= z.optDouble("lng1") && p[1] <= z.optDouble("lng2");
    }

    /**
     * Returns drivers of the type within NEAR_M of p, nearest first, busy ones included; each
     * caller filters busy drivers itself.
     */
    List<Driver> around(int type, double[] p) {
        List<Driver> l = new ArrayList<>();
        for (Driver d : drivers)
            if (d.type == type && MapService.dist(d.lat, d.lng, p[0], p[1]) < NEAR_M)
                l.add(d);
        l.sort(Comparator.comparingDouble(d -> MapService.dist(d.lat, d.lng, p[0], p[1])));
        return l;
    }

    JSONObject near(Map<String, String> q) throws JSONException {
        JSONArray a = new JSONArray();
        // x is read as the latitude and y as the longitude.
        for (Driver d : around((int) parse(q.get("t")), new double[]{parse(q.get("x")), parse(q.get("y"))}))
            if (d.svr == null)
                a.put(new JSONObject().put("lat", d.lat).put("lng", d.lng));
        // res holds the count of free drivers listed.
        return res(a.length()).put("drivers", a);
    }

    JSONObject driver(Driver d) throws JSONException {
        String[] agency = AGENCIES[d.agency - 1];
        // IP is this server's own address.
        return new JSONObject().put("ID", d.id).put("AjancID", d.agency).put("Code", d.code).put("CarTyp", d.car)
                .put("CarColor", d.color).put("Pelak", d.plate).put("Name", d.name).put("AjancName", agency[0])
                .put("Phone", agency[1]).put("Mobile", d.mobile).put("IP", address());
    }

    JSONObject assigned(Service s, int res) throws JSONException {
        return res(res).put("id", s.id).put("driver", driver(s.driver));
    }

    String[] now() {
        LocalDateTime t = LocalDateTime.now();
        // Local date as yyyy/MM/dd and time as HH:mm, the formats that report shows.
        return new String[]{t.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), t.format(DateTimeFormatter.ofPattern("HH:mm"))};
    }

    JSONObject svr2(Map<String, String> q) throws JSONException {
        User u = user(q);
        if (u == null)
            return res(0);
        Service s = new Service();
        s.user = u;
        s.type = (int) parse(q.get("t"));
        s.pts = new double[3][];
        String[] n = {"from", "to", "to2"};
        for (int i = 0; i < 3; i++) {
            s.pts[i] = new double[]{parse(q.get(n[i] + "lat")), parse(q.get(n[i] + "lng"))};
            s.addr[i] = q.getOrDefault(n[i] + "Address", "");
        }
        s.price = Math.round(parse(q.get("price")));
        s.off = offCodes.get((int) parse(q.get("offcode")));
        s.willBack = "1".equals(q.get("willback"));
        String min = q.getOrDefault("min", "n");
        // Unless min is "n", a stop phrase with the minutes comes first, followed by weight, value
        // and des, joined by spaces and trimmed.
        s.des = ((min.equals("n") ? "" : "توقف " + min + " دقیقه ") + q.getOrDefault("weight", "") + " " + q.getOrDefault("value", "") + " " + q.getOrDefault("des", "")).trim();
        String[] now = now();
        s.date = now[0];
        s.time = now[1];
        // Reservations are checked before the cancel limit and the running-service check, and they
        // are stored with status 0, no offers and no driver.
        if ("true".equals(q.get("reserve"))) {
            String[] hm = q.getOrDefault("time", "").split(":");
            // The ride falls dt days from today at the given hour and minute, so dt=1 with
            // time=8:30 gives tomorrow at 08:30, and a missing minute counts as :00.
            LocalDateTime at = LocalDate.now().plusDays(Math.round(parse(q.get("dt")))).atStartOfDay()
                    .plusHours((long) parse(hm[0])).plusMinutes(hm.length > 1 ? (long) parse(hm[1]) : 0);
            if (at.isBefore(LocalDateTime.now()) || !inZone(s.pts[0]))
                return res(-1);
            s.des = ("رزرو " + at.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")) + " " + s.des).trim();
            s.id = ++nextService;
            services.put(s.id, s);
            return res(1).put("id", s.id);
        }
        // With the default limit of 5, the fifth cancellation counted by cancel blocks new
        // immediate rides with -3.
        if (u.cancels >= cancelLimit)
            return res(-3);
        // A ride already in progress is returned with its driver under -4 instead of starting a
        // new one.
        for (Service r : services.values())
            if (r.user == u && (r.status == 1 || r.status == 2))
                return assigned(r, -4);
        List<Driver> near = around(s.type, s.pts[0]);
        // -1 means the pickup is out of the zone or no driver of that type is nearby.
        if (!inZone(s.pts[0]) || near.isEmpty())
            return res(-1);
        near.removeIf(d -> d.svr != null);
        // -2 means every nearby driver is busy; the service is not stored in that case.
        if (near.isEmpty())
            return res(-2);
        s.id = ++nextService;
        services.put(s.id, s);
        // Up to OFFERS of the nearest free drivers, in order of distance.
        s.offered = near.subList(0, Math.min(OFFERS, near.size()));
        // The server tries the drivers in order itself; the first to accept is returned under -4
        // with its driver, and if all refuse the service ends as status 6 with -2.
        if (settings.optBoolean("serveronly")) {
            for (Driver d : s.offered)
                if (offer(s, d))
                    return assigned(s, -4);
            s.status = 6;
            return res(-2);
        }
        JSONArray a = new JSONArray();
        for (Driver d : s.offered)
            a.put(driver(d));
        // Otherwise the app picks one of these drivers through svrchoose.
        return res(1).put("id", s.id).put("drivers", a);
    }

    boolean offer(Service s, Driver d) {
        // A busy driver always refuses; a free one refuses while refuse is positive and uses up
        // one refusal, so driversRefuse(2) makes the first two free drivers refuse and the third
        // accept.
        if (d.svr != null || refuse > 0) {
            if (d.svr == null)
                refuse--;
            // Every refusal is counted, so cancel can tell when all offered drivers have said no.
            s.refused++;
            return false;
        }
        s.driver = d;
        d.svr = s;
        s.status = 1;
        // The path runs from the driver to the pickup, then to each stop with a non-zero latitude,
        // then back to the pickup on a round trip; a single destination with willBack gives four
        // points.
        List<double[]> p = new ArrayList<>(List.of(new double[]{d.lat, d.lng}, s.pts[0]));
        for (int i = 1; i < 3; i++)
            if (s.pts[i][0] != 0)
                p.add(s.pts[i]);
        if (s.willBack)
            p.add(s.pts[0]);
        s.path = p.toArray(new double[0][]);
        return true;
    }

    void awaitDriver(Map<String, String> q) throws InterruptedException {
        // Re-checks every 20 ms until answerDelay has passed or the service is gone or has left
        // status 0; the lock is held only for each check, so a cancel can run in between, and a
        // delay of 0 skips the loop.
        for (long end = System.currentTimeMillis() + answerDelay; System.currentTimeMillis() < end; Thread.sleep(20))
            synchronized (this) {
                Service s = svc(q, "svrid");
                if (s == null || s.status != 0)
                    return;
            }
    }

    JSONObject svrChoose(Map<String, String> q) throws JSONException {
        Service s = svc(q, "svrid");
        int id = (int) parse(q.get("driver"));
        // Ids outside 1..drivers.size() give null, which contains() then rejects.
        Driver d = id > 0 && id <= drivers.size() ? drivers.get(id - 1) : null;
        // The driver must be among those offered, and the service must still be waiting; a refusal
        // from offer also gives 0.
        if (s == null || s.status != 0 || !s.offered.contains(d) || !offer(s, d))
            return res(0);
        return assigned(s, 1);
    }

    // Steps 1..STEPS drive to the pickup, the next one picks up (status 2), then STEPS steps a leg
    // to each destination (and back for a round trip), then the end (status 5).
    void step(Service s) {
        // Services that are not running are left unchanged, so extra steps are harmless.
        if (s.status != 1 && s.status != 2)
            return;
        // With a path of driver, from and to, legs is 2; steps 1-3 approach the pickup, step 4
        // picks up, steps 5-7 drive the ride, and step 8 (beyond 3+1+3) ends it.
        int k = ++s.step, legs = s.path.length - 1;
        if (k == STEPS + 1)
            s.status = 2;
        else if (k > STEPS + 1 + (legs - 1) * STEPS) {
            s.status = 5;
            free(s);
        } else {
            // Skipping the pickup step shifts k back by one after the approach, so step 5 gives
            // j=3, which is leg 1 at f=1/3.
            int j = k <= STEPS ? k - 1 : k - 2;
            // f moves through 1/3, 2/3 and 1 within each leg, so the last step of a leg lands
            // exactly on the next point.
            double f = (j % STEPS + 1.0) / STEPS;
            double[] a = s.path[j / STEPS], b = s.path[j / STEPS + 1];
            s.driver.lat = a[0] + (b[0] - a[0]) * f;
            s.driver.lng = a[1] + (b[1] - a[1]) * f;
        }
    }

    static void free(Service s) {
        // Releases the driver only while it still holds this service.
        if (s.driver != null && s.driver.svr == s)
            s.driver.svr = null;
    }

    JSONObject pos(Map<String, String> q) throws JSONException {
        Service s = svc(q, "svr");
        // Answers 10 for an unknown service and after the end of a service has already been
        // reported once.
        if (s == null || s.reported)
            return res(10);
        if (autoAdvance)
            step(s);
        JSONObject r = res(1).put("status", s.status);
        // Any ending status (3 to 6) is reported a single time; only a finished ride (5) carries
        // the price due.
        if (s.status > 2) {
            s.reported = true;
            return r.put("price", s.status == 5 ? due(s) : 0);
        }
        // A waiting service has no driver yet, so only its status is sent.
        return s.driver == null ? r : r.put("lat", s.driver.lat).put("lng", s.driver.lng);
    }

    JSONObject cancel(Map<String, String> q) throws JSONException {
        Service s = svc(q, "svr");
        if (s == null || s.status > 2)
            return res("nosvr");
        // Once the passenger is on board (status 2) the ride cannot be cancelled.
        if (s.status == 2)
            return res(false);
        // When every offered driver refused, the ride ends as status 6 and does not count against
        // cancelLimit; any other cancel, a reservation included, counts.
        if (s.status == 0 && !s.offered.isEmpty() && s.refused >= s.offered.size())
            s.status = 6;
        else {
            s.status = 4;
            s.user.cancels++;
        }
        free(s);
        return res(true);
    }

    long due(Service s) {
        if (s.off == null)
            return s.price;
        // A fixed discount cannot push the price below zero: 12000 less 5000 is 7000, and 3000
        // less 5000 is 0.
        if (!s.off.endsWith("%"))
            return Math.max(0, s.price - Math.round(parse(s.off)));
        // The rounding unit is 1 when curency names a currency, otherwise 1000 when isrial is set
        // or absent, otherwise 100; the default settings give 100.
        int cu = settings.optString("curency").length() > 1 ? 1 : settings.optBoolean("isrial", true) ? 1000 : 100;
        // For example, 10% off 23456 gives 21110.4, which rounds to 211 hundreds, or 21100.
        return Math.round(s.price * (1 - parse(s.off.replace("%", "")) / 100) / cu) * cu;
    }

    JSONObject muDebt(Map<String, String> q) throws JSONException {
        Service s = svc(q, "svr");
        if (s == null)
            return res(0);
        JSONObject r = res(1).put("b", s.user.balance);
        if (s.paid > 0)
            r.put("pay", s.paid);
        // A code of "10%" sends offvalue 10.0 with offisstatic false, and "5000" sends 5000.0 with
        // true.
        if (s.off != null)
            r.put("offvalue", parse(s.off.replace("%", ""))).put("offisstatic", !s.off.endsWith("%"));
        return r;
    }

    JSONObject setPay(Map<String, String> q) throws JSONException {
        Service s = svc(q, "svr");
        long v = Math.round(parse(q.get("v")));
        if (s == null || v <= 0)
            return res(false);
        // Pays v out of the balance towards this ride; zero, negative or missing amounts and
        // foreign services give false.
        if (s.user.balance < v)
            return res("nocreadit");
        s.user.balance -= v;
        s.paid += v;
        return res(true);
    }

    JSONObject payReport(Map<String, String> q) throws JSONException {
        User u = user(q);
        if (u == null)
            return res(0);
        JSONArray r = new JSONArray();
        for (int i = u.payments.size() - 1; i >= 0; i--)
            r.put(u.payments.get(i));
        // -1 signals an empty history; the balance is sent either way.
        return res(r.length() == 0 ? -1 : 1).put("b", u.balance).put("r", r);
    }

    JSONObject row(Service s) throws JSONException {
        // FinalPrice applies any discount through due, and dname falls back to "-" while no driver
        // is assigned.
        JSONObject o = points(new JSONObject(), s).put("ID", s.id).put("Status", s.status).put("FinalPrice", due(s))
                .put("Date", s.date).put("Time", s.time).put("Des", s.des).put("dname", s.driver == null ? "-" : s.driver.name);
        if (s.driver != null)
            o.put("Name", s.driver.name).put("Code", s.driver.code);
        if (s.status == 5) {
            double km = 0;
            // Starts from the second leg, so the driver's approach is left out and only the ride
            // from pickup onwards is summed.
            for (int i = 2; i < s.path.length; i++)
                km += MapService.dist(s.path[i - 1][0], s.path[i - 1][1], s.path[i][0], s.path[i][1]) / 1000;
            // The ROOT locale keeps '.' as the decimal sign; at 2 minutes per km, 3.26 km gives
            // "3.3" and MinReal 7, and MinReal is at least 1.
            o.put("KM", String.format(Locale.ROOT, "%.1f", km)).put("MinReal", Math.max(1, Math.round(km * 2)));
        }
        return s.star < 0 ? o : o.put("star", s.star).put("comment", s.comment);
    }

    JSONObject report(Map<String, String> q) throws JSONException {
        User u = user(q);
        if (u == null)
            return res(0);
        List<Service> list = new ArrayList<>(services.values());
        Collections.reverse(list);
        JSONArray r = new JSONArray();
        for (Service s : list)
            if (s.user == u)
                r.put(row(s));
        // The user's services, newest first; -1 when there are none.
        return res(r.length() == 0 ? -1 : 1).put("r", r);
    }

    JSONObject star(Map<String, String> q) throws JSONException {
        Service s = svc(q, "svr");
        // Only finished rides can be rated; des becomes the comment.
        if (s == null || s.status != 5)
            return res(false);
        s.star = parse(q.get("star"));
        s.comment = q.get("des");
        return res(true);
    }

    JSONObject support(Map<String, String> q) throws JSONException {
        User u = user(q);
        int svr = (int) parse(q.get("svr"));
        // svr 0 files a general request; any other number must be one of this user's services.
        if (u == null || svr != 0 && svc(q, "svr") == null)
            return res(false);
        supportRequests.add(new JSONObject().put("user", u.id).put("item", (int) parse(q.get("item"))).put("svr", svr).put("des", q.get("des")));
        return res(true);
    }

    // t=2 charges the balance; t=3 pays service svr directly. p is in rial when the app counts in toman.
    String pay(Map<String, String> q) throws JSONException {
        User u = user(q);
        double p = parse(q.get("p"));
        // The flag is spent by every call, paid or not, so each setNextPaymentPaid(true) covers
        // exactly one answer.
        boolean paid = nextPaid && u != null && p > 0;
        nextPaid = false;
        if (u != null) {
            String[] now = now();
            // Every attempt by a known user is recorded; org.json drops a key put with null, so
            // unpaid entries carry no ref and paid ones get a random nine-digit ref.
            u.payments.add(new JSONObject().put("Value", Math.round(p)).put("Status", paid ? 1 : 0).put("Date", now[0])
                    .put("Time", now[1]).put("ref", paid ? String.valueOf(100000000 + random.nextInt(900000000)) : null));
            // p is kept as it is when isrial is set or absent or curency names a currency, and
            // divided by ten otherwise; with the defaults, p=50000 credits 5000.
            long v = Math.round(settings.optBoolean("isrial", true) || settings.optString("curency").length() > 1 ? p : p / 10);
            Service s = svc(q, "svr");
            // Paid with t=3 and a service of this user, the money goes to that ride; any other
            // paid call credits the balance.
            if (paid && "3".equals(q.get("t")) && s != null)
                s.paid += v;
            else if (paid)
                u.balance += v;
        }
        // The result is shown in the element with id endpayment, as "success" or "failed".
        return "<html><head><title>Payment</title></head><body><h3>Payment " + Math.round(p) + "</h3><p id=\"endpayment\">"
                + (paid ? "success" : "failed") + "</p></body></html>";
    }

    byte[] picture(String name) throws IOException {
        // "profile.png" draws the gray default image; other names are read as a number, and names
        // that are not numbers become 0.
        int code = name.equals("profile.png") ? -1 : (int) parse(name.replace(".png", ""));
        // A number must be a driver's code or agency×1000 plus code, so the driver with code 101
        // at agency 1 answers to 101.png or 1101.png; anything else gives null and a 404.
        if (code >= 0 && drivers.stream().noneMatch(d -> d.code == code || d.agency * 1000 + d.code == code))
            return null;
        BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        // The colour's hue comes from the code, so different drivers usually get different
        // colours.
        g.setColor(code < 0 ? Color.LIGHT_GRAY : Color.getHSBColor(code * 0.13f, 0.5f, 0.85f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        // A white head and shoulders drawn on the 48-pixel square.
        g.fillOval(16, 6, 16, 16);
        g.fillOval(8, 26, 32, 32);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }
}
