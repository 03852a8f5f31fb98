package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.quote.SymbolQuoteLoader;
import com.fennevel.ssgen.commonobjc.quotes.ItemLookup;
import com.fennevel.ssgen.commonobjc.quotes.ItemProvider;
import com.fennevel.ssgen.commonobjc.quotes.PricesUpdatedEvent;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Latest quotes from each source into Symbol and the database; the refresh timer. */
public class QuotesTest extends CoreTestBase {

	static final String V7 = "{\"quoteResponse\":{\"result\":[{\"symbol\":\"MSFT\",\"longName\":\"Micro &amp; Soft\","
			+ "\"fullExchangeName\":\"NasdaqGS\",\"regularMarketTime\":{\"raw\":1700000000},\"regularMarketPrice\":{\"raw\":370.5},"
			+ "\"averageDailyVolume10Day\":{\"raw\":25000000},\"regularMarketVolume\":{\"raw\":1000},\"regularMarketOpen\":{\"raw\":365.0},"
			+ "\"regularMarketDayHigh\":{\"raw\":372.0},\"regularMarketDayLow\":{\"raw\":364.0},\"regularMarketChange\":{\"raw\":5.5}}]}}";

	private void useSources(String providers) throws Exception {
		startHost();
		AppProperties.storeProperty("SymbolQuote.loadOrders", "{\"DEFAULT\":[" + providers + "]}");
		AppProperties.storeProperty("yLatestQuote.v7.url", base + "/v7/quote?crumb=%s&symbols=%s");
		AppProperties.storeProperty("symbolWebsite", base + "/q?s=%s");
		AppProperties.storeProperty("gLatestQuote.url", base + "/g?q=%s");
		AppProperties.storeProperty("yLatestQuote.url", base + "/csv?s=%s");
		answers.put("/q", "<html>x\"CrumbStore\":{\"crumb\":\"ab\\u002Fc\"} y</html>");
		answers.put("/v7/quote", V7);
	}

	private static Symbol reloaded(String name) throws Exception {
		setStatic("com.fennevel.ssgen.commonobjc.domain.SymbolRepository", "instance", null);
		return SymbolRepository.getInstance().getSymbolByName(name);
	}

	@Test
	public void yahooV7QuoteIsParsedWithTheCrumbAndSaved() throws Exception {
		useSources("\"YQuoteSyncV7\"");
		Symbol s = newSymbol("MSFT");
		SymbolQuoteLoader.loadQuotes(Collections.singletonList(s), QuoteFilter.REJECT_ALL, true);
		assertTrue(requests.toString(), requests.contains("GET /v7/quote?crumb=ab/c&symbols=MSFT"));
		assertEquals("Micro & Soft", s.getCompanyName());
		assertEquals(370.5, s.getPrice(), 1e-9);
		assertEquals(5.5, s.getChange(), 1e-9);
		assertEquals(1700000000000L, s.getLastTradeTime().getTime());
		Symbol stored = reloaded("MSFT");
		assertEquals(370.5, stored.getPrice(), 1e-9);
		assertEquals(1000, stored.getVolume());
		assertEquals(365.0, stored.getOpen(), 1e-9);
	}

	@Test
	public void googleQuoteIsMatchedByExchangeAndSaved() throws Exception {
		useSources("\"GQuoteSync\"");
		answers.put("/g", "// [{\"t\":\"IBM\",\"e\":\"NYSE\",\"name\":\"IBM Corp\",\"l\":\"1,150.25\",\"c\":\"+2.25\","
				+ "\"op\":\"1,148.00\",\"hi\":\"1,151.00\",\"lo\":\"1,147.50\",\"vo\":\"3.5M\",\"avvo\":\"4.1M\",\"lt\":\"Nov 14, 4:00PM EST\"}]");
		Symbol s = newSymbol("IBM");
		SymbolQuoteLoader.loadQuotes(Collections.singletonList(s), QuoteFilter.REJECT_ALL, true);
		assertTrue(requests.toString(), requests.get(0).startsWith("GET /g?q=NYSEARCA:IBM,NYSEMKT:IBM,NYSE:IBM,NASDAQ:IBM,AMEX:IBM"));
		assertEquals(1150.25, s.getPrice(), 1e-9);
		Symbol stored = reloaded("IBM");
		assertEquals("IBM Corp", stored.getCompanyName());
		assertEquals(3500000, stored.getVolume());
		assertEquals(1148.0, stored.getOpen(), 1e-9);
	}

	@Test
	public void yahooCsvQuoteIsParsedAndSaved() throws Exception {
		useSources("\"YQuoteSync\"");
		answers.put("/csv", "\"AAPL\",\"Apple Inc.\",189.5,+1.5,50000000,\"NMS\",188.0,190.0,187.0,\"11/14/2023\",60000000\r\n");
		Symbol s = newSymbol("AAPL");
		SymbolQuoteLoader.loadQuotes(Collections.singletonList(s), QuoteFilter.REJECT_ALL, true);
		assertEquals(189.5, s.getPrice(), 1e-9);
		Symbol stored = reloaded("AAPL");
		assertEquals("Apple Inc.", stored.getCompanyName());
		assertEquals("NMS", stored.getExchangeName());
		assertEquals(1.5, stored.getChange(), 1e-9);
		assertEquals(187.0, stored.getLow(), 1e-9);
	}

	@Test
	public void refreshTimerPollsTheStaleSymbolsOfTheWatchlist() throws Exception {
		useSources("\"YQuoteSyncV7\"");
		AppProperties.setBoolean("gStreamEnabled", false);
		final Symbol msft = newSymbol("MSFT");
		final List<Symbol> watched = new ArrayList<Symbol>(Arrays.asList(msft));
		PricesUpdatedEvent event = new PricesUpdatedEvent();
		event.setWatchlist(new ItemProvider() {
			public List<Symbol> getWatchedSymbols() { return watched; }
			public List<Symbol> getRecentSymbols() { return new ArrayList<Symbol>(); }
		});
		event.setSymbolProvider(new ItemLookup() {
			public List<String> getSymbolNames() { return Arrays.asList("MSFT"); }
			public Symbol findSymbol(SheetPosition sp) { return null; }
		});
		final AtomicInteger posts = new AtomicInteger();
		EventBus.getInstance().subscribe(n -> posts.incrementAndGet(), "PricesUpdateNotification", null);
		event.scheduleRefresh();
		try {
			await(() -> posts.get() > 0);
		} finally {
			event.getTimer().cancel();
		}
		assertEquals(370.5, msft.getPrice(), 1e-9);
		assertTrue(requests.toString(), requests.contains("GET /v7/quote?crumb=ab/c&symbols=MSFT"));
	}
}
