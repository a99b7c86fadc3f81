// Stand-in for the cloud service the app talks to (sign-in, REST API, object storage, telemetry sink), for local runs and tests.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the cloud service the app talks to, for local runs and tests: its sign-in (the OAuth
 * token endpoint {@code POST /oauth/token/}), its REST API ({@code /1.0/...}), its Swift-like object
 * storage ({@code /v1/AUTH_<user>/...}) and its telemetry sink ({@code POST /p}, {@code POST /r}), all
 * on one JDK HttpServer bound to 127.0.0.1. Everything (users, tokens, containers, objects,
 * publications, telemetry) is kept in memory and is gone when the server stops.
 *
 * <p>Alone: {@code java stubs/server/stubserver/CloudServer.java <port> <email>:<password> [...]
 * [--min-version=V] [--latest-version=V] [--flash-message=TEXT] [--stopped] [--quota=BYTES]
 * [--inactive=EMAIL] [--suspended=EMAIL]}. In a test: {@code CloudServer.start(0,
 * "alice@example.com:secret")}, then {@link #port()} and {@link #stop()}.
 */
public final class CloudServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final long ACCESS_TOKEN_SECONDS = 21600;
    private static final long STORAGE_TOKEN_MILLIS = 24L * 3600 * 1000;
    private static final long DAY_MILLIS = 24L * 3600 * 1000;
    private static final int[] TTL_DAYS = {1, 5, 10, 15, 20, 25, 30};
    private static final String AGREEMENT = "<html><body><h1>Terms of use</h1>"
            + "<p>Local stand-in service: files are kept in memory only and are lost when it stops.</p>"
            + "</body></html>";
    private static final String UNAUTHORIZED = "<html><h1>Unauthorized</h1><p>This server could not verify that "
            + "you are authorized to access the document you requested.</p></html>";

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();
    /** Accounts by lower-case e-mail, and by the id of their storage path (AUTH_<id>). */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> accountsById = new HashMap<>();
    /** Access tokens, and refresh tokens with the account they were issued for. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, List<Map<String, String>>> telemetry = new LinkedHashMap<>();
    private String minVersion = "0";
    private String latestVersion = "0";
    private String flashMessage = "";
    private boolean stopped;
    private long quota = 10L << 30;

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CloudServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 takes any free port) for the given users, each written
     * {@code email:password}. Every user gets an empty container {@code default}.
     */
    public static CloudServer start(int port, String... users) {
        try {
            CloudServer cloud = new CloudServer(port);
            for (String user : users) {
                int colon = user.indexOf(':');
                if (colon <= 0) {
                    throw new IllegalArgumentException("user must be email:password, got " + user);
                }
                cloud.addAccount(user.substring(0, colon), user.substring(colon + 1));
            }
            cloud.server.start();
            return cloud;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Lowest app version the greeting lets through; older versions are told to upgrade. Default "0". */
    public CloudServer minVersion(String version) {
        synchronized (lock) {
            minVersion = version;
        }
        return this;
    }

    /** Newest app version: older ones (at least minVersion) are offered the upgrade and may go on. Default "0". */
    public CloudServer latestVersion(String version) {
        synchronized (lock) {
            latestVersion = version;
        }
        return this;
    }

    /** Message the greeting hands to every app. Default "" (none). */
    public CloudServer flashMessage(String text) {
        synchronized (lock) {
            flashMessage = text;
        }
        return this;
    }

    /** Stops the service: the greeting lets no version go on and offers no upgrade. */
    public CloudServer stopped() {
        synchronized (lock) {
            stopped = true;
        }
        return this;
    }

    /** Storage quota of every account, in bytes. Default 10 GiB. */
    public CloudServer quota(long bytes) {
        synchronized (lock) {
            quota = bytes;
        }
        return this;
    }

    /** Marks the account as not activated yet: publishing answers code 252 until POST /1.0/account/activate. */
    public CloudServer inactive(String email) {
        synchronized (lock) {
            account(email).activated = false;
        }
        return this;
    }

    /** Suspends the account: its /1.0/account calls answer 460 until POST /1.0/account/activate. */
    public CloudServer suspended(String email) {
        synchronized (lock) {
            account(email).suspended = true;
        }
        return this;
    }

    /** Ends the account's access and storage tokens, as their lifetime running out would; refresh tokens stay valid. */
    public CloudServer expireTokens(String email) {
        synchronized (lock) {
            Account account = account(email);
            sessions.values().removeIf(session -> session.account == account);
            account.storageToken = null;
        }
        return this;
    }

    /** Deletes the account: its tokens are then answered with error "invalid_token" / "deleted". */
    public CloudServer deleteAccount(String email) {
        synchronized (lock) {
            account(email).deleted = true;
        }
        return this;
    }

    /** Stores an object as a PUT would (the container is made if missing). */
    public CloudServer putObject(String email, String container, String name, String contentType, byte[] data) {
        synchronized (lock) {
            account(email).containers.computeIfAbsent(container, c -> new Container())
                    .objects.put(name, new StoredObject(data.clone(), contentType, System.currentTimeMillis()));
        }
        return this;
    }

    /** The bytes of a stored object, or null when there is none. */
    public byte[] object(String email, String container, String name) {
        synchronized (lock) {
            Container c = account(email).containers.get(container);
            StoredObject o = c == null ? null : c.objects.get(name);
            return o == null ? null : o.data.clone();
        }
    }

    /** The form fields of every telemetry POST received on the path ("/p" or "/r"), oldest first. */
    public List<Map<String, String>> telemetry(String path) {
        synchronized (lock) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> fields : telemetry.getOrDefault(path, new ArrayList<>())) {
                copy.add(new LinkedHashMap<>(fields));
            }
            return copy;
        }
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: java CloudServer.java <port> <email>:<password> [...] "
                    + "[--min-version=V] [--latest-version=V] [--flash-message=TEXT] [--stopped] [--quota=BYTES] "
                    + "[--inactive=EMAIL] [--suspended=EMAIL]");
            System.exit(2);
        }
        List<String> users = new ArrayList<>();
        List<String> inactive = new ArrayList<>();
        List<String> suspended = new ArrayList<>();
        String version = null;
        String latest = null;
        String message = null;
        boolean stop = false;
        Long bytes = null;
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("--min-version=")) {
                version = arg.substring("--min-version=".length());
            } else if (arg.startsWith("--latest-version=")) {
                latest = arg.substring("--latest-version=".length());
            } else if (arg.startsWith("--flash-message=")) {
                message = arg.substring("--flash-message=".length());
            } else if (arg.equals("--stopped")) {
                stop = true;
            } else if (arg.startsWith("--quota=")) {
                bytes = Long.parseLong(arg.substring("--quota=".length()));
            } else if (arg.startsWith("--inactive=")) {
                inactive.add(arg.substring("--inactive=".length()));
            } else if (arg.startsWith("--suspended=")) {
                suspended.add(arg.substring("--suspended=".length()));
            } else if (arg.startsWith("--")) {
                throw new IllegalArgumentException("unknown option " + arg);
            } else {
                users.add(arg);
            }
        }
        CloudServer cloud = start(Integer.parseInt(args[0]), users.toArray(new String[0]));
        if (version != null) {
            cloud.minVersion(version);
        }
        if (latest != null) {
            cloud.latestVersion(latest);
        }
        if (message != null) {
            cloud.flashMessage(message);
        }
        if (stop) {
            cloud.stopped();
        }
        if (bytes != null) {
            cloud.quota(bytes);
        }
        for (String email : inactive) {
            cloud.inactive(email);
        }
        for (String email : suspended) {
            cloud.suspended(email);
        }
        System.out.println("CloudServer on http://127.0.0.1:" + cloud.port() + " for " + users.size() + " user(s)");
    }

    // ---------------------------------------------------------------- state

    private static final class Account {
        final String email;
        final String password;
        final String id;
        final long created = System.currentTimeMillis();
        boolean activated = true;
        boolean suspended;
        boolean deleted;
        String storageToken;
        long storageExpires;
        final TreeMap<String, Container> containers = new TreeMap<>();
        final List<Link> links = new ArrayList<>();

        Account(String email, String password, String id) {
            this.email = email;
            this.password = password;
            this.id = id;
        }
    }

    private static final class Session {
        final Account account;
        final long expires;

        Session(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    private static final class Container {
        final long created = System.currentTimeMillis();
        /** Metadata under the header names it is answered with, e.g. X-Container-Meta-Solvelia-Backup-Enddate. */
        final TreeMap<String, String> meta = new TreeMap<>();
        final TreeMap<String, StoredObject> objects = new TreeMap<>();

        long bytes() {
            long sum = 0;
            for (StoredObject o : objects.values()) {
                sum += o.data.length;
            }
            return sum;
        }
    }

    private static final class StoredObject {
        final byte[] data;
        final String contentType;
        final long modified;
        final String etag;

        StoredObject(byte[] data, String contentType, long modified) {
            this.data = data;
            this.contentType = contentType;
            this.modified = modified;
            this.etag = md5(data);
        }
    }

    private static final class Link {
        String id;
        String uri;
        String container;
        String comment;
        String type;
        long created;
        long expires;
    }

    private void addAccount(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            throw new IllegalArgumentException("user given twice: " + email);
        }
        String id = key.replaceAll("[^a-z0-9]", "_");
        for (int n = 2; accountsById.containsKey(id); n++) {
            id = key.replaceAll("[^a-z0-9]", "_") + n;
        }
        Account account = new Account(email, password, id);
        account.containers.put("default", new Container());
        accounts.put(key, account);
        accountsById.put(id, account);
    }

    private Account account(String email) {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            throw new IllegalArgumentException("no such user: " + email);
        }
        return account;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private long used(Account account) {
        long sum = 0;
        for (Container c : account.containers.values()) {
            sum += c.bytes();
        }
        return sum;
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    // ---------------------------------------------------------------- dispatch

    /** What a request is answered with: built while holding the lock, sent after. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, JSON, toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply apiError(int status, String message) {
        return json(status, map("message", message));
    }

    private static Reply text(int status, String text) {
        return new Reply(status, TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty(int status) {
        return new Reply(status, null, null);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            Reply reply;
            synchronized (lock) {
                try {
                    reply = route(ex, path, body);
                } catch (IllegalArgumentException e) {
                    reply = path.startsWith("/1.0/") ? apiError(400, e.getMessage()) : text(400, "Bad request: " + e.getMessage());
                }
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, text(500, "Internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String path, byte[] body) {
        if (path.equals("/oauth/token/") || path.equals("/oauth/token")) {
            return token(ex, body);
        } else if (path.startsWith("/1.0/")) {
            return api(ex, path.substring(4), body);
        } else if (path.startsWith("/v1/")) {
            return storage(ex, path.substring(4), body);
        } else if (path.equals("/p") || path.equals("/r")) {
            if (!ex.getRequestMethod().equals("POST")) {
                return text(405, "Method Not Allowed");
            }
            telemetry.computeIfAbsent(path, p -> new ArrayList<>()).add(form(ex, body));
            return empty(204);
        }
        return text(404, "Not Found");
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (reply.type != null) {
            header(ex, "Content-Type", reply.type);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            header(ex, h.getKey(), h.getValue());
        }
        if (reply.body == null || reply.status == 204) {
            ex.sendResponseHeaders(reply.status, -1);
        } else if (head) {
            header(ex, "Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        }
    }

    /*
     * The JDK's Headers rewrite every name to one capital and the rest lower case
     * ("X-account-container-count"), while the app looks response headers up by their exact names
     * (ResponseMetadata keeps them in a HashMap). So the name is put in the Headers' own map as it is;
     * sun.misc.Unsafe (module jdk.unsupported) reaches that field without any JVM option. Should it be
     * missing, the plain add is used.
     */
    private static final Object UNSAFE;
    private static final Method GET_OBJECT;
    private static final long HEADER_MAP;

    static {
        Object unsafe = null;
        Method getObject = null;
        long offset = -1;
        try {
            Class<?> type = Class.forName("sun.misc.Unsafe");
            Field field = type.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = field.get(null);
            getObject = type.getMethod("getObject", Object.class, long.class);
            offset = (Long) type.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Headers.class.getDeclaredField("map"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            unsafe = null;
        }
        UNSAFE = unsafe;
        GET_OBJECT = getObject;
        HEADER_MAP = offset;
    }

    @SuppressWarnings("unchecked")
    private static void header(HttpExchange ex, String name, String value) {
        Headers headers = ex.getResponseHeaders();
        if (UNSAFE != null) {
            try {
                Map<String, List<String>> map = (Map<String, List<String>>) GET_OBJECT.invoke(UNSAFE, headers, HEADER_MAP);
                if (map != null) {
                    List<String> values = new ArrayList<>();
                    values.add(value);
                    map.put(name, values);
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // fall through to the plain add
            }
        }
        headers.add(name, value);
    }

    // ---------------------------------------------------------------- sign-in

    private Reply token(HttpExchange ex, byte[] body) {
        if (!ex.getRequestMethod().equals("POST")) {
            return text(405, "Method Not Allowed");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return oauthError(401, "invalid_client", "client authentication is required");
        }
        Map<String, String> form = form(ex, body);
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            String username = form.get("username");
            String password = form.get("password");
            if (username == null || password == null) {
                return oauthError(400, "invalid_request", "username and password are required");
            }
            Account account = accounts.get(username.toLowerCase(Locale.ROOT));
            if (account == null || account.deleted || !account.password.equals(password)) {
                return oauthError(400, "invalid_grant", "invalid username or password");
            }
            String refresh = newToken();
            refreshTokens.put(refresh, account);
            return issue(account, refresh);
        } else if ("refresh_token".equals(grant)) {
            String refresh = form.get("refresh_token");
            Account account = refresh == null ? null : refreshTokens.get(refresh);
            if (account == null) {
                return oauthError(400, "invalid_grant", "unknown refresh token");
            }
            if (account.deleted) {
                // Compared by the app as a whole string, so in exactly this key order.
                return new Reply(401, JSON, "{\"error_description\":\"deleted\",\"error\":\"invalid_token\"}"
                        .getBytes(StandardCharsets.UTF_8));
            }
            return issue(account, refresh);
        }
        return oauthError(400, "unsupported_grant_type", "grant_type must be password or refresh_token");
    }

    private Reply issue(Account account, String refresh) {
        String access = newToken();
        sessions.put(access, new Session(account, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000));
        return json(200, map("access_token", access, "refresh_token", refresh, "token_type", "Bearer",
                "expires_in", ACCESS_TOKEN_SECONDS));
    }

    private static Reply oauthError(int status, String error, String description) {
        return json(status, map("error", error, "error_description", description));
    }

    // ---------------------------------------------------------------- REST API

    private Reply api(HttpExchange ex, String path, byte[] body) {
        String method = ex.getRequestMethod();
        if (path.equals("/apps/greeting")) {
            if (!method.equals("GET")) {
                return apiError(405, "Method not allowed");
            }
            String version = query(ex).get("version");
            String current = version == null ? "0" : version;
            boolean recent = compareVersions(current, minVersion) >= 0;
            boolean latest = recent && compareVersions(current, latestVersion) >= 0;
            return json(200, map("canContinue", !stopped && recent, "upgradeNeeded", !stopped && !latest,
                    "flashMessage", flashMessage));
        } else if (path.equals("/apps/lostPassword")) {
            if (!method.equals("POST")) {
                return apiError(405, "Method not allowed");
            }
            Object email = jsonBody(body).get("email");
            Account account = email instanceof String ? accounts.get(((String) email).toLowerCase(Locale.ROOT)) : null;
            if (account == null || account.deleted) {
                return apiError(404, "No account for this e-mail address");
            }
            return empty(204);
        } else if (path.equals("/agreement")) {
            if (!method.equals("GET")) {
                return apiError(405, "Method not allowed");
            }
            return json(200, map("agreement", AGREEMENT));
        } else if (path.equals("/account") || path.startsWith("/account/")) {
            Session session = null;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                session = sessions.get(auth.substring(7).trim());
            }
            if (session != null && session.account.deleted) {
                return json(401, map("error", "invalid_token", "error_description", "deleted"));
            }
            if (session == null || session.expires < System.currentTimeMillis()) {
                return apiError(401, "Invalid or expired token");
            }
            return account(method, path.substring("/account".length()), session.account, body);
        }
        return apiError(404, "No such resource");
    }

    private Reply account(String method, String path, Account account, byte[] body) {
        if (account.suspended && !path.equals("/activate")) {
            return apiError(460, "The account is suspended");
        }
        if (path.startsWith("/links/")) {
            String uri = decodePath(path.substring("/links/".length()));
            Link link = findLink(account, null, uri);
            if (method.equals("GET")) {
                return link == null ? apiError(404, "No publication for " + uri) : json(200, linkJson(link));
            } else if (method.equals("DELETE")) {
                if (link == null) {
                    return apiError(404, "No publication for " + uri);
                }
                account.links.remove(link);
                return empty(204);
            }
            return apiError(405, "Method not allowed");
        }
        String expected = path.equals("/links") || path.equals("/activate") ? "POST" : "GET";
        if (!method.equals(expected)) {
            return apiError(405, "Method not allowed");
        }
        switch (path) {
            case "":
                String local = account.email.substring(0, Math.max(0, account.email.indexOf('@')));
                int dot = local.indexOf('.');
                return json(200, map("email", account.email,
                        "firstname", capitalize(dot < 0 ? local : local.substring(0, dot)),
                        "lastname", capitalize(dot < 0 ? "" : local.substring(dot + 1)),
                        "offer", "PREMIUM", "creationDate", account.created, "activated", account.activated));
            case "/credentials":
                long now = System.currentTimeMillis();
                if (account.storageToken == null || account.storageExpires < now) {
                    account.storageToken = newToken();
                    account.storageExpires = now + STORAGE_TOKEN_MILLIS;
                }
                return json(200, map("endpoint", base() + "/v1/AUTH_" + account.id, "token", account.storageToken,
                        "expires", account.storageExpires));
            case "/usage":
                return json(200, map("quota", quota, "used", used(account)));
            case "/getAllLinks":
                List<Object> links = new ArrayList<>();
                for (Link link : liveLinks(account)) {
                    links.add(linkJson(link));
                }
                return json(200, links);
            case "/links":
                return publish(account, jsonBody(body));
            case "/activate":
                account.activated = true;
                account.suspended = false;
                return empty(204);
            case "/webappToken":
                return json(200, newToken());
            default:
                return apiError(404, "No such resource");
        }
    }

    private Reply publish(Account account, Map<String, Object> request) {
        if (!account.activated) {
            return json(403, map("code", 252, "message", "The account must be activated before publishing"));
        }
        Object uri = request.get("uri");
        Object containerName = request.get("container");
        Object mode = request.get("mode");
        Object type = request.get("type");
        Object comment = request.get("comment");
        Object ttl = request.get("ttl");
        int days = 0;
        if (ttl instanceof Number || ttl instanceof String) {
            try {
                days = Integer.parseInt(String.valueOf(ttl));
            } catch (NumberFormatException e) {
                days = 0;
            }
        }
        boolean knownTtl = false;
        for (int allowed : TTL_DAYS) {
            knownTtl |= allowed == days;
        }
        if (!(uri instanceof String) || !(containerName instanceof String) || ((String) uri).isEmpty()) {
            return apiError(400, "uri and container are required");
        }
        if (!knownTtl || !"ro".equalsIgnoreCase(String.valueOf(mode))
                || !("file".equalsIgnoreCase(String.valueOf(type)) || "dir".equalsIgnoreCase(String.valueOf(type)))) {
            return apiError(400, "ttl must be one of 1, 5, 10, 15, 20, 25, 30; mode ro; type file or dir");
        }
        Container container = account.containers.get(containerName);
        if (container == null) {
            return apiError(404, "No such container " + containerName);
        }
        boolean dir = "dir".equalsIgnoreCase((String) type);
        if (itemName(container, (String) uri, dir) == null) {
            return apiError(404, "No such " + (dir ? "folder " : "file ") + uri);
        }
        if (findLink(account, (String) containerName, (String) uri) != null) {
            return json(409, map("code", 213, "message", "This item is already published"));
        }
        Link link = new Link();
        link.id = newToken();
        link.uri = (String) uri;
        link.container = (String) containerName;
        link.comment = comment instanceof String ? (String) comment : null;
        link.type = dir ? "dir" : "file";
        link.created = System.currentTimeMillis();
        link.expires = link.created + days * DAY_MILLIS;
        account.links.add(link);
        return json(200, linkJson(link));
    }

    /**
     * The stored name of a published item: its uri without the leading '/', taken as sent or
     * percent-decoded, whichever names a stored object (for a folder, its marker or any object in it).
     */
    private static String itemName(Container container, String uri, boolean dir) {
        String[] candidates = {uri, decodePath(uri)};
        for (String candidate : candidates) {
            String name = candidate.startsWith("/") ? candidate.substring(1) : candidate;
            if (name.endsWith("/")) {
                name = name.substring(0, name.length() - 1);
            }
            if (name.isEmpty()) {
                continue;
            }
            if (container.objects.containsKey(name)) {
                return name;
            }
            String inside = container.objects.ceilingKey(name + "/");
            if (dir && inside != null && inside.startsWith(name + "/")) {
                return name;
            }
        }
        return null;
    }

    private List<Link> liveLinks(Account account) {
        long now = System.currentTimeMillis();
        account.links.removeIf(link -> link.expires < now);
        return account.links;
    }

    /** A live publication of the account whose uri is the given one, compared percent-decoded. */
    private Link findLink(Account account, String container, String uri) {
        String wanted = trimSlash(decodePath(uri));
        for (Link link : liveLinks(account)) {
            if ((container == null || container.equals(link.container)) && trimSlash(decodePath(link.uri)).equals(wanted)) {
                return link;
            }
        }
        return null;
    }

    private static String trimSlash(String uri) {
        String s = uri.startsWith("/") ? uri.substring(1) : uri;
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private Map<String, Object> linkJson(Link link) {
        return map("uri", link.uri, "container", link.container, "indirectUrl", base() + "/s/" + link.id,
                "creationDate", link.created, "expirationDate", link.expires, "mode", "ro", "type", link.type,
                "comment", link.comment);
    }

    // ---------------------------------------------------------------- storage

    private Reply storage(HttpExchange ex, String rest, byte[] body) {
        int slash = rest.indexOf('/');
        String accountPart = slash < 0 ? rest : rest.substring(0, slash);
        String after = slash < 0 ? "" : rest.substring(slash + 1);
        Account account = accountPart.startsWith("AUTH_") ? accountsById.get(accountPart.substring(5)) : null;
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null && account != null && basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            // Basic <e-mail>:<storage token>, as thumbnails and streams send it.
            String pair = new String(java.util.Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            token = colon > 0 && pair.substring(0, colon).equalsIgnoreCase(account.email) ? pair.substring(colon + 1) : null;
        }
        if (account == null || account.deleted || account.storageToken == null
                || !account.storageToken.equals(token) || account.storageExpires < System.currentTimeMillis()) {
            return new Reply(401, "text/html; charset=UTF-8", UNAUTHORIZED.getBytes(StandardCharsets.UTF_8));
        }
        if (after.isEmpty()) {
            return accountRequest(ex, account);
        }
        int cut = after.indexOf('/');
        String container = decodePath(cut < 0 ? after : after.substring(0, cut));
        String object = cut < 0 ? "" : decodePath(after.substring(cut + 1));
        if (object.isEmpty()) {
            return containerRequest(ex, account, container);
        }
        return objectRequest(ex, account, container, object, body);
    }

    private Reply accountRequest(HttpExchange ex, Account account) {
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return text(405, "Method Not Allowed");
        }
        Map<String, String> query = query(ex);
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.get("marker");
        int limit = limit(query);
        long objects = 0;
        List<Object> entries = new ArrayList<>();
        for (Map.Entry<String, Container> e : account.containers.entrySet()) {
            objects += e.getValue().objects.size();
            if (e.getKey().startsWith(prefix) && (marker == null || e.getKey().compareTo(marker) > 0)
                    && entries.size() < limit) {
                entries.add(map("name", e.getKey(), "count", e.getValue().objects.size(), "bytes", e.getValue().bytes()));
            }
        }
        // Both HEAD and GET on an account get this listing reply, so a HEAD is answered with 200
        // and a Content-Length, or with 204 when the plain listing is empty. Swift answers an
        // account HEAD with 204.
        Reply reply = listingReply(ex, query, entries);
        return reply.header("X-Account-Container-Count", account.containers.size())
                .header("X-Account-Object-Count", objects)
                .header("X-Account-Bytes-Used", used(account))
                .header("X-Timestamp", timestamp(account.created));
    }

    private Reply containerRequest(HttpExchange ex, Account account, String name) {
        String method = ex.getRequestMethod();
        Container container = account.containers.get(name);
        switch (method) {
            case "PUT":
                if (name.isEmpty() || name.length() > 256) {
                    return text(400, "Bad container name");
                }
                boolean created = container == null;
                if (created) {
                    container = new Container();
                    account.containers.put(name, container);
                }
                updateMeta(ex, container);
                return text(created ? 201 : 202, "");
            case "POST":
                if (container == null) {
                    return text(404, "Not Found");
                }
                updateMeta(ex, container);
                return empty(204);
            case "DELETE":
                if (container == null) {
                    return text(404, "Not Found");
                }
                if (!container.objects.isEmpty()) {
                    return text(409, "There was a conflict when trying to complete your request.");
                }
                account.containers.remove(name);
                return empty(204);
            case "GET":
            case "HEAD":
                if (container == null) {
                    return text(404, "Not Found");
                }
                Reply reply = method.equals("HEAD") ? empty(204) : containerListing(ex, container);
                reply.header("X-Container-Object-Count", container.objects.size())
                        .header("X-Container-Bytes-Used", container.bytes())
                        .header("X-Timestamp", timestamp(container.created));
                for (Map.Entry<String, String> meta : container.meta.entrySet()) {
                    reply.header(meta.getKey(), meta.getValue());
                }
                return reply;
            default:
                return text(405, "Method Not Allowed");
        }
    }

    /**
     * Merges the X-Container-Meta-* headers of the request into the container's metadata (an empty
     * value removes the key, as X-Remove-Container-Meta-* does). Values are kept as the bytes came.
     */
    private static void updateMeta(HttpExchange ex, Container container) {
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            String lower = h.getKey().toLowerCase(Locale.ROOT);
            String value = h.getValue().isEmpty() ? "" : h.getValue().get(0);
            if (lower.startsWith("x-container-meta-") && lower.length() > "x-container-meta-".length()) {
                if (value.isEmpty()) {
                    container.meta.remove(titleCase(lower));
                } else {
                    container.meta.put(titleCase(lower), value);
                }
            } else if (lower.startsWith("x-remove-container-meta-")) {
                container.meta.remove(titleCase("x-container-meta-" + lower.substring("x-remove-container-meta-".length())));
            }
        }
    }

    private Reply containerListing(HttpExchange ex, Container container) {
        Map<String, String> query = query(ex);
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        String marker = query.get("marker");
        int limit = limit(query);
        List<Object> entries = new ArrayList<>();
        String lastSubdir = null;
        for (Map.Entry<String, StoredObject> e : container.objects.tailMap(prefix, true).entrySet()) {
            String name = e.getKey();
            if (!name.startsWith(prefix) || entries.size() >= limit) {
                break;
            }
            if (marker != null && name.compareTo(marker) <= 0) {
                continue;
            }
            int at = delimiter == null || delimiter.isEmpty() ? -1 : name.indexOf(delimiter, prefix.length());
            if (at >= 0) {
                String subdir = name.substring(0, at + delimiter.length());
                if (!subdir.equals(lastSubdir)) {
                    entries.add(map("subdir", subdir));
                    lastSubdir = subdir;
                }
                continue;
            }
            StoredObject o = e.getValue();
            entries.add(map("hash", o.etag, "last_modified", lastModified(o.modified), "bytes", o.data.length,
                    "name", name, "content_type", o.contentType));
        }
        return listingReply(ex, query, entries);
    }

    /** JSON when format=json (or Accept asks for it), else one name per line; an empty plain list is a 204. */
    private static Reply listingReply(HttpExchange ex, Map<String, String> query, List<Object> entries) {
        String accept = ex.getRequestHeaders().getFirst("Accept");
        if ("json".equals(query.get("format")) || (accept != null && accept.contains("application/json"))) {
            return json(200, entries);
        }
        if (entries.isEmpty()) {
            return empty(204);
        }
        StringBuilder names = new StringBuilder();
        for (Object entry : entries) {
            Map<?, ?> m = (Map<?, ?>) entry;
            names.append(m.containsKey("subdir") ? m.get("subdir") : m.get("name")).append('\n');
        }
        return text(200, names.toString());
    }

    private Reply objectRequest(HttpExchange ex, Account account, String containerName, String name, byte[] body) {
        String method = ex.getRequestMethod();
        Container container = account.containers.get(containerName);
        StoredObject object = container == null ? null : container.objects.get(name);
        switch (method) {
            case "GET":
            case "HEAD":
                if (object == null) {
                    return text(404, "Not Found");
                }
                // Range and conditional request headers are not read, so the whole object always
                // comes back with 200. Swift answers a Range request with 206 and only the bytes
                // asked for.
                return new Reply(200, object.contentType, object.data)
                        .header("Etag", object.etag)
                        .header("Last-Modified", httpDate(object.modified))
                        .header("X-Timestamp", timestamp(object.modified));
            case "PUT":
                if (container == null) {
                    return text(404, "Not Found");
                }
                // A sent ETag is not checked against the body, and X-Object-Meta-* headers are not
                // stored. Swift answers 422 when a sent ETag differs from the body's MD5, and it
                // keeps the object metadata.
                byte[] data = body;
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                String copyFrom = ex.getRequestHeaders().getFirst("X-Copy-From");
                Map<String, StoredObject> content = new TreeMap<>(); // a folder's objects, by name from its '/' on
                if (copyFrom != null) {
                    String source = decodePath(copyFrom.startsWith("/") ? copyFrom.substring(1) : copyFrom);
                    int cut = source.indexOf('/');
                    Container from = cut < 0 ? null : account.containers.get(source.substring(0, cut));
                    StoredObject original = from == null ? null : from.objects.get(source.substring(cut + 1));
                    if (original == null) {
                        return text(404, "Not Found");
                    }
                    data = original.data;
                    // Copying a directory marker also copies every object under that folder to the
                    // new name. Swift's copy takes only the one named object.
                    if (original.contentType.equals("application/directory")) {
                        for (Map.Entry<String, StoredObject> e : inside(from, source.substring(cut + 1)).entrySet()) {
                            content.put(e.getKey().substring(source.length() - cut - 1), e.getValue());
                        }
                    }
                    if (type == null) {
                        type = original.contentType;
                    }
                }
                if (type == null) {
                    type = URLConnection.guessContentTypeFromName(name);
                }
                if (type == null) {
                    type = "application/octet-stream";
                }
                if (used(account) - (object == null ? 0 : object.data.length) + data.length > quota) {
                    return text(413, "Upload exceeds quota.");
                }
                StoredObject stored = new StoredObject(data, type, System.currentTimeMillis());
                container.objects.put(name, stored);
                // A folder's copy takes along every object under its name.
                for (Map.Entry<String, StoredObject> e : content.entrySet()) {
                    container.objects.put(name + e.getKey(), e.getValue());
                }
                return text(201, "").header("Etag", stored.etag)
                        .header("Last-Modified", httpDate(stored.modified));
            case "POST":
                // A POST on an existing object changes nothing and answers 202. Swift replaces the
                // object's metadata with the X-Object-Meta-* headers of the request.
                return object == null ? text(404, "Not Found") : text(202, "");
            case "DELETE":
                if (object == null) {
                    return text(404, "Not Found");
                }
                // Deleting a directory marker also deletes every object under that folder. Swift
                // removes only the marker object and leaves the objects under it.
                if (object.contentType.equals("application/directory")) {
                    inside(container, name).clear();
                }
                container.objects.remove(name);
                return empty(204);
            default:
                return text(405, "Method Not Allowed");
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The objects under a folder, "folder/..." up to "folder0" ('0' follows '/'), as a live view. */
    private static SortedMap<String, StoredObject> inside(Container container, String folder) {
        return container.objects.subMap(folder + "/", folder + "0");
    }

    /**
     * With no limit in the query, every entry is listed. Swift returns at most 10000 entries per
     * listing by default.
     */
    private static int limit(Map<String, String> query) {
        try {
            return query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("limit " + query.get("limit"));
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawQuery();
        return formFields(raw == null ? new byte[0] : raw.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * A urlencoded form body, read in the charset its Content-Type names; with none, as UTF-8 when the
     * bytes are UTF-8 (the token request) and as ISO-8859-1 otherwise (HttpClient's form entities).
     */
    private static Map<String, String> form(HttpExchange ex, byte[] body) {
        Charset charset = null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    charset = Charset.forName(part.substring(8).replace("\"", "").trim());
                }
            }
        }
        return formFields(body, charset);
    }

    private static Map<String, String> formFields(byte[] raw, Charset charset) {
        Map<String, String> fields = new LinkedHashMap<>();
        int start = 0;
        for (int i = 0; i <= raw.length; i++) {
            if (i == raw.length || raw[i] == '&') {
                int eq = start;
                while (eq < i && raw[eq] != '=') {
                    eq++;
                }
                if (i > start) {
                    fields.put(formValue(raw, start, eq, charset), formValue(raw, Math.min(eq + 1, i), i, charset));
                }
                start = i + 1;
            }
        }
        return fields;
    }

    private static String formValue(byte[] raw, int from, int to, Charset charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            int hi = i + 2 < to ? Character.digit(raw[i + 1], 16) : -1;
            int lo = i + 2 < to ? Character.digit(raw[i + 2], 16) : -1;
            if (raw[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(raw[i] == '+' ? ' ' : raw[i]);
            }
        }
        byte[] bytes = out.toByteArray();
        if (charset != null) {
            return new String(bytes, charset);
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /** Percent-decoding only ('+' stays a '+'); a '%' not followed by two hex digits stays as it is. */
    private static String decodePath(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** "x-container-meta-solvelia-backup-enddate" gives "X-Container-Meta-Solvelia-Backup-Enddate". */
    private static String titleCase(String name) {
        StringBuilder out = new StringBuilder(name.length());
        boolean start = true;
        for (char c : name.toCharArray()) {
            out.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = c == '-';
        }
        return out.toString();
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Compares dotted versions by their numbers ("1.10" is above "1.9"); a missing part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0;
            long q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Listing dates as the app parses them: UTC, with a zero fraction (it reads the digits as milliseconds). */
    private static String lastModified(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000000'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String timestamp(long millis) {
        return String.format(Locale.ROOT, "%d.%05d", millis / 1000, (millis % 1000) * 100);
    }

    // ---------------------------------------------------------------- JSON

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                m.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return m;
    }

    private static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                writeJson(out, String.valueOf(e.getKey()));
                out.append(':');
                writeJson(out, e.getValue());
                out.append(it.hasNext() ? "," : "");
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                out.append(i > 0 ? "," : "");
                writeJson(out, list.get(i));
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }

    /** The JSON object of a request body; anything else is a bad request. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonBody(byte[] body) {
        JsonReader reader = new JsonReader(new String(body, StandardCharsets.UTF_8));
        Object value = reader.value();
        reader.skipSpace();
        if (!(value instanceof Map) || reader.pos != reader.text.length()) {
            throw new IllegalArgumentException("a JSON object is expected");
        }
        return (Map<String, Object>) value;
    }

    private static final class JsonReader {
        final String text;
        int pos;

        JsonReader(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        char peek() {
            skipSpace();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("JSON ends too soon");
            }
            return text.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
            pos++;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                pos++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (peek() == '}') {
                    pos++;
                    return m;
                }
                while (true) {
                    String key = string();
                    expect(':');
                    m.put(key, value());
                    if (peek() == ',') {
                        pos++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            } else if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    if (peek() == ',') {
                        pos++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            } else if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
            }
            String number = text.substring(start, pos);
            try {
                return Long.valueOf(number);
            } catch (NumberFormatException e) {
                return Double.valueOf(number);
            }
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            expect('"');
            return out.toString();
        }
    }
}
