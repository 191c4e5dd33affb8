// Stand-in for map.ir (reverse geocoding, search, autocomplete search, routing) and the Google
// directions service: answers from a small list of named places around Shahrekord and Saman,
// computing addresses, matches, distances and durations from each request.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapService {
    static final String SK = "Shahrekord", SA = "Saman";
    // name, street, city, lat, lng
    static final Object[][] PLACES = {
            {"Azadi Square", "Kashani Blvd", SK, 32.3262, 50.8641},
            {"Enghelab Square", "Taleghani St", SK, 32.3318, 50.8578},
            {"Valiasr Square", "Valiasr Blvd", SK, 32.3205, 50.8512},
            {"Imam Square", "Ferdowsi St", SK, 32.3341, 50.8672},
            {"Shahrekord Bazaar", "Hafez St", SK, 32.3289, 50.8615},
            {"Jame Mosque", "Hafez St", SK, 32.3298, 50.8634},
            {"Hajar Hospital", "Parastar St", SK, 32.3156, 50.8458},
            {"Kashani Hospital", "Kashani Blvd", SK, 32.3387, 50.8723},
            {"Shahrekord University", "Rahbar Blvd", SK, 32.3512, 50.8341},
            {"Medical Sciences University", "Kashani Blvd", SK, 32.3434, 50.8785},
            {"Azad University", "Rahmatieh Rd", SK, 32.3571, 50.8402},
            {"Bus Terminal", "Saman Rd", SK, 32.3476, 50.8752},
            {"Shahrekord Airport", "Airport Rd", SK, 32.3012, 50.8421},
            {"Melli Park", "Ayatollah Saeedi St", SK, 32.3236, 50.8569},
            {"Tanbakoo Park", "Daneshgah St", SK, 32.3093, 50.8687},
            {"Takhti Stadium", "Valiasr Blvd", SK, 32.3181, 50.8605},
            {"City Hall", "Taleghani St", SK, 32.3307, 50.8551},
            {"Sang Abad Park", "Sayyad Shirazi Blvd", SK, 32.3395, 50.8479},
            {"Saman Square", "Imam St", SA, 32.4528, 50.9101},
            {"Saman Hospital", "Shahid Beheshti St", SA, 32.4561, 50.9152},
            {"Saman Bridge", "Zayandeh Rud Rd", SA, 32.4473, 50.9036},
            {"Saman Park", "Imam St", SA, 32.4502, 50.9129},
    };
    static final Pattern KM = Pattern.compile("distance eq (\\d+)km");

    public static String reply(String host, String path, Map<String, String> query) {
        try {
            return answer(host, path, query);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static String answer(String host, String path, Map<String, String> query) throws JSONException {
        if (host.equals("maps.googleapis.com"))
            return path.equals("/maps/api/directions/json") ? directions(query) : null;
        if (path.equals("/reverse"))
            return reverse(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        if (path.equals("/search/v2/") || path.equals("/search/v2/autocomplete"))
            return search(query);
        if (path.startsWith("/routes/route/v1/driving/"))
            return routing(path.substring(25).split(";"));
        return null;
    }

    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    static double dist(Object[] p, double lat, double lng) {
        return dist((Double) p[3], (Double) p[4], lat, lng);
    }

    static String address(Object[] p) {
        return p[2] + ", " + p[1] + ", " + p[0];
    }

    static JSONArray lngLat(double lat, double lng) throws JSONException {
        return new JSONArray().put(lng).put(lat);
    }

    static String reverse(double lat, double lng) throws JSONException {
        Object[] near = PLACES[0];
        for (Object[] p : PLACES)
            if (dist(p, lat, lng) < dist(near, lat, lng))
                near = p;
        long d = Math.round(dist(near, lat, lng));
        String a = near[2] + ", " + near[1] + ", " + (d < 50 ? near[0] : d + " m from " + near[0]);
        return new JSONObject().put("address", a).put("postal_address", a).put("city", near[2])
                .put("geom", new JSONObject().put("type", "Point").put("coordinates", lngLat(lat, lng))).toString();
    }

    static String search(Map<String, String> q) throws JSONException {
        String text = q.getOrDefault("text", "").trim().toLowerCase();
        double lat = Double.parseDouble(q.getOrDefault("lat", "32.3262")), lng = Double.parseDouble(q.getOrDefault("lon", "50.8641"));
        Matcher m = KM.matcher(q.getOrDefault("$filter", ""));
        double max = m.find() ? Integer.parseInt(m.group(1)) * 1000 : Double.MAX_VALUE;
        List<Object[]> found = new ArrayList<>();
        for (Object[] p : PLACES)
            if (text.length() > 0 && address(p).toLowerCase().contains(text) && dist(p, lat, lng) <= max)
                found.add(p);
        found.sort((a, b) -> Double.compare(dist(a, lat, lng), dist(b, lat, lng)));
        JSONArray value = new JSONArray();
        for (Object[] p : found) {
            JSONArray c = lngLat((Double) p[3], (Double) p[4]);
            value.put(new JSONObject().put("title", p[0]).put("address", address(p)).put("city", p[2])
                    .put("coordinates", c).put("geom", new JSONObject().put("type", "Point").put("coordinates", c)));
        }
        return new JSONObject().put("odata.count", value.length()).put("value", value).toString();
    }

    // Two routes through opposite corners of the box between each pair of points: the first
    // faster (main roads, 40 km/h, 1.5 x straight line), the second shorter (30 km/h, 1.3 x).
    static double[][] leg(double[] a, double[] b, int alt) {
        double[] corner = alt == 0 ? new double[]{a[0], b[1]} : new double[]{b[0], a[1]};
        double d = Math.round(dist(a[0], a[1], b[0], b[1]) * (alt == 0 ? 1.5 : 1.3));
        return new double[][]{a, corner, b, {d, Math.round(d / (alt == 0 ? 40 : 30) * 3.6)}};
    }

    static String routing(String[] lngLats) throws JSONException {
        double[][] pts = new double[lngLats.length][];
        for (int i = 0; i < pts.length; i++) {
            String[] c = lngLats[i].split(",");
            pts[i] = new double[]{Double.parseDouble(c[1]), Double.parseDouble(c[0])};
        }
        JSONArray routes = new JSONArray();
        for (int alt = 0; alt < 2; alt++) {
            JSONArray legs = new JSONArray();
            double dist = 0, time = 0;
            for (int i = 1; i < pts.length; i++) {
                double[][] l = leg(pts[i - 1], pts[i], alt);
                JSONArray steps = new JSONArray();
                String[] types = {"depart", "turn", "arrive"};
                for (int s = 0; s < 3; s++)
                    steps.put(new JSONObject().put("maneuver", new JSONObject().put("type", types[s])
                            .put("location", lngLat(l[s][0], l[s][1])))
                            .put("distance", s == 2 ? 0 : l[3][0] / 2).put("duration", s == 2 ? 0 : l[3][1] / 2));
                legs.put(new JSONObject().put("steps", steps).put("distance", l[3][0]).put("duration", l[3][1]));
                dist += l[3][0];
                time += l[3][1];
            }
            routes.put(new JSONObject().put("legs", legs).put("distance", dist).put("duration", time));
        }
        return new JSONObject().put("code", "Ok").put("routes", routes).toString();
    }

    static double[] latLng(String s) {
        String[] c = s.split(",");
        return new double[]{Double.parseDouble(c[0]), Double.parseDouble(c[1])};
    }

    static JSONObject latLngObject(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    static String directions(Map<String, String> q) throws JSONException {
        // Origin and destination must be "lat,lng" text in this stub, which parses them as numbers
        // and throws on anything else, whereas the Google directions service also accepts
        // addresses and place IDs.
        double[] a = latLng(q.get("origin")), b = latLng(q.get("destination"));
        JSONArray routes = new JSONArray();
        // Two routes come back on every request in this stub, while Google returns a single route
        // unless the request sets alternatives=true; neither that parameter nor the API key is
        // read here.
        for (int alt = 0; alt < 2; alt++) {
            double[][] l = leg(a, b, alt);
            JSONObject leg = new JSONObject().put("start_location", latLngObject(a)).put("end_location", latLngObject(b))
                    .put("distance", new JSONObject().put("value", (long) l[3][0]).put("text", Math.round(l[3][0] / 100) / 10.0 + " km"))
                    .put("duration", new JSONObject().put("value", (long) l[3][1]).put("text", Math.round(l[3][1] / 60) + " mins"));
            routes.put(new JSONObject().put("legs", new JSONArray().put(leg)).put("summary", "via " + (alt == 0 ? "main roads" : "side streets")));
        }
        // Status is fixed at OK in this stub, whereas Google answers with other statuses, such as
        // ZERO_RESULTS or NOT_FOUND, when no route or location can be found.
        return new JSONObject().put("status", "OK").put("routes", routes).toString();
    }
}
