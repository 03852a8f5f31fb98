/*
 * Points two lookup back ends at the test host. The first wraps its JSON in a "CB(" callback, and
 * the second takes country, app and version parameters. Results are collected from the listener.
 * The tests check parsing, reuse of symbols already in the repository, fallback when the first
 * back end fails, dropping of replies for an older query, and the empty reply to a blank query.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolLookup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Symbol lookup answers parsed and handed to the listener; fallback; stale replies. */
public class LookupTest extends CoreTestBase {

	/**
	 * Every list handed to the listener, in delivery order.
	 */
	private final List<ArrayList<Symbol>> delivered = new ArrayList<ArrayList<Symbol>>();

	/**
	 * Starts the host and stores the three URL settings before SymbolLookup is built. The prefix
	 * setting matches the "CB(" wrapper that the first answer carries.
	 */
	private SymbolLookup lookup() throws Exception {
		startHost();
		AppProperties.storeProperty("ylookup.url", base + "/autoc?query=%s&callback=CB");
		AppProperties.storeProperty("ylookup.prefix", "CB(");
		AppProperties.storeProperty("sslookup.url", base + "/ss?q=%s&country=%s&app=%s&v=%s");
		SymbolLookup lookup = new SymbolLookup();
		lookup.setListener(results -> delivered.add(results));
		return lookup;
	}

	@Test
	public void resultsAreParsedAndKnownSymbolsReused() throws Exception {
		SymbolLookup lookup = lookup();
		Symbol known = newSymbol("AAPL");
		// The answer is wrapped as "CB(...);". The company name uses "&amp;", which must come back
		// decoded.
		answers.put("/autoc", "CB({\"ResultSet\":{\"Result\":[{\"symbol\":\"AAPL\",\"name\":\"Apple\"},"
				+ "{\"symbol\":\"AT&T\",\"name\":\"AT&amp;T Inc.\"}]}});");
		// The space in "a t" is sent form-encoded, as "a+t".
		lookup.search("a t");
		await(() -> !delivered.isEmpty());
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /autoc?query=a+t&"));
		ArrayList<Symbol> results = delivered.get(0);
		// assertSame checks that the repository's existing Symbol object is returned, not a copy.
		assertSame(known, results.get(0));
		assertEquals("AT&T", results.get(1).getSymbolName());
		assertEquals("AT&T Inc.", results.get(1).getCompanyName());
		// One request only, because the first back end succeeded and the second was never tried.
		assertEquals(1, requests.size());
	}

	@Test
	public void failedBackEndFallsToTheNextAndStaleRepliesAreDropped() throws Exception {
		SymbolLookup lookup = lookup();
		// No "/autoc" answer exists, so the first back end gets a 404 and the lookup moves on to
		// "/ss".
		answers.put("/ss", "{\"ResultSet\":{\"Result\":[{\"symbol\":\"BP.L\",\"name\":\"BP\"}]}}");
		lookup.search("bp");
		await(() -> !delivered.isEmpty());
		assertEquals(2, requests.size());
		assertTrue(requests.get(1), requests.get(1).startsWith("GET /ss?q=bp&country=US&app=ssandroid&v="));
		assertEquals("BP.L", delivered.get(0).get(0).getSymbolName());

		// A delivery tagged with a query other than the current one is ignored, so the count stays
		// at 1.
		lookup.deliverResults(new ArrayList<Symbol>(), "older");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(1, delivered.size());
		// A blank query still reaches the listener, with an empty list, once the looper runs.
		lookup.search("  ");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(delivered.get(1).isEmpty());
	}
}
