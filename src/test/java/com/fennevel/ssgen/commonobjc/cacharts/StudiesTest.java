/*
 * Turns on four studies in the shared chart options, renders the composed chart, and checks two
 * things. First, each study gets its own pane in the order it was toggled. Second, each line is
 * drawn where its own scale places its value. resetCollections comes first so that studies left on
 * by earlier tests add no panes. With news off and volume combined into the price pane, the price
 * pane plus four study panes make five.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StockSpyApp.class)
public class StudiesTest {

	@Test
	public void eachStudyGetsItsPaneAndDrawsItsTaLibLines() {
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartOptionsDocument doc = ChartOptionsDocument.getInstance();
		doc.resetCollections();
		doc.setDisplayNews(false);
		doc.setCombineVolAndPrice(true);
		for (String study : new String[] { "rsi", "stochastic", "mfi", "macd" })
			doc.toggleStudyByName(study);
		ChartController cc = ChartFixture.controller();
		view.bindController(cc);
		ChartFixture.layout(view, 480, 1000);
		cc.onHistoryFetched(ChartFixture.series(200));
		Bitmap bitmap = ChartFixture.draw(view);

		List<TimeChart> panes = view.getCharts();
		assertEquals(5, panes.size());
		RsiChart rsi = (RsiChart) panes.get(1);
		StochasticChart stoch = (StochasticChart) panes.get(2);
		MfiChart mfi = (MfiChart) panes.get(3);
		MacdChart macd = (MacdChart) panes.get(4);

		// RSI 14: one value per bar, newest first, the 14 oldest bars padded with 0.
		assertEquals(200, rsi.getRsi().size());
		// Index 0 is the newest bar, so indexes 186 to 199 are the 14 oldest, and 186 is the
		// newest of them.
		assertEquals(0.0, rsi.getValue(199 - 13), 0);
		assertTrue(rsi.getValue(0) > 0 && rsi.getValue(0) < 100);

		for (LineChart line : new LineChart[] { rsi.getRsiLineLayer(), stoch.getStochSlowKLayer(), stoch.getStochSlowDLayer(),
				mfi.getMfiLayer(), macd.getMacdLayer(), macd.getMacdSignalLayer() })
			assertLineDrawnAt(bitmap, line, 38);
		view.unregisterObservers(); // drops its subscription to the options
	}

	/**
	 * Finds the pixel for a layer's value at one bar. x is the bar's label centre in the layer, y
	 * is the layer's converter applied to the value, and both are offset by the layer's origin in
	 * the bitmap. Any pixel of the line colour in a box reaching 2 px to either side passes.
	 */
	private static void assertLineDrawnAt(Bitmap bitmap, LineChart line, int bar) {
		float[] o = ChartFixture.origin(line);
		int x = (int) (o[0] + ChartScale.labelCenter(line.getFrame().getSize().getWidth(), ChartScale.getScale(), bar));
		int y = (int) (o[1] + line.getConverter().toPixel(line.getSp().getValue(bar)));
		assertTrue(line.getChartLabel() + " at " + x + "," + y, ChartFixture.count(bitmap, x - 2, y - 2, x + 3, y + 3, line.getColor()) > 0);
	}
}
