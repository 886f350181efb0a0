/*
 * Tests the HTTP client stack against a LocalServer on loopback, and also checks the header
 * builder, hex and key helpers and the address manager directly. Each test builds its own IHttpApi
 * through api(), which wraps an HttpStackImpl made from the given config in a HiHttpClient.
 * Failures are read back through errorOf as HttpException codes. A new LocalServer starts before
 * every test and is closed after it, so hit counts and reply settings never carry over. The retry
 * tests use a raw socket server instead, because they need connections that close without any
 * reply.
 */
package com.ju.lib.datacommunication.network.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ju.lib.datacommunication.network.http.address.ByteUtils;
import com.ju.lib.datacommunication.network.http.address.DynamicAddressManager;
import com.ju.lib.datacommunication.network.http.address.DynamicAddressTools;
import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HiHttpHeaders;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;
import com.ju.lib.datacommunication.network.http.core.HttpStack;
import com.ju.lib.datacommunication.network.http.core.signature.HiCloudKey;
import com.ju.lib.datacommunication.network.http.core.signature.XmlSignature;
import com.ju.lib.datacommunication.network.http.impl.HttpStackImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Rules and error paths, grouped: transport, retry, config, headers, keys, addresses. */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {
    /**
     * TemporaryFolder gives each test fresh directories for the response cache and the address
     * list, and deletes them after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Tests set fields such as code, reply, cacheControl and hold on this server before they
        // send a request.
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        // close counts down any held latch before stopping, so the handler blocked in the
        // slow-read case can return.
        server.close();
    }

    private static IHttpApi api(HttpStack.HttpStackConfig config) {
        // A new stack for each call keeps every configuration under test apart from the others.
        return new HttpApiImpl(new HiHttpClient(new HttpStackImpl(config, null)));
    }

    /**
     * Returns the code of the HttpException that execute throws. A request that completes instead
     * fails the test, so a successful reply can never pass as an error code. Other exception
     * types, such as IllegalStateException, propagate unchanged.
     */
    private static int errorOf(com.ju.lib.datacommunication.network.http.builder.RequestBuilder<?> b) {
        try {
            b.execute();
        } catch (HttpException e) {
            return e.getCode();
        }
        throw new AssertionError("no HttpException");
    }

    // --- transport errors ---

    @Test(timeout = 20000)
    public void transportFailuresAreHttpExceptions() throws Exception {
        // The 300 ms read timeout bounds the held request below; without it the client would wait
        // until the test's own timeout.
        IHttpApi api = api(new HttpStack.HttpStackConfig().setReadTimeOut(300));
        int closedPort;
        // Binding port 0 and closing the socket right away yields a free port with nothing
        // listening, so the connect is refused and maps to ERROR_IO.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        assertEquals(HiHttpClient.ERROR_IO, errorOf(api.get().url("http://127.0.0.1:" + closedPort + "/")));
        // A scheme the stack does not handle is expected to map to ERROR_UNKNOW, not ERROR_IO.
        assertEquals(HiHttpClient.ERROR_UNKNOW, errorOf(api.get().url("ftp://127.0.0.1/x")));
        // Nothing counts this latch down during the test, so the handler never answers and only
        // the read timeout ends the request; tearDown releases it.
        server.hold = new java.util.concurrent.CountDownLatch(1);
        long start = System.currentTimeMillis();
        assertEquals(HiHttpClient.ERROR_IO, errorOf(api.get().url(server.url("/slow"))));
        // The 8000 ms bound is loose on purpose: a 300 ms timeout, plus any attempts the default
        // config makes, must stay far below it.
        assertTrue("read timeout not applied", System.currentTimeMillis() - start < 8000);
        try {
            // A missing url surfaces as IllegalStateException directly rather than as an
            // HttpException, which is why errorOf is not used here.
            api.get().execute();
            fail("request without url ran");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void errorReplyIsReturnedNotSuccessful() throws Exception {
        // A 503 reply must come back as a normal response whose body can still be read, not as an
        // exception.
        server.code = 503;
        server.reply = "busy";
        HiResponse response = api(new HttpStack.HttpStackConfig()).get().url(server.url("/")).execute();
        assertFalse(response.isSuccessful());
        assertEquals(503, response.getCode());
        assertEquals("busy", response.getBody().string());
    }

    // --- retry ---

    /** Drops the first {@code drops} connections without a reply, then answers "ok". */
    private static ServerSocket flakyServer(final int drops, final AtomicInteger connections) throws Exception {
        // The backlog of 50 lets repeated connection attempts queue while the loop handles one at
        // a time.
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket c = socket.accept()) {
                    InputStream in = c.getInputStream();
                    // One read of up to 8192 bytes consumes the request before the connection is
                    // either dropped or answered; a close without any bytes written is what the
                    // client sees as an IO failure.
                    in.read(new byte[8192]);
                    // Every connection is counted, answered or not; with drops = 2 the third
                    // connection is the first one to get "ok".
                    if (connections.incrementAndGet() > drops) {
                        OutputStream out = c.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"
                                .getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // As a daemon thread, the loop cannot keep the JVM alive. Closing the socket makes accept
        // throw, the exception is swallowed, and isClosed ends the loop.
        t.setDaemon(true);
        t.start();
        return socket;
    }

    @Test(timeout = 10000)
    public void retryFollowsConfigAndBackoff() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket flaky = flakyServer(2, connections)) {
            String url = "http://127.0.0.1:" + flaky.getLocalPort() + "/";
            // The default config has retry off, so exactly one connection is made, it is dropped,
            // and the result is ERROR_IO.
            assertEquals(HiHttpClient.ERROR_IO, errorOf(api(new HttpStack.HttpStackConfig()).get().url(url)));
            assertEquals(1, connections.get());
            connections.set(0);
            // With base 50 and factor 2 the waits are 0, 50 and 100 ms, by the same rule the final
            // assertion checks with base 100.
            HttpStack.BackoffRetry backoff = new HttpStack.BackoffRetry(3, 50, 2f);
            IHttpApi api = api(new HttpStack.HttpStackConfig().setEnableRetry(true).setBackoffRetry(backoff));
            assertEquals("ok", api.get().url(url).execute().getBody().string());
            // At least two dropped connections and one answered connection must have happened for
            // "ok" to arrive.
            assertTrue(connections.get() >= 3);
        }
        HttpStack.BackoffRetry backoff = new HttpStack.BackoffRetry(3, 100, 2f);
        // Worked example: attempt 0 waits 0 ms, then 100 ms, then 100 × 2 = 200 ms, then 200 × 2 =
        // 400 ms.
        assertEquals(Arrays.asList(0L, 100L, 200L, 400L),
                Arrays.asList(backoff.getDelay(0), backoff.getDelay(1), backoff.getDelay(2), backoff.getDelay(3)));
    }

    @Test
    public void signatureFailureIsNotRetried() {
        // The body "<r></r>" is expected to fail XmlSignature's check, giving ERROR_SIGNATURE.
        server.reply = "<r></r>";
        IHttpApi api = api(new HttpStack.HttpStackConfig().setEnableRetry(true)
                .setBackoffRetry(new HttpStack.BackoffRetry(3, 0, 1f)));
        assertEquals(HiHttpClient.ERROR_SIGNATURE, errorOf(api.get().url(server.url("/")).signature(new XmlSignature())));
        // Retry is on and has zero delay, so a single hit shows that a signature failure is not
        // retried.
        assertEquals(1, server.hits.get());
    }

    // --- config: cache, dns, headers on the wire ---

    @Test
    public void cacheServesRepeatedGet() throws Exception {
        // max-age=60 makes the first reply cacheable, so the second GET is served from the cache
        // directory and the server is hit only once.
        server.cacheControl = "max-age=60";
        IHttpApi api = api(new HttpStack.HttpStackConfig().setCache(tmp.newFolder(), 1024 * 1024));
        assertEquals("ok", api.get().url(server.url("/c")).execute().getBody().string());
        assertEquals("ok", api.get().url(server.url("/c")).execute().getBody().string());
        assertEquals(1, server.hits.get());
    }

    @Test
    public void configuredDnsResolvesHosts() throws Exception {
        final StringBuilder asked = new StringBuilder();
        // The custom resolver records the host it is asked for and maps every name to loopback, so
        // the made-up host reaches the local server.
        IHttpApi api = api(new HttpStack.HttpStackConfig().setDns(host -> {
            asked.append(host);
            return Arrays.asList(InetAddress.getByName("127.0.0.1"));
        }));
        // header() replaces earlier values whatever the case of the name, while addHeader appends.
        // A=1 is therefore replaced by a=3, and B keeps both of its values.
        api.get().url("http://gateway.example:" + server.port() + "/").header("A", "1")
                .addHeader("B", "1").addHeader("B", "2").header("a", "3").execute();
        assertEquals("gateway.example", asked.toString());
        // The server's Headers map looks names up without regard to case, so "A" finds the value
        // sent as "a".
        assertEquals(Arrays.asList("3"), server.headers.get("A"));
        assertEquals(Arrays.asList("1", "2"), server.headers.get("B"));
    }

    @Test
    public void headersRules() {
        // K and k name the same header, and get returns the last value added, "2".
        HiHttpHeaders.Builder b = new HiHttpHeaders.Builder().add("K", "1").add("k", "2").set("Other", "x");
        assertEquals("2", b.build().get("K"));
        // set replaces every value of k whatever the case, which leaves two names: K and Other.
        b.set("k", "3");
        assertEquals(2, b.build().size());
        assertEquals("3", b.build().get("K"));
        assertNull(b.removeAll("K").build().get("k"));
        // A line break inside a value, a colon inside a name and an empty name must each be
        // rejected with IllegalArgumentException.
        for (String[] bad : new String[][]{{"A", "x\r\nEvil: 1"}, {"A:B", "x"}, {"", "x"}}) {
            try {
                b.add(bad[0], bad[1]);
                fail("accepted header " + bad[0]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    // --- keys and encodings ---

    @Test
    public void hexAndAesRules() throws Exception {
        // Two hex digits make one byte, and upper and lower case are both accepted.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, ByteUtils.string2ByteArray("0aFF"));
        // Odd length, non-hex characters and null all raise IllegalArgumentException, not some
        // other exception.
        for (String bad : new String[]{"ABC", "ZZ", null}) {
            try {
                ByteUtils.string2ByteArray(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // AESDecrypt returns null instead of throwing, both for hex it cannot decrypt and for
        // input that is not hex at all.
        assertNull(DynamicAddressTools.AESDecrypt("00112233445566778899AABBCCDDEEFF"));
        assertNull(DynamicAddressTools.AESDecrypt("not hex"));
    }

    @Test
    public void hiCloudKeyRules() throws Exception {
        // This builds a string of 120 'a' characters.
        String data = new String(new char[120]).replace('\0', 'a');
        // A 512-bit key gives 64-byte cipher blocks, so 192 decoded bytes means the 120 input
        // bytes were enciphered in three pieces.
        byte[] sign = Base64.getDecoder().decode(HiCloudKey.encyptRSA(data, HiCloudKey.getPublicKey()));
        assertEquals("3 blocks of the 512-bit key", 192, sign.length);
        // Given an unusable key, encyptRSA returns null, while encypt below throws.
        assertNull(HiCloudKey.encyptRSA(data, "bm90IGEga2V5"));
        try {
            HiCloudKey.encypt(data, "bm90IGEga2V5");
            fail("bad key accepted");
        } catch (Exception expected) {
        }
        // The keys are inserted as b, empty, a. The expected MD5 input "a=1&b=2" shows that keys
        // are sorted, empty values are dropped, and pairs are joined with = and &.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("empty", "");
        params.put("a", "1");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a=1&b=2".getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) with %032x gives 32 lowercase hex digits and keeps leading zeros.
        assertEquals(String.format("%032x", new java.math.BigInteger(1, md5)), HiCloudKey.encyptMapMD5(params));
        // 88 characters is the Base64 length of one 64-byte block: ceil(64 / 3) × 4 = 88.
        assertEquals(88, HiCloudKey.encyptMapRSA(params, HiCloudKey.getPublicKey()).length());
    }

    // --- addresses ---

    @Test
    public void addressFallbacks() throws Exception {
        // A new, empty folder holds no saved address list, so getAddressLocal throws
        // FileNotFoundException.
        try {
            new DynamicAddressManager(tmp.newFolder().getPath(), "1", "d").getAddressLocal();
            fail("missing list read");
        } catch (FileNotFoundException expected) {
        }
    }
}
