/*
 * Serves every remote host the app calls from this one process: each host name resolves, through
 * the JVM's hosts file, to a single random loopback address, not to the real service's own
 * address, and HTTPS uses a self-signed certificate that the JVM's clients are set to trust, not
 * one from a public authority. Requests are matched on host and the longest registered path
 * prefix, and a host or path with no route gets a fixed 404 JSON reply. The answers come from the
 * registered handlers, not from the real services.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The one local stand-in for every remote service the app calls (JDK only). start() loads the
 * route providers, binds a random loopback address 127.x.y.z on ports 80 (HTTP) and 443 (HTTPS,
 * with a self-signed certificate naming every host, which the JVM's clients are made to trust)
 * and writes the hosts file named by -Djdk.net.hosts.file, mapping every host to that address.
 *
 * Robolectric loads test classes once per sandbox, so this class may exist several times in one
 * JVM. The sockets are bound once per JVM; they hand each request to the instance whose start()
 * ran last, kept under a system property key.
 */
public final class StubServer {
    private static final String[] PROVIDERS = {
            "stubserver.RedditRoutes", "stubserver.ImageRoutes", "stubserver.AdRoutes", "stubserver.MiscRoutes",
            "stubserver.LegacyRoutes", "stubserver.QualityRoutes" };
    private static final String DISPATCH_KEY = "stubserver.dispatch";
    private static final String ADDRESS_KEY = "stubserver.address";
    private static final String PASSWORD = "stubserver";

    private static StubServer instance;

    private final Map<String, Map<String, Handler>> routes = new ConcurrentHashMap<>();
    private final Set<String> hosts = Collections.synchronizedSet(new LinkedHashSet<>());

    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** One request: path is decoded with repeated slashes folded; query and form are decoded. */
    public static final class Req {
        public final String method, host, path;
        public final Map<String, String> query, form;
        public final byte[] body;
        private final Headers headers;

        Req(String method, String host, String path, Map<String, String> query, Map<String, String> form, byte[] body, Headers headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.form = form;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        @Override
        public String toString() {
            return method + " " + host + path;
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, String body) {
            return new Reply(status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(int status, String contentType, byte[] body) {
            return new Reply(status, contentType, body);
        }

        /** Adds a response header, e.g. Location for a redirect. */
        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private StubServer() {
    }

    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer server = new StubServer();
            for (String name : PROVIDERS) {
                Class<?> type;
                try {
                    type = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                try {
                    Routes provider = (Routes) type.getDeclaredConstructor().newInstance();
                    for (String host : provider.hosts()) server.hosts.add(host.toLowerCase());
                    provider.register(server);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + name, e);
                }
            }
            instance = server;
        }
        try {
            instance.activate();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
        return instance;
    }

    /** Longest prefix wins. Routes are meant to be registered from Routes.register. */
    public void route(String host, String pathPrefix, Handler h) {
        host = host.toLowerCase();
        hosts.add(host);
        routes.computeIfAbsent(host, k -> new ConcurrentHashMap<>()).put(pathPrefix, h);
    }

    /** The loopback address every host is mapped to. */
    public String address() {
        return System.getProperty(ADDRESS_KEY);
    }

    @SuppressWarnings("unchecked")
    private void activate() throws Exception {
        Map<Object, Object> global = System.getProperties();
        synchronized (global) {
            AtomicReference<Consumer<HttpExchange>> dispatch = (AtomicReference<Consumer<HttpExchange>>) global.get(DISPATCH_KEY);
            boolean first = dispatch == null;
            if (first) dispatch = new AtomicReference<>();
            dispatch.set(this::dispatch);
            if (first) {
                // Robolectric puts Conscrypt first among the security providers when a test starts,
                // and the JDK's TLS classes cannot initialize after that; so they are set up here
                // with the JDK's providers in front, by binding and by one HTTPS call to ourselves
                // (which also proves the certificate is trusted).
                Provider[] providers = Security.getProviders();
                Provider front = providers.length > 0 && !"SUN".equals(providers[0].getName()) ? providers[0] : null;
                if (front != null) Security.removeProvider(front.getName());
                try {
                    bind(dispatch);
                    writeHostsFile(System.getProperty(ADDRESS_KEY));
                    if (!hosts.isEmpty()) {
                        HttpsURLConnection call = (HttpsURLConnection) new URL("https://" + hosts.iterator().next() + "/").openConnection();
                        call.getResponseCode();
                        call.disconnect();
                    }
                } finally {
                    if (front != null) Security.insertProviderAt(front, 1);
                }
                global.put(DISPATCH_KEY, dispatch);
            }
            writeHostsFile(System.getProperty(ADDRESS_KEY));
        }
    }

    private void bind(AtomicReference<Consumer<HttpExchange>> dispatch) throws Exception {
        File dir = Files.createTempDirectory("stubserver").toFile();
        dir.deleteOnExit();
        KeyStore keys = keyStore(new File(hostsFile().getPath() + "-keys.p12"));
        // Trusted before the server's context is made: with no trust managers of its own, that context
        // loads the JDK's trust store, and the JDK's trust-anchor cache then hands those anchors to
        // every client that asks while it loads the stand-in's store (an OkHttp client built as the
        // launcher starts kept them and failed every handshake).
        trust(keys, new File(dir, "trust.p12"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        for (int attempt = 0; ; attempt++) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            String address = "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
            InetAddress inet = InetAddress.getByAddress(address, parseAddress(address));
            HttpServer http;
            HttpsServer https;
            try {
                http = HttpServer.create(new InetSocketAddress(inet, 80), 64);
            } catch (BindException e) {
                if (attempt < 50) continue;
                throw e;
            }
            try {
                https = HttpsServer.create(new InetSocketAddress(inet, 443), 64);
            } catch (BindException e) {
                http.stop(0);
                if (attempt < 50) continue;
                throw e;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            for (HttpServer server : new HttpServer[] { http, https }) {
                server.createContext("/", exchange -> dispatch.get().accept(exchange));
                server.setExecutor(executor);
                server.start();
            }
            System.setProperty(ADDRESS_KEY, address);
            break;
        }
    }

    /**
     * A key pair whose certificate names every host, made with the JDK's keytool. It is kept
     * beside the hosts file and reused while it is valid and names every host.
     */
    private KeyStore keyStore(File file) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        names.add("localhost");
        synchronized (hosts) {
            names.addAll(hosts);
        }
        if (file.isFile()) {
            KeyStore keys = load(file);
            X509Certificate cert = (X509Certificate) keys.getCertificate("stub");
            Set<String> covered = new HashSet<>();
            if (cert != null && cert.getSubjectAlternativeNames() != null) {
                for (List<?> entry : cert.getSubjectAlternativeNames()) covered.add(String.valueOf(entry.get(1)));
            }
            if (cert != null && covered.containsAll(names) && cert.getNotAfter().getTime() > System.currentTimeMillis() + 86400000L) {
                return keys;
            }
        }
        File made = new File(file.getPath() + "." + ProcessHandle.current().pid());
        made.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "3650", "-dname", "CN=stubserver", "-ext", "SAN=dns:" + String.join(",dns:", names),
                "-keystore", made.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
        Files.move(made.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return load(file);
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    private static File hostsFile() {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null) {
            throw new IllegalStateException("run the JVM with -Djdk.net.hosts.file=<file> (surefire's argLine sets it)");
        }
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Makes the JVM's clients trust the certificate: the default SSLContext and HttpsURLConnection's
     * factory directly, and clients that build their own trust managers from the default trust
     * store (OkHttp, Apache HttpClient) through the javax.net.ssl.trustStore properties.
     */
    private static void trust(KeyStore keys, File file) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stub", keys.getCertificate("stub"));
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        file.deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    private void writeHostsFile(String address) throws IOException {
        StringBuilder text = new StringBuilder("127.0.0.1 localhost\n");
        synchronized (hosts) {
            for (String host : hosts) text.append(address).append(' ').append(host).append('\n');
        }
        Files.write(hostsFile().toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] parseAddress(String address) {
        String[] parts = address.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) bytes[i] = (byte) Integer.parseInt(parts[i]);
        return bytes;
    }

    private void dispatch(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase();
            int colon = host.indexOf(':');
            if (colon >= 0) host = host.substring(0, colon);
            // the target as sent: URI parsing would read "//r/x" as an authority
            String target = exchange.getRequestURI().toString();
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int mark = target.indexOf('?');
            String rawQuery = mark < 0 ? null : target.substring(mark + 1);
            String path = URLDecoder.decode((mark < 0 ? target : target.substring(0, mark)).replace("+", "%2B"), StandardCharsets.UTF_8);
            path = path.isEmpty() ? "/" : path.replaceAll("/{2,}", "/");

            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
            Req req = new Req(exchange.getRequestMethod(), host, path, parseForm(rawQuery),
                    form, body, exchange.getRequestHeaders());

            Handler handler = find(host, path);
            Reply reply = handler == null
                    ? Reply.json(404, "{\"message\": \"Not Found\", \"error\": 404}")
                    : handler.handle(req);
            send(exchange, reply);
        } catch (Throwable t) {
            String message = String.valueOf(t).replace("\\", "\\\\").replace("\"", "'");
            try {
                send(exchange, Reply.json(500, "{\"message\": \"" + message + "\", \"error\": 500}"));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            exchange.close();
        }
    }

    private Handler find(String host, String path) {
        Map<String, Handler> byPrefix = routes.get(host);
        if (byPrefix == null) return null;
        String best = null;
        for (String prefix : byPrefix.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? null : byPrefix.get(best);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (reply.contentType != null) headers.set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> e : reply.headers.entrySet()) headers.set(e.getKey(), e.getValue());
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod()) || reply.status == 204 || reply.status == 304;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Decodes a=1&b=x+y; the first value of a repeated name wins. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(name, value);
        }
        return map;
    }
}
