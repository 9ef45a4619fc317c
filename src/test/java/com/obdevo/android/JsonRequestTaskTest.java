/*
 * Checks JsonRequestTask against a local HttpServer that logs each request as method, URI, body
 * and Cookie header. A POST sends its JSON object as a form with the page's cookies, a GET appends
 * its arguments to the URL, and an error status or a non-JSON reply gives null.
 */
package com.obdevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTaskTest {

	HttpServer server;
	String base;
	List<String> requests = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ new String(in.readAllBytes(), StandardCharsets.UTF_8) + " " + exchange.getRequestHeaders().getFirst("Cookie"));
			}
			String path = exchange.getRequestURI().getPath();
			// /text answers with a body that is not JSON and /missing with status 404; every other
			// path returns the object {name: value}.
			byte[] answer = (path.equals("/text") ? "not json" : "{\"name\":\"value\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void postsAFormWithCookiesAndGetsWithParametersOnTheUrl() throws Exception {
		CookieManager.getInstance().setCookie(base + "/", "session=42");
		JSONObject posted = new JsonRequestTask(base + "/json").doSynchronous(new JSONObject().put("a", "1 2"));
		assertEquals("value", posted.getString("name"));
		// The value "1 2" is form-encoded as 1+2, and the cookie set for the server's host goes
		// along.
		assertEquals("POST /json a=1+2 session=42", requests.get(0));

		// Runs execute inline, so get() returns without waiting on another thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		JSONObject got = new JsonRequestTask(base + "/json?x=1", false).execute("a", "b", "c").get();
		assertEquals("value", got.getString("name"));
		// Arguments pair up as key and value and join the existing query with &; the odd last key
		// c gets an empty value, the body is empty and no Cookie header is sent.
		assertEquals("GET /json?x=1&a=b&c=  null", requests.get(1));
	}

	@Test
	public void failuresGiveNull() {
		JsonRequestTask missing = new JsonRequestTask(base + "/missing");
		assertNull(missing.doInBackground());
		// A 404 yields null without keeping an exception, while an unparsable body keeps the
		// JSONException.
		assertNull(missing.getException());
		JsonRequestTask text = new JsonRequestTask(base + "/text");
		assertNull(text.doInBackground());
		assertTrue(text.getException() instanceof JSONException);
	}
}
