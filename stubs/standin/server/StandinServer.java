/*
 * Stand-in: the common part of the servers that the app talks to and that can't be had here (the
 * SKUD/API server, the Telegram bot API, the licence server). A small HTTP or HTTPS server on this
 * machine (JDK com.sun.net.httpserver), started in-process by tests or from a main() by hand.
 * HTTPS uses the test certificates in stubs/certs (server pair for localhost/127.0.0.1, and the
 * test CA that signs the app's client certificate in res/raw); the folder can be set with the
 * system property standin.certs.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public abstract class StandinServer {

    /** How a server asks for the client certificate. */
    public enum Tls { NONE, WANT_CLIENT_CERT, NEED_CLIENT_CERT }

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String contentType;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType == null ? "" : contentType;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : " " + query);
        }
    }

    /** A reply: status, content type and body. */
    protected static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    /** port 0 takes a free port. */
    protected StandinServer(int port, Tls tls) {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            if (tls == Tls.NONE) {
                server = HttpServer.create(address, 0);
            } else {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(serverContext()) {
                    @Override
                    public void configure(HttpsParameters params) {
                        SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                        if (tls == Tls.NEED_CLIENT_CERT) ssl.setNeedClientAuth(true);
                        else ssl.setWantClientAuth(true);
                        params.setSSLParameters(ssl);
                    }
                });
                server = https;
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
    }

    /** Answers one request; runs on the server's threads. */
    protected abstract Reply handle(Request request) throws Exception;

    public StandinServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port, the form the app's address settings hold (it builds "https://$address/..."). */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** Every request received so far, in order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(
                    exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody()));
            requests.add(request);
            reply = handle(request);
        } catch (Exception e) {
            reply = Reply.text(400, "bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static File certDir() {
        return new File(System.getProperty("standin.certs", "stubs/certs"));
    }

    /**
     * The server side of TLS: server.crt + server.key (PKCS#8) as its own pair, ca.crt as the only
     * trusted issuer of client certificates. The JDK's own provider is named, so that a test
     * sandbox that installs another provider first doesn't change the server.
     */
    static SSLContext serverContext() throws Exception {
        File dir = certDir();
        X509Certificate cert = readCert(new File(dir, "server.crt"));
        X509Certificate ca = readCert(new File(dir, "ca.crt"));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(pemBody(new File(dir, "server.key"))));
        char[] password = "standin".toCharArray();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", key, password, new Certificate[]{cert, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    static X509Certificate readCert(File file) throws Exception {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    static byte[] pemBody(File file) throws IOException {
        StringBuilder b64 = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
            if (!line.startsWith("-----")) b64.append(line.trim());
        }
        return Base64.getDecoder().decode(b64.toString());
    }

    /** Port from the first argument of a main(), 0 (a free one) when none is given. */
    static int portArg(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 0;
    }

    /** Keeps a main() running until the process is stopped. */
    static void serveForever(StandinServer server, String what) throws InterruptedException {
        server.start();
        System.out.println(what + " listening on " + server.address());
        Thread.currentThread().join();
    }
}
