/*
 * Stand-in for the school's web server (all the app's ".example" hosts and the real host mapped to one
 * server), for the Kavenegar SMS "verify/lookup" call and for the Skyroom online-class API. Test code only.
 *
 * start() loads stubs/server/school.json (the school: teachers, classes, timetable, students, ...), copies
 * stubs/server/pic01 into target/stub-server/pic01 (emptied first, once per JVM), listens on 127.0.0.1:<free port> and sets the system
 * properties samteacher.server / samteacher.skyroom / samteacher.sms to "http://127.0.0.1:<port>".
 * Everything the app posts is kept in memory (not written back to the data file), so a read answers
 * from the data as changed by earlier posts.
 *
 * ---- Adding a group of endpoints -------------------------------------------------------------------
 * Write a class in this package with
 *
 *     static void register(SchoolServer s) {
 *         s.route("GET", "/api99/teachers/students.php", r -> {
 *             JsonObject out = new JsonObject();
 *             out.add("students", arr(s.where("students", "classroomID", r.q("cl_id"))));
 *             return out;                       // JsonElement / Map / List -> JSON text
 *         });
 *         s.route("GET", "/api99/samq/questions/{id}/{type}/{level}/{firstRow}/{rows}", r -> ... r.p("id") ...);
 *     }
 *
 * and add one line "XxxEndpoints.register(s);" to registerGroups() below.
 *   route(method, pattern, handler): method "GET", "POST", ... or "*" (any). pattern = the path as the app
 *     writes it after the host ("/api99/..."); "{name}" matches one path segment (may be empty, as in
 *     samq/questions//0/0/0/3); "/**" at the end matches the rest. First matching route wins.
 *   Handler.handle(Req) returns: JsonElement, Map or List (Gson-serialized, nulls kept), String (sent as is:
 *     must already be JSON text), Reply (own status / type / bytes), or null (= "{}").
 *     Every reply but files carries "Content-Type: application/json; charset=utf-8".
 *     Handlers run one at a time under the data lock (lock()), so they may read and change tables freely.
 *     An exception -> HTTP 500 (logged to stderr). No route -> 404 (logged to stderr).
 *   Req: r.q(name) query parameter (URL-decoded UTF-8, null when absent), r.q(name, def), r.qInt(name, def),
 *     r.p(name) path parameter, r.body() raw text, r.json() parsed body, r.obj() body as JsonObject,
 *     r.list() the app's array bodies, a plain JSON array of objects (a nested array or a quoted list -> 500),
 *     r.parts() / r.part(name) multipart/form-data parts (name, filename, contentType, bytes).
 * ---- Data store -----------------------------------------------------------------------------------
 *   The data file is one JSON object whose members are tables (JSON arrays of row objects).
 *   s.table(name) JsonArray (created empty when absent); s.rows(name) List<JsonObject>;
 *   s.where(table, key, value, key2, value2, ...) rows whose values equal (compared as text, so 5 == "5");
 *   s.one(table, k, v, ...) first such row or null; s.byId(table, id) (key "id");
 *   s.find(table, predicate); s.insert(table, row) (gives row a new "id" when it has none or 0);
 *   s.newId(table) / s.newId(table, key) = max + 1; s.delete(table, predicate) -> count removed;
 *   s.update(row, src, keys...) copy keys from src into row.
 *   Static: str/num/dbl(row, key) read with defaults; obj("k", v, ...) build an object; arr(rows) deep copies;
 *   pick(row, keys...) copy of some keys.
 * ---- Dates ----------------------------------------------------------------------------------------
 *   appDay("Sat Mar 15 10:30:00 GMT+03:30 2025") -> "2025-03-15"; appDateTime(..) -> "2025-03-15 10:30:00"
 *   (wall-clock fields kept, zone text ignored; already stored forms pass through); digitsDay("20250315")
 *   -> "2025-03-15"; today(), now().
 * ---- Files, outbox --------------------------------------------------------------------------------
 *   GET/POST/HEAD /pic01/** serves target/stub-server/pic01 (404 when missing); saveFile(folder, name, bytes)
 *   stores an upload there (served back at /pic01/<folder>/<name>). smsSent() = SMS the app asked to send;
 *   push(device, title, text) records a push notification the real server would send (pushes() lists them).
 */
package ir.cyleto.samteacher.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SchoolServer {

    /** Adds every group of endpoints. One line per group. */
    private static void registerGroups(SchoolServer s) {
        AccountEndpoints.register(s);
        HomeEndpoints.register(s);
        SamqEndpoints.register(s);
        ClassEndpoints.register(s);
        ListsEndpoints.register(s);
        MessagingEndpoints.register(s);
    }

    // ------------------------------------------------------------------------------------------------
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    public static final String JSON_TYPE = "application/json; charset=utf-8";

    private static SchoolServer instance;
    private static String baseUrl;
    /** Port of the first start: after stop() a start() listens there again (the app keeps the address it read). */
    private static int port;
    private static final AtomicInteger BUSY = new AtomicInteger();
    private static final List<Map<String, String>> SMS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, String>> PUSHES = Collections.synchronizedList(new ArrayList<>());

    private final Object lock = new Object();
    private final List<Route> routes = new ArrayList<>();
    private final JsonObject data;
    private final Path work;
    private HttpServer http;

    private SchoolServer(JsonObject data, Path work) {
        this.data = data;
        this.work = work;
    }

    /** Starts the server once (per class loader) and returns its base URL "http://127.0.0.1:<port>". */
    public static synchronized String start() {
        if (baseUrl != null) return baseUrl;
        try {
            Path src = stubDir();
            JsonObject data;
            try (Reader rd = Files.newBufferedReader(src.resolve("school.json"), StandardCharsets.UTF_8)) {
                data = new JsonParser().parse(rd).getAsJsonObject();
            }
            Path work = Paths.get("target", "stub-server").toAbsolutePath();
            // the first server in this JVM starts from the shipped pictures only (drops earlier runs' uploads)
            if (System.getProperty("samteacher.stubserver.cleaned") == null) {
                deleteTree(work.resolve("pic01"));
                System.setProperty("samteacher.stubserver.cleaned", "true");
            }
            copyTree(src.resolve("pic01"), work.resolve("pic01"));
            SchoolServer s = new SchoolServer(data, work);
            registerGroups(s);
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "school-server");
                t.setDaemon(true);
                return t;
            }));
            s.http.createContext("/", s::serve);
            s.http.start();
            instance = s;
            port = s.http.getAddress().getPort();
            baseUrl = "http://127.0.0.1:" + port;
            System.setProperty("samteacher.server", baseUrl);
            System.setProperty("samteacher.skyroom", baseUrl);
            System.setProperty("samteacher.sms", baseUrl);
            return baseUrl;
        } catch (IOException e) {
            throw new IllegalStateException("school stub server did not start", e);
        }
    }

    /** Puts the data back as school.json has it, so each test starts from the same school. */
    public static synchronized void reset() {
        if (instance == null) return;
        JsonObject fresh;
        try (Reader rd = Files.newBufferedReader(stubDir().resolve("school.json"), StandardCharsets.UTF_8)) {
            fresh = new JsonParser().parse(rd).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (instance.lock) {
            for (String k : new ArrayList<>(instance.data.keySet())) instance.data.remove(k);
            for (Map.Entry<String, JsonElement> e : fresh.entrySet()) instance.data.add(e.getKey(), e.getValue());
        }
    }

    public static synchronized void stop() {
        if (instance != null) instance.http.stop(0);
        instance = null;
        baseUrl = null;
    }

    /** The running server (after start()), e.g. for tests that read the data. */
    public static SchoolServer get() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start());
        Thread.currentThread().join();
    }

    /** Folder with school.json and pic01: -Dsamteacher.stubdir, else stubs/server found from the working dir up. */
    private static Path stubDir() {
        String p = System.getProperty("samteacher.stubdir");
        if (p != null) return Paths.get(p).toAbsolutePath();
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path c = d.resolve("stubs").resolve("server");
            if (Files.isRegularFile(c.resolve("school.json"))) return c;
        }
        throw new IllegalStateException("stubs/server/school.json not found from " + Paths.get("").toAbsolutePath());
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path f : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.deleteIfExists(f);
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> all = Files.walk(from)) {
            for (Path f : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Routing
    private static final class Route {
        final String method;
        final String[] segs;
        final boolean rest;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.rest = pattern.endsWith("/**");
            String p = rest ? pattern.substring(0, pattern.length() - 3) : pattern;
            this.segs = p.split("/", -1);
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals("*") && !this.method.equalsIgnoreCase(method)) return null;
            if (rest ? path.length < segs.length : path.length != segs.length) return null;
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                if (s.startsWith("{") && s.endsWith("}")) params.put(s.substring(1, s.length() - 1), decode(path[i]));
                else if (!s.equals(path[i])) return null;
            }
            if (rest) {
                StringBuilder b = new StringBuilder();
                for (int i = segs.length; i < path.length; i++) b.append(i > segs.length ? "/" : "").append(decode(path[i]));
                params.put("**", b.toString());
            }
            return params;
        }
    }

    /** Adds a route; see the header comment. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        BUSY.incrementAndGet();
        try {
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            log(method + " " + ex.getRequestURI() + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
            if (rawPath.startsWith("/pic01/")) {
                serveFile(ex, decode(rawPath.substring("/pic01/".length())));
                return;
            }
            String[] path = rawPath.split("/", -1);
            for (Route route : routes) {
                Map<String, String> params = route.match(method, path);
                if (params == null) continue;
                Req req = new Req(ex, method, rawPath, params, body);
                Object out;
                synchronized (lock) {
                    out = route.handler.handle(req);
                }
                send(ex, out instanceof Reply ? (Reply) out : Reply.json(out));
                return;
            }
            System.err.println("[school-server] no route: " + method + " " + ex.getRequestURI());
            send(ex, new Reply(404, JSON_TYPE, "{\"error\":\"no route\"}".getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable t) {
            System.err.println("[school-server] error in " + ex.getRequestMethod() + " " + ex.getRequestURI());
            t.printStackTrace();
            send(ex, new Reply(500, JSON_TYPE, GSON.toJson(obj("error", String.valueOf(t))).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
            BUSY.decrementAndGet();
        }
    }

    /** Requests being answered right now. */
    public static int busy() {
        return BUSY.get();
    }

    private void serveFile(HttpExchange ex, String rel) throws IOException {
        Path root = work.resolve("pic01").normalize();
        Path f = root.resolve(rel.replaceAll("/+", "/").replaceFirst("^/", "")).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            send(ex, new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8)));
            return;
        }
        send(ex, new Reply(200, contentType(f.getFileName().toString()), Files.readAllBytes(f)));
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(r.bytes.length));
            ex.sendResponseHeaders(r.status, -1);
            return;
        }
        ex.sendResponseHeaders(r.status, r.bytes.length == 0 ? -1 : r.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.bytes);
        }
    }

    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());

    private static void log(String line) {
        synchronized (LOG) {
            if (LOG.size() > 2000) LOG.remove(0);
            LOG.add(line);
        }
        if (Boolean.getBoolean("samteacher.stublog")) System.err.println("[school-server] " + line);
    }

    /** Requests seen so far ("METHOD uri"), oldest first. */
    public static List<String> requests() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------------------------------------
    /** A reply with its own status and type. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] bytes;

        public Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public static Reply json(Object o) {
            String text;
            if (o == null) text = "{}";
            else if (o instanceof String) text = (String) o;
            else text = GSON.toJson(o);
            return new Reply(200, JSON_TYPE, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply status(int status, Object json) {
            Reply r = json(json);
            return new Reply(status, r.contentType, r.bytes);
        }
    }

    /** One part of a multipart/form-data body. */
    public static final class Part {
        public final String name, filename, contentType;
        public final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** One request. */
    public static final class Req {
        public final HttpExchange exchange;
        public final String method, path;
        private final Map<String, String> pathParams;
        private final Map<String, String> query = new LinkedHashMap<>();
        private final byte[] body;
        private List<Part> parts;

        Req(HttpExchange ex, String method, String path, Map<String, String> pathParams, byte[] body) {
            this.exchange = ex;
            this.method = method;
            this.path = path;
            this.pathParams = pathParams;
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = decodeQ(i < 0 ? kv : kv.substring(0, i));
                if (!query.containsKey(k)) query.put(k, i < 0 ? "" : decodeQ(kv.substring(i + 1)));
            }
        }

        private static String decodeQ(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        public String q(String name) {
            return query.get(name);
        }

        public String q(String name, String def) {
            String v = query.get(name);
            return v == null ? def : v;
        }

        public int qInt(String name, int def) {
            try {
                return Integer.parseInt(query.get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        public Map<String, String> query() {
            return Collections.unmodifiableMap(query);
        }

        public String p(String name) {
            return pathParams.get(name);
        }

        public int pInt(String name, int def) {
            try {
                return Integer.parseInt(pathParams.get(name).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public byte[] bytes() {
            return body;
        }

        public String body() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body parsed as JSON (lenient), JsonNull when empty. */
        public JsonElement json() {
            String t = body().trim();
            if (t.isEmpty()) return JsonNull.INSTANCE;
            return new JsonParser().parse(t);
        }

        /** The body as a JSON object (also when sent as a JSON string holding the object text). */
        public JsonObject obj() {
            JsonElement e = json();
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) e = new JsonParser().parse(e.getAsString());
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The app's array bodies: a plain JSON array of objects (a nested array or a quoted list -> 500). */
        public List<JsonObject> list() {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : json().getAsJsonArray()) out.add(e.getAsJsonObject());
            return out;
        }

        public List<Part> parts() {
            if (parts == null) parts = parseMultipart(header("Content-Type"), body);
            return parts;
        }

        public Part part(String name) {
            for (Part p : parts()) if (p.name.equals(name)) return p;
            return null;
        }
    }

    private static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> out = new ArrayList<>();
        if (contentType == null) return out;
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return out;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // CRLF before the delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(head);
            out.add(new Part(name == null ? "" : name, filename, ct.find() ? ct.group(1).trim() : null, content));
            pos = next;
        }
        return out;
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        if (m.find()) return m.group(1);
        m = Pattern.compile("(?i)[;\\s]" + key + "=([^;\\r\\n]*)").matcher(head);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------------------------------------
    // Data store. Handlers already hold lock(); other callers (tests) take it: synchronized (s.lock()) {..}
    public Object lock() {
        return lock;
    }

    /** The whole data (live object; hold lock() while using it). */
    public JsonObject data() {
        return data;
    }

    public JsonArray table(String name) {
        JsonElement t = data.get(name);
        if (t == null || !t.isJsonArray()) {
            t = new JsonArray();
            data.add(name, t);
        }
        return t.getAsJsonArray();
    }

    public List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(table)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    public List<JsonObject> find(String table, Predicate<JsonObject> p) {
        return rows(table).stream().filter(p).collect(Collectors.toList());
    }

    /** Rows where each key equals its value (compared as text: 5, 5.0 and "5" are equal). */
    public List<JsonObject> where(String table, Object... kv) {
        return find(table, row -> matches(row, kv));
    }

    public JsonObject one(String table, Object... kv) {
        for (JsonObject row : rows(table)) if (matches(row, kv)) return row;
        return null;
    }

    public JsonObject byId(String table, Object id) {
        return one(table, "id", id);
    }

    public static boolean matches(JsonObject row, Object... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) if (!same(row.get((String) kv[i]), kv[i + 1])) return false;
        return true;
    }

    /** Text comparison of a stored value and a value; numbers compare by value (5 == "5.0"). */
    public static boolean same(JsonElement e, Object v) {
        String a = e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        String b = v == null ? null : v instanceof JsonElement ? textOf((JsonElement) v) : String.valueOf(v);
        if (a == null || b == null) return a == b;
        if (a.equals(b)) return true;
        try {
            return Double.parseDouble(a) == Double.parseDouble(b) && !a.isEmpty() && !b.isEmpty()
                    && !(a.length() > 1 && a.startsWith("0") && !a.startsWith("0.")) && !(b.length() > 1 && b.startsWith("0") && !b.startsWith("0."));
        } catch (NumberFormatException x) {
            return false;
        }
    }

    private static String textOf(JsonElement e) {
        return e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public int newId(String table) {
        return newId(table, "id");
    }

    public int newId(String table, String key) {
        int max = 0;
        for (JsonObject r : rows(table)) max = Math.max(max, num(r, key));
        return max + 1;
    }

    /** Appends the row; gives it a new "id" when it has none (or 0). Returns the row. */
    public JsonObject insert(String table, JsonObject row) {
        if (num(row, "id") <= 0) row.addProperty("id", newId(table));
        table(table).add(row);
        return row;
    }

    /** Removes matching rows; returns how many. */
    public int delete(String table, Predicate<JsonObject> p) {
        int n = 0;
        for (Iterator<JsonElement> it = table(table).iterator(); it.hasNext(); ) {
            JsonElement e = it.next();
            if (e.isJsonObject() && p.test(e.getAsJsonObject())) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    /** Copies the given keys (all of src's when none given) from src into row. */
    public static JsonObject update(JsonObject row, JsonObject src, String... keys) {
        if (keys.length == 0) for (Map.Entry<String, JsonElement> e : src.entrySet()) row.add(e.getKey(), e.getValue().deepCopy());
        else for (String k : keys) if (src.has(k)) row.add(k, src.get(k).deepCopy());
        return row;
    }

    public static String str(JsonObject row, String key) {
        JsonElement e = row == null ? null : row.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static int num(JsonObject row, String key) {
        return (int) dbl(row, key);
    }

    public static double dbl(JsonObject row, String key) {
        JsonElement e = row == null ? null : row.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        try {
            return Double.parseDouble(p.getAsString().trim());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    /** obj("a", 1, "b", "x", "c", someJsonElement, "d", null) */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], toJson(kv[i + 1]));
        return o;
    }

    public static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof String) return new JsonPrimitive((String) v);
        return GSON.toJsonTree(v);
    }

    /** Deep copies of the rows as a JSON array. */
    public static JsonArray arr(Iterable<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) a.add(r.deepCopy());
        return a;
    }

    /** A copy of row holding only the given keys (missing keys left out). */
    public static JsonObject pick(JsonObject row, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (row.has(k)) o.add(k, row.get(k).deepCopy());
        return o;
    }

    public static <T> List<T> sorted(List<T> l, Comparator<T> c) {
        l.sort(c);
        return l;
    }

    // ------------------------------------------------------------------------------------------------
    // Dates
    private static final Pattern DATE_TO_STRING =
            Pattern.compile("^\\s*\\w{3}\\s+(\\w{3})\\s+(\\d{1,2})\\s+(\\d{1,2}):(\\d{2}):(\\d{2})\\s+(?:.*\\s+)?(\\d{4})\\s*$");
    private static final Pattern ISO = Pattern.compile("^\\s*(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?.*$");
    private static final List<String> MONTHS =
            List.of("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec");

    /** [y, M, d, H, m, s] from Date.toString(), "yyyy-MM-dd[ HH:mm[:ss]]", "yyyyMMdd" or epoch millis; null if none. */
    static int[] dateParts(String t) {
        if (t == null) return null;
        Matcher m = DATE_TO_STRING.matcher(t);
        if (m.matches()) {
            int mon = MONTHS.indexOf(m.group(1).toLowerCase(Locale.ROOT)) + 1;
            if (mon > 0) return new int[]{Integer.parseInt(m.group(6)), mon, Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))};
        }
        m = ISO.matcher(t);
        if (m.matches()) return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6))};
        String d = t.trim();
        if (d.matches("\\d{8}")) return new int[]{Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)),
                Integer.parseInt(d.substring(6, 8)), 0, 0, 0};
        try { // last resort: what SimpleDateFormat makes of it (zone converted to this JVM's)
            Date parsed = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(d);
            String s = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(parsed);
            String[] p = s.split("-");
            int[] out = new int[6];
            for (int i = 0; i < 6; i++) out[i] = Integer.parseInt(p[i]);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** The app's date text -> "yyyy-MM-dd" (today when it cannot be read). */
    public static String appDay(String t) {
        int[] p = dateParts(t);
        return p == null ? today() : String.format(Locale.US, "%04d-%02d-%02d", p[0], p[1], p[2]);
    }

    /** The app's date text -> "yyyy-MM-dd HH:mm:ss" (now when it cannot be read). */
    public static String appDateTime(String t) {
        int[] p = dateParts(t);
        return p == null ? now() : String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", p[0], p[1], p[2], p[3], p[4], p[5]);
    }

    /** "20250315" (the app's yyyymmdd digits) -> "2025-03-15". */
    public static String digitsDay(String t) {
        return appDay(t);
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ------------------------------------------------------------------------------------------------
    // Files and outbox
    /** target/stub-server (absolute). */
    public Path workDir() {
        return work;
    }

    /** Stores bytes as pic01/<folder>/<name> (folder may hold '/'), served back at /pic01/<folder>/<name>. */
    public Path saveFile(String folder, String name, byte[] bytes) throws IOException {
        Path root = work.resolve("pic01").normalize();
        Path f = root.resolve(folder).resolve(name).normalize();
        if (!f.startsWith(root)) throw new IOException("bad file name " + folder + "/" + name);
        Files.createDirectories(f.getParent());
        Files.write(f, bytes);
        return f;
    }

    /** Records an SMS that the app asked the SMS service to send. */
    public static void recordSms(Map<String, String> sms) {
        SMS.add(Collections.unmodifiableMap(new LinkedHashMap<>(sms)));
    }

    /** SMS asked for so far (receptor, token, template, ...), oldest first. */
    public static List<Map<String, String>> smsSent() {
        synchronized (SMS) {
            return new ArrayList<>(SMS);
        }
    }

    /** Records a push notification the real server would send to a device (Pushe id). */
    public static void push(String device, String title, String text) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("device", device);
        m.put("title", title);
        m.put("text", text);
        PUSHES.add(Collections.unmodifiableMap(m));
    }

    public static List<Map<String, String>> pushes() {
        synchronized (PUSHES) {
            return new ArrayList<>(PUSHES);
        }
    }
}
