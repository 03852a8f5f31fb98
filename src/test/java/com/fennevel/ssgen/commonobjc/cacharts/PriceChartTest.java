/*
 * Renders the composed chart view off screen under Robolectric's native graphics and checks the
 * price pane against the data it was given. Each test builds the view from a started activity,
 * binds a ChartController, lays the view out at a fixed size, feeds a 200-bar series through
 * onHistoryFetched, then reads the scale objects and samples bitmap pixels. The second test first
 * changes the singleton ChartOptionsDocument so that volume gets its own pane. Both tests end by
 * unregistering the view from the options, which outlive each test.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StockSpyApp.class)
public class PriceChartTest {

	@Test
	public void candlesAreScaledToTheVisibleBarsWithGridAndAxisLabels() {
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartController cc = ChartFixture.controller();
		PriceSeries series = ChartFixture.series(200);
		view.bindController(cc);
		ChartFixture.layout(view, 480, 800);
		cc.onHistoryFetched(series);
		Bitmap bitmap = ChartFixture.draw(view);

		PriceChartView2 plot = view.getPriceChart().getCandleLayer();
		// The bars that fit are the plot width divided by the per-bar scale, truncated. The loop
		// takes the high and low of just those newest bars (index 0 is newest), so the converter
		// must span exactly that range and not the whole series.
		int visible = (int) (plot.getFrame().getSize().getWidth() / ChartScale.getScale());
		double hi = 0, lo = Double.MAX_VALUE;
		for (int i = 0; i < visible; i++) {
			hi = Math.max(hi, series.getBar(i).getHigh());
			lo = Math.min(lo, series.getBar(i).getLow());
		}
		assertEquals(hi, plot.getPriceConverter().getMaxValue(), 1e-9);
		assertEquals(lo, plot.getPriceConverter().getMinValue(), 1e-9);

		// The newest bar is the rightmost slot; bar 0 closes up (green), bar 1 down (red).
		float[] o = ChartFixture.origin(plot.getCandles());
		for (int i = 0; i < 2; i++) {
			PriceBar bar = series.getBar(i);
			// This is the pixel column of slot i, offset by the plot's origin in the bitmap. The
			// sampled box runs from x to x+3 and from y-1 to y+2, around the middle of the candle
			// body.
			int x = (int) (o[0] + ChartScale.gridPosition(plot.getFrame().getSize().getWidth(), ChartScale.getScale(), i));
			int y = (int) (o[1] + plot.getPriceConverter().toPixel((bar.getOpen() + bar.getClose()) / 2));
			int expected = i == 0 ? ColorPalette.getGreen() : ColorPalette.getRed();
			assertTrue("bar " + i, ChartFixture.count(bitmap, x, y - 1, x + 3, y + 2, expected) > 0);
		}

		// Grid lines at the price lines, and their labels drawn in the column right of the plot.
		assertTrue(plot.getCandles().getLabelCount() >= 2);
		VerticalLabels labels = view.getPriceChart().getVerticalLabels();
		float[] lo2 = ChartFixture.origin(labels);
		// Counts black pixels over the whole label column. More than 20 means some label text was
		// drawn there.
		int dark = ChartFixture.count(bitmap, (int) lo2[0], (int) lo2[1], (int) (lo2[0] + labels.getFrame().getSize().getWidth()),
				(int) (lo2[1] + labels.getFrame().getSize().getHeight()), Color.BLACK);
		assertTrue("axis label text", dark > 20);
		view.unregisterObservers(); // drops its subscription to the options
	}

	@Test
	public void aVolumePaneWithNoRoomInsideItsMarginsShowsNoLabels() throws Exception {
		final CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		// The options document is a singleton, so these settings stay in force for later tests
		// unless those tests set their own.
		ChartOptionsDocument.getInstance().setDisplayNews(false);
		ChartOptionsDocument.getInstance().setCombineVolAndPrice(false); // rebuilds the panes
		ChartController cc = ChartFixture.controller();
		view.bindController(cc);
		cc.onHistoryFetched(ChartFixture.series(200));
		// The volume pane gets 26 px, all of them margins. Laid out aside, so that a hang fails the test.
		Thread layout = new Thread(() -> ChartFixture.layout(view, 480, 52));
		layout.setDaemon(true);
		layout.start();
		layout.join(20000);
		assertFalse("the layout never ends", layout.isAlive());

		// With no room left, the volume scale gets zero height and the pane draws no labels.
		assertEquals(0, view.getVolChart().getVolumeConverter().getHeight());
		assertEquals(0, view.getVolChart().getLabelCount());
		view.unregisterObservers(); // drops its subscription to the options
	}
}
