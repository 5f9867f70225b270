package com.calbeza;

import android.os.Looper;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.NetworkUtils;
import com.calbeza.dlnasdk.Renderer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points the SDK at loopback, starts it as the app does, and serves test media over HTTP.
 */
public class Loopback {

    public static final String ADDRESS = "127.0.0.1";

    /** What the origin servers were asked, as "METHOD /path". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static void startSdk() {
        System.setProperty(NetworkUtils.LOCAL_ADDRESS_PROPERTY, ADDRESS);
        DLNAController.start(RuntimeEnvironment.getApplication());
    }

    /** The renderer of this type and uuid in the SDK's list, or null. */
    public static Renderer renderer(Renderer.RendererType type, String uuid) {
        for (Renderer r : DLNAController.getRenderers()) {
            if (r.getType() == type && uuid.equals(r.uuid)) {
                return r;
            }
        }
        return null;
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds, failing after the timeout. */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** An HTTP server on loopback serving the given bodies by path. */
    public static HttpServer origin(Map<String, byte[]> files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(ADDRESS, 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    public static String url(HttpServer server, String path) {
        return "http://" + ADDRESS + ":" + server.getAddress().getPort() + path;
    }
}
