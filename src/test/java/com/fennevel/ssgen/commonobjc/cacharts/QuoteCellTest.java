/*
 * Binds a symbol to a quote-list cell, lets the cell measure itself at 400 px wide, and checks the
 * drawn bitmap for a rise and then a fall. Both runs share one activity, but each builds a fresh
 * symbol and cell, so nothing from the rise carries into the fall. The checks count pixels of a
 * given colour in regions set by dp offsets.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.cell.QuoteCellView;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StockSpyApp.class)
public class QuoteCellTest {

	private static final int GREEN = Color.rgb(47, 119, 47), RED = Color.rgb(123, 30, 30); // middles of the strong bars

	@Test
	public void cellDrawsNamePriceAndChangeOnABarColouredByTheMove() {
		Activity activity = ChartFixture.start();
		// bar is the left edge of the coloured bar, 125 dp in from the right. mid is the 25 dp
		// line that splits the price text above from the change text below.
		int w = 400, bar = w - (int) DpUtil.dpToPx(125), mid = (int) DpUtil.dpToPx(25);
		for (double change : new double[] { 5, -5 }) {
			Symbol s = new Symbol(1, "ACME", "Acme Corp");
			s.setTinyChartTime(new Date()); // nothing to fetch: a fresh tiny chart
			s.setWebsiteChecked(true); // and no favicon lookup
			// The price is 105 on the rise and 95 on the fall.
			s.updatePrice(100 + change, new Date());
			s.setChange(change, new Date());
			s.updateFormattedValues();
			QuoteCellView cell = new QuoteCellView(activity); // bound as the symbol list binds its rows
			cell.bindSecurity(s, null);
			ChartFixture.layout(cell, w, 0); // the cell measures its own height
			cell.layout(0, 0, w, cell.getMeasuredHeight());
			Bitmap b = ChartFixture.draw(cell);
			int h = b.getHeight();

			assertEquals((int) DpUtil.dpToPx(45), h);
			// The name sits left of the bar; a 10 px gap is left out so that the bar's edge is not
			// counted.
			assertTrue("name", ChartFixture.count(b, 0, 0, bar - 10, h, Color.BLACK) > 30);
			int right = change > 0 ? GREEN : RED, wrong = change > 0 ? RED : GREEN;
			assertTrue("bar " + change, ChartFixture.count(b, bar, 0, w, h, right) > 1000);
			// The opposite colour must be absent entirely, so a cell that paints the wrong shade,
			// even partly, fails.
			assertEquals("bar " + change, 0, ChartFixture.count(b, bar, 0, w, h, wrong));
			assertTrue("price", ChartFixture.count(b, bar, 0, w, mid, Color.WHITE) > 30);
			assertTrue("change", ChartFixture.count(b, bar, mid, w, h, Color.WHITE) > 30);
		}
	}
}
