/*
 * Exercises the hicloud network classes against a local HttpServer. The server has a gzip-encoded
 * Latin-1 text route and a four-byte picture route, and any other path gets the server's default
 * 404. StringRequest reports through a ResponseFuture, which can also cancel the request it was
 * given. HttpDownloader saves the picture under Global.adSavePath and records it in the "ad"
 * preferences. A new server starts before each test and stops after it.
 */
package com.zalmevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalmevik.hitv.hicloud.net.RequestError;
import com.zalmevik.hitv.hicloud.net.request.ResponseFuture;
import com.zalmevik.hitv.hicloud.net.request.StringRequest;
import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvgame.sdk.util.HttpDownloader;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
	private HttpServer server;
	private String base;
	private final byte[] picture = { 1, 2, 3, 4 };

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", ex -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				// The body is encoded as ISO-8859-1 and labelled with that charset, so the umlaut
				// and sharp s come back intact only if the request both un-gzips the body and
				// decodes it with the declared charset.
				gz.write("gr\u00fc\u00dfe".getBytes("ISO-8859-1"));
			}
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			// The declared length is the compressed size, matching the bytes actually written.
			ex.sendResponseHeaders(200, zipped.size());
			ex.getResponseBody().write(zipped.toByteArray());
			ex.close();
		});
		server.createContext("/ad/pic.png", ex -> {
			ex.sendResponseHeaders(200, picture.length);
			ex.getResponseBody().write(picture);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String fetch(String path) throws Exception {
		ResponseFuture<String> future = ResponseFuture.create();
		new StringRequest(base + path, future, future).start();
		// The wait runs on another thread with a 10 s limit; any request failure reaches the
		// caller wrapped by the executor's get.
		return Executors.newSingleThreadExecutor().submit(() -> future.get(10, TimeUnit.SECONDS)).get();
	}

	@Test
	public void stringRequestAnswersTheFuture() throws Exception {
		assertEquals("gr\u00fc\u00dfe", fetch("/text"));
		try {
			fetch("/missing");
			throw new AssertionError("no error");
		} catch (ExecutionException e) {
			// The RequestError sits two levels down: inside the future's ExecutionException, which
			// is itself inside the executor's ExecutionException.
			assertTrue(e.getCause().getCause() instanceof RequestError);
		}
	}

	@Test
	public void responseFutureCancelsItsRequest() throws Exception {
		ResponseFuture<String> future = ResponseFuture.create();
		StringRequest request = new StringRequest(base + "/text", future, future);
		// Linking the request to the future is what lets cancel reach the request.
		future.setRequest(request);
		Future<String> waiting = Executors.newSingleThreadExecutor().submit(() -> future.get());
		// Cancelling before any response must succeed, mark the request cancelled, and wake the
		// waiting get with a CancellationException.
		assertTrue(future.cancel(true));
		assertTrue(request.isCanceled());
		try {
			waiting.get(10, TimeUnit.SECONDS);
			throw new AssertionError("not cancelled");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof CancellationException);
		}
	}

	@Test
	public void adDownloadsIntoSavePath() throws Exception {
		Global.sdkApp = RuntimeEnvironment.getApplication();
		Global.adSavePath = Global.sdkApp.getFilesDir().getPath();
		File old = new File(Global.adSavePath, "old.png");
		old.createNewFile();
		// The existing file is registered as the current ad; a successful download deletes it.
		Global.adFilePath = old.getPath();
		// run() is called directly, so the download completes on the test thread; 42 is the value
		// stored as cacheTimeStamp.
		new HttpDownloader(base + "/ad/pic.png", 42L).run();
		// The saved name is the last URL segment, "pic.png".
		File saved = new File(Global.adSavePath, "pic.png");
		assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
		assertTrue(!old.exists());
		SharedPreferences sp = Global.sdkApp.getSharedPreferences("ad", 0);
		assertEquals(saved.getPath(), sp.getString("adFilePath", ""));
		assertEquals(42L, sp.getLong("cacheTimeStamp", 0));
	}
}
