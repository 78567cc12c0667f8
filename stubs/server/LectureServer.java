// Stand-in for the app's lectures backend, which can't be had here.
// A small working replacement: JDK 17 only, single-file source launch, no build step:
//     java stubs/server/LectureServer.java <port> <dataDir>
// Listens on 127.0.0.1 only. Serves auth (e-mail code / magic link, "sent" to <dataDir>/outbox.txt),
// the catalogue, MP3s, transcripts, dictionary look-ups, user terms and bookmarks from <dataDir>.
// Sessions, pending logins, bookmarks and user terms are persisted to <dataDir>.

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP server on the given port, serving files and JSON records from the data
 * directory and first reloading its saved bookmarks, user terms, sessions and pending logins.
 * Every request passes through handle and route: the auth endpoints answer without a session, and
 * any other request needs a session_id cookie found in sessions, or it gets 401. A login allows
 * three sends per e-mail in ten minutes and appends a six-digit code and a 48-hex-character link
 * token to outbox.txt; both name one Pending record, which verify or verify-code can consume once
 * to set a session cookie. Changes to the shared maps and lists are made under the class lock, and
 * each change rewrites its JSON file through a temporary file and a move. The nested Json class
 * parses request bodies and data files and writes replies, while catalogue entries, MP3s and
 * transcripts come from files in the data directory, with byte ranges and ETags.
 */
public class LectureServer {
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final long TOKEN_TTL_MS = 15 * 60_000L, RATE_WINDOW_MS = 10 * 60_000L;
    static final int RATE_MAX = 3; // sends allowed per e-mail within the window
    static final String[] LANGS = {"en", "ru", "de", "fr"};
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");
    static final Pattern LANG_SUFFIX = Pattern.compile("_(RU|DE|FR)$");
    static final SecureRandom RND = new SecureRandom();

    static Path data;
    static int port;

    /** One login e-mail: its code and its link token are the same single-use credential. */
    static final class Pending {
        final String email, code, token;
        final long expires;
        boolean used;
        Pending(String email, String code, String token, long expires) {
            this.email = email; this.code = code; this.token = token; this.expires = expires;
        }
    }

    static final Map<String, Pending> byToken = new HashMap<>(), lastByEmail = new HashMap<>();
    static final Map<String, Deque<Long>> loginTimes = new HashMap<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> email
    static final List<Object> bookmarks = new ArrayList<>(), userTerms = new ArrayList<>();
    static long nextBookmarkId = 1;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java LectureServer.java <port> <dataDir>");
            System.exit(2);
        }
        data = Paths.get(args[1]).toAbsolutePath().normalize();
        if (!Files.isDirectory(data)) throw new IOException("no data directory: " + data);
        loadList("bookmarks.json", bookmarks);
        loadList("user-terms.json", userTerms);
        if (Files.isRegularFile(data.resolve("sessions.json")) && readJsonFile("sessions.json") instanceof Map<?, ?> m)
            m.forEach((k, v) -> sessions.put((String) k, (String) v));
        List<Object> pending = new ArrayList<>();
        loadList("pending-logins.json", pending);
        for (Object o : pending) {
            Map<?, ?> m = (Map<?, ?>) o;
            Pending p = new Pending(str(m.get("email")), str(m.get("code")), str(m.get("token")), num(m.get("expires")));
            byToken.put(p.token, p);
            lastByEmail.merge(p.email, p, (a, b) -> a.expires > b.expires ? a : b);
        }
        for (Object o : bookmarks) nextBookmarkId = Math.max(nextBookmarkId, num(((Map<?, ?>) o).get("id")) + 1);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        port = server.getAddress().getPort();
        server.createContext("/", LectureServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("LectureServer listening on http://127.0.0.1:" + port + "/ data=" + data);
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) {
        try {
            route(ex);
        } catch (Exception e) {
            if (ex.getResponseCode() < 0) {
                e.printStackTrace();
                try { json(ex, 500, map("message", "internal error: " + e)); } catch (IOException ignored) { }
            } // else the client went away mid-body: nothing to do
        } finally {
            ex.close();
        }
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + " " + ex.getResponseCode());
    }

    static void route(HttpExchange ex) throws Exception {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getRawPath();
        boolean get = m.equals("GET") || m.equals("HEAD"), post = m.equals("POST");
        if (p.equals("/api/auth/login") && post) { login(ex); return; }
        if (p.equals("/api/auth/verify") && (get || post)) { verifyToken(ex); return; }
        if (p.equals("/api/auth/verify-code") && post) { verifyCode(ex); return; }
        if (p.equals("/api/auth/status") && get) { json(ex, 200, map("authenticated", session(ex) != null)); return; }
        if (p.equals("/api/auth/logout") && post) {
            String sid = sessionId(ex);
            if (sid != null && sessions.remove(sid) != null) saveSessions();
            json(ex, 200, map("success", true));
            return;
        }
        String email = session(ex);
        if (email == null) { json(ex, 401, map("message", "unauthorized")); return; }
        if (p.equals("/api/lectures") && get) catalogue(ex);
        else if (p.startsWith("/lectures/play/mp3/") && get) mp3(ex, p.substring("/lectures/play/mp3/".length()));
        else if (p.startsWith("/data/audio-lectures/transcripts/") && get)
            transcript(ex, p.substring("/data/audio-lectures/transcripts/".length()));
        else if (p.equals("/api/dictionary/search") && get) dictionary(ex);
        else if (p.equals("/api/user-terms/add") && post) addUserTerms(ex, email);
        else if (p.equals("/api/bookmarks") && post) addBookmark(ex, email);
        else if (p.startsWith("/api/bookmarks/") && m.equals("DELETE"))
            deleteBookmark(ex, email, p.substring("/api/bookmarks/".length()));
        else json(ex, 404, map("message", "not found"));
    }

    // ---------------------------------------------------------------- auth

    static void login(HttpExchange ex) throws IOException {
        Map<String, Object> b = jsonBody(ex);
        if (b == null) { json(ex, 400, map("success", false, "message", "Invalid JSON body")); return; }
        if (str(b.get("captcha_token")).isBlank()) {
            json(ex, 400, map("success", false, "message", "CAPTCHA verification required"));
            return;
        }
        String email = str(b.get("email")).trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) {
            json(ex, 400, map("success", false, "message", "A valid email address is required"));
            return;
        }
        Pending pend = null;
        long waitMs = 0;
        synchronized (LectureServer.class) {
            long now = System.currentTimeMillis();
            byToken.values().removeIf(x -> x.used || x.expires < now);
            Deque<Long> times = loginTimes.computeIfAbsent(email, k -> new ArrayDeque<>());
            while (!times.isEmpty() && now - times.peekFirst() >= RATE_WINDOW_MS) times.pollFirst();
            if (times.size() >= RATE_MAX) {
                waitMs = times.peekFirst() + RATE_WINDOW_MS - now;
            } else {
                times.addLast(now);
                pend = new Pending(email, String.format("%06d", RND.nextInt(1_000_000)), hex(24), now + TOKEN_TTL_MS);
                byToken.put(pend.token, pend);
                lastByEmail.put(email, pend);
                savePending();
            }
        }
        if (pend == null) {
            long mins = Math.max(1, (waitMs + 59_999) / 60_000);
            ex.getResponseHeaders().set("Retry-After", String.valueOf((waitMs + 999) / 1000));
            json(ex, 429, map("success", false, "message", "Too many login requests, try again in " + mins + " minutes"));
            return;
        }
        String mail = "----- " + Instant.now() + "\n"
                + "To: " + email + "\n"
                + "Subject: Your sign-in code\n"
                + "Code: " + pend.code + "\n"
                + "Link: http://127.0.0.1:" + port + "/api/auth/verify?token=" + pend.token + "\n"
                + "(valid for 15 minutes, single use)\n\n";
        synchronized (LectureServer.class) {
            Files.writeString(data.resolve("outbox.txt"), mail, UTF8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.print("[outbox]\n" + mail);
        json(ex, 200, map("success", true));
    }

    /** Marks the credential used if it still may be used. Caller holds the class lock. */
    static boolean consume(Pending p) {
        if (p == null || p.used || p.expires < System.currentTimeMillis()) return false;
        p.used = true;
        byToken.remove(p.token);
        savePending();
        return true;
    }

    static void verifyToken(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            String body = new String(readBody(ex), UTF8);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.contains("json")) {
                try {
                    if (Json.parse(body) instanceof Map<?, ?> jm) jm.forEach((k, v) -> q.put(str(k), str(v)));
                } catch (RuntimeException ignored) { }
            } else q.putAll(params(body));
        }
        String email = null;
        synchronized (LectureServer.class) {
            Pending p = byToken.get(q.getOrDefault("token", ""));
            if (consume(p)) email = p.email;
        }
        if (email == null) json(ex, 400, map("message", "Invalid or expired link"));
        else startSession(ex, email);
    }

    static void verifyCode(HttpExchange ex) throws IOException {
        Map<String, Object> b = jsonBody(ex);
        if (b == null) { json(ex, 400, map("message", "Invalid JSON body")); return; }
        String email = str(b.get("email")).trim().toLowerCase(Locale.ROOT), code = str(b.get("code")).trim();
        boolean ok;
        synchronized (LectureServer.class) {
            Pending p = lastByEmail.get(email);
            ok = p != null && !code.isEmpty() && p.code.equals(code) && consume(p);
        }
        if (ok) startSession(ex, email);
        else json(ex, 401, map("message", "Invalid code"));
    }

    static void startSession(HttpExchange ex, String email) throws IOException {
        String sid = hex(16);
        sessions.put(sid, email);
        saveSessions();
        ex.getResponseHeaders().add("Set-Cookie", "session_id=" + sid + "; Path=/; HttpOnly");
        json(ex, 200, map("session_id", sid, "email", email));
    }

    /** Unused login codes and links outlive a restart of the server. Caller holds the class lock. */
    static void savePending() {
        List<Object> list = new ArrayList<>();
        for (Pending p : byToken.values())
            list.add(map("email", p.email, "code", p.code, "token", p.token, "expires", p.expires));
        try { saveList("pending-logins.json", list); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Sessions outlive a restart of the server, as a real one's do. */
    static synchronized void saveSessions() throws IOException {
        Path tmp = data.resolve("sessions.json.tmp");
        Files.writeString(tmp, Json.write(new HashMap<>(sessions)), UTF8);
        Files.move(tmp, data.resolve("sessions.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static String sessionId(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : h.split(";")) {
                String t = part.trim();
                if (t.startsWith("session_id=")) return t.substring("session_id=".length()).trim();
            }
        return null;
    }

    static String session(HttpExchange ex) {
        String sid = sessionId(ex);
        return sid == null ? null : sessions.get(sid);
    }

    // ---------------------------------------------------------------- catalogue, audio, transcripts

    static String year(String name) {
        return name.length() >= 2 && Character.isDigit(name.charAt(0)) && Character.isDigit(name.charAt(1))
                ? "19" + name.substring(0, 2) : null;
    }

    static Path transcriptFile(String year, String fileBase) {
        return data.resolve("transcripts").resolve(year).resolve(fileBase + ".json");
    }

    static Path marker(Path transcript) {
        return transcript.resolveSibling(transcript.getFileName() + ".withdrawn");
    }

    static void catalogue(HttpExchange ex) throws IOException {
        Map<?, ?> meta = (Map<?, ?>) readJsonFile("lectures.json");
        Map<String, Object> out = new LinkedHashMap<>();
        for (String lang : LANGS) {
            Map<String, Object> list = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : meta.entrySet()) {
                String name = str(e.getKey()), year = year(name);
                if (year == null || name.contains("/") || name.contains("\\") || name.startsWith(".")) continue;
                Path t = transcriptFile(year, lang.equals("en") ? name : name + "_" + lang.toUpperCase(Locale.ROOT));
                if (!Files.isRegularFile(t) || Files.exists(marker(t))) continue;
                Map<?, ?> m = (Map<?, ?>) e.getValue();
                Object titles = m.get("titles");
                String title = titles instanceof Map<?, ?> tm ? str(tm.get(lang)) : "";
                String search = (name + (name.endsWith(title) ? "" : " " + title) + " " + str(m.get("lecture_date")))
                        .toLowerCase(Locale.ROOT);
                list.put(name, map("lecture_date", m.get("lecture_date"), "duration_sec", m.get("duration_sec"),
                        "search", search, "quality_source", m.get("quality_source"), "quality_align", m.get("quality_align")));
            }
            out.put(lang, list);
        }
        json(ex, 200, out);
    }

    /** "19NN/<url-encoded file>" -> {year, file}, or null when it isn't a safe two-part path. */
    static String[] twoSegments(String raw) {
        String[] s = raw.split("/", -1);
        if (s.length != 2) return null;
        for (int i = 0; i < 2; i++) {
            try { s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), UTF8); }
            catch (IllegalArgumentException e) { return null; }
            if (s[i].isEmpty() || s[i].startsWith(".") || s[i].contains("/") || s[i].contains("\\") || s[i].contains("\0"))
                return null;
        }
        return s;
    }

    static void mp3(HttpExchange ex, String raw) throws IOException {
        String[] s = twoSegments(raw);
        if (s == null || !s[1].endsWith(".mp3")) { json(ex, 404, map("message", "not found")); return; }
        String name = s[1].substring(0, s[1].length() - 4);
        Path f = data.resolve("mp3").resolve(s[0]).resolve(s[1]);
        if (!s[0].equals(year(name)) || !Files.isRegularFile(f)) { json(ex, 404, map("message", "not found")); return; }
        serve(ex, Files.readAllBytes(f), "audio/mpeg", null);
    }

    static void transcript(HttpExchange ex, String raw) throws Exception {
        String[] s = twoSegments(raw);
        if (s == null || !s[1].endsWith(".json")) { json(ex, 404, map("message", "not found")); return; }
        String base = s[1].substring(0, s[1].length() - 5);
        String lecture = LANG_SUFFIX.matcher(base).replaceFirst("");
        if (!s[0].equals(year(lecture))) { json(ex, 404, map("message", "not found")); return; }
        Path f = transcriptFile(s[0], base);
        if (Files.exists(marker(f))) {
            ex.getResponseHeaders().set("X-Transcript-Status", "withdrawn");
            json(ex, 410, map("message", "This transcript has been withdrawn"));
            return;
        }
        if (!Files.isRegularFile(f)) { json(ex, 404, map("message", "not found")); return; }
        byte[] bytes = Files.readAllBytes(f);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        String etag = "\"" + sha + "\"";
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        if (inm != null)
            for (String t : inm.split(",")) {
                t = t.trim();
                if (t.startsWith("W/")) t = t.substring(2);
                if (t.equals(etag) || t.equals("*")) {
                    ex.getResponseHeaders().set("ETag", etag);
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            }
        serve(ex, bytes, JSON_TYPE, etag);
    }

    /** Sends bytes with Range support (bytes=N-, bytes=N-M, bytes=-N). */
    static void serve(HttpExchange ex, byte[] b, String type, String etag) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        if (etag != null) h.set("ETag", etag);
        long len = b.length, start = 0, end = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) start = Math.max(0, len - Long.parseLong(m.group(2)));
            else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= len || start > end) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long n = end - start + 1;
        if (ex.getRequestMethod().equals("HEAD") || n == 0) {
            h.set("Content-Length", String.valueOf(n));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, n);
        ex.getResponseBody().write(b, (int) start, (int) n);
    }

    // ---------------------------------------------------------------- dictionary, user terms, bookmarks

    static void dictionary(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String term = q.getOrDefault("term", "").trim(), lang = q.getOrDefault("lang", "").trim(),
                source = q.getOrDefault("source", "").trim();
        List<Object> hits = new ArrayList<>();
        for (Object o : (List<?>) readJsonFile("dictionary.json")) {
            Map<?, ?> e = (Map<?, ?>) o;
            if (!term.isEmpty() && str(e.get("term")).equalsIgnoreCase(term)
                    && str(e.get("language")).equalsIgnoreCase(lang)
                    && str(e.get("dictionary")).equalsIgnoreCase(source))
                hits.add(map("term", e.get("term"), "dictionary", e.get("dictionary"),
                        "definition_html", e.get("definition_html"), "source_url", e.get("source_url"),
                        "language", e.get("language")));
        }
        json(ex, 200, map("data", hits));
    }

    static void addUserTerms(HttpExchange ex, String email) throws IOException {
        Map<String, Object> b = jsonBody(ex);
        if (b == null || str(b.get("lecture_id")).isBlank() || !(b.get("items") instanceof List<?> items)
                || items.stream().anyMatch(i -> !(i instanceof Map))) {
            json(ex, 400, map("success", false, "message", "lecture_id and items[] are required"));
            return;
        }
        List<String> terms = new ArrayList<>();
        synchronized (LectureServer.class) {
            for (Object o : items) {
                Map<?, ?> i = (Map<?, ?>) o;
                userTerms.add(map("lecture_id", b.get("lecture_id"), "timecode_seconds", b.get("timecode_seconds"),
                        "term", i.get("term"), "dictionary", i.get("dictionary"), "definition_html", i.get("definition_html"),
                        "source_url", i.get("source_url"), "language", i.get("language"),
                        "email", email, "added_at", Instant.now().toString()));
                terms.add(str(i.get("term")) + " [" + str(i.get("language")) + "/" + str(i.get("dictionary")) + "]");
            }
            saveList("user-terms.json", userTerms);
        }
        System.out.println("[user-terms] " + email + " lecture=" + str(b.get("lecture_id")) + " t="
                + str(b.get("timecode_seconds")) + " " + terms);
        json(ex, 200, map("success", true));
    }

    static final String[] BOOKMARK_FIELDS = {"lecture_id", "language", "start_word_idx", "end_word_idx",
            "start_time", "end_time", "snippet_text", "note_html"};

    static void addBookmark(HttpExchange ex, String email) throws IOException {
        Map<String, Object> b = jsonBody(ex);
        if (b == null || str(b.get("lecture_id")).isBlank()) {
            json(ex, 400, map("success", false, "message", "lecture_id is required"));
            return;
        }
        long id;
        synchronized (LectureServer.class) {
            id = nextBookmarkId++;
            Map<String, Object> rec = map("id", id, "email", email);
            for (String k : BOOKMARK_FIELDS) rec.put(k, b.get(k));
            rec.put("created_at", Instant.now().toString());
            bookmarks.add(rec);
            saveList("bookmarks.json", bookmarks);
        }
        System.out.println("[bookmarks] " + email + " added #" + id + " on " + str(b.get("lecture_id")));
        json(ex, 200, map("data", map("id", id)));
    }

    static void deleteBookmark(HttpExchange ex, String email, String rawId) throws IOException {
        boolean removed = false;
        if (rawId.matches("\\d{1,18}")) {
            long id = Long.parseLong(rawId);
            synchronized (LectureServer.class) {
                removed = bookmarks.removeIf(o -> num(((Map<?, ?>) o).get("id")) == id
                        && email.equals(((Map<?, ?>) o).get("email")));
                if (removed) saveList("bookmarks.json", bookmarks);
            }
        }
        if (removed) {
            System.out.println("[bookmarks] " + email + " deleted #" + rawId);
            json(ex, 200, map("success", true));
        } else json(ex, 404, map("success", false, "message", "bookmark not found"));
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof BigDecimal d ? d.toPlainString() : o.toString();
    }

    static long num(Object o) {
        return o instanceof Number n ? n.longValue() : -1;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = Json.write(body).getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readNBytes(1 << 20);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        try {
            return Json.parse(new String(readBody(ex), UTF8)) instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            try {
                m.put(URLDecoder.decode(kv[0], UTF8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF8) : "");
            } catch (IllegalArgumentException ignored) { }
        }
        return m;
    }

    static Object readJsonFile(String name) throws IOException {
        return Json.parse(Files.readString(data.resolve(name), UTF8));
    }

    static void loadList(String name, List<Object> into) throws IOException {
        if (Files.isRegularFile(data.resolve(name)) && readJsonFile(name) instanceof List<?> l) into.addAll(l);
    }

    /** One record per line, so a person can read what the server holds. Caller holds the class lock. */
    static void saveList(String name, List<Object> list) throws IOException {
        StringBuilder sb = new StringBuilder("[\n");
        for (int i = 0; i < list.size(); i++) sb.append(Json.write(list.get(i))).append(i + 1 < list.size() ? ",\n" : "\n");
        Path tmp = data.resolve(name + ".tmp");
        Files.writeString(tmp, sb.append("]\n"), UTF8);
        Files.move(tmp, data.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Tiny JSON reader/writer: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> BigDecimal. */
    static final class Json {
        static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw j.err();
            return v;
        }

        RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        void expect(char c) { if (!eat(c)) throw err(); }

        Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw err();
            i = m.end();
            return new BigDecimal(m.group());
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err();
            i++;
            StringBuilder sb = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw err();
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> sb.append(e); // \" \\ \/
                }
            }
            throw err();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        static void write(StringBuilder sb, Object v) {
            if (v == null) sb.append("null");
            else if (v instanceof String str) {
                sb.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c == '\r') sb.append("\\r");
                    else if (c == '\t') sb.append("\\t");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof Collection<?> c) {
                sb.append('[');
                boolean first = true;
                for (Object o : c) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (v instanceof Double d && (d.isNaN() || d.isInfinite())) sb.append("null");
            else sb.append(v); // Boolean, BigDecimal, Integer, Long, Double
        }
    }
}
