/*
 * Stores five trades in a group, replays them from the database, and checks the split-adjusted
 * long and short positions. The checks cover quantity, cost, value, realized and unrealized gain,
 * and market value at price 32. A second test replays an oversell held only in memory.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.splits.SplitHistory;
import com.fennevel.ssgen.commonobjc.domain.splits.StockSplit;
import com.fennevel.ssgen.commonobjc.domain.trade.SymbolPosition;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeLoader;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeType;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/** Trades stored, then replayed from the database into long and short positions. */
public class TradesTest extends CoreTestBase {

	private static final long DAY = 86400000L;

	/**
	 * Dates fall day days after a fixed base. The split is placed at day 10, so days 1 and 2 come
	 * before it and days 20 to 22 after.
	 */
	private static Trade trade(int day, TradeType type, String qty, String price, String commission) {
		Trade t = new Trade();
		t.setDate(new Date(1500000000000L + day * DAY));
		t.setType(type);
		t.setQuantity(qty);
		t.setPrice(price);
		t.setCommission(commission);
		return t;
	}

	@Test
	public void tradesReplayIntoSplitAdjustedPositionsWithPnl() {
		Symbol s = new Symbol();
		s.setTicker("XYZ");
		SymbolRepository.getInstance().addSymbol(s);
		// 32 is the price behind every "At(32)" value and the market value.
		s.updatePrice(32, new Date());
		SymbolGroup g = new SymbolGroup();
		g.setName("Trading");
		g.save();
		StockSplit split = new StockSplit();
		split.setDate(new Date(1500000000000L + 10 * DAY));
		split.setOldShares(1);
		split.setNewShares(2);
		SplitHistory splits = new SplitHistory();
		splits.setSplits(Collections.singletonList(split));
		s.setSplits(splits);

		TradeGroup entry = new TradeGroup();
		entry.setSymbol(s);
		entry.setPortfolio(g);
		// before the 2:1 split: 200 at 25 and 100 at 30 once adjusted
		entry.addTrade(trade(1, TradeType.TradeBuy, "100", "50", "10"));
		entry.addTrade(trade(2, TradeType.TradeBuy, "50", "60", "0"));
		// closes the first lot and half of the second, first in first out
		entry.addTrade(trade(20, TradeType.TradeSell, "250", "35", "0"));
		entry.addTrade(trade(21, TradeType.TradeShort, "10", "40", "0"));
		entry.addTrade(trade(22, TradeType.TradeCover, "4", "38", "0"));

		// Positions come from replaying the stored trades, not from the in-memory entry.
		TradeLoader.getInstance().loadAllTrades();
		TradeGroup tg = s.getBarFor(g);
		assertEquals(5, tg.getTrades().size());
		SymbolPosition lng = tg.getLongPosition();
		SymbolPosition sht = tg.getShortPosition();
		assertEquals(50, lng.getTotalQuantity(), 1e-9);
		// After the sale, 50 adjusted shares at 30 remain: cost 1500, value 50 × 32 = 1600,
		// unrealized 100.
		assertEquals(1500, lng.getTotalCostAt(32), 1e-9);
		assertEquals(1600, lng.getTotalValueAt(32), 1e-9);
		// (7000 - 5000 - 10) + (1750 - 1500)
		assertEquals(2240, lng.getTotalGain(), 1e-9);
		assertEquals(100, lng.getTotalUnrealizedGainAt(32), 1e-9);
		assertEquals(6, sht.getTotalQuantity(), 1e-9);
		// Shorting 10 at 40 and covering 4 at 38 realizes (40 − 38) × 4 = 8. The remaining 6 give
		// (40 − 32) × 6 = 48 unrealized.
		assertEquals(8, sht.getTotalGain(), 1e-9);
		assertEquals(48, sht.getTotalUnrealizedGainAt(32), 1e-9);
		// Short shares add their value at 32, which is 6 × 32 = 192, to the long value of 1600.
		assertEquals(1600 + 192, tg.getMarketValue(), 1e-9);
	}

	@Test
	public void sellingMoreThanIsHeldReportsTheTrade() {
		Symbol s = new Symbol();
		s.setTicker("ABC");
		TradeGroup tg = new TradeGroup();
		tg.setSymbol(s);
		// Trades go straight into the list without being stored, so rebuildPositions works only on
		// this in-memory group.
		tg.getTrades().add(trade(1, TradeType.TradeBuy, "10", "5", "0"));
		tg.getTrades().add(trade(2, TradeType.TradeSell, "15", "6", "0"));
		for (Trade t : tg.getTrades()) {
			t.setSymbol(s);
		}
		// Selling 15 against 10 held returns a non-null result and leaves the long quantity at 0,
		// not negative.
		assertNotNull(tg.rebuildPositions());
		assertEquals(0, tg.getLongPosition().getTotalQuantity(), 1e-9);
	}
}
