/*
 * Renders a CAChartsCompositionView off screen with native graphics and checks overlays by
 * counting pixels of known colours in the drawn bitmap. Each test resets the shared
 * ChartOptionsDocument and toggles on the overlays it needs, then binds a ChartFixture controller,
 * lays the view out at 480 by 800, feeds a 200-bar series through onHistoryFetched and draws.
 * Expected pixel positions come from the plot's origin in the bitmap, ChartScale's label centre
 * for a bar and the plot's price converter for a value. The view is unregistered from the options
 * at the end of each test, since the document is a singleton that outlives it.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fennevel.AppTestState;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BookValueLineOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.SmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.TradeMarkersOverlayType;
import com.fennevel.ssgen.commonobjc.domain.trade.Trade;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeLoader;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

/**
 * StockSpyApp is the application under test, and native graphics make drawing produce real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StockSpyApp.class)
public class OverlaysTest {

	@Test
	public void overlaysChosenInTheOptionsAreComputedAndDrawnOverTheCandles() {
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartOptionsDocument doc = ChartOptionsDocument.getInstance();
		// Clears overlays and studies left from earlier, so each toggle below turns its overlay on
		// and the plot ends up with four.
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
		// Dividing each close by 10 as it is added gives the 10-bar mean; closes 100 to 109 give
		// 104.5.
		for (int i = 20; i < 30; i++) mean += series.getBar(i).getClose() / 10;
		assertEquals(mean, sma.getLineChart().getSp().getValue(20), 1e-9);
		float[] o = ChartFixture.origin(plot);
		// The SMA point's pixel is the plot origin plus the bar's label centre and the mean's
		// pixel row; a 5 by 5 box around it allows for rounding of the line.
		int x = (int) (o[0] + ChartScale.labelCenter(plot.getFrame().getSize().getWidth(), ChartScale.getScale(), 20));
		int y = (int) (o[1] + plot.getPriceConverter().toPixel(mean));
		assertTrue(ChartFixture.count(bitmap, x - 2, y - 2, x + 3, y + 3, sma.getColor()) > 0);

		int w = (int) plot.getFrame().getSize().getWidth(), h = (int) plot.getFrame().getSize().getHeight();
		int top = (int) o[1];
		// More than 200 pixels each for the EMA and band colours, and more than 20 each for up and
		// down candles, inside the price plot, show those four were drawn.
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, ema.getColor()) > 200);
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, bands.getColor()) > 200);
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, BarColorizer.upColor()) > 20);
		assertTrue(ChartFixture.count(bitmap, 0, top, w, top + h, BarColorizer.downColor()) > 20);
		view.unregisterObservers(); // drops its subscription to the options
	}

	@Test
	public void bookValueLineSitsAtTheAverageCostAndATradeIsMarkedAtItsBar() throws Exception {
		AppTestState.fresh(); // an empty database for the trades
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartOptionsDocument doc = ChartOptionsDocument.getInstance();
		doc.resetCollections();
		doc.setDisplayNews(false);
		doc.setCombineVolAndPrice(false);
		doc.toggleOverlay(new BookValueLineOverlayType());
		doc.toggleOverlay(new TradeMarkersOverlayType());
		ChartController cc = ChartFixture.controller();
		PriceSeries series = ChartFixture.series(200);
		Symbol s = cc.getQuote();
		// The quote is put in the repository and given a current price of 100.
		SymbolRepository.getInstance().addSymbol(s);
		s.updatePrice(100, new Date());
		// A saved group holds the trades; the controller's request selects it so the chart uses
		// this group's position.
		SymbolGroup g = new SymbolGroup();
		g.setName("Trading");
		g.save();
		cc.getRequest().setSelectedGroup(g);
		// Bought 10 at 100 and 10 at 102 on bar 5's day (its range is 105.4 to 109.4): average cost 101.
		for (String price : new String[] { "100", "102" }) {
			Trade t = new Trade();
			t.setDate(series.getBar(5).getDate());
			t.setType(TradeType.TradeBuy);
			t.setQuantity("10");
			t.setPrice(price);
			t.setCommission("0");
			s.getOrCreateBar(g).addTrade(t);
		}
		// Clearing the bar map drops the positions held in memory, so the chart can only get them
		// from loadAllTrades.
		s.getBarMap().clear();
		TradeLoader.getInstance().loadAllTrades(); // the positions, read back from the database
		view.bindController(cc);
		ChartFixture.layout(view, 480, 800);
		cc.onHistoryFetched(series);
		Bitmap bitmap = ChartFixture.draw(view);

		PriceChartView2 plot = view.getPriceChart().getCandleLayer();
		float[] o = ChartFixture.origin(plot);
		int w = (int) plot.getFrame().getSize().getWidth();
		int y = (int) (o[1] + plot.getPriceConverter().toPixel(101));
		// The book value line needs more than half the plot's width in its colour within a 3-pixel
		// band around the row of 101.
		assertTrue(ChartFixture.count(bitmap, (int) o[0], y - 1, (int) o[0] + w, y + 2, 0xff87c963) > w / 2);
		// The trades' marker sits on bar 5 at the lowest price of the day's trades, and on no bar beside it.
		int marker = Color.rgb(147, 255, 255); // translucent cyan over the background
		y = (int) (o[1] + plot.getPriceConverter().toPixel(100));
		// Bars 4, 5 and 6 are each probed in a 3 by 3 box at the row of 100; the expected result
		// is true only for bar 5.
		for (int bar = 4; bar <= 6; bar++) {
			int x = (int) (o[0] + ChartScale.labelCenter(w, ChartScale.getScale(), bar));
			assertEquals("bar " + bar, bar == 5, ChartFixture.count(bitmap, x - 1, y - 1, x + 2, y + 2, marker) > 0);
		}
		// The trades' labels are framed in grey, so the marker alone stays cyan.
		assertTrue(ChartFixture.count(bitmap, (int) o[0], (int) o[1], (int) o[0] + w, (int) (o[1] + plot.getFrame().getSize().getHeight()), marker) < 500);
		view.unregisterObservers(); // drops its subscription to the options
	}
}
