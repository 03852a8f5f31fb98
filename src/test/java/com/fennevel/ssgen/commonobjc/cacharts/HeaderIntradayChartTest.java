/*
 * Draws the symbol details header chart for one past intraday session. It checks the bar count,
 * the value range, that the price line reaches both ends of the plot, and that a line is drawn at
 * the previous close. Data flows through the controller: bindController attaches the view, layout
 * sizes it, and onHistoryFetched passes in the series before draw renders a bitmap for the pixel
 * checks.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StockSpyApp.class)
public class HeaderIntradayChartTest {

	@Test
	public void intradayLineRunsAcrossTheSessionWithThePreviousCloseLine() {
		SymbolDetailsHeaderChart view = new SymbolDetailsHeaderChart(ChartFixture.start());
		ChartController cc = ChartFixture.controller();
		// Set without notifying observers, before the view is bound.
		cc.setBarRangeSilently(BarRange.BarRangeIntraday);
		cc.getQuote().setChange(-100.0, null); // price 0, so the previous close is 100
		// Five-minute bars of a past New York session, newest first, from 15:55 back to 09:25.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		// The day is fixed a week back in New York time, so the session is in the past and does
		// not depend on the machine's time zone.
		day.add(Calendar.DAY_OF_MONTH, -7);
		day.set(Calendar.HOUR_OF_DAY, 9);
		day.set(Calendar.MINUTE, 25);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		ArrayList<PriceBar> bars = new ArrayList<PriceBar>();
		// 79 five-minute bars starting at 09:25 end at 09:25 + 78 × 5 min = 15:55.
		for (int i = 0; i < 79; i++) {
			PriceBar bar = new PriceBar();
			bar.setDate(day.getTime());
			// Prices climb 0.1 per bar. The last bar's high is 100 + 7.8 + 0.2 = 108.0, and the
			// first bar's low is 99.8.
			bar.setOpen(100 + i * 0.1);
			bar.setClose(100 + i * 0.1 + 0.05);
			bar.setHigh(100 + i * 0.1 + 0.2);
			bar.setLow(100 + i * 0.1 - 0.2);
			// Inserting at 0 keeps the list newest first.
			bars.add(0, bar);
			day.add(Calendar.MINUTE, 5);
		}
		PriceSeries series = new PriceSeries();
		series.setBars(bars);
		series.setLoaded(true);
		view.bindController(cc);
		ChartFixture.layout(view, 320, 160);
		cc.onHistoryFetched(series);
		Bitmap bitmap = ChartFixture.draw(view);

		IntradayPriceChart chart = view.getPriceChart();
		assertEquals(79, chart.getVisibleBarCount()); // the session's bars and the one before the open
		// The scale holds the session's range and the previous close.
		assertEquals(100 + 78 * 0.1 + 0.2, chart.getLsc().getMaxValue(), 1e-9);
		assertEquals(99.8, chart.getLsc().getMinValue(), 1e-9);
		// The price line spans the plot from the open (left) to 16:00 (right).
		LineChart line = chart.getLinePriceChart();
		float[] o = ChartFixture.origin(line);
		int w = (int) line.getFrame().getSize().getWidth(), h = (int) line.getFrame().getSize().getHeight();
		int lineColor = Color.parseColor("#FF157EFB");
		// A 10-pixel strip at each side of the line layer must contain the line colour.
		assertTrue(ChartFixture.count(bitmap, (int) o[0], (int) o[1], (int) o[0] + 10, (int) o[1] + h, lineColor) > 0);
		assertTrue(ChartFixture.count(bitmap, (int) o[0] + w - 10, (int) o[1], (int) o[0] + w, (int) o[1] + h, lineColor) > 0);
		// The previous close is a horizontal line across the plot.
		int y = (int) (o[1] + chart.getLsc().toPixel(100));
		// The three rows around the close's pixel must hold the close-line colour over more than
		// half the plot width, for example more than 150 pixels of a 300-pixel plot.
		assertTrue(ChartFixture.count(bitmap, (int) o[0], y - 1, (int) o[0] + w, y + 2, Color.parseColor("#FF87C963")) > w / 2);
		view.unregisterObservers(); // drops its subscription to the options
	}
}
