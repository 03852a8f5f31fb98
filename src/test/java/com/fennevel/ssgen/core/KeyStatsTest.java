/*
 * Serves one 28-column statistics row for a symbol. It checks that QuoteLoader requests it with
 * the ticker in the URL and splits the values into summary, dividend, range and ratio lists. The
 * view callback fires on each update, and the test waits until one of those calls sees a non-empty
 * summary.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.KeyValuePair;
import com.fennevel.ssgen.commonobjc.domain.QuoteLoader;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Key statistics parsed into the summary, dividend, range and ratio lists. */
public class KeyStatsTest extends CoreTestBase {

	/**
	 * Casts item i to KeyValuePair and renders it as "key=value" for compact asserts.
	 */
	private static String text(List items, int i) {
		KeyValuePair p = (KeyValuePair) items.get(i);
		return p.getKey() + "=" + p.getValue();
	}

	@Test
	public void statisticsRowFillsTheFourLists() throws Exception {
		startHost();
		AppProperties.storeProperty("yStatsCsv.url", base + "/stats?s=%s");
		// Column 0 is the quoted exchange, and columns 1 to 27 hold "c1".."c27". Each value
		// therefore names the column it came from, so an assert like "Market Cap=c15" pins the
		// column mapping.
		StringBuilder row = new StringBuilder("\"NasdaqNM\"");
		for (int col = 1; col < 28; col++) {
			row.append(",c").append(col);
		}
		// The key is the bare path, so the answer matches whatever query the loader appends. The
		// row ends with CRLF.
		answers.put("/stats", row + "\r\n");
		Symbol s = newSymbol("ACME");
		s.setCompanyName("Acme Corp", null);
		final QuoteLoader loader = new QuoteLoader();
		final List<String> seen = new ArrayList<String>();
		// Records each view refresh as "cleared" or "filled". Earlier refreshes may see empty
		// lists.
		loader.setView(() -> seen.add(loader.getSummaryItems().isEmpty() ? "cleared" : "filled"));
		loader.loadQuote(s);
		await(() -> seen.contains("filled"));
		assertEquals("GET /stats?s=ACME", requests.get(0));
		assertEquals("Name=Acme Corp", text(loader.getSummaryItems(), 0));
		assertEquals("Exchange=NasdaqNM", text(loader.getSummaryItems(), 1));
		assertEquals("Market Cap=c15", text(loader.getSummaryItems(), 2));
		assertEquals("Dividend/Share=c24", text(loader.getDividendItems(), 0));
		assertEquals("Dividend Yield=c25%", text(loader.getDividendItems(), 1));
		// A range entry joins two columns with two spaces, for example c8 and c11.
		assertEquals("52wk Range=c8  c11", text(loader.getRangeItems(), 0));
		assertEquals("%Chg 52wk=c10  c13", text(loader.getRangeItems(), 2));
		assertEquals("P/E=c18", text(loader.getRatioItems(), 0));
		assertEquals("Short Ratio=c22", text(loader.getRatioItems(), 9));
	}
}
