/*
 * Serves split history in two 20-year windows counted back from the current year. It checks that
 * fetchSplits loads both splits newest first and applies them to an earlier buy. After reloading
 * the repository, the splits are read from storage and a second fetch makes no new request.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeType;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** Splits loaded from the splits answer, cached with the symbol and applied to trades. */
public class SplitsTest extends CoreTestBase {

	/**
	 * Starts the fetch and blocks, idling the main looper, until the completion callback has run.
	 */
	private static void fetchAndWait(Symbol s) throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		s.fetchSplits((sym, ok) -> done.set(true));
		await(done::get);
	}

	@Test
	public void splitsAreLoadedCachedAndApplied() throws Exception {
		startHost();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		AppProperties.storeProperty("yahooFinance.splitUrl", base + "/split/%s?ys=%s&yz=%s");
		// The older window (year-40) holds only the header. The newer window (year-20) lists the
		// 2010 1:2 and 2014 1:3 splits. Keys include the query, so they match exactly.
		answers.put("/split/ACME?ys=" + (year - 40) + "&yz=20", "ticker:ACME\n");
		answers.put("/split/ACME?ys=" + (year - 20) + "&yz=20", "ticker:ACME\nnumerator:\n20100105,1,2\n20140602,1,3\n");
		Symbol s = newSymbol("ACME");
		SymbolGroup g = new SymbolGroup();
		g.setName("Held");
		g.save();
		TradeGroup entry = new TradeGroup();
		entry.setSymbol(s);
		entry.setPortfolio(g);
		Trade buy = new Trade();
		// The buy predates both splits, which is why the factor checked at the end is 2 × 3 = 6.
		buy.setDate(new Date(1230000000000L));
		buy.setType(TradeType.TradeBuy);
		buy.setQuantity("10");
		buy.setPrice("120");
		buy.setCommission("0");
		entry.addTrade(buy);

		fetchAndWait(s);
		assertEquals(2, s.getSplits().getSplits().size());
		// newest first: 2014 1:3, then 2010 1:2
		assertEquals(3, s.getSplits().getSplits().get(0).getNewShares(), 1e-9);
		TradeGroup tg = s.getBarFor(g);
		// 10 shares times factor 6 gives 60. The cost stays 10 × 120 = 1200.
		assertEquals(60, tg.getLongPosition().getTotalQuantity(), 1e-9);
		assertEquals(1200, tg.getLongPosition().getTotalCostAt(0), 1e-9);
		// One request per window.
		assertEquals(2, requests.size());

		setStatic("com.fennevel.ssgen.commonobjc.domain.SymbolRepository", "instance", null);
		Symbol again = SymbolRepository.getInstance().getSymbolByName("ACME");
		assertEquals(2, again.getSplits().getSplits().size());
		fetchAndWait(again);
		// Still 2, so the reloaded symbol's stored splits stop a new download.
		assertEquals(2, requests.size());
		assertEquals(6, again.getSplits().getFactor(new Date(1230000000000L)), 1e-9);
	}
}
