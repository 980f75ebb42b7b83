package com.lorrelio.manly_pro.testing;

import android.os.Looper;

import com.lorrelio.manly_pro.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import contentserver.ContentServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in content server (stubs/server) on the port of the app's server_url setting,
 * or a server that answers every request with an error.
 */
public final class StandIn {

    public static int port() {
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
    }

    /** The stand-in serving stubs/server/data; waits while another run holds the port. */
    public static ContentServer start() throws Exception {
        return start(new File("stubs/server/data"));
    }

    /** The stand-in serving a data folder of the test's; waits while another run holds the port. */
    public static ContentServer start(File data) throws Exception {
        for (int i = 0; ; i++) {
            try {
                ContentServer server = new ContentServer(port(), data);
                server.start();
                return server;
            } catch (BindException e) {
                if (i > 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** A server that answers every request with `status` and `body`; counts the requests. */
    public static class Failing {
        public final AtomicInteger requests = new AtomicInteger();
        private final HttpServer server;

        public Failing(final int status, final String body) throws Exception {
            HttpServer s = null;
            for (int i = 0; s == null; i++) {
                try {
                    s = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
                } catch (BindException e) {
                    if (i > 120) throw e;
                    Thread.sleep(500);
                }
            }
            server = s;
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(status, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                    requests.incrementAndGet();
                }
            });
            server.start();
        }

        public void stop() {
            server.stop(0);
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
