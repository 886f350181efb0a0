/*
 * Exercises the HTTP library end to end under Robolectric against a LocalServer that setUp starts
 * fresh for each test and tearDown closes. Before a call, tests set the server's reply, hold latch
 * or received latch. Afterwards they read back what the server saw: method, query, headers,
 * content type and body. setUp also installs a fresh HttpApi through HttpManager. The address
 * tests write a saved address file into a TemporaryFolder with saveAddressList and then build a
 * DynamicAddressImpl on that folder.
 */
package com.ju.lib.datacommunication.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ju.lib.datacommunication.network.http.address.AddressInfo;
import com.ju.lib.datacommunication.network.http.address.AddressResponse;
import com.ju.lib.datacommunication.network.http.address.ByteUtils;
import com.ju.lib.datacommunication.network.http.address.DynamicAddressImpl;
import com.ju.lib.datacommunication.network.http.address.DynamicAddressManager;
import com.ju.lib.datacommunication.network.http.address.DynamicAddressTools;
import com.ju.lib.datacommunication.network.http.address.EncryptAES;
import com.ju.lib.datacommunication.network.http.core.HiHttpClient;
import com.ju.lib.datacommunication.network.http.core.HiRequest;
import com.ju.lib.datacommunication.network.http.core.HiResponse;
import com.ju.lib.datacommunication.network.http.core.HttpException;
import com.ju.lib.datacommunication.network.http.core.HttpStack;
import com.ju.lib.datacommunication.network.http.core.ICallback;
import com.ju.lib.datacommunication.network.http.core.signature.JsonSignature;
import com.ju.lib.datacommunication.network.http.core.signature.XmlSignature;
import com.ju.lib.datacommunication.network.http.impl.HttpStackImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The library's jobs, each against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;
    private IHttpApi api;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The HttpApi is replaced before every test from HttpManager.obtainHttpConfig(), so each
        // test starts from the same shared setup.
        api = HttpManager.setupHttpApi(HttpManager.obtainHttpConfig());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void getSendsQueryParamsAndHeader() throws Exception {
        // LinkedHashMap keeps insertion order, which the exact query string check depends on.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y&z");
        server.reply = "got it";
        // The map's params are added first, then sign, which gives the order in the expected
        // query.
        HiResponse response = api.get().url(server.url("/q")).addQueryParams(params)
                .addQueryParams("sign", "s").header("X-Sign-For", "abc").execute();
        assertEquals("GET", server.method);
        // Query values are percent-encoded: the space becomes %20 and the ampersand becomes %26.
        assertEquals("a=1&b=x%20y%26z&sign=s", server.query);
        assertEquals("abc", server.headers.getFirst("X-Sign-For"));
        assertTrue(response.isSuccessful());
        assertEquals("got it", response.getBody().string());
    }

    @Test
    public void postFormSendsEncodedParams() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "a b");
        params.put("k", "1&2=3");
        HiResponse response = api.postForm().contentType("application/x-www-form-urlencoded")
                .params(params).url(server.url("/form")).execute();
        assertEquals("POST", server.method);
        assertEquals("application/x-www-form-urlencoded", server.contentType);
        // Form bodies write a space as + and escape & and = inside values, so one value can't
        // split a pair: 1&2=3 becomes 1%262%3D3.
        assertEquals("name=a+b&k=1%262%3D3", server.body);
        assertEquals("ok", response.getBody().string());
    }

    @Test
    public void postStringSendsContent() throws Exception {
        server.reply = "{\"data\":\"short\"}";
        HiResponse response = api.postString().contentType("application/json")
                .content("{\"u\":\"ü\"}").url(server.url("/s")).execute();
        assertEquals("POST", server.method);
        // The sent type gains a utf-8 charset and the ü arrives intact, so string content goes out
        // as UTF-8.
        assertEquals("application/json; charset=utf-8", server.contentType);
        assertEquals("{\"u\":\"ü\"}", server.body);
        assertEquals("{\"data\":\"short\"}", response.getBody().string());
    }

    @Test
    public void validSignatureGivesBodyWithoutIt() throws Exception {
        // A fresh 1024-bit RSA pair is made each run. Its public half, Base64 of the key's X.509
        // encoding, is what JsonSignature verifies against.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String data = "{\"data\":\"x\"}";
        // MD5withRSA signs the UTF-8 bytes of the data-only JSON. The reply then carries that
        // JSON's field plus the Base64 signature under the key signature.
        Signature signer = Signature.getInstance("MD5withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(signer.sign());
        server.reply = "{\"data\":\"x\",\"signature\":\"" + sign + "\"}";
        JsonSignature signature = new JsonSignature(
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "signature", 0, 1);
        HiResponse response = api.get().url(server.url("/signed")).signature(signature).execute();
        // A verified reply reaches the caller with the signature field removed, leaving exactly
        // the signed data.
        assertEquals(data, response.getBody().string());
    }

    @Test
    public void missingOrWrongSignatureIsHttpException() {
        // First an XML reply with no signatureServer element, then one whose signatureServer value
        // does not verify. Both must fail.
        String[] replies = {
                "<response><resultCode>0</resultCode></response>",
                "<response><resultCode>0</resultCode><signatureServer>AAAA</signatureServer></response>",
        };
        for (String reply : replies) {
            server.reply = reply;
            assertSignatureError(api.get().url(server.url("/x")).signature(new XmlSignature()));
        }
        // The checker made by createJsonSignature gets a JSON reply whose signatureServer value
        // does not verify either.
        server.reply = "{\"data\":\"x\",\"signatureServer\":\"bm90IGEgc2lnbg==\"}";
        assertSignatureError(api.postString().content("{}").url(server.url("/j"))
                .signature(JsonSignature.createJsonSignature()));
    }

    /**
     * A normal return fails the test. A thrown HttpException must carry ERROR_SIGNATURE, so a
     * network failure with another code also fails it.
     */
    private static void assertSignatureError(com.ju.lib.datacommunication.network.http.builder.RequestBuilder<?> b) {
        try {
            b.execute();
            fail("unsigned reply reached the caller");
        } catch (HttpException e) {
            assertEquals(HiHttpClient.ERROR_SIGNATURE, e.getCode());
        }
    }

    @Test(timeout = 10000)
    public void cancelStopsRunningRequest() throws Exception {
        // Set before the request so the server holds back its reply and the request is still
        // running when it is cancelled.
        server.hold = new CountDownLatch(1);
        final AtomicReference<HttpException> failure = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        HiRequest request = api.get().url(server.url("/slow")).enqueue(new ICallback() {
            @Override
            public void onResponse(HiRequest r, HiResponse response) {
                done.countDown();
            }

            @Override
            public void onFailure(HiRequest r, HttpException e) {
                failure.set(e);
                done.countDown();
            }
        });
        // Waits until the server has the request, so it is in the stack's running list before
        // cancel. The wait is capped at 5 s.
        assertTrue(server.received.await(5, TimeUnit.SECONDS));
        HiHttpClient client = api.getHttpClient();
        // Exactly this one request is running, so the cancel has a single target.
        assertEquals(Arrays.asList(request), client.getStack().getRunningRequests());
        client.cancel(request);
        // Cancelling must end the call in onFailure within 3 s. A success callback would leave
        // failure null and fail the next assert.
        assertTrue(done.await(3, TimeUnit.SECONDS));
        assertNotNull("cancelled request succeeded", failure.get());
        // A cancelled call is reported as ERROR_IO, and the request also leaves the running list.
        assertEquals(HiHttpClient.ERROR_IO, failure.get().getCode());
        assertTrue(client.getStack().getRunningRequests().isEmpty());
    }

    /** Writes the list as the remote fetch saves it: addresses AES-CBC encrypted, hex. */
    static void saveAddressList(File dir, String type, String... addresses) throws Exception {
        EncryptAES aes = new EncryptAES();
        // savedAddressListIsReadBack checks that DynamicAddressTools.AESDecrypt recovers these
        // values, so this key and IV must stay what the library decrypts with.
        aes.init("AES_KEY_16_BYTES".getBytes("UTF-8"), "AES_IV_16_BYTES_".getBytes("UTF-8"));
        AddressInfo info = new AddressInfo();
        info.addresstype = type;
        info.addressList = new java.util.ArrayList<>();
        for (String address : addresses) {
            // Each address is stored as the hex text of its encrypted bytes.
            info.addressList.add(ByteUtils.byteArray2String(aes.encrypt(address.getBytes("UTF-8"))));
        }
        AddressResponse response = new AddressResponse();
        // The saved version 7 is what savedAddressListIsReadBack expects to read back.
        response.domainVersion = "7";
        response.timeStampRet = 1700000000L;
        response.appServiceList.add(info);
        // ADDRESS.json in dir is the file the address classes are built on in these tests, through
        // the folder path.
        DynamicAddressTools.saveFile(AddressResponse.parseToString(response), dir + "/ADDRESS.json");
    }

    @Test
    public void savedAddressListIsReadBack() throws Exception {
        File dir = tmp.newFolder();
        saveAddressList(dir, "pay.example", "127.0.0.1:1", "127.0.0.1:2");
        // getAddressLocal reads the saved file. The addresses in it stay encrypted until
        // AESDecrypt is applied.
        AddressResponse local = new DynamicAddressManager(dir.getPath(), "1.0", "dev").getAddressLocal();
        assertEquals("7", local.domainVersion);
        assertEquals(1, local.appServiceList.size());
        assertEquals("pay.example", local.appServiceList.get(0).addresstype);
        assertEquals("127.0.0.1:1", DynamicAddressTools.AESDecrypt(local.appServiceList.get(0).addressList.get(0)));
    }

    @Test(timeout = 20000)
    public void dynamicAddressChoosesHostAndCarriesRequests() throws Exception {
        File dir = tmp.newFolder();
        String local = "127.0.0.1:" + server.port();
        saveAddressList(dir, "pay.example", local, "localhost:" + server.port());
        DynamicAddressImpl dynamic = new DynamicAddressImpl(dir.getPath(), "1.0", "dev");
        try {
            HttpStack.HttpStackConfig config = new HttpStack.HttpStackConfig().setDynamicAddress(dynamic);
            // This client has its own dynamic address, so HttpManager's shared client is not
            // touched.
            HiHttpClient client = new HiHttpClient(new HttpStackImpl(config, null));
            client.initDynamicAddress();
            List<String> hosts = dynamic.getHost("pay.example");
            // The list loads off this thread, so the host list is polled every 20 ms until both
            // addresses appear. The 20 s test timeout caps the loop.
            while (hosts.size() < 2) {
                Thread.sleep(20);
                hosts = dynamic.getHost("pay.example");
            }
            assertEquals(Arrays.asList(local, "localhost:" + server.port()), hosts);
            // A type with no saved list falls back to the type name itself as its only host.
            assertEquals(Arrays.asList("other.example"), dynamic.getHost("other.example"));
            assertEquals("other.example", dynamic.getRandomHost("other.example"));
            Set<String> picked = new HashSet<>();
            // Across 200 draws, getRandomHost must return every listed host and no other.
            for (int i = 0; i < 200; i++) {
                picked.add(dynamic.getRandomHost("pay.example"));
            }
            assertEquals(new HashSet<>(hosts), picked);

            server.reply = "via dynamic";
            // The host pay.example is replaced by a saved address, and both saved addresses point
            // at the local server. The query a=1 passes through unchanged.
            HiResponse response = new HttpApiImpl(client).get().url("http://pay.example/p?a=1").execute();
            assertEquals("via dynamic", response.getBody().string());
            assertEquals("a=1", server.query);
        } finally {
            // destroy runs in finally, so the instance is released even when an assert fails.
            dynamic.destroy();
        }
    }

    @Test(timeout = 20000)
    public void corruptSavedAddressListFetchesRemoteList() throws Exception {
        // The remote list's host is sent to this server by the HttpManager's own dynamic address.
        File hosts = tmp.newFolder();
        String local = "127.0.0.1:" + server.port();
        saveAddressList(hosts, "dynhost.example", local);
        // Installs a shared config whose dynamic address reads the hosts folder. The finally block
        // restores a plain HttpConfig.
        HttpManager.setupHttpApi(HttpManager.obtainHttpConfig().setDynamicAddress("1.0", hosts));
        // The shared instance, taken with null arguments after the setup above, is used to wait
        // until dynhost.example resolves to the local server.
        DynamicAddressImpl global = DynamicAddressImpl.getInstance(null, null, null);
        File dir = tmp.newFolder();
        // A truncated JSON object, so the saved list cannot be parsed.
        DynamicAddressTools.saveFile("{\"resultCode\":0,\"domainVersion\":\"7\",", dir + "/ADDRESS.json");
        DynamicAddressImpl dynamic = new DynamicAddressImpl(dir.getPath(), "1.0", "dev");
        try {
            while (!global.getHost("dynhost.example").equals(Arrays.asList(local))) {
                Thread.sleep(20);
            }
            // Starting on an unreadable list must reach the server within 3 s and ask with
            // domainVersion=0.
            dynamic.start();
            assertTrue("no remote fetch", server.received.await(3, TimeUnit.SECONDS));
            // The query is passed as the assert message, so a failure shows what was actually
            // sent.
            assertTrue(server.query, server.query.contains("domainVersion=0"));
        } finally {
            dynamic.destroy();
            global.destroy();
            // Resets HttpManager to a default HttpConfig so the shared dynamic address does not
            // carry into other tests.
            HttpManager.setupHttpApi(new HttpConfig());
        }
    }
}
