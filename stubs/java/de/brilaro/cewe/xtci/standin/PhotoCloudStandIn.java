/*
 * Stand-in for the photo-cloud server (the REST API 2.0 that de.brilaro.cewe.cmp2.API talks to: the
 * account with its sessions and refresh tokens, sso, registration, photo events and albums, photos
 * in their sizes, chunked uploads, projects with their files, photos, previews and locks, trading
 * partners, locales, texts and the system redirect) on a loopback port. Every answer is computed
 * from its data folder (users.txt, locales.txt, salutations.txt, partners.txt, texts/, and the
 * image files in photos/<login>/<yyyy-MM-dd event name>/) and the requests; registered users,
 * uploaded photos and the projects with their files are kept in its work folder. Refusals carry
 * the status and code the app maps in de.brilaro.cewe.cmp2.errors.APIError.
 *
 * Start: java ... de.brilaro.cewe.xtci.standin.PhotoCloudStandIn [port] [data folder] [work folder]
 * (defaults 0 = any free port, stubs/cmp-server/data, a temporary folder); it prints the URL the
 * app's setting PW_CMP_API_URL_OVERRIDE (cewe.cfg) takes.
 */
package de.brilaro.cewe.xtci.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the API under BASE on a loopback HttpServer. At construction it reads the settings in
 * server.properties and the users in users.txt, and turns each folder under photos/<login> into an
 * event. Sessions, refresh tokens, uploads and projects are kept in in-memory maps. Each exchange
 * reads the whole body and must have a path below BASE and an apiAccessKey header equal to the
 * api_key setting; route then dispatches on the first path segment. Events, photos and projects
 * also need an unexpired cldId session. A Fault becomes its status with a JSON code and message,
 * and any other exception becomes a 500.
 */
public class PhotoCloudStandIn {
    private static final Logger logger = LoggerFactory.getLogger(PhotoCloudStandIn.class);

    /** The path of the API below the host; the app's setting takes the server's URL with it. */
    public static final String BASE = "/api/2.0/api";

    // the codes of a 400 answer (APIError.mapResponseError)
    static final int C_PARAMETERS = 4;
    static final int C_INVALID_LOGIN = 101;
    static final int C_TOKEN_EXPIRED = 102;
    static final int C_PASSWORD_WEAK = 104;
    static final int C_NOT_ENOUGH_STORAGE = 107;
    static final int C_MAIL_TAKEN = 108;
    static final int C_INVALID_MAIL = 112;
    static final int C_PROJECT_NOT_LOCKED = 113;
    static final int C_INVALID_LOCK = 114;
    static final int C_NO_LOCK_SET = 115;

    /** A refusal: the HTTP status and, for 400, the code in the JSON body. */
    static class Fault extends Exception {
        final int status;
        final int code;

        Fault(int status, int code, String text) {
            super(text);
            this.status = status;
            this.code = code;
        }

        static Fault bad(int code, String text) {
            return new Fault(400, code, text);
        }

        static Fault notFound(String what) {
            return new Fault(404, 0, "not found: " + what);
        }
    }

    static class User {
        final String login;
        volatile String password;
        final String firstname;
        final String lastname;
        /** XTCI sessions connected to this user (sso) */
        final List<String> ssoSessions = new ArrayList<>();

        User(String login, String password, String firstname, String lastname) {
            this.login = login;
            this.password = password;
            this.firstname = firstname;
            this.lastname = lastname;
        }
    }

    static class Session {
        final String cldId;
        final User user;
        final String deviceName;
        final int clientId;
        final long createdAt;
        volatile long validUntil;
        final boolean uploadOnly;

        Session(String cldId, User user, String deviceName, int clientId, long createdAt, long validUntil, boolean uploadOnly) {
            this.cldId = cldId;
            this.user = user;
            this.deviceName = deviceName;
            this.clientId = clientId;
            this.createdAt = createdAt;
            this.validUntil = validUntil;
            this.uploadOnly = uploadOnly;
        }
    }

    static class RefreshToken {
        final String id;
        final User user;
        final String deviceName;
        final long createdAt;
        volatile long validUntil;
        volatile long lastUsed;

        RefreshToken(String id, User user, String deviceName, long createdAt, long validUntil) {
            this.id = id;
            this.user = user;
            this.deviceName = deviceName;
            this.createdAt = createdAt;
            this.validUntil = validUntil;
            this.lastUsed = createdAt;
        }
    }

    /** A photo of a user: an image file of the data folder or an uploaded one. */
    static class Photo {
        final String id;
        final User owner;
        final File file;
        final String event;
        final long timestamp;
        final int width;
        final int height;
        final String md5;

        Photo(String id, User owner, File file, String event, long timestamp, int width, int height, String md5) {
            this.id = id;
            this.owner = owner;
            this.file = file;
            this.event = event;
            this.timestamp = timestamp;
            this.width = width;
            this.height = height;
            this.md5 = md5;
        }
    }

    /** A photo event (a folder of photos), also served as an album. */
    static class Event {
        final String id;
        final User owner;
        final String name;
        final long startDate;
        final List<Photo> photos = new ArrayList<>();

        Event(String id, User owner, String name, long startDate) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.startDate = startDate;
        }
    }

    static class Upload {
        final String clientKey;
        final User owner;
        final String filename;
        final long expected;
        final long chunkSize;
        final File file;
        final String projectId;
        volatile Photo photo;

        Upload(String clientKey, User owner, String filename, long expected, long chunkSize, File file, String projectId) {
            this.clientKey = clientKey;
            this.owner = owner;
            this.filename = filename;
            this.expected = expected;
            this.chunkSize = chunkSize;
            this.file = file;
            this.projectId = projectId;
        }
    }

    static class ProjectFile {
        final String id;
        final String title;
        final String format;
        final String version;
        final String contentType;
        final long tsCreated;
        final File content;

        ProjectFile(String id, String title, String format, String version, String contentType, long tsCreated, File content) {
            this.id = id;
            this.title = title;
            this.format = format;
            this.version = version;
            this.contentType = contentType;
            this.tsCreated = tsCreated;
            this.content = content;
        }
    }

    static class Preview {
        final String id;
        final String type;
        final Integer orderIndex;
        final File content;

        Preview(String id, String type, Integer orderIndex, File content) {
            this.id = id;
            this.type = type;
            this.orderIndex = orderIndex;
            this.content = content;
        }
    }

    static class Project {
        final String id;
        final User owner;
        final File dir;
        final long tsCreated;
        final String clientVersion;
        final int clientId;
        /** the fields the client sends (title, articleId, clientMetaInfo, ...) */
        final JSONObject fields = new JSONObject();
        long tsContentChanged;
        String lockId;
        String lockHint;
        long lockTimestamp;
        final List<ProjectFile> files = new ArrayList<>();
        final List<String> photoIds = new ArrayList<>();
        final List<Preview> previews = new ArrayList<>();

        Project(String id, User owner, File dir, long tsCreated, String clientVersion, int clientId) {
            this.id = id;
            this.owner = owner;
            this.dir = dir;
            this.tsCreated = tsCreated;
            this.tsContentChanged = tsCreated;
            this.clientVersion = clientVersion;
            this.clientId = clientId;
        }

        long storage() {
            long n = 0;
            for (ProjectFile f : files) {
                n += f.content.length();
            }
            return n;
        }
    }

    /** One request: method, path segments below BASE, query, headers, body. */
    static class Req {
        final String method;
        final List<String> path;
        final Map<String, String> query;
        final HttpExchange ex;
        final byte[] body;

        Req(HttpExchange ex, List<String> path, Map<String, String> query, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : null;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JSONObject json() throws Fault {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw Fault.bad(C_PARAMETERS, "no JSON body: " + e.getMessage());
            }
        }

        String q(String key) {
            return query.get(key);
        }
    }

    /** The answer: a JSON object, raw bytes or nothing (204). */
    static class Answer {
        final int status;
        final String contentType;
        final byte[] data;

        Answer(int status, String contentType, byte[] data) {
            this.status = status;
            this.contentType = contentType;
            this.data = data;
        }

        static Answer json(JSONObject o) {
            return new Answer(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer none() {
            return new Answer(204, null, null);
        }
    }

    private final HttpServer http;
    private final File dataDir;
    private final File workDir;
    private final Properties settings = new Properties();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, RefreshToken> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Photo> photos = new ConcurrentHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    private PhotoCloudStandIn(int port, File dataDir, File workDir) throws IOException {
        this.dataDir = dataDir;
        this.workDir = workDir;
        if (!new File(dataDir, "users.txt").isFile()) {
            throw new IOException("not a data folder of the photo-cloud stand-in: " + dataDir);
        }
        try (InputStream in = new FileInputStream(new File(dataDir, "server.properties"))) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        workDir.mkdirs();
        for (Map<String, String> u : table("users.txt")) {
            users.put(u.get("login"), new User(u.get("login"), u.get("password"), u.get("firstname"), u.get("lastname")));
        }
        for (User u : users.values()) {
            loadPhotos(u);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "photo-cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::exchange);
        http.start();
    }

    /**
     * Starts the server on the loopback port (0 = any free one) with the data folder; the work
     * folder keeps registered users, uploads and projects.
     */
    public static PhotoCloudStandIn start(int port, File dataDir, File workDir) throws IOException {
        return new PhotoCloudStandIn(port, dataDir, workDir);
    }

    /** The API URL (setting PW_CMP_API_URL_OVERRIDE). */
    public URL getUrl() {
        try {
            return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), http.getAddress().getPort(), BASE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/cmp-server/data");
        File workDir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("cmp-server").toFile();
        PhotoCloudStandIn server = start(port, dataDir, workDir);
        System.out.println("photo-cloud stand-in: PW_CMP_API_URL_OVERRIDE=" + server.getUrl() + " (work folder " + workDir + ")");
    }

    // ---- data ----

    /** A "a|b|c" table of the data folder with a header line; lines starting with # are comments. */
    private List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\\|", -1);
            if (head == null) {
                head = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) {
                row.put(head[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    private String setting(String key, String def) {
        return settings.getProperty(key, def);
    }

    /** The events of the user: the folders photos/<login>/<yyyy-MM-dd name>/ with their images. */
    private void loadPhotos(User u) throws IOException {
        File[] folders = new File(new File(dataDir, "photos"), u.login).listFiles(File::isDirectory);
        if (folders == null) {
            return;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            String name = folder.getName();
            long start = 0;
            if (name.matches("\\d{4}-\\d{2}-\\d{2} .*")) {
                start = day(name.substring(0, 10));
                name = name.substring(11);
            }
            Event e = new Event(hash(u.login + "/" + folder.getName()), u, name, start);
            File[] images = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png)"));
            Arrays.sort(images);
            int i = 0;
            for (File image : images) {
                // the photos of an event were taken a minute apart from its start
                Photo p = photo(u, image, e.id, start + 60_000L * i++);
                e.photos.add(p);
            }
            synchronized (events) {
                events.put(e.id, e);
            }
        }
    }

    private Photo photo(User u, File image, String eventId, long timestamp) throws IOException {
        byte[] data = Files.readAllBytes(image.toPath());
        BufferedImage img = ImageIO.read(image);
        String md5 = md5(data);
        Photo p = new Photo(hash(u.login + "/" + md5 + "/" + image.getName()), u, image, eventId, timestamp,
                img == null ? 0 : img.getWidth(), img == null ? 0 : img.getHeight(), md5);
        photos.put(p.id, p);
        return p;
    }

    private static long day(String yyyyMMdd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(yyyyMMdd).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private String newId() {
        return Long.toString(ids.incrementAndGet());
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        Answer a;
        String path = ex.getRequestURI().getRawPath();
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!path.startsWith(BASE + "/")) {
                throw Fault.notFound(path);
            }
            List<String> segs = new ArrayList<>();
            for (String s : path.substring(BASE.length() + 1).split("/")) {
                if (!s.isEmpty()) {
                    segs.add(URLDecoder.decode(s, "UTF-8"));
                }
            }
            Req r = new Req(ex, segs, query(ex.getRequestURI().getRawQuery()), body);
            if (!setting("api_key", "").equals(r.header("apiAccessKey"))) {
                throw new Fault(403, 0, "unknown apiAccessKey " + r.header("apiAccessKey"));
            }
            a = route(r);
        } catch (Fault f) {
            JSONObject o = new JSONObject();
            o.put("code", f.code);
            o.put("message", f.getMessage());
            a = new Answer(f.status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
            logger.info("{} {} refused: {} {}", ex.getRequestMethod(), path, f.status, f.getMessage());
        } catch (Exception e) {
            logger.warn("{} {} failed", ex.getRequestMethod(), path, e);
            a = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        logger.debug("photo-cloud stand-in: {} {}{} -> {}", ex.getRequestMethod(), path,
                ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery(), a.status);
        ex.getResponseHeaders().add("CMP-Request-Id", newId());
        ex.getResponseHeaders().add("CMP-Server-Id", "stand-in");
        if (a.contentType != null) {
            ex.getResponseHeaders().add("Content-Type", a.contentType);
        }
        if (a.data == null) {
            ex.sendResponseHeaders(a.status, -1);
        } else {
            ex.sendResponseHeaders(a.status, a.data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(a.data);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } else if (!kv.isEmpty()) {
                    q.put(URLDecoder.decode(kv, "UTF-8"), "");
                }
            }
        }
        return q;
    }

    private Answer route(Req r) throws Exception {
        String top = r.seg(0);
        if ("account".equals(top)) {
            return account(r);
        }
        if ("tradingPartners".equals(top)) {
            JSONArray list = new JSONArray();
            for (Map<String, String> p : table("partners.txt")) {
                if ("true".equals(r.q("includeInactive")) || "true".equals(p.get("active"))) {
                    list.put(new JSONObject().put("id", Integer.parseInt(p.get("id"))).put("active", "true".equals(p.get("active"))));
                }
            }
            return Answer.json(new JSONObject().put("partners", list));
        }
        if ("textResources".equals(top)) {
            return texts(r);
        }
        if ("system".equals(top) && "redirect".equals(r.seg(1))) {
            String type = r.q("type") == null ? "" : r.q("type");
            if (!"register".equals(type)) {
                session(r);
            }
            String url = setting("redirect_" + type, null);
            if (url == null) {
                throw Fault.bad(C_PARAMETERS, "unknown redirect type " + type);
            }
            return Answer.json(new JSONObject().put("url", url));
        }
        Session s = session(r);
        switch (top == null ? "" : top) {
            case "photoEvents":
            case "photoAlbums":
                return events(r, s);
            case "photos":
                return photos(r, s);
            case "projects":
                return projects(r, s);
            default:
                throw Fault.notFound(String.join("/", r.path));
        }
    }

    /** The session of the request's cldId (header, or query for streams); 401 if unknown or over. */
    private Session session(Req r) throws Fault {
        String cldId = r.header("cldId") != null ? r.header("cldId") : r.q("cldId");
        Session s = cldId == null ? null : sessions.get(cldId);
        if (s == null) {
            throw new Fault(401, 0, "no session " + cldId);
        }
        if (s.validUntil < System.currentTimeMillis()) {
            sessions.remove(cldId);
            throw new Fault(401, 0, "session expired " + cldId);
        }
        return s;
    }

    // ---- account ----

    private Answer account(Req r) throws Exception {
        String what = r.seg(1) == null ? "" : r.seg(1);
        switch (what) {
            case "session":
                if ("DELETE".equals(r.method)) {
                    Session s = session(r);
                    sessions.remove(s.cldId);
                    if (!"false".equals(r.q("invalidateRefreshToken"))) {
                        refreshTokens.values().removeIf(t -> t.user == s.user && t.deviceName.equals(s.deviceName));
                    }
                    return Answer.none();
                }
                return login(r);
            case "user":
                if ("resetPassword".equals(r.seg(2))) {
                    String login = r.json().optString("login", "");
                    if (!users.containsKey(login)) {
                        throw Fault.notFound("user " + login);
                    }
                    logger.info("password reset mail to {}", login);
                    return Answer.none();
                }
                return register(r);
            case "cmpLocales": {
                JSONArray list = new JSONArray();
                for (Map<String, String> l : table("locales.txt")) {
                    list.put(new JSONObject().put("locale", l.get("locale")).put("name", l.get("name")).put("requiredAge", Integer.parseInt(l.get("requiredAge"))));
                }
                return Answer.json(new JSONObject().put("cmpLocales", list));
            }
            case "sso":
                return sso(r);
            default:
                throw Fault.notFound("account/" + what);
        }
    }

    /** account/session POST: login with password or refresh token. */
    private Answer login(Req r) throws Exception {
        JSONObject b = r.json();
        String login = b.optString("login", "");
        String device = b.optString("deviceName", "");
        User u = users.get(login);
        long now = System.currentTimeMillis();
        boolean refresh;
        if (b.has("refreshToken")) {
            RefreshToken t = refreshTokens.get(b.getString("refreshToken"));
            if (t == null || t.user != u || t.validUntil < now) {
                if (t != null) {
                    refreshTokens.remove(t.id);
                }
                throw Fault.bad(C_TOKEN_EXPIRED, "refresh token unknown or expired");
            }
            t.lastUsed = now;
            refresh = false;
        } else {
            if (u == null || !u.password.equals(b.optString("password", null))) {
                throw Fault.bad(C_INVALID_LOGIN, "wrong login or password");
            }
            refresh = b.optBoolean("createRefreshToken", false);
        }
        return Answer.json(newSession(r, u, device, refresh, false));
    }

    /** A new session of the user (and a refresh token if asked) as the CMPSession JSON. */
    private JSONObject newSession(Req r, User u, String device, boolean refresh, boolean uploadOnly) {
        long now = System.currentTimeMillis();
        Session s = new Session(UUID.randomUUID().toString(), u, device, clientId(r), now,
                now + (long) (Double.parseDouble(setting("session_minutes", "60")) * 60_000L), uploadOnly);
        sessions.put(s.cldId, s);
        JSONObject o = new JSONObject();
        o.put("session", new JSONObject().put("cldId", s.cldId).put("deviceName", device).put("remoteIp", "127.0.0.1")
                .put("clientId", s.clientId).put("validUntil", s.validUntil).put("createdAt", s.createdAt).put("secure", false)
                .put("uploadOnly", uploadOnly).put("restricted", false));
        o.put("user", new JSONObject().put("login", u.login).put("firstname", u.firstname).put("lastname", u.lastname));
        if (refresh) {
            RefreshToken t = new RefreshToken(UUID.randomUUID().toString(), u, device, now,
                    now + Long.parseLong(setting("refresh_token_days", "365")) * 86_400_000L);
            refreshTokens.put(t.id, t);
            o.put("refreshToken", new JSONObject().put("id", t.id).put("clientId", s.clientId).put("clientVersion", String.valueOf(r.header("clientVersion")))
                    .put("deviceName", device).put("createdAt", t.createdAt).put("validUntil", t.validUntil).put("remoteIp", "127.0.0.1")
                    .put("lastUsed", t.lastUsed));
        }
        return o;
    }

    private static int clientId(Req r) {
        // the client is told apart by its version header
        return Math.abs(String.valueOf(r.header("clientVersion")).hashCode() % 1000);
    }

    /** account/user POST: a new user, answered with its first session. */
    private Answer register(Req r) throws Exception {
        JSONObject b = r.json();
        String login = b.optString("login", "");
        String password = b.optString("password", "");
        if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw Fault.bad(C_INVALID_MAIL, "invalid e-mail address " + login);
        }
        if (users.containsKey(login)) {
            throw Fault.bad(C_MAIL_TAKEN, "e-mail address taken " + login);
        }
        if (password.length() < 8 || password.chars().noneMatch(Character::isDigit) || password.chars().noneMatch(Character::isLetter)) {
            throw Fault.bad(C_PASSWORD_WEAK, "password too weak");
        }
        User u = new User(login, password, b.optString("firstname", ""), b.optString("lastname", ""));
        users.put(login, u);
        Files.write(new File(workDir, "users.txt").toPath(), (login + "|" + u.firstname + "|" + u.lastname + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        boolean uploadOnly = b.optBoolean("createUploadOnlySession", false);
        return Answer.json(newSession(r, u, b.optString("deviceName", ""), !uploadOnly, uploadOnly));
    }

    /** account/sso/<xtci session>/session POST and account/sso/<xtci session>/connect GET/POST/DELETE. */
    private Answer sso(Req r) throws Exception {
        String xtci = r.seg(2);
        String what = r.seg(3);
        User connected = null;
        for (User u : users.values()) {
            synchronized (u.ssoSessions) {
                if (u.ssoSessions.contains(xtci)) {
                    connected = u;
                }
            }
        }
        if ("session".equals(what)) {
            if (connected == null) {
                throw new Fault(401, 0, "order-server session not connected " + xtci);
            }
            return Answer.json(newSession(r, connected, r.json().optString("deviceName", ""), false, false));
        }
        if (!"connect".equals(what)) {
            throw Fault.notFound("sso/" + what);
        }
        switch (r.method) {
            case "GET":
                return Answer.json(new JSONObject().put("connected", connected != null));
            case "DELETE":
                if (connected != null) {
                    synchronized (connected.ssoSessions) {
                        connected.ssoSessions.remove(xtci);
                    }
                }
                return Answer.none();
            default: {
                JSONObject b = r.json();
                User u = users.get(b.optString("login", ""));
                boolean ok;
                if (b.has("refreshToken")) {
                    RefreshToken t = refreshTokens.get(b.getString("refreshToken"));
                    ok = t != null && t.user == u && t.validUntil >= System.currentTimeMillis();
                    if (!ok) {
                        throw Fault.bad(C_TOKEN_EXPIRED, "refresh token unknown or expired");
                    }
                } else if (u == null || !u.password.equals(b.optString("password", null))) {
                    throw Fault.bad(C_INVALID_LOGIN, "wrong login or password");
                }
                synchronized (u.ssoSessions) {
                    u.ssoSessions.add(xtci);
                }
                return Answer.none();
            }
        }
    }

    private Answer texts(Req r) throws Exception {
        if ("formattedTexts".equals(r.seg(1))) {
            String type = r.q("type") == null ? "" : r.q("type");
            File f = new File(new File(dataDir, "texts"), type + ".txt");
            if (!type.matches("[A-Za-z]+") || !f.isFile()) {
                throw Fault.notFound("text " + type);
            }
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            return Answer.json(new JSONObject().put("texts", new JSONObject().put(type, text)));
        }
        if ("userConfigTextResources".equals(r.seg(1))) {
            String locale = r.q("locale") == null ? "" : r.q("locale");
            JSONArray list = new JSONArray();
            for (Map<String, String> s : table("salutations.txt")) {
                if (s.get("locale").equalsIgnoreCase(locale.replace('-', '_'))) {
                    list.put(new JSONObject().put("configKey", s.get("configKey")).put("textResource", s.get("textResource")));
                }
            }
            return Answer.json(new JSONObject().put("textResources", list));
        }
        throw Fault.notFound("textResources/" + r.seg(1));
    }

    // ---- photos ----

    private List<Event> eventsOf(User u) {
        List<Event> list = new ArrayList<>();
        synchronized (events) {
            for (Event e : events.values()) {
                if (e.owner == u) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    private Event event(Session s, String id) throws Fault {
        Event e;
        synchronized (events) {
            e = events.get(id);
        }
        if (e == null || e.owner != s.user) {
            throw Fault.notFound("event " + id);
        }
        return e;
    }

    private JSONObject json(Event e) {
        JSONObject o = new JSONObject();
        o.put("id", e.id).put("name", e.name).put("type", "event").put("photoCount", e.photos.size()).put("tsCreated", e.startDate)
                .put("linked", false);
        if (e.startDate != 0) {
            o.put("startDate", e.startDate);
        }
        if (!e.photos.isEmpty()) {
            o.put("coverPhotoId", e.photos.get(0).id);
        }
        return o;
    }

    private static JSONObject json(Photo p) {
        String name = p.file.getName();
        return new JSONObject().put("id", p.id).put("name", name.replaceFirst("\\.[^.]*$", "")).put("originalFilename", name)
                .put("width", p.width).put("height", p.height).put("timestamp", p.timestamp).put("tsChanged", p.timestamp)
                .put("mimeType", name.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg").put("rating", 0)
                .put("filesize", p.file.length()).put("md5Hash", p.md5);
    }

    private static JSONObject photoList(List<Photo> list) {
        JSONArray a = new JSONArray();
        for (Photo p : list) {
            a.put(json(p));
        }
        return new JSONObject().put("photos", a);
    }

    /** photoEvents[/<id>[/allPhotos]], photoAlbums likewise: the user's event folders. */
    private Answer events(Req r, Session s) throws Fault {
        if (r.seg(1) == null) {
            JSONArray a = new JSONArray();
            for (Event e : eventsOf(s.user)) {
                a.put(json(e));
            }
            return Answer.json(new JSONObject().put("albums", a));
        }
        Event e = event(s, r.seg(1));
        if ("allPhotos".equals(r.seg(2))) {
            return Answer.json(photoList(e.photos));
        }
        return Answer.json(json(e));
    }

    private Photo photo(Session s, String id) throws Fault {
        Photo p = photos.get(id);
        if (p == null || p.owner != s.user) {
            throw Fault.notFound("photo " + id);
        }
        return p;
    }

    private List<Photo> photosOf(User u) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if (p.owner == u) {
                list.add(p);
            }
        }
        list.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));
        return list;
    }

    private Answer photos(Req r, Session s) throws Exception {
        String what = r.seg(1);
        if (what == null) {
            throw Fault.notFound("photos");
        }
        if ("all".equals(what)) {
            return Answer.json(photoList(photosOf(s.user)));
        }
        if ("sync".equals(what)) {
            String type = r.q("type") == null ? "" : r.q("type");
            List<String> values = Arrays.asList((r.q("photoAttributes") == null ? "" : r.q("photoAttributes")).split(","));
            List<Photo> found = new ArrayList<>();
            for (Photo p : photosOf(s.user)) {
                String v = "md5hash".equals(type) ? p.md5 : "filesize".equals(type) ? String.valueOf(p.file.length())
                        : "filename".equals(type) ? p.file.getName() : null;
                if (v == null) {
                    throw Fault.bad(C_PARAMETERS, "unknown attribute " + type);
                }
                if (values.contains(v)) {
                    found.add(p);
                }
            }
            return Answer.json(photoList(found));
        }
        if ("upload".equals(what)) {
            return upload(r, s);
        }
        int dot = what.indexOf('.');
        if (dot < 0) {
            return Answer.json(json(photo(s, what)));
        }
        Photo p = photo(s, what.substring(0, dot));
        return new Answer(200, "image/jpeg", sized(p, r.q("size") == null ? "download" : r.q("size")));
    }

    /** The photo's JPEG in the size asked for: longest side n, at least height n (minHeightN), or as it is (download). */
    private static byte[] sized(Photo p, String size) throws IOException {
        int longest;
        int minHeight = -1;
        switch (size) {
            case "download":
                return Files.readAllBytes(p.file.toPath());
            case "sd":
                longest = 640;
                break;
            case "hd":
                longest = 1280;
                break;
            case "fhd":
                longest = 1920;
                break;
            default:
                if (size.startsWith("minHeight")) {
                    minHeight = Integer.parseInt(size.substring("minHeight".length()));
                    longest = -1;
                } else {
                    longest = Integer.parseInt(size);
                }
        }
        BufferedImage src = ImageIO.read(p.file);
        double scale = minHeight > 0 ? (double) minHeight / src.getHeight() : (double) longest / Math.max(src.getWidth(), src.getHeight());
        if (scale > 1) {
            scale = 1; // never larger than the original
        }
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }

    /** photos/upload GET/POST, photos/upload/<clientKey> GET/PUT/DELETE: chunked uploads. */
    private Answer upload(Req r, Session s) throws Exception {
        String key = r.seg(2);
        if (key == null) {
            if ("GET".equals(r.method)) {
                JSONArray a = new JSONArray();
                for (Upload u : uploads.values()) {
                    if (u.owner == s.user && u.photo == null) {
                        a.put(json(u));
                    }
                }
                return Answer.json(new JSONObject().put("photos", a));
            }
            JSONObject b = r.json();
            String projectId = b.optString("projectId", null);
            if (projectId != null) {
                writable(r, s, projectId);
            }
            long expected = b.optLong("expectedFileSizeInBytes", -1);
            if (expected < 0 || !b.has("clientKey")) {
                throw Fault.bad(C_PARAMETERS, "clientKey and expectedFileSizeInBytes needed");
            }
            if (used(s.user) + expected > Long.parseLong(setting("storage_bytes", "104857600"))) {
                throw Fault.bad(C_NOT_ENOUGH_STORAGE, "not enough storage");
            }
            File dir = new File(new File(workDir, "uploads"), hash(s.user.login));
            dir.mkdirs();
            String filename = new File(b.optString("filename", "photo.jpg")).getName();
            Upload u = new Upload(b.getString("clientKey"), s.user, filename, expected, b.optLong("chunkSizeInBytes", expected),
                    new File(dir, hash(b.getString("clientKey")) + "-" + filename), projectId);
            Files.write(u.file.toPath(), new byte[0]);
            uploads.put(u.clientKey, u);
            return Answer.json(json(u));
        }
        Upload u = uploads.get(key);
        if (u == null || u.owner != s.user) {
            throw Fault.notFound("upload " + key);
        }
        switch (r.method) {
            case "GET":
                return Answer.json(json(u));
            case "DELETE":
                uploads.remove(key);
                u.file.delete();
                return Answer.none();
            default: {
                if (u.projectId != null) {
                    writable(r, s, u.projectId);
                }
                byte[] chunk = multipart(r).get("data");
                if (chunk == null) {
                    throw Fault.bad(C_PARAMETERS, "no data part");
                }
                Files.write(u.file.toPath(), chunk, java.nio.file.StandardOpenOption.APPEND);
                if (u.file.length() >= u.expected && u.photo == null) {
                    String eventId = uploadsEvent(s.user).id;
                    Photo p = photo(s.user, u.file, eventId, System.currentTimeMillis());
                    synchronized (events) {
                        events.get(eventId).photos.add(p);
                    }
                    u.photo = p;
                    if (u.projectId != null) {
                        Project pr = project(s, u.projectId);
                        synchronized (pr) {
                            if (!pr.photoIds.contains(p.id)) {
                                pr.photoIds.add(p.id);
                            }
                        }
                    }
                }
                return Answer.json(json(u));
            }
        }
    }

    /** The user's event that collects uploaded photos. */
    private Event uploadsEvent(User u) {
        String id = hash(u.login + "/uploads");
        synchronized (events) {
            return events.computeIfAbsent(id, k -> new Event(k, u, "Uploads", 0));
        }
    }

    private long used(User u) {
        long n = 0;
        for (Photo p : photosOf(u)) {
            n += p.file.length();
        }
        synchronized (projects) {
            for (Project p : projects.values()) {
                if (p.owner == u) {
                    n += p.storage();
                }
            }
        }
        return n;
    }

    private static JSONObject json(Upload u) {
        JSONObject o = new JSONObject().put("clientKey", u.clientKey).put("currentFileSizeInBytes", u.file.length())
                .put("chunkSizeInBytes", u.chunkSize).put("expectedFileSizeInBytes", u.expected);
        if (u.photo != null) {
            o.put("id", u.photo.id).put("md5Hash", u.photo.md5).put("filesize", u.file.length()).put("width", u.photo.width)
                    .put("height", u.photo.height);
        }
        return o;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(Req r) throws Fault {
        String type = r.header("Content-Type");
        int i = type == null ? -1 : type.indexOf("boundary=");
        if (i < 0) {
            throw Fault.bad(C_PARAMETERS, "no multipart body");
        }
        byte[] delim = ("--" + type.substring(i + "boundary=".length()).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, delim, headEnd + 4);
            if (headEnd < 0 || next < 0) {
                throw Fault.bad(C_PARAMETERS, "broken multipart body");
            }
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            parts.put(name, Arrays.copyOfRange(b, headEnd + 4, next - 2)); // the part ends with CRLF
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> parts, String name, String def) {
        byte[] v = parts.get(name);
        return v == null ? def : new String(v, StandardCharsets.UTF_8);
    }

    // ---- projects ----

    private Project project(Session s, String id) throws Fault {
        Project p;
        synchronized (projects) {
            p = projects.get(id);
        }
        if (p == null || p.owner != s.user) {
            throw Fault.notFound("project " + id);
        }
        return p;
    }

    /** The project, if the request holds its lock (header lockId). */
    private Project writable(Req r, Session s, String id) throws Fault {
        Project p = project(s, id);
        synchronized (p) {
            if (p.lockId == null) {
                throw Fault.bad(C_NO_LOCK_SET, "project " + id + " is not locked");
            }
            if (!p.lockId.equals(r.header("lockId"))) {
                throw Fault.bad(r.header("lockId") == null ? C_PROJECT_NOT_LOCKED : C_INVALID_LOCK, "lock of project " + id + " not held");
            }
        }
        return p;
    }

    /** The project, if nobody holds its lock or the request holds it (header lockId). */
    private Project unlockedOrWritable(Req r, Session s, String id) throws Fault {
        Project p = project(s, id);
        synchronized (p) {
            if (p.lockId == null) {
                return p;
            }
        }
        return writable(r, s, id);
    }

    /** The project's JSON; the lock id only for the one who just took the lock. */
    private static JSONObject json(Project p, boolean withLockId) {
        synchronized (p) {
            JSONObject o = new JSONObject(p.fields.toString());
            o.remove("lockId");
            o.remove("opsOrderData");
            o.remove("removeOrderData");
            o.put("id", p.id).put("clientVersion", p.clientVersion).put("clientId", p.clientId).put("tsCreated", p.tsCreated)
                    .put("tsContentChanged", p.tsContentChanged).put("storageUsedInBytes", p.storage())
                    .put("realStorageUsedInBytes", p.storage()).put("detailPreviewAvailable", !p.previews.isEmpty())
                    .put("originatorUserId", hash(p.owner.login));
            for (String key : new String[]{"title", "productDescription", "orderTxtToken"}) {
                if (!o.has(key)) {
                    o.put(key, "");
                }
            }
            for (String key : new String[]{"tradingPartnerId", "articleId", "articleGroupId"}) {
                o.put(key, (int) p.fields.optLong(key, 0));
            }
            if (p.lockHint != null) {
                o.put("lockHint", p.lockHint).put("lockTimestamp", p.lockTimestamp);
            }
            if (withLockId && p.lockId != null) {
                o.put("lockId", p.lockId);
            }
            for (Preview v : p.previews) {
                if ("preview".equals(v.type)) {
                    o.put("previewId", v.id);
                }
            }
            return o;
        }
    }

    private void lock(Project p, String hint) {
        synchronized (p) {
            p.lockId = UUID.randomUUID().toString();
            p.lockHint = hint;
            p.lockTimestamp = System.currentTimeMillis();
        }
    }

    private Answer projects(Req r, Session s) throws Exception {
        String id = r.seg(1);
        if (id == null) {
            if ("GET".equals(r.method)) {
                JSONArray a = new JSONArray();
                synchronized (projects) {
                    for (Project p : projects.values()) {
                        if (p.owner == s.user) {
                            a.put(json(p, false));
                        }
                    }
                }
                return Answer.json(new JSONObject().put("projects", a));
            }
            JSONObject b = r.json();
            if (!b.has("title")) {
                throw Fault.bad(C_PARAMETERS, "a project needs a title");
            }
            String pid = newId();
            Project p = new Project(pid, s.user, new File(new File(workDir, "projects"), pid), System.currentTimeMillis(),
                    String.valueOf(r.header("clientVersion")), s.clientId);
            p.dir.mkdirs();
            for (String key : b.keySet()) {
                p.fields.put(key, b.get(key));
            }
            lock(p, b.optString("lockHint", ""));
            synchronized (projects) {
                projects.put(pid, p);
            }
            return Answer.json(json(p, true));
        }
        String what = r.seg(2);
        if (what == null) {
            switch (r.method) {
                case "GET":
                    return Answer.json(json(project(s, id), false));
                case "DELETE": {
                    Project p = writable(r, s, id);
                    synchronized (projects) {
                        projects.remove(id);
                    }
                    for (ProjectFile f : p.files) {
                        f.content.delete();
                    }
                    return Answer.none();
                }
                default: {
                    // the project's fields (title, meta info, upload percent) change under a lock or unlocked
                    Project p = unlockedOrWritable(r, s, id);
                    JSONObject b = r.json();
                    synchronized (p) {
                        if (b.optBoolean("removeOrderData", false)) {
                            p.fields.remove("opsOrderData");
                        }
                        for (String key : b.keySet()) {
                            p.fields.put(key, b.get(key));
                        }
                        p.tsContentChanged = System.currentTimeMillis();
                    }
                    return Answer.json(json(p, true));
                }
            }
        }
        switch (what) {
            case "lockHint":
                if ("DELETE".equals(r.method)) {
                    // releasing the lock of an unlocked project leaves it unlocked
                    Project p = unlockedOrWritable(r, s, id);
                    synchronized (p) {
                        p.lockId = null;
                        p.lockHint = null;
                    }
                    return Answer.none();
                } else {
                    Project p = project(s, id);
                    lock(p, r.json().optString("lockHint", ""));
                    return Answer.json(json(p, true));
                }
            case "files":
                return files(r, s, id);
            case "photos":
                return projectPhotos(r, s, id);
            case "previews":
                return previews(r, s, id);
            default:
                throw Fault.notFound("projects/" + id + "/" + what);
        }
    }

    private static JSONObject json(Project p, ProjectFile f) {
        return new JSONObject().put("id", f.id).put("projectId", p.id).put("title", f.title).put("format", f.format).put("version", f.version)
                .put("contentType", f.contentType).put("filesize", f.content.length()).put("tsCreated", f.tsCreated);
    }

    private ProjectFile file(Project p, String fid) throws Fault {
        synchronized (p) {
            for (ProjectFile f : p.files) {
                if (f.id.equals(fid)) {
                    return f;
                }
            }
        }
        throw Fault.notFound("file " + fid + " of project " + p.id);
    }

    private Answer files(Req r, Session s, String id) throws Exception {
        String fid = r.seg(3);
        if (fid != null) {
            Project p = project(s, id);
            ProjectFile f = file(p, fid);
            if ("content".equals(r.seg(4))) {
                return new Answer(200, f.contentType, Files.readAllBytes(f.content.toPath()));
            }
            return Answer.json(json(p, f));
        }
        switch (r.method) {
            case "GET": {
                Project p = project(s, id);
                JSONArray a = new JSONArray();
                synchronized (p) {
                    for (ProjectFile f : p.files) {
                        a.put(json(p, f));
                    }
                }
                return Answer.json(new JSONObject().put("files", a));
            }
            case "DELETE": {
                Project p = writable(r, s, id);
                List<String> del = Arrays.asList((r.q("ids") == null ? "" : r.q("ids")).split(","));
                synchronized (p) {
                    p.files.removeIf(f -> {
                        if (del.contains(f.id)) {
                            f.content.delete();
                            return true;
                        }
                        return false;
                    });
                    p.tsContentChanged = System.currentTimeMillis();
                }
                return Answer.none();
            }
            default: {
                Project p = writable(r, s, id);
                Map<String, byte[]> parts = multipart(r);
                byte[] data = parts.get("file");
                if (data == null) {
                    throw Fault.bad(C_PARAMETERS, "no file part");
                }
                if (used(s.user) + data.length > Long.parseLong(setting("storage_bytes", "104857600"))) {
                    throw Fault.bad(C_NOT_ENOUGH_STORAGE, "not enough storage");
                }
                String fileId = newId();
                File content = new File(p.dir, fileId);
                Files.write(content.toPath(), data);
                ProjectFile f = new ProjectFile(fileId, text(parts, "title", fileId), text(parts, "format", "file"), text(parts, "version", "1"),
                        text(parts, "contentType", "application/octet-stream"), System.currentTimeMillis(), content);
                synchronized (p) {
                    p.files.add(f);
                    p.tsContentChanged = f.tsCreated;
                }
                return Answer.json(json(p, f));
            }
        }
    }

    private Answer projectPhotos(Req r, Session s, String id) throws Exception {
        switch (r.method) {
            case "GET": {
                Project p = project(s, id);
                List<Photo> list = new ArrayList<>();
                synchronized (p) {
                    for (String pid : p.photoIds) {
                        if (photos.containsKey(pid)) {
                            list.add(photos.get(pid));
                        }
                    }
                }
                return Answer.json(photoList(list));
            }
            case "DELETE": {
                Project p = writable(r, s, id);
                List<String> del = Arrays.asList((r.q("ids") == null ? "" : r.q("ids")).split(","));
                synchronized (p) {
                    p.photoIds.removeAll(del);
                }
                return Answer.none();
            }
            default: {
                Project p = writable(r, s, id);
                JSONArray a = r.json().getJSONArray("ids");
                for (int i = 0; i < a.length(); i++) {
                    photo(s, a.getString(i));
                }
                synchronized (p) {
                    for (int i = 0; i < a.length(); i++) {
                        if (!p.photoIds.contains(a.getString(i))) {
                            p.photoIds.add(a.getString(i));
                        }
                    }
                }
                return Answer.none();
            }
        }
    }

    private static JSONObject json(Preview v) throws IOException {
        JSONObject o = new JSONObject().put("id", v.id).put("mimeType", "image/jpeg");
        if (v.type != null) {
            o.put("type", v.type);
        }
        if (v.orderIndex != null) {
            o.put("orderIndex", v.orderIndex);
        }
        BufferedImage img = ImageIO.read(v.content);
        if (img != null) {
            o.put("width", img.getWidth()).put("height", img.getHeight());
        }
        return o;
    }

    private Answer previews(Req r, Session s, String id) throws Exception {
        String vid = r.seg(3);
        if (vid != null) {
            Project p = project(s, id);
            Preview found = null;
            synchronized (p) {
                for (Preview v : p.previews) {
                    if (v.id.equals(vid)) {
                        found = v;
                    }
                }
            }
            if (found == null) {
                throw Fault.notFound("preview " + vid);
            }
            if ("stream".equals(r.seg(4))) {
                return new Answer(200, "image/jpeg", Files.readAllBytes(found.content.toPath()));
            }
            return Answer.json(json(found));
        }
        switch (r.method) {
            case "GET": {
                Project p = project(s, id);
                JSONArray a = new JSONArray();
                synchronized (p) {
                    for (Preview v : p.previews) {
                        if (r.q("type") == null || r.q("type").equals(v.type)) {
                            a.put(json(v));
                        }
                    }
                }
                return Answer.json(new JSONObject().put("previews", a));
            }
            case "DELETE": {
                Project p = writable(r, s, id);
                List<String> del = Arrays.asList((r.q("ids") == null ? "" : r.q("ids")).split(","));
                synchronized (p) {
                    p.previews.removeIf(v -> del.contains(v.id));
                }
                return Answer.none();
            }
            case "PUT": {
                // the previews in the order of the ids
                Project p = writable(r, s, id);
                JSONArray a = r.json().getJSONArray("ids");
                Preview first = null;
                synchronized (p) {
                    List<Preview> sorted = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) {
                        for (Preview v : p.previews) {
                            if (v.id.equals(a.getString(i))) {
                                Preview n = new Preview(v.id, v.type, sorted.size(), v.content);
                                sorted.add(n);
                            }
                        }
                    }
                    for (Preview v : p.previews) {
                        if (!sorted.stream().anyMatch(n -> n.id.equals(v.id))) {
                            sorted.add(v);
                        }
                    }
                    p.previews.clear();
                    p.previews.addAll(sorted);
                    first = sorted.isEmpty() ? null : sorted.get(0);
                }
                if (first == null) {
                    throw Fault.notFound("previews of project " + id);
                }
                return Answer.json(json(first));
            }
            default: {
                Project p = writable(r, s, id);
                Map<String, byte[]> parts = multipart(r);
                byte[] data = parts.get("file");
                if (data == null) {
                    throw Fault.bad(C_PARAMETERS, "no file part");
                }
                String type = text(parts, "type", "preview");
                String index = text(parts, "orderIndex", null);
                String vid2 = newId();
                File content = new File(p.dir, "preview-" + vid2);
                Files.write(content.toPath(), data);
                Preview v = new Preview(vid2, type, index == null ? null : Integer.valueOf(index.trim()), content);
                synchronized (p) {
                    if ("preview".equals(type)) {
                        p.previews.removeIf(old -> "preview".equals(old.type));
                    }
                    p.previews.add(v);
                }
                return Answer.json(json(v));
            }
        }
    }
}
