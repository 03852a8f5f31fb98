/*
 * Runs cloud sync against an HTTP handler on the test host that imitates the sync service, then
 * checks the stored versions, the posted documents and the data applied locally. handle decides
 * each answer from the URI and the cookie. The handler registered on /sync adds the session cookie
 * to the login reply, turns a null answer into 403 and turns an exception into 500. The second
 * test applies a trades document while a groups reload is blocked on the database lock.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.FeedTemplate;
import com.fennevel.ssgen.commonobjc.domain.LinkTemplate;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.documents.TradesDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.sync.SyncManager;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeLoader;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

/**
 * Cloud sync. A login post sets the session cookie, which the version check needs; then the
 * documents the server has newer are fetched and the one it lacks is posted.
 */
public class CloudSyncTest extends CoreTestBase {

	/**
	 * Holds the fields the client sent: the login form under login, and each posted field under
	 * the document name, a dot and the field name, URL-decoded. It is concurrent because the
	 * server thread writes it while the test thread reads it.
	 */
	private final Map<String, String> posted = new ConcurrentHashMap<String, String>();

	@After
	public void stopPolling() {
		// SyncManager is a singleton; clearing its poll timer stops its polling from running on
		// into later tests.
		SyncManager.getInstance().setPollTimer(null);
	}

	/**
	 * Answers as the service would. Login always succeeds, and anything else needs the session=s1
	 * cookie or gets null. The version reply puts symbolgroups2 at -1, so the client posts that
	 * document, and reports feeds, links and trades at newer versions, so the client fetches them.
	 */
	private String handle(String method, String uri, String cookie, String form) throws Exception {
		if (uri.equals("/sync/login")) {
			posted.put("login", form);
			return "{\"result\":\"SUCCESS\",\"message\":\"ok\"}";
		}
		if (cookie == null || !cookie.contains("session=s1")) {
			return null;
		}
		if (uri.startsWith("/sync/versions")) {
			return "{\"symbolgroups2\":{\"version\":-1},\"feeds\":{\"version\":3},\"links\":{\"version\":2},\"trades\":{\"version\":5}}";
		}
		if (uri.equals("/sync/post")) {
			String doc = null;
			// The first pass finds the doc field, so every field of the form is stored under that
			// document's name wherever doc appears in the form.
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				doc = kv[0].equals("doc") ? kv[1] : doc;
			}
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				posted.put(doc + "." + kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
			// Every post gets version 7, which the client then stores as that document's version.
			return "{\"version\":7}";
		}
		if (uri.endsWith("doc=feeds")) {
			return "{\"templates\":[{\"templateText\":\"http://f/<SYMBOL>\",\"name\":\"Wire\",\"activeExchanges\":[],"
					+ "\"exchangeTemplateReplacements\":{}}],\"symbolfeeds\":{}}";
		}
		if (uri.endsWith("doc=links")) {
			return "{\"linktemplates\":[{\"templateText\":\"http://l/<SYMBOL>\",\"name\":\"Chart\",\"activeExchanges\":[],"
					+ "\"exchangeTemplateReplacements\":{}}],\"symbollinks\":{}}";
		}
		if (uri.endsWith("doc=trades")) {
			// The trade is placed in the device's default group, so there is a group for it to
			// belong to when it is applied.
			int group = SymbolGroupManager.getInstance().getDefaultGroup().getGroupId();
			return "{\"schemaVersion\":\"1.0\",\"allTrades\":[{\"groupid\":" + group + ",\"symbol\":\"TSLA\",\"date\":1500000000,"
					+ "\"type\":0,\"quantity\":\"5\",\"price\":\"10\",\"commission\":\"1\"}]}";
		}
		return null;
	}

	@Test
	public void loginThenDocumentsAreFetchedAndPosted() throws Exception {
		startHost();
		server.createContext("/sync", ex -> {
			try {
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String body = handle(ex.getRequestMethod(), ex.getRequestURI().toString(), ex.getRequestHeaders().getFirst("Cookie"), form);
				// The cookie is set only on the login reply. Later requests carry it back, and
				// handle checks it there.
				if (ex.getRequestURI().getPath().equals("/sync/login")) {
					ex.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
				}
				byte[] bytes = (body == null ? "denied" : body).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(body == null ? 403 : 200, bytes.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(bytes);
				}
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
		});
		AppProperties.setBoolean("SymbolGroups.useTelephonyToGetCountry", false);
		SymbolGroupManager.getInstance();
		AppProperties.storeProperty("sscloud.username", "Someone");
		AppProperties.storeProperty("sscloud.password", "pw");
		AppProperties.storeProperty("cloud.login.url", base + "/sync/login");
		AppProperties.storeProperty("cloud.document.get.urlpattern", base + "/sync/doc?doc=%s");
		AppProperties.storeProperty("cloud.document.post.url", base + "/sync/post");
		AppProperties.storeProperty("cloud.versions.urlpattern", base + "/sync/versions?docs=%s");

		// start works in the background, so the test waits for every expected result instead of
		// asserting at once.
		SyncManager.getInstance().start();
		// the fetched trades are reloaded, which posts the trades document back
		await(() -> "2".equals(AppProperties.getString("doc.version.links", null))
				&& "3".equals(AppProperties.getString("doc.version.feeds", null))
				&& "7".equals(AppProperties.getString("doc.version.symbolgroups2", null))
				&& posted.getOrDefault("trades.value", "").contains("\"symbol\":\"TSLA\""));

		// The stored username Someone is sent in lower case.
		assertEquals("username=someone&password=pw", posted.get("login"));
		assertEquals("xyz", posted.get("symbolgroups2.versiondevice"));
		assertTrue(posted.get("symbolgroups2.value"), posted.get("symbolgroups2.value").contains("\"name\":\"Default Group\""));
		assertEquals("Wire", FeedTemplate.loadAll2().get(0).getName());
		assertEquals("Chart", LinkTemplate.loadAll().get(0).getName());
		List trades = TradeLoader.getInstance().loadTrades();
		assertEquals(1, trades.size());
		assertEquals("5", ((Trade) trades.get(0)).getQuantity());
		// The trade's date of 1500000000 arrives in seconds and is loaded as milliseconds.
		assertEquals(1500000000000L, ((Trade) trades.get(0)).getDate().getTime());
	}

	/**
	 * The feeds document's reload runs loadGroups on the UI thread while the sync thread applies the
	 * trades document under the database lock: the trade's group is still found, so the trade is kept.
	 */
	@Test
	public void aTradeSyncedWhileTheGroupsReloadIsKept() throws Exception {
		AppProperties.setBoolean("SymbolGroups.useTelephonyToGetCountry", false);
		// loadGroups runs on a second thread while this thread holds the database lock.
		Thread reload = new Thread(SymbolGroupManager.getInstance()::loadGroups);
		synchronized (StyleProvider.getDbLock()) {
			reload.start();
			// Waits until the reload is blocked on the lock this thread holds, so the trades
			// document is applied while loadGroups is partway through.
			await(() -> reload.getState() == Thread.State.BLOCKED);
			// Applies the same trades answer that handle gives over HTTP, called directly with the
			// session cookie.
			new TradesDocument().onSettingChanged(handle("GET", "/sync/doc?doc=trades", "session=s1", ""), null);
		}
		// Leaving the synchronized block releases the lock, and join lets the reload finish before
		// the trades are counted.
		reload.join();
		assertEquals(1, TradeLoader.getInstance().loadTrades().size());
	}
}
