/*
 * Runs the app against the local test server and checks two things. Every watchlist symbol gets a
 * price, and the price a row draws follows the server's later ticks. The details chart is filled
 * with the server's bars for the symbol that was opened.
 */
package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;

import com.fennevel.ssgen.cell.QuoteCellView;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import org.junit.Test;

/** The app started against the local server shows its prices, follows their changes and charts its bars. */
public class LocalServerStartTest extends DetailsTestSupport {

	/** Prices move only while the market trades; a threshold of 0 s has the app ask for every price again at any hour. */
	@Test
	public void listShowsTheServersPricesAndTheirChanges() {
		launch("Symbol.isPriceDataVeryStale", "0");
		// A tick every 300 ms makes a price change arrive well within waitUntil's 45 s.
		server.setTickMillis(300);
		waitForServerProps();
		ExpandableListAdapter a = list().getExpandableListAdapter();
		// Every group is expanded, so its rows exist and a QuoteCellView can be found in the list
		// below.
		for (int g = 0; g < a.getGroupCount(); g++) {
			list().expandGroup(g);
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				final Symbol s = (Symbol) a.getChild(g, c);
				waitUntil("a price for " + s.getSymbolName(), () -> s.getPrice() > 0);
			}
		}
		final QuoteCellView cell = find(list(), QuoteCellView.class, null);
		// The drawn text is taken once; the wait ends only when a later tick has redrawn it
		// differently.
		final String first = shownPrice(cell);
		waitUntil("a changed price in the list", () -> !shownPrice(cell).equals(first));
		// After the change, the drawn text equals the security's own price text.
		assertEquals(cell.getPainter().getSecurity().getPriceText(), shownPrice(cell));
	}

	/** The price text that the row's painter draws. */
	private static String shownPrice(QuoteCellView cell) {
		try {
			// Reads the painter's private priceText field by reflection; a missing or unreadable
			// field fails the test as an AssertionError.
			java.lang.reflect.Field f = cell.getPainter().getClass().getDeclaredField("priceText");
			f.setAccessible(true);
			return String.valueOf(f.get(cell.getPainter()));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void detailsChartHoldsTheServersBars() {
		launch();
		openDetails("TSLA");
		waitForChart();
		// More than 100 bars means the chart holds the server's series and is not just a few
		// points.
		assertTrue(chart().getSeries().getBarCount() > 100);
		assertEquals("TSLA", chart().getQuote().getSymbolName());
	}
}
