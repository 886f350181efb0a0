/*
 * Answers every path on a loopback port chosen by the system, through one handler. Each request
 * overwrites the recorded method, query, headers, content type and body, and increments hits.
 * Tests set code, reply, replyType, cacheControl and hold before sending. These fields are
 * volatile because the handler runs on pool threads, not on the test thread.
 */
package com.ju.lib.datacommunication.network.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 that records the last request and answers with a set reply. */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    final AtomicInteger hits = new AtomicInteger();
    volatile String method, query, body, contentType;
    volatile com.sun.net.httpserver.Headers headers;
    volatile int code = 200;
    volatile String reply = "ok";
    volatile String replyType = "text/plain; charset=utf-8";
    volatile String cacheControl;
    /** When set, the handler waits on it before answering. */
    volatile CountDownLatch hold;
    /**
     * With a count of 1, this latch opens at the first request, so a test can wait for that
     * request to arrive.
     */
    final CountDownLatch received = new CountDownLatch(1);

    LocalServer() throws IOException {
        // A backlog of 0 lets the system choose its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a handler blocked on hold from stopping other requests from being
        // served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        hits.incrementAndGet();
        method = ex.getRequestMethod();
        query = ex.getRequestURI().getRawQuery();
        headers = ex.getRequestHeaders();
        contentType = headers.getFirst("Content-Type");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            // The whole body is read before it is recorded and before any reply is sent.
            in.transferTo(buf);
        }
        body = buf.toString(StandardCharsets.UTF_8);
        received.countDown();
        // Reading hold once into a local means the value checked and the value awaited are the
        // same latch.
        CountDownLatch h = hold;
        if (h != null) {
            try {
                h.await();
            } catch (InterruptedException ignored) {
            }
        }
        // reply is read only after any hold ends, so changes made while a request waits still take
        // effect.
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", replyType);
        if (cacheControl != null) {
            ex.getResponseHeaders().set("Cache-Control", cacheControl);
        }
        // A fixed length is sent for the body; by the HttpServer contract, a length of 0, as with
        // an empty reply, switches to chunked encoding.
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        } catch (IOException ignored) {
            // the client went away (cancel, timeout)
        }
    }

    @Override
    public void close() {
        // Releasing hold first lets waiting handlers finish their replies before the server stops.
        CountDownLatch h = hold;
        if (h != null) {
            h.countDown();
        }
        server.stop(0);
    }
}
