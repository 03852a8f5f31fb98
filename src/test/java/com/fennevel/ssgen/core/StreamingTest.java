/*
 * Runs the streaming channel against the test host. A quote page, two test calls, a channel start
 * that yields session id SID1 and version 8, a subscription post recorded in posts, and a
 * long-lived rpc reply are handled in that order. The rpc handler waits for the subscription,
 * sends one quote frame, and keeps the reply open until the test ends. That frame must update
 * price, change, open, volume, exchange and time, and a later symbol set is posted over the same
 * session.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.gstream.GStreamer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The streaming channel. The host serves the quote page, the two test calls, the channel
 * start and the subscription post, then a long-lived answer of length-prefixed frames.
 */
public class StreamingTest extends CoreTestBase {

	/**
	 * The prefix is the JSON's character count, then a newline. For example, "[1]" becomes
	 * "3\n[1]".
	 */
	private static String frame(String json) {
		return json.length() + "\n" + json;
	}

	@Test
	public void channelFramesBecomeQuoteUpdates() throws Exception {
		startHost();
		final CountDownLatch subscribed = new CountDownLatch(1);
		final CountDownLatch end = new CountDownLatch(1);
		final List<String> posts = new ArrayList<String>();
		answers.put("/gs/quote", "<html><script src=\"/finance/_/js/k=abc\" class=\"x\"></script></html>");
		answers.put("/gs/test", "ok");
		// SID1 and 8 from this frame reappear later as SID=SID1 and VER=8 in the rpc URL.
		answers.put("/gs/start", frame("[[0,[\"c\",\"SID1\",\"\",8]]]"));
		// Registered after startHost, so this more specific context handles "/gs/prefs" instead of
		// the answers map. It releases the rpc handler through subscribed.
		server.createContext("/gs/prefs", ex -> {
			synchronized (posts) {
				posts.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			ex.close();
			subscribed.countDown();
		});
		// Length 0 in sendResponseHeaders streams the body without a fixed length. The reply stays
		// open until end is counted down or 10 seconds pass.
		server.createContext("/gs/rpc", ex -> {
			try {
				requests.add("GET " + ex.getRequestURI());
				subscribed.await(5, TimeUnit.SECONDS);
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				out.write(frame("[[4,[{\"s\":\"NASDAQ:ACME\",\"l\":\"1,012.50\",\"c\":\"+2.50\",\"vo\":\"1.2M\",\"t\":\"1700000000\"}]]]")
						.getBytes(StandardCharsets.UTF_8));
				out.flush();
				end.await(10, TimeUnit.SECONDS);
				out.close();
			} catch (Exception e) {
				ex.close();
			}
		});
		AppProperties.setBoolean("stream.onlyDuringTrading", false);
		AppProperties.setBoolean("gSteam.startThreadEachSymbolSet", false);
		AppProperties.storeProperty("gStream.quotePageUrlFormat", base + "/gs/quote?q=%s");
		AppProperties.storeProperty("gStream.testInitUrlFormat", base + "/gs/test?MODE=init&zx=%s");
		AppProperties.storeProperty("gStream.testSecondCallUrlFormat", base + "/gs/test?TYPE=xmlhttp&zx=%s");
		AppProperties.storeProperty("gStream.startChannelUrlFormat", base + "/gs/start?RID=%s&zx=%s");
		AppProperties.storeProperty("gStream.postSyncPrefsUrl", base + "/gs/prefs?SID=%s&RID=%s&AID=%s&zx=%s");
		AppProperties.storeProperty("gStream.rpcUrl", base + "/gs/rpc?VER=%s&SID=%s&CI=%s&AID=%s&zx=%s");

		final Symbol acme = newSymbol("ACME");
		try {
			GStreamer.getInstance().updateSymbols(Arrays.asList(acme), new ArrayList<Symbol>());
			await(() -> acme.getLastTradeTime() != null);
			assertEquals(1012.5, acme.getPrice(), 1e-9);
			assertEquals(2.5, acme.getChange(), 1e-9);
			// The open is derived: 1012.50 minus the change 2.50 gives 1010.0.
			assertEquals(1010.0, acme.getOpen(), 1e-9);
			// "1.2M" is expanded to 1200000.
			assertEquals(1200000, acme.getVolume());
			assertEquals("NASDAQ", acme.getExchangeName());
			assertEquals(1700000000000L, acme.getLastTradeTime().getTime());
			assertTrue(posts.get(0), posts.get(0).startsWith("/gs/prefs?SID=SID1&RID=") && posts.get(0).contains("&AID=0&")
					&& posts.get(0).contains("req0_NASDAQ:ACME="));
			assertTrue(requests.toString(), requests.toString().contains("GET /gs/rpc?VER=8&SID=SID1&CI=0&AID=0&"));

			// a new symbol set goes over the open channel and acknowledges the last frame's AID
			Symbol other = newSymbol("OTHER");
			GStreamer.getInstance().updateSymbols(Arrays.asList(acme, other), new ArrayList<Symbol>());
			await(() -> { synchronized (posts) { return posts.size() == 2; } });
			// ofs=1 and two req0_ keys follow. ACME keeps its NASDAQ prefix, while the new symbol
			// is posted under NYSEARCA.
			assertTrue(posts.get(1), posts.get(1).contains("&AID=4&") && posts.get(1).contains("ofs=1&req0_NASDAQ:ACME=&req0_NYSEARCA:OTHER="));
		} finally {
			// Releases the rpc handler thread so the open reply can close.
			end.countDown();
		}
	}
}
