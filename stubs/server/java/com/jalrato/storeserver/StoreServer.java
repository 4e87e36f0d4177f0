/*
 * Stands in for the store's backend server, which can't be had here. A small working replacement on
 * the JDK's com.sun.net.httpserver at 127.0.0.1:18080 (the app's api_url), serving the calls that
 * com.jalrato.app.API and VersionChecker make, computed from store.json and the PNG images beside it
 * (loaded from the class path). Changes (new members, passwords, newsletter, devices) live in memory.
 */
package com.jalrato.storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreServer {

    public static final int PORT = 18080;
    private static final String NO_PICTURE = "https:/images.store.example/sl/user_profile/";
    private static final String PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static JSONObject data;
    // device id -> active
    private static final Map<String, Boolean> devices = new HashMap<>();

    private StoreServer() {}

    /** Starts the server with the data fresh from store.json; does nothing when it already runs. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            data = new JSONObject(new String(resource("store.json"), StandardCharsets.UTF_8));
            devices.clear();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // already served by a copy of this class from another class loader (e.g. another
            // Robolectric sandbox) in this JVM
            return;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", StoreServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Sets the latest published version that "version" answers. */
    public static synchronized void setLatestVersion(String version) throws JSONException {
        data.put("version", version);
    }

    /** For the tests: whether the device is marked active, null when it never was. */
    public static synchronized Boolean deviceActive(String deviceId) {
        return devices.get(deviceId);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Object answer;
        int code = 200;
        try {
            Map<String, String> params = params(exchange);
            synchronized (StoreServer.class) {
                answer = answer(path, params);
            }
            if (answer == null) {
                code = 404;
                answer = new JSONObject().put("error", "not_found");
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            answer = "{\"error\": \"bad_request\"}";
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png"
                : path.equals("version") ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The answer for path: a JSON value, the version text, image bytes, or null for "not found". */
    private static Object answer(String path, Map<String, String> p) throws JSONException {
        JSONObject member;
        switch (path) {
            case "version":
                return data.getString("version");
            case "login":
                member = member("email", p.get("email"));
                return member != null && member.getString("password").equals(p.get("password")) ? publicData(member) : null;
            case "login_id":
                return publicData(member("IDstranke", p.get("user_id")));
            case "member":
                return publicData(member("email", p.get("email")));
            case "register":
                return register(p);
            case "reset_password":
                member = member("email", p.get("email"));
                if (member == null) {
                    return new JSONObject().put("mailer", "no_such_user");
                }
                StringBuilder password = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    password.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
                }
                member.put("password", password.toString());
                // the mail the real server sends
                System.out.println("StoreServer mail to " + member.getString("email") + ": your new password is " + password);
                return new JSONObject().put("mailer", "OK");
            case "change_password":
                member = member("email", p.get("email"));
                if (member == null || !member.getString("password").equals(p.get("old_password"))) {
                    return new JSONObject().put("res", "user_does_not_exists_or_current_password does_not_match");
                }
                member.put("password", p.get("new_password"));
                return new JSONObject().put("res", "changed");
            case "newsletter_status":
                member = member("IDstranke", p.get("user_id"));
                return new JSONObject().put("response", member == null ? "user_does_not_exist"
                        : new JSONArray().put(new JSONObject().put("status", member.getString("newsletter"))));
            case "newsletter":
                member = member("IDstranke", p.get("user_id"));
                if (member != null) {
                    member.put("newsletter", "1".equals(p.get("subscribe")) ? "1" : "0");
                }
                return new JSONObject().put("res", member != null);
            case "device_active":
                boolean known = member("email", p.get("email")) != null;
                if (known) {
                    devices.put(p.get("device_id"), true);
                }
                return new JSONObject().put("res", known);
            case "device_inactive":
                return new JSONObject().put("res", devices.replace(p.get("device_id"), false) != null);
            case "banners":
                return new JSONObject().put("res", data.getJSONArray("banners"));
            case "offers":
                member = member("IDstranke", p.get("user_id"));
                return member == null ? null : new JSONObject().put("offers", offersOf(member));
            case "shops":
                return new JSONObject().put("res", new JSONArray(shopsOfType(p.get("type"))));
            case "nearest_shops":
                return nearest(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")),
                        p.get("type"), Integer.parseInt(p.get("count")));
            case "terms":
                JSONObject terms = data.getJSONObject("terms");
                return terms.has(p.get("language")) ? terms.get(p.get("language")) : terms.get("en");
            default:
                String name = path.startsWith("images/") ? path.substring("images/".length()) : "";
                return name.endsWith(".png") && !name.contains("/") ? resource(name) : null;
        }
    }

    private static JSONObject register(Map<String, String> p) throws JSONException {
        if (member("email", p.get("email")) != null) {
            return new JSONObject().put("response", "user_already_exists");
        }
        JSONArray members = data.getJSONArray("members");
        long id = 0;
        for (int i = 0; i < members.length(); i++) {
            id = Math.max(id, Long.parseLong(members.getJSONObject(i).getString("IDstranke")));
        }
        String userId = String.valueOf(id + 1);
        members.put(new JSONObject()
                .put("IDstranke", userId).put("clanski_status", "0").put("clanski_status_naziv", "")
                .put("spol", JSONObject.NULL).put("barcode", String.format(Locale.ROOT, "2%010d", id + 1))
                .put("ime", p.get("name")).put("priimek", p.get("surname"))
                .put("naslov", JSONObject.NULL).put("telefon", JSONObject.NULL).put("email", p.get("email"))
                .put("tocke_zvestobe", "0").put("user_image", NO_PICTURE).put("naziv", JSONObject.NULL)
                .put("country", JSONObject.NULL).put("datum_rojstva", JSONObject.NULL)
                .put("password", p.get("password")).put("newsletter", "0").put("offers", new JSONArray()));
        return new JSONObject().put("response", "user_registered_ok").put("user_id", userId);
    }

    /** The member whose key equals value (ignoring case), or null. */
    private static JSONObject member(String key, String value) throws JSONException {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the member without what only the server keeps; null for null. */
    private static JSONObject publicData(JSONObject member) throws JSONException {
        if (member == null) {
            return null;
        }
        JSONObject copy = new JSONObject(member.toString());
        copy.remove("password");
        copy.remove("newsletter");
        copy.remove("offers");
        return copy;
    }

    private static JSONArray offersOf(JSONObject member) throws JSONException {
        JSONArray ids = member.getJSONArray("offers");
        JSONArray offers = data.getJSONArray("offers");
        JSONArray result = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            for (int j = 0; j < ids.length(); j++) {
                if (offers.getJSONObject(i).getInt("id") == ids.getInt(j)) {
                    result.put(offers.getJSONObject(i));
                }
            }
        }
        return result;
    }

    private static List<JSONObject> shopsOfType(String type) throws JSONException {
        JSONArray shops = data.getJSONArray("shops");
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < shops.length(); i++) {
            if (shops.getJSONObject(i).getString("reseller_type_id").equals(type)) {
                result.add(shops.getJSONObject(i));
            }
        }
        return result;
    }

    /** The count shops of type nearest to lat/lng, keyed "0", "1", ... nearest first. */
    private static JSONObject nearest(final double lat, final double lng, String type, int count) throws JSONException {
        List<JSONObject> shops = shopsOfType(type);
        final Map<JSONObject, Double> km = new HashMap<>();
        for (JSONObject shop : shops) {
            km.put(shop, distanceKm(lat, lng, shop.getDouble("latitude"), shop.getDouble("longitude")));
        }
        shops.sort(Comparator.comparing(km::get));
        JSONObject result = new JSONObject();
        for (int i = 0; i < Math.min(count, shops.size()); i++) {
            double d = km.get(shops.get(i));
            // under a kilometre in whole metres, else in km with one decimal comma
            String distance = d < 1 ? Math.round(d * 1000) + " m"
                    : String.format(Locale.ROOT, "%.1f km", d).replace('.', ',');
            result.put(String.valueOf(i), new JSONObject().put("other", shops.get(i)).put("distance", distance));
        }
        return result;
    }

    /** Great-circle distance (haversine, mean earth radius). */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The query's and the form body's name/value pairs. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A file of the data folder (a class path root), or null when there is none. */
    private static byte[] resource(String name) {
        try (InputStream in = StoreServer.class.getResourceAsStream("/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
