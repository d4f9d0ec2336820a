/*
 * Stand-in for the remote-config server and the operation-parameter CDN, which can't be had: a
 * small HTTP server on 127.0.0.1 holding, per app id, what a console would publish. Once per JVM it
 * installs a URLStreamHandlerFactory that sends https requests for the SDK's fixed hosts to this
 * server, path kept.
 *
 *   POST /param/v1/               Base64 of the config reply published for the body's app_id
 *   POST /abtest/v1/              Base64 of {"data": "<experiments>"} published for the body's app_id
 *   GET  /<appid>/1/<version>.zip a zip whose one entry is {"data": "<operation parameters>"}
 *
 * Anything not published answers 404.
 */
package com.zenratra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ConfigServer {

    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "config.global.example", "config.inland.example", "param-cdn.global.example", "param-cdn.inland.example"));
    private static ConfigServer instance;

    private final HttpServer server;
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final Map<String, String> experiments = new ConcurrentHashMap<>();
    private final Map<String, String> operations = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The server of this JVM, started and routed to on the first call.
     */
    public static synchronized ConfigServer start() throws IOException {
        if (instance == null) {
            instance = new ConfigServer();
            int port = instance.server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // A host outside HOSTS fails here with an IOException and nothing is sent,
                    // unlike the JDK's default https handler, which would try to reach the host;
                    // any https URL handled by this factory is limited to the four fixed hosts.
                    if (!HOSTS.contains(url.getHost())) {
                        throw new IOException("no route to " + url.getHost());
                    }
                    // The connection returned is plain HTTP to the local port rather than the
                    // HttpsURLConnection the JDK gives for https, so casting it to
                    // HttpsURLConnection throws ClassCastException and no TLS handshake or
                    // certificate check takes place.
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        }
        return instance;
    }

    /**
     * Publishes the config reply for an app: version, updateTime, reqFrequency, optVersion, and
     * data, the JSON array text of {k, v, t, e, g} entries.
     */
    public void publishConfig(String appId, JSONObject reply) {
        configs.put(appId, reply.toString());
    }

    /**
     * Publishes an app's A/B experiments: {k, v, e} entries, e being the key's experiment path.
     */
    public void publishExperiments(String appId, JSONArray entries) {
        experiments.put(appId, entries.toString());
    }

    /**
     * Publishes an app's operation parameters ({k, v} entries) under an optVersion.
     */
    public void publishOperations(String appId, long optVersion, JSONArray entries) {
        operations.put("/" + appId + "/1/" + optVersion + ".zip", entries.toString());
    }

    /**
     * How many requests have reached a path.
     */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        byte[] reply = null;
        try {
            if ("POST".equals(exchange.getRequestMethod()) && ("/param/v1/".equals(path) || "/abtest/v1/".equals(path))) {
                String appId = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("app_id");
                String body = "/param/v1/".equals(path) ? configs.get(appId) : wrap(experiments.get(appId));
                if (body != null) {
                    reply = Base64.getEncoder().encode(body.getBytes(StandardCharsets.UTF_8));
                }
            } else if ("GET".equals(exchange.getRequestMethod()) && operations.containsKey(path)) {
                reply = zip(path.substring(path.lastIndexOf('/') + 1, path.length() - 4) + ".json",
                        wrap(operations.get(path)));
            }
        } catch (JSONException e) {
            reply = null;
        }
        if (reply == null) {
            reply = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, reply.length);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String wrap(String data) throws JSONException {
        return data == null ? null : new JSONObject().put("data", data).toString();
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
