/*
 * Gives every test a reset application state and a context taken from a Robolectric activity, plus
 * an in-process HTTP host on 127.0.0.1. The host answers from the answers map and logs each
 * request line into requests. A test calls startHost first, stores setting URLs built from base,
 * fills answers, and then triggers background work. It then calls await, which idles the main
 * looper so that posted callbacks can run. After each test the default locale is reset and the
 * host is stopped.
 */
package com.fennevel.ssgen.core;

import android.app.Activity;

import com.fennevel.AppTestState;
import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs each test on a fresh database with settings read as on a device, and offers a small HTTP
 * host on a free local port whose answers the test sets (path -> body).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StockSpyApp.class, sdk = 35)
public abstract class CoreTestBase {

	/**
	 * Keys are either a full request URI with its query or a bare path. The handler threads read
	 * this map while holding the lock on requests.
	 */
	protected final Map<String, String> answers = new HashMap<String, String>();
	/**
	 * Holds one "METHOD uri" entry per request, in arrival order. The handler adds to it inside
	 * synchronized (requests).
	 */
	protected final List<String> requests = new ArrayList<String>();
	protected HttpServer server;
	protected String base;

	@Before
	public void freshState() throws Exception {
		// Runs before the context is set, so the database is already reset when the app is next
		// touched.
		AppTestState.fresh();
		AppContext.init(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void stopHost() {
		// Restored whether or not the host ran, because a test can change the default locale (the
		// groups test sets Canada).
		Locale.setDefault(Locale.US);
		if (server != null) {
			server.stop(0);
		}
	}

	protected static void setStatic(String className, String field, Object value) throws Exception {
		AppTestState.setStatic(className, field, value);
	}

	/** Starts the host; answers are looked up by path plus query, then by path alone. */
	protected String startHost() throws Exception {
		// Port 0 lets the system pick a free port, which base later reads back. A backlog of 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String uri = ex.getRequestURI().toString();
			String body = null;
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + uri);
				// The exact URI wins, and the bare path is the fallback. For example,
				// "/stats?s=ACME" has no exact key and so falls back to "/stats".
				body = answers.containsKey(uri) ? answers.get(uri) : answers.get(ex.getRequestURI().getPath());
			}
			byte[] bytes = body == null ? "missing".getBytes(StandardCharsets.UTF_8) : body.getBytes(StandardCharsets.UTF_8);
			// With no answer, the reply is 404 with the seven-byte body "missing". The length sent
			// is the UTF-8 byte count, not the character count.
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		// A cached pool lets one handler block on a long-lived reply while other requests are
		// still served.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base;
	}

	/** Waits up to twenty seconds, running the main looper, until the condition holds. */
	protected static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before each looper pass. Past the 20000 ms deadline the test
		// fails with "timed out".
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	protected static Symbol newSymbol(String ticker) {
		Symbol s = new Symbol();
		s.setTicker(ticker);
		SymbolRepository.getInstance().addSymbol(s);
		return s;
	}

}
