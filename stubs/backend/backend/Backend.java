// Stand-in for the app's backend server, for this build: a small in-memory HTTP server (JDK
// com.sun.net.httpserver) answering every endpoint the request tasks call, by path.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

/**
 * Accounts carry a token that every call but sign-up and sign-in must send as Authorization with
 * its fromusername. Errors answer 400 (404 for a missing item) with the
 * text in the "response" header. Start it with {@link #start(int)} (0 picks a free port) or from
 * {@link #main(String[])} with the port as argument; the app reaches it when the system property
 * backend.url is set to {@link #url()}.
 */
public class Backend {
    /** A request as a route sees it: the path's last part, form params and headers. */
    public static class Req {
        public String path, arg = "", query, user;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        public String get(String key) {
            String v = params.containsKey(key) ? params.get(key) : headers.get(key.toLowerCase());
            if (v == null) throw new Fail(400, "Missing " + key);
            return v;
        }

        public String opt(String key, String def) {
            String v = params.containsKey(key) ? params.get(key) : headers.get(key.toLowerCase());
            return v == null ? def : v;
        }

        public int num(String key, int def) {
            try { return Integer.parseInt(opt(key, String.valueOf(def)).trim()); } catch (NumberFormatException e) { return def; }
        }
    }

    /** Ends a request with an error status and the "response" header text. */
    public static class Fail extends RuntimeException {
        final int code;
        public Fail(int code, String message) { super(message); this.code = code; }
    }

    /** A route returns a String or JSON (sent as text), byte[] (sent raw), or a Reply. */
    public interface Route { Object handle(Req r) throws Exception; }

    /** A body with extra headers. */
    public static class Reply {
        final Object body; final Map<String, String> headers = new HashMap<>();
        public Reply(Object body) { this.body = body; }
        public Reply header(String k, String v) { headers.put(k, v); return this; }
    }

    static class User {
        String name, token, display = "", password = "", about = "", trait = "", device = "", pushId = "", nearbyName = "", nearbyText = "", mixerText = "";
        int age, gender, loc, astro, points = 100, hearts = 3, level, privacy, nearbyImage, reports, mixerPro, helped, mixerRank; // helped: questions answered; mixerRank: -1 not shown, 2 promoted
        boolean premium, nearbyOn, mixerOn, mixerAnon, searchable = true;
        double lat, lon;
        long registered = System.currentTimeMillis(), lastActive;
        String backup = "", interests = "", pinnedGallery = "";
        final Set<String> friends = new LinkedHashSet<>(), pendingIn = new LinkedHashSet<>(), pendingOut = new LinkedHashSet<>();
        final Set<String> blocked = new HashSet<>(), questionBlocked = new HashSet<>(), mixerAsked = new HashSet<>(); // mixerAsked: who asked in a Mixer chat
        final Map<String, Integer> items = new HashMap<>();
        final List<Object[]> inbox = new ArrayList<>();   // {threadKey, time, text}
        final List<String> giftsIn = new ArrayList<>();    // gifts received since the last sync: {id, t, threadid}
        final List<String> reactsIn = new ArrayList<>();   // reactions to the user's messages since the last sync: {threadid, msgHash, react}
        User(String name) { this.name = name; }
    }

    static class Comment {
        String cid, user, text, type; long time; int pin; final Set<String> likes = new HashSet<>();
    }

    static class Post {
        String pid, user, text, type, title = "", tags = "", topic = ""; long time, locked; int cat, scope, self, pin, reports; // locked: muted until then
        final Set<String> likes = new HashSet<>();
        final Map<String, Integer> votes = new HashMap<>();
        final Map<String, Integer> reacts = new HashMap<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static class Question {
        String id, user, text, interests; long time; int points, directed, reports;
        final Set<String> seenBy = new HashSet<>(), answeredBy = new HashSet<>(); // answeredBy: its responses
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Map<String, Post>> boards = new HashMap<>();   // pulse, ponder, tips, vip, gallery
    final List<Question> questions = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<String> moderation = new ArrayList<>();
    final Map<String, Route> routes = new HashMap<>();
    /** Pushes waiting for a device, by push token; the phone stand-in fetches them from /push_poll. */
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    final Set<String> open = new HashSet<>(Arrays.asList("account_register", "account_login", "tiktok_token", "tiktok_userinfo", "push_poll"));
    private long seq = 1000;
    private HttpServer server;

    public Backend() {
        Routes.register(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static Backend start(int port) throws Exception {
        Backend b = new Backend();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::serve);
        b.server.setExecutor(Executors.newFixedThreadPool(4));
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    /** For tests: one field of a user's record as text, "" when there is no such user. */
    public String userField(String user, String field) throws Exception {
        User u = users.get(user);
        return u == null ? "" : String.valueOf(User.class.getDeclaredField(field).get(u));
    }

    /** For tests: the admins' moderation calls, each "path {params}". */
    public List<String> moderation() {
        return moderation;
    }

    /** For tests: how many questions the user has on the server. */
    public long questionsBy(String user) {
        return questions.stream().filter(q -> q.user.equals(user)).count();
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + b.url() + " (run the app with -Dbackend.url=" + b.url() + ")");
    }

    synchronized String nextId() { return String.valueOf(++seq); }

    Map<String, Post> board(String name) { return boards.computeIfAbsent(name, k -> new LinkedHashMap<>()); }

    User user(String name) {
        User u = users.get(name);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    private void serve(HttpExchange ex) {
        Req r = new Req();
        int code = 200;
        Object out;
        Map<String, String> extra = new HashMap<>();
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            r.path = slash < 0 ? path : path.substring(0, slash);
            r.arg = slash < 0 ? "" : path.substring(slash + 1);
            r.query = ex.getRequestURI().getQuery();
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            r.body = readAll(ex.getRequestBody());
            String type = r.headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
            if (ex.getRequestURI().getRawQuery() != null)
                parseForm(ex.getRequestURI().getRawQuery(), r.params);
            Route route = routes.get(r.path);
            if (route == null) throw new Fail(404, "Not found");
            synchronized (this) {
                if (!open.contains(r.path)) {
                    r.user = r.get("fromusername");
                    User u = users.get(r.user);
                    if (u == null || !u.token.equals(r.opt("Authorization", "")))
                        throw new Fail(400, "Unauthorized");
                    u.lastActive = System.currentTimeMillis();
                }
                out = route.handle(r);
            }
            if (out instanceof Reply) {
                extra.putAll(((Reply) out).headers);
                out = ((Reply) out).body;
            }
        } catch (Fail f) {
            code = f.code;
            out = f.getMessage();
            extra.put("response", f.getMessage());
        } catch (Exception e) {
            code = 500;
            out = "Server error";
            extra.put("response", "Server error: " + e);
        }
        try {
            byte[] bytes = out instanceof byte[] ? (byte[]) out : String.valueOf(out == null ? "" : out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "application/octet-stream" : "text/plain");
            extra.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0)
                try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static void parseForm(String form, Map<String, String> into) throws Exception {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The file part of a multipart body: after the part's blank line, up to the closing boundary line. */
    static byte[] filePart(Req r) {
        String type = r.headers.getOrDefault("content-type", "");
        int b = type.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "Missing boundary");
        byte[] marker = ("\r\n--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(r.body, marker, 0);
        if (start < 0) throw new Fail(400, "Malformed upload");
        int data = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start + marker.length);
        if (data < 0) throw new Fail(400, "Malformed upload");
        data += 4;
        int end = r.body.length;
        for (int i = indexOf(r.body, marker, data); i >= 0; i = indexOf(r.body, marker, i + 1)) end = i;
        return Arrays.copyOfRange(r.body, data, end);
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Delivers a message into a user's inbox; the sync hands it over under the thread key. */
    void deliver(String to, String threadKey, String text) {
        User u = user(to);
        if (u.blocked.contains(threadKey)) return;
        long now = System.currentTimeMillis();
        u.inbox.add(new Object[]{threadKey, now, text});
        // The push service's side: a chat message is also pushed to the recipient's device.
        if (!u.pushId.isEmpty() && threadKey.startsWith("m:1:")) {
            String from = threadKey.substring(4);
            User sender = users.get(from.split("_")[0]);
            Map<String, String> push = new HashMap<>();
            push.put("time", String.valueOf(now));
            push.put("message", text);
            push.put("fromname", sender == null || sender.display.isEmpty() ? from : sender.display);
            push.put("messagetype", convoType(text));
            push.put("fromusername", from);
            push.put("tousername", u.name);
            pushes.computeIfAbsent(u.pushId, k -> new ArrayList<>()).add(push);
        }
    }

    /** A message's type as the app reads it: a voice file is named user~time, a photo user?time. */
    String convoType(String text) {
        return text.contains("@") && files.containsKey(text.substring(0, text.indexOf('@')))
                ? (text.substring(0, text.indexOf('@')).contains("~") ? "convoaudio" : "convoimage") : "convomessage";
    }

    static JSONArray json(Collection<?> items) { return new JSONArray(items); }
}
