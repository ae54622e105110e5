package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the servers the app calls (not part of the app): one local HTTP server with the
 * REST API under /api/v2/, /auth/v1/, /chat/v1/ and /secret/v1/, path-style S3 for the buckets
 * "couplete" and "wish-images", the outside services whose answers the app parses under
 * /ext/<host>/..., and an MQTT broker for the chat. Everything is kept in memory.
 */
public class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Broker broker;
    private final S3 s3 = new S3();
    private final Api api;
    private final SecretApi secretApi;
    private final Ext ext;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(base);
        broker = new Broker(store, Integer.getInteger("couplete.mqtt.port", 1883));
        api = new Api(store, broker);
        secretApi = new SecretApi(store);
        ext = new Ext(store);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts the HTTP server on 127.0.0.1 (port 0: any free port) and the MQTT broker. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.broker.start();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return store.base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        broker.stop();
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/couplete/") || path.startsWith("/wish-images/")) {
                s3.handle(ex, body);
                return;
            }
            Object out;
            try {
                out = route(ex, path, body);
            } catch (ApiError e) {
                out = e.toJson();
            }
            if (out == null) {
                send(ex, 404, "application/json", Store.o("error", Store.o("type", "NotFoundError", "code", 404,
                        "message", ex.getRequestMethod() + " " + path)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof Ext.Raw) {
                Ext.Raw raw = (Ext.Raw) out;
                send(ex, 200, raw.type, raw.body);
            } else {
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", Store.o("error", Store.o("type", "InternalError", "code", 500,
                    "message", String.valueOf(e))).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.startsWith("/ext/")) {
            Req r = new Req(ex, "/ext/", body);
            synchronized (store) {
                return ext.handle(r);
            }
        } else if (path.startsWith("/secret/v1/")) {
            Req r = new Req(ex, "/secret/v1/", body);
            synchronized (store) {
                return secretApi.handle(r);
            }
        } else if (path.startsWith("/api/v2/") || path.startsWith("/auth/v1/") || path.startsWith("/chat/v1/")) {
            String prefix = path.substring(0, path.indexOf('/', 1) + 4);
            Req r = new Req(ex, prefix, body);
            synchronized (store) {
                return api.handle(r, prefix.substring(1, prefix.indexOf('/', 1)));
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        if (!head) os.write(body);
        os.close();
    }

    /** An answer the app reads as an error: HTTP 200 with {"error": {type, code, message}}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String type;
        final int code;

        ApiError(String type, int code, String message) {
            super(message);
            this.type = type;
            this.code = code;
        }

        JSONObject toJson() {
            return Store.o("error", Store.o("type", type, "code", code, "message", getMessage()));
        }
    }
}
