package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.SmaOverlayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StockSpyApp.class)
public class OverlaysTest {

	@Test
	public void overlaysChosenInTheOptionsAreComputedAndDrawnOverTheCandles() {
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartOptionsDocument doc = ChartOptionsDocument.getInstance();
		doc.resetCollections();
		doc.setCombineVolAndPrice(true);
		SmaOverlayType sma = new SmaOverlayType();
		sma.setPeriod(10);
		EmaOverlayType ema = new EmaOverlayType();
		ema.setPeriod(30);
		BollingerBandsOverlayType bands = new BollingerBandsOverlayType();
		ParabolicSarOverlayType sar = new ParabolicSarOverlayType();
		doc.toggleOverlay(sma);
		doc.toggleOverlay(ema);
		doc.toggleOverlay(bands);
		doc.toggleOverlay(sar); // each toggle saves and rebuilds the panes
		ChartController cc = ChartFixture.controller();
		PriceSeries series = ChartFixture.series(200);
		view.bindController(cc);
		ChartFixture.layout(view, 480, 800);
		cc.onHistoryFetched(series);
		Bitmap bitmap = ChartFixture.draw(view);

		PriceChartView2 plot = view.getPriceChart().getCandleLayer();
		assertEquals(4, plot.getOverlayTypes().size());
		// SMA 10 at bar 20 averages the closes of bars 20..29, and is drawn at that bar's centre.
		double mean = 0;
		for (int i = 20; i < 30; i++) mean += series.getBar(i).getClose() / 10;
		assertEquals(mean, sma.getLineChart().getSp().getValue(20), 1e-9);
		float[] o = ChartFixture.origin(plot);
		int x = (int) (o[0] + ChartScale.labelCenter(plot.getFrame().getSize().getWidth(), ChartScale.getScale(), 20));
		int y = (int) (o[1] + plot.getPriceConverter().toPixel(mean));
		assertTrue(ChartFixture.count(bitmap, x - 2, y - 2, x + 3, y + 3, sma.getColor()) > 0);

		int w = (int) plot.getFrame().getSize().getWidth(), h = (int) plot.getFrame().getSize().getHeight();
		int top = (int) o[1];
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, ema.getColor()) > 200);
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, bands.getColor()) > 200);
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, BarColorizer.upColor()) > 20);
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, BarColorizer.downColor()) > 20);
		view.unregisterObservers(); // drops its subscription to the options
	}
}
