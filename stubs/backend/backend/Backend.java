package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend (the API hosts under .example and the chat server): an HTTP
 * server on a free loopback port with its state in memory, seeded from stubs/backend/seed.json.
 * {@link #start()} also routes every https URL of an .example host to it (same path), so no URL
 * in the app changes.
 *
 * <p>State rows (org.json, all ids numbers from 101 up, times UTC "yyyy-MM-dd HH:mm:ss"):
 * <ul>
 * <li>users: id, number, name, photo, otp (pending code or null), verified, registration_id,
 * latitude, longitude, known_time
 * <li>businesses: business_id, owner (user id), name, address, city, timing, latitude,
 * longitude, logo
 * <li>events: id, title, time, venue, latitude, longitude, description, picture, type,
 * group_type, visibility, max_people, admin (user id), business_id, offer_id (0 = none)
 * <li>attendees: event_id, user_id, status ("1" accepted, "0" invited)
 * <li>offers: id, business_id, event_id (0 = open offer), title, start_time, end_time,
 * discount_percentage, discount_amount, additional, description, picture, is_limited, users,
 * criteria, coupon_required, type, expired ("0"/"1")
 * <li>messages: id, from, to, message, type, event_id, offer_id, time
 * </ul>
 */
public class Backend {

    /** Seed file, relative to the project directory (Maven's working directory). */
    public static final String SEED = "stubs/backend/seed.json";
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** A 1x1 PNG, served for the picture names the state refers to but nobody uploaded. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    static URL defaultHttps;

    public final State state = new State();
    /** Every request received, in order: {path, body, answer}; a multipart body is logged as the JSON of its fields. */
    public final List<String[]> requests = new CopyOnWriteArrayList<>();
    /** Paths (e.g. "/api/register") that answer HTTP 500 until removed. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Digits of the codes resend-otp makes (the app's R.integer.max_opt_length). */
    public int otpLength = 4;
    public final int port;

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicInteger busy = new AtomicInteger();
    private volatile long lastAnswer;
    private int nextId = 101;
    private final Random random = new Random();

    public static class State {
        public final List<JSONObject> users = new CopyOnWriteArrayList<>();
        public final List<JSONObject> businesses = new CopyOnWriteArrayList<>();
        public final List<JSONObject> events = new CopyOnWriteArrayList<>();
        public final List<JSONObject> attendees = new CopyOnWriteArrayList<>();
        public final List<JSONObject> offers = new CopyOnWriteArrayList<>();
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        /** Uploaded files by name, as /uploads/&lt;name&gt; serves them. */
        public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    }

    /** Starts a fresh server from the seed and points the app's https hosts at it. */
    public static Backend start() {
        try {
            Backend backend = new Backend();
            route(backend.port);
            return backend;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Backend() throws IOException, JSONException {
        seed(new JSONObject(new String(Files.readAllBytes(seedPath()), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
    }

    /**
     * Stops once no request has been under way for a moment (5 s at most), so that no answer of one
     * test reaches the app of the next.
     */
    public void stop() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && (busy.get() > 0 || System.currentTimeMillis() - lastAnswer < 300)) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** The server's user row with this id, or null. */
    public JSONObject user(long id) {
        return find(state.users, "id", id);
    }

    public JSONObject business(long id) {
        return find(state.businesses, "business_id", id);
    }

    public JSONObject event(long id) {
        return find(state.events, "id", id);
    }

    public JSONObject offer(long id) {
        return find(state.offers, "id", id);
    }

    /** The last logged request to this path ({path, body, answer}), or null. */
    public String[] last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i)[0].equals(path)) return requests.get(i);
        }
        return null;
    }

    // ---------------------------------------------------------------- routing of the app's URLs

    /**
     * Installs one URL stream handler factory per JVM; it reads the current port from a system
     * property at each connection, since Robolectric loads this class anew for every sandbox.
     */
    static void route(int port) throws IOException {
        System.setProperty("backend.port", String.valueOf(port));
        if (System.getProperty("backend.routed") != null) return;
        defaultHttps = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().endsWith(".example")) {
                        return new URL(defaultHttps, u.toString()).openConnection();
                    }
                    return new URL("http://127.0.0.1:" + System.getProperty("backend.port") + u.getFile()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            });
        } catch (Error e) {
            // a factory can be set once per JVM; another one was set first
            System.err.println("[backend] https not routed: " + e);
        }
        System.setProperty("backend.routed", "true");
    }

    // ---------------------------------------------------------------- seed

    public static Path seedPath() {
        Path path = Paths.get(SEED);
        if (!Files.exists(path) && System.getProperty("basedir") != null) {
            path = Paths.get(System.getProperty("basedir"), SEED);
        }
        return path;
    }

    private void seed(JSONObject seed) throws JSONException {
        otpLength = seed.optInt("otp_length", otpLength);
        load(seed, "users", state.users);
        load(seed, "businesses", state.businesses);
        load(seed, "events", state.events);
        load(seed, "attendees", state.attendees);
        load(seed, "offers", state.offers);
        load(seed, "messages", state.messages);
        for (List<JSONObject> rows : tables()) {
            for (JSONObject row : rows) {
                nextId = Math.max(nextId, (int) Math.max(row.optLong("id"), row.optLong("business_id")) + 1);
            }
        }
    }

    private List<List<JSONObject>> tables() {
        List<List<JSONObject>> tables = new ArrayList<>();
        Collections.addAll(tables, state.users, state.businesses, state.events, state.attendees, state.offers, state.messages);
        return tables;
    }

    /** Copies the seed rows, turning "now+2d", "now-3h", "now+30m" into UTC times. */
    private static void load(JSONObject seed, String key, List<JSONObject> rows) throws JSONException {
        JSONArray array = seed.optJSONArray(key);
        Pattern relative = Pattern.compile("now([+-]\\d+)([dhm])");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                String name = it.next();
                Matcher m = relative.matcher(String.valueOf(row.get(name)));
                if (m.matches()) {
                    long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                    row.put(name, format(System.currentTimeMillis() + Long.parseLong(m.group(1)) * unit));
                }
            }
            rows.add(row);
        }
    }

    static String format(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(millis));
    }

    static String now() {
        return format(System.currentTimeMillis());
    }

    synchronized long newId() {
        return nextId++;
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: its fields (JSON body, form, multipart fields and query merged) and files. */
    static class Req {
        String path;
        JSONObject p = new JSONObject();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();

        String s(String key) {
            return p.isNull(key) ? null : p.optString(key, null);
        }

        long l(String key) {
            try {
                return Long.parseLong(String.valueOf(p.opt(key)).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** An answer with an HTTP status other than 200. */
    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        busy.incrementAndGet();
        try {
            respond(exchange);
        } finally {
            lastAnswer = System.currentTimeMillis();
            busy.decrementAndGet();
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        Req req = new Req();
        req.path = exchange.getRequestURI().getPath();
        String logged = new String(body, StandardCharsets.UTF_8);
        int code = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            parse(req, exchange.getRequestURI().getRawQuery(), contentType, body);
            if (contentType != null && contentType.startsWith("multipart/")) logged = req.p.toString();
            if (failing.contains(req.path)) throw new HttpError(500, "failing");
            if (req.path.startsWith("/uploads/")) {
                answer = upload(req.path.substring("/uploads/".length()));
                type = "image/png";
            } else {
                Object result;
                synchronized (this) {
                    result = api(req);
                }
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            code = e.code;
            answer = ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        requests.add(new String[]{req.path, logged, type.startsWith("image") ? "" : new String(answer, StandardCharsets.UTF_8)});
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parse(Req req, String query, String contentType, byte[] body) throws Exception {
        form(req.p, query);
        if (contentType != null && contentType.startsWith("multipart/")) {
            multipart(req, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), body);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                req.p.put(key, json.get(key));
            }
        } else {
            form(req.p, text);
        }
    }

    private static void form(JSONObject p, String text) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Parses a multipart/form-data body: plain parts become fields, parts with a filename files. */
    private static void multipart(Req req, String boundary, byte[] body) throws JSONException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    req.files.put(name.group(1), content);
                    req.fileNames.put(name.group(1), fileName.group(1));
                    req.p.put(name.group(1), fileName.group(1));
                } else {
                    req.p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private byte[] upload(String name) {
        byte[] data = state.uploads.get(name);
        if (data != null) return data;
        for (List<JSONObject> rows : tables()) {
            for (JSONObject row : rows) {
                for (String key : new String[]{"picture", "logo", "photo"}) {
                    if (!name.isEmpty() && name.equals(row.optString(key))) return PNG;
                }
            }
        }
        throw new HttpError(404, "no such file");
    }

    // ---------------------------------------------------------------- the API

    private Object api(Req r) throws JSONException {
        String path = r.path.startsWith("/api/") ? r.path.substring(5) : r.path;
        switch (path) {
            case "verify-otp":
                return verifyOtp(r);
            case "resend-otp":
                return resendOtp(r);
            case "cities":
                return cities();
            case "changeoffer":
                return changeOffer(r);
            case "deleteevent":
                return deleteEvent(r);
            case "changeofferstatus":
                return changeOfferStatus(r);
            case "deleteoffer":
                return deleteOffer(r);
            case "newevent":
                return newEvent(r);
            case "edit/event":
                return editEvent(r);
            case "invite":
                return invite(r);
            case "alloffers":
                return allOffers(r);
            case "allbusinessoffers":
                return allBusinessOffers(r);
            case "discover":
                return discover(r);
            case "discoverForBusiness":
                return discoverForBusiness(r);
            case "upcoming":
                return upcoming(r);
            case "upcomingEventForBusiness":
                return upcomingForBusiness(r);
            case "restaurants":
                return restaurants(r);
            case "updatelocation":
                return updateLocation(r);
            case "newoffer":
                return saveOffer(r, null);
            case "edit/offer":
                return editOffer(r);
            case "send":
                return send(r);
            case "register":
                return register(r);
            default:
                throw new HttpError(404, "no such endpoint: " + r.path);
        }
    }

    /** {otp, user_id}: true when the code is the user's pending one; the code is then used up. */
    private JSONObject verifyOtp(Req r) throws JSONException {
        JSONObject user = user(r.l("user_id"));
        if (user == null) return status(false, "User not found");
        String otp = r.s("otp");
        if (user.isNull("otp") || !user.getString("otp").equals(otp)) return status(false, "Otp not valid");
        user.put("otp", JSONObject.NULL).put("verified", true);
        return status(true, "Verified").put("user_id", user.getLong("id"));
    }

    /** {user_id}: a new code of otpLength digits, printed where a real server would send an SMS. */
    private JSONObject resendOtp(Req r) throws JSONException {
        JSONObject user = user(r.l("user_id"));
        if (user == null) return status(false, "User not found");
        StringBuilder otp = new StringBuilder();
        for (int i = 0; i < otpLength; i++) otp.append(random.nextInt(10));
        user.put("otp", otp.toString());
        System.out.println("[backend] SMS to " + user.getString("number") + ": your code is " + otp);
        return status(true, "A new code was sent to " + user.getString("number"));
    }

    private JSONObject cities() throws JSONException {
        JSONArray cities = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject business : state.businesses) {
            if (seen.add(business.getString("city"))) cities.put(business.getString("city"));
        }
        return status(true).put("cities", cities);
    }

    /** {event_id, offer_id}: the offer is applied to the event, which moves to the offer's business. */
    private JSONObject changeOffer(Req r) throws JSONException {
        JSONObject event = event(r.l("event_id"));
        JSONObject offer = offer(r.l("offer_id"));
        if (event == null || offer == null || "1".equals(offer.optString("expired"))) return status(false);
        event.put("offer_id", offer.getLong("id")).put("business_id", offer.getLong("business_id"));
        return status(true);
    }

    /** {event_id, user_id}: only the event's admin deletes it. */
    private JSONObject deleteEvent(Req r) throws JSONException {
        JSONObject event = event(r.l("event_id"));
        if (event == null || event.getLong("admin") != r.l("user_id")) return status(false);
        state.events.remove(event);
        for (JSONObject attendee : state.attendees) {
            if (attendee.getLong("event_id") == event.getLong("id")) state.attendees.remove(attendee);
        }
        return status(true);
    }

    /** {offer_id}: turns the offer's expired flag over. */
    private JSONObject changeOfferStatus(Req r) throws JSONException {
        JSONObject offer = offer(r.l("offer_id"));
        if (offer == null) return status(false);
        offer.put("expired", "1".equals(offer.optString("expired")) ? "0" : "1");
        return status(true).put("expired", offer.getString("expired"));
    }

    private JSONObject deleteOffer(Req r) throws JSONException {
        JSONObject offer = offer(r.l("offer_id"));
        if (offer == null) return status(false);
        state.offers.remove(offer);
        return status(true);
    }

    /**
     * Multipart: title, type, time, description, group_type, visibility, max_people, user_id,
     * venue, latitude, longitude, business_id, offer_id, imageName; file "picture" (stored as
     * imageName). The creator becomes admin and accepted attendee.
     */
    private JSONObject newEvent(Req r) throws JSONException {
        JSONObject admin = user(r.l("user_id"));
        if (admin == null || r.s("title") == null || r.s("title").isEmpty() || r.s("time") == null) {
            return status(false, "Invalid event");
        }
        JSONObject event = new JSONObject().put("id", newId()).put("admin", admin.getLong("id"));
        fillEvent(event, r, "venue");
        state.events.add(event);
        state.attendees.add(new JSONObject().put("event_id", event.getLong("id")).put("user_id", admin.getLong("id")).put("status", "1"));
        return status(true).put("result", eventObject(event));
    }

    /** Multipart: event_id, user_id (must be the admin), the fields of newevent with "address" as venue. */
    private JSONObject editEvent(Req r) throws JSONException {
        JSONObject event = event(r.l("event_id"));
        if (event == null || event.getLong("admin") != r.l("user_id")) return status(false, "Not allowed");
        fillEvent(event, r, "address");
        return status(true).put("result", eventObject(event));
    }

    private void fillEvent(JSONObject event, Req r, String venueKey) throws JSONException {
        for (String key : new String[]{"title", "time", "description", "type", "group_type", "visibility", "max_people", "latitude", "longitude"}) {
            if (r.p.has(key)) event.put(key, r.s(key));
        }
        if (r.p.has(venueKey)) event.put("venue", r.s(venueKey));
        if (r.p.has("business_id")) event.put("business_id", r.l("business_id"));
        if (r.p.has("offer_id")) event.put("offer_id", r.l("offer_id"));
        String picture = r.s("imageName");
        if (picture == null || picture.isEmpty()) picture = r.fileNames.get("picture");
        if (r.files.containsKey("picture")) state.uploads.put(picture, r.files.get("picture"));
        if (picture != null) event.put("picture", picture);
        for (String key : new String[]{"title", "time", "venue", "description", "picture", "type", "group_type", "visibility",
                "max_people", "latitude", "longitude"}) {
            if (!event.has(key)) event.put(key, "");
        }
        for (String key : new String[]{"business_id", "offer_id"}) {
            if (!event.has(key)) event.put(key, 0);
        }
    }

    /**
     * {event_id, numbers[]}: each number becomes an invited attendee; unknown numbers become new
     * users (inApp 0: not signed up).
     */
    private JSONObject invite(Req r) throws JSONException {
        JSONObject event = event(r.l("event_id"));
        JSONArray numbers = r.p.optJSONArray("numbers");
        if (event == null || numbers == null) return status(false, "Invalid event");
        JSONArray result = new JSONArray();
        for (int i = 0; i < numbers.length(); i++) {
            String number = numbers.getString(i);
            JSONObject user = userByNumber(number);
            if (user == null) {
                user = new JSONObject().put("id", newId()).put("number", number).put("name", "").put("photo", "")
                        .put("otp", JSONObject.NULL).put("verified", false);
                state.users.add(user);
            }
            if (attendee(event.getLong("id"), user.getLong("id")) == null) {
                state.attendees.add(new JSONObject().put("event_id", event.getLong("id")).put("user_id", user.getLong("id")).put("status", "0"));
            }
            result.put(new JSONObject().put("user_id", user.getLong("id")).put("number", user.getString("number"))
                    .put("inApp", user.optBoolean("verified") ? 1 : 0));
        }
        return status(true).put("result", result);
    }

    /** {user_id, date}: the open offers and the offers made for the user's events. */
    private JSONObject allOffers(Req r) throws JSONException {
        long userId = r.l("user_id");
        if (user(userId) == null) return status(false, "User not found");
        JSONArray result = new JSONArray();
        for (JSONObject offer : state.offers) {
            JSONObject event = event(offer.optLong("event_id"));
            if (offer.optLong("event_id") == 0 || event != null && isMember(event, userId)) result.put(offer);
        }
        return status(true).put("result", result);
    }

    /** {business_id, date}: the business's own offers. */
    private JSONObject allBusinessOffers(Req r) throws JSONException {
        long businessId = r.l("business_id");
        if (business(businessId) == null) return status(false, "Business not found");
        JSONArray result = new JSONArray();
        for (JSONObject offer : state.offers) {
            if (offer.getLong("business_id") == businessId) result.put(offer);
        }
        return status(true).put("result", result);
    }

    /** {latitude, longitude, date}: upcoming events open to offers (visibility "1"). */
    private JSONObject discover(Req r) throws JSONException {
        JSONArray events = new JSONArray();
        for (JSONObject event : state.events) {
            if (upcoming(event) && "1".equals(event.optString("visibility"))) events.put(eventObject(event));
        }
        return events(events);
    }

    /** {business_id, date}: upcoming events open to offers, for a business to make offers on. */
    private JSONObject discoverForBusiness(Req r) throws JSONException {
        if (business(r.l("business_id")) == null) return new JSONObject().put("success", false);
        return discover(r);
    }

    /** {userid, date}: upcoming events the user administers or is invited to. */
    private JSONObject upcoming(Req r) throws JSONException {
        long userId = r.l("userid");
        if (user(userId) == null) return new JSONObject().put("success", false);
        JSONArray events = new JSONArray();
        for (JSONObject event : state.events) {
            if (upcoming(event) && isMember(event, userId)) events.put(eventObject(event));
        }
        return events(events);
    }

    /** {business_id, date}: upcoming events at the business's venue. */
    private JSONObject upcomingForBusiness(Req r) throws JSONException {
        long businessId = r.l("business_id");
        if (business(businessId) == null) return new JSONObject().put("success", false);
        JSONArray events = new JSONArray();
        for (JSONObject event : state.events) {
            if (upcoming(event) && event.optLong("business_id") == businessId) events.put(eventObject(event));
        }
        return events(events);
    }

    /** {city}: the businesses of a city, or all for "all", each with its owner. */
    private JSONObject restaurants(Req r) throws JSONException {
        String city = r.s("city");
        JSONArray result = new JSONArray();
        for (JSONObject business : state.businesses) {
            if ("all".equalsIgnoreCase(city) || business.getString("city").equalsIgnoreCase(city)) {
                result.put(businessObject(business));
            }
        }
        return status(true).put("result", result);
    }

    /** {user_id, latitude, longitude, known_time}: stored on the user. */
    private JSONObject updateLocation(Req r) throws JSONException {
        JSONObject user = user(r.l("user_id"));
        if (user == null) return status(false, "User not found");
        user.put("latitude", r.p.get("latitude")).put("longitude", r.p.get("longitude")).put("known_time", r.s("known_time"));
        return status(true);
    }

    /*
     * newoffer / edit/offer (JSON): business_id, event_id (optional, server event id; 0 or absent
     * = open offer; an edit without it keeps the offer's event), title, description, start_time,
     * end_time, discount_percentage, discount_amount, and for edit offer_id. Optional, with defaults: additional, picture,
     * is_limited, users, criteria, coupon_required, type. Answer {"statusmessage":true,"offer_id":N}.
     */
    private JSONObject editOffer(Req r) throws JSONException {
        JSONObject offer = offer(r.l("offer_id"));
        if (offer == null || offer.getLong("business_id") != r.l("business_id")) return status(false, "Offer not found");
        return saveOffer(r, offer);
    }

    private JSONObject saveOffer(Req r, JSONObject offer) throws JSONException {
        if (business(r.l("business_id")) == null || r.s("title") == null || r.s("title").isEmpty()
                || r.s("start_time") == null || r.s("end_time") == null) {
            return status(false, "Invalid offer");
        }
        if (r.l("event_id") != 0 && event(r.l("event_id")) == null) return status(false, "Event not found");
        if (offer == null) {
            offer = new JSONObject().put("id", newId()).put("additional", "").put("picture", "").put("is_limited", "0")
                    .put("users", "0").put("criteria", "0").put("coupon_required", "0").put("type", "0").put("expired", "0");
            state.offers.add(offer);
        }
        offer.put("business_id", r.l("business_id")).put("event_id", r.p.has("event_id") ? r.l("event_id") : offer.optLong("event_id"));
        for (String key : new String[]{"title", "description", "start_time", "end_time", "discount_percentage", "discount_amount",
                "additional", "picture", "is_limited", "users", "criteria", "coupon_required", "type"}) {
            if (r.p.has(key)) offer.put(key, r.s(key));
        }
        return status(true).put("offer_id", offer.getLong("id"));
    }

    /** Chat: {message, to, type, event_id, offer_id, from}; a bad request is an HTTP error, as ServerUtilities expects. */
    private JSONObject send(Req r) throws JSONException {
        if (user(r.l("from")) == null) throw new HttpError(403, "unknown sender");
        if (r.s("message") == null || r.s("message").trim().isEmpty() || r.s("to") == null) throw new HttpError(400, "message and to required");
        JSONObject message = new JSONObject().put("id", newId()).put("from", r.l("from")).put("to", r.s("to")).put("message", r.s("message"))
                .put("type", r.l("type")).put("event_id", r.l("event_id")).put("offer_id", r.l("offer_id")).put("time", now());
        state.messages.add(message);
        return status(true).put("id", message.getLong("id"));
    }

    /** Chat: {user_id, regId}: stores the user's GCM registration id. */
    private JSONObject register(Req r) throws JSONException {
        JSONObject user = user(r.l("user_id"));
        if (user == null || r.s("regId") == null) throw new HttpError(400, "user_id and regId required");
        user.put("registration_id", r.s("regId"));
        return status(true);
    }

    // ---------------------------------------------------------------- helpers

    /** An event as the event endpoints send it: the row with business (and its owner), admin, attendees and guest. */
    JSONObject eventObject(JSONObject event) throws JSONException {
        JSONObject o = new JSONObject(event.toString());
        JSONObject business = business(event.optLong("business_id"));
        o.put("business", business == null ? JSONObject.NULL : businessObject(business));
        o.put("admin", userObject(user(event.getLong("admin"))));
        JSONArray attendees = new JSONArray();
        JSONArray guests = new JSONArray();
        for (JSONObject attendee : state.attendees) {
            if (attendee.getLong("event_id") == event.getLong("id")) {
                JSONObject user = userObject(user(attendee.getLong("user_id"))).put("status", attendee.getString("status"));
                ("1".equals(attendee.getString("status")) ? attendees : guests).put(user);
            }
        }
        o.put("attendees", attendees);
        o.put("guest", guests);
        return o;
    }

    JSONObject businessObject(JSONObject business) throws JSONException {
        return new JSONObject(business.toString()).put("owner", userObject(user(business.getLong("owner"))));
    }

    static JSONObject userObject(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getLong("id")).put("number", user.getString("number"))
                .put("name", user.getString("name")).put("photo", user.getString("photo"));
    }

    JSONObject userByNumber(String number) {
        String digits = number.replaceAll("\\D", "");
        for (JSONObject user : state.users) {
            if (user.optString("number").replaceAll("\\D", "").equals(digits)) return user;
        }
        return null;
    }

    JSONObject attendee(long eventId, long userId) {
        for (JSONObject attendee : state.attendees) {
            if (attendee.optLong("event_id") == eventId && attendee.optLong("user_id") == userId) return attendee;
        }
        return null;
    }

    boolean isMember(JSONObject event, long userId) {
        return event.optLong("admin") == userId || attendee(event.optLong("id"), userId) != null;
    }

    static boolean upcoming(JSONObject event) {
        return event.optString("time").compareTo(now()) > 0;
    }

    static JSONObject events(JSONArray events) throws JSONException {
        return new JSONObject().put("success", true).put("events", events);
    }

    static JSONObject find(List<JSONObject> rows, String key, long id) {
        for (JSONObject row : rows) {
            if (row.optLong(key, -1) == id) return row;
        }
        return null;
    }

    static JSONObject status(boolean ok) throws JSONException {
        return new JSONObject().put("statusmessage", ok);
    }

    static JSONObject status(boolean ok, String result) throws JSONException {
        return status(ok).put("result", result);
    }
}
