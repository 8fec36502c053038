/*
 * Routes a few host names to a loopback server inside the test JVM. install starts the server once
 * and wraps the JVM-wide default ProxySelector, so connections to those hosts use the server as an
 * HTTP proxy. Each accepted connection runs answer on its own daemon thread. answer reads one
 * request and its headers, then replies through reply, and turns a CONNECT to the HTTPS host into
 * a server-side TLS session. tlsFor also replaces the default HttpsURLConnection socket factory,
 * so install must run before the app creates the HTTPS connections that should accept the made
 * certificate.
 */
package de.brilaro.cewe.cewefotowelt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The network the app's connectivity probes see in the job tests: the hosts the code asks
 * (LocationFinderDialog, ViewErrorInternet: a page at www.google.com; ViewDesignChooserPB:
 * https://clients3.google.com/generate_204) answer from a small server on a loopback port of this
 * machine, reached through the JVM's proxy selector as through a proxy (HTTPS tunnelled with
 * CONNECT to a certificate of the test's own making, which the JVM's HTTPS connections trust
 * besides their usual ones); the hosts of the app's update check (UIS_MainStart: files.example,
 * backup.example) are taken in the same way and answer nothing; every other host is reached as
 * before. Nothing leaves the machine.
 */
public final class ProbeNetwork {
    /** The hosts the connectivity probes name, answered here. */
    private static final Set<String> HOSTS = Set.of("www.google.com", "clients3.google.com");
    /** The probed host asked over HTTPS. */
    private static final String TLS_HOST = "clients3.google.com";
    /** The hosts of the app's update check, taken here and left without an answer. */
    private static final Set<String> SILENT = Set.of("files.example", "backup.example");
    /** The silent hosts the app has asked, in the order asked. */
    private static final List<String> ASKED = new CopyOnWriteArrayList<>();

    /**
     * Set by install; its null test keeps a second call from starting another server.
     */
    private static ServerSocket server;
    private static SSLContext tls;

    private ProbeNetwork() {
    }

    /** Starts the server once for the JVM and routes the probed hosts to it. */
    public static synchronized void install() throws IOException {
        // A later call returns at once and keeps the first server, proxy selector and certificate.
        if (server != null) {
            return;
        }
        // The certificate is made before the server accepts, so even the first tunnel has a TLS
        // context.
        tls = tlsFor(TLS_HOST);
        // Port 0 picks a free port, 50 is the backlog, and binding to loopback keeps connections
        // to this machine.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each connection gets its own thread, so one slow probe holds up no other. An IOException
        // from accept, as when the socket is closed, ends the loop.
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> answer(s), "probe network connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "probe network");
        // As daemon threads, neither this loop nor the connection threads keep the JVM running
        // after the tests.
        accept.setDaemon(true);
        accept.start();
        Proxy local = new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress());
        // The previous selector is kept so every other host is routed exactly as before.
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The host is compared in lower case; a URI with no host goes to the previous
                // selector.
                String host = uri.getHost() == null ? null : uri.getHost().toLowerCase(Locale.ROOT);
                if (host != null && (HOSTS.contains(host) || SILENT.contains(host))) {
                    return List.of(local);
                }
                // Without a previous selector, the connection goes direct.
                return before != null ? before.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                // Failures are only passed on to the previous selector, when there is one.
                if (before != null) {
                    before.connectFailed(uri, sa, ioe);
                }
            }
        });
        System.out.println("probe network: " + HOSTS + " answer at " + server.getLocalSocketAddress() + ", " + SILENT + " answer nothing");
    }

    /** The update check's hosts the app has asked so far, in order. */
    public static List<String> silentHostsAsked() {
        // An immutable copy, so later requests do not change a list already handed out.
        return List.copyOf(ASKED);
    }

    /**
     * One request (as a proxy gets it): a small page for a probed host, 404 for any other; CONNECT
     * opens the TLS tunnel; for a silent host the connection is closed without a word.
     */
    private static void answer(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request line is read first, then headers reads up to the blank line, so for
            // CONNECT the stream then stands at the start of the tunnel.
            String requestLine = in.readLine();
            String host = headers(in);
            if (requestLine != null && requestLine.startsWith("CONNECT ")) {
                // For example, "CONNECT clients3.google.com:443 HTTP/1.1" gives
                // clients3.google.com once the port is stripped.
                String target = requestLine.split(" ")[1].replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                if (SILENT.contains(target)) {
                    // Only a CONNECT to a silent host is recorded. The return closes the socket
                    // through try-with-resources without any reply.
                    ASKED.add(target);
                    return;
                }
                if (!TLS_HOST.equals(target)) {
                    reply(socket.getOutputStream(), "404 Not Found", null, null);
                    return;
                }
                // After this status line the client starts TLS over the same socket.
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                // Passing false for autoClose leaves closing the plain socket to the outer try.
                // Server mode makes this end do the server side of the handshake with the made
                // key.
                try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
                    ssl.setUseClientMode(false);
                    BufferedReader tin = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line = tin.readLine();
                    headers(tin);
                    // The path is the request line's second word: "GET /generate_204 HTTP/1.1"
                    // gets 204, and any other path gets 404.
                    boolean noContent = line != null && line.split(" ").length > 1 && line.split(" ")[1].endsWith("/generate_204");
                    reply(ssl.getOutputStream(), noContent ? "204 No Content" : "404 Not Found", null, null);
                }
                return;
            }
            // A plain-HTTP proxy request names its host in the Host header. A missing request line
            // or host, or an unlisted host, gets 404, so silent hosts asked over plain HTTP get
            // 404 and are not recorded.
            boolean known = requestLine != null && host != null && HOSTS.contains(host);
            byte[] body = ("<html><body>" + host + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // A HEAD request gets the status and headers but no body.
            reply(socket.getOutputStream(), known ? "200 OK" : "404 Not Found", known ? "text/html; charset=UTF-8" : null,
                    known && !requestLine.startsWith("HEAD ") ? body : null);
        } catch (IOException e) {
            // the probe gave up
        }
    }

    /** Reads the header lines; the host they name, without its port. */
    private static String headers(BufferedReader in) throws IOException {
        String host = null;
        // Reading stops at the blank line that ends the headers, or at the end of the stream.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                host = line.substring(5).trim().replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            }
        }
        return host;
    }

    /**
     * Writes the status line, an optional Content-Type, a Content-Length (0 without a body) and
     * Connection: close, so each connection carries one response.
     */
    private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * A key and self-signed certificate for the host, made by the JDK's keytool; the JVM's HTTPS
     * connections trust it besides the usual certificates from then on.
     */
    private static SSLContext tlsFor(String host) throws IOException {
        try {
            // The directory is registered for deletion before the file. Java deletes in reverse
            // order of registration, so the file goes first and the directory is empty when its
            // turn comes.
            File dir = Files.createTempDirectory("probe-network").toFile();
            dir.deleteOnExit();
            File file = new File(dir, "probe.p12");
            file.deleteOnExit();
            // A fresh random password for each run protects both the store and the key.
            char[] pass = UUID.randomUUID().toString().toCharArray();
            // keytool is taken from the running JDK's java.home. The SAN entry carries the host so
            // hostname checks match, and the certificate is valid for 2 days.
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "probe", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + host,
                    "-ext", "SAN=dns:" + host, "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(pass), "-keypass", new String(pass)).redirectErrorStream(true).start();
            // The output, with stderr merged in, is read fully before waitFor, so keytool cannot
            // stall on a full pipe, and its messages go into the exception.
            String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool: " + out);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                store.load(in, pass);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, pass);
            // The server context gets its key from the store, with default trust managers and
            // random source.
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(keys.getKeyManagers(), null, null);

            // The null store gives the platform's default trust; the store argument gives trust in
            // the made certificate only.
            X509TrustManager usual = trustManager(null);
            X509TrustManager own = trustManager(store);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    usual.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The made certificate is tried first. If it rejects the chain, the usual
                    // check decides, so other HTTPS hosts are checked as before.
                    try {
                        own.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        usual.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return usual.getAcceptedIssuers();
                }
            }}, null);
            // HttpsURLConnection instances created from now on use this factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            return server;
        } catch (GeneralSecurityException | InterruptedException e) {
            // Checked security and interrupt exceptions are wrapped so the method throws only
            // IOException, like install.
            throw new IOException(e);
        }
    }

    /**
     * Initialises a default-algorithm factory with the store (null means the platform's default
     * store) and returns its first X509TrustManager.
     */
    private static X509TrustManager trustManager(KeyStore store) throws GeneralSecurityException {
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        f.init(store);
        for (TrustManager m : f.getTrustManagers()) {
            if (m instanceof X509TrustManager) {
                return (X509TrustManager) m;
            }
        }
        throw new GeneralSecurityException("no X.509 trust manager");
    }
}
