/*
 * Drives the composed chart with single touch-down events and checks what the ChartController
 * reports as selected. The first test gives the controller a series, five news entries and a
 * ChartIndex before binding and laying out the view, so the news band exists and knows which bars
 * carry news. Touches are then dispatched at computed bar centres, first in the price plot and
 * then in the news band. The second test uses the controller alone, with no view, to check that an
 * index built for a replaced series is dropped.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.domain.ChartIndex;
import com.fennevel.ssgen.commonobjc.domain.FeedNewsEntry;
import com.fennevel.ssgen.commonobjc.domain.NewsSectionList;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StockSpyApp.class)
public class TouchSelectionTest {

	@Test
	public void touchSelectsTheBarUnderItAndInTheNewsBandItsNews() {
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartOptionsDocument.getInstance().resetCollections();
		ChartOptionsDocument.getInstance().setDisplayNews(true);
		ChartOptionsDocument.getInstance().setCombineVolAndPrice(true);
		ChartController cc = ChartFixture.controller();
		PriceSeries series = ChartFixture.series(200);
		cc.setSeries(series);
		NewsSectionList news = new NewsSectionList();
		// There are five entries to match the running total of 5 that the index offsets below end
		// on.
		news.setItems(new ArrayList<FeedNewsEntry>(Arrays.asList(new FeedNewsEntry(), new FeedNewsEntry(), new FeedNewsEntry(),
				new FeedNewsEntry(), new FeedNewsEntry())));
		news.setOffsets(new ArrayList());
		cc.getQuote().setQuotes(new ArrayList()); // no feeds left to load
		news.setSymbol(cc.getQuote());
		cc.setNewsSections(news);
		ChartIndex index = new ChartIndex(); // news on bars 2, 5 and 9
		index.setIndices(new ArrayList<Integer>(Arrays.asList(2, 5, 9)));
		// Offsets are running totals, so bar 2 owns entry 0, bar 5 owns entries 1 to 3, and bar 9
		// owns entry 4.
		index.setOffsets(new ArrayList<Integer>(Arrays.asList(1, 4, 5)));
		cc.setChartData(index);
		view.bindController(cc);
		ChartFixture.layout(view, 480, 800);
		cc.onHistoryFetched(series);

		PriceChartView2 plot = view.getPriceChart().getCandleLayer();
		float w = plot.getFrame().getSize().getWidth(), s = ChartScale.getScale();
		// Touches the centre of bar 7's slot; the test expects y 100 to fall inside the price
		// plot, outside the news band.
		touch(view, ChartScale.labelCenter(w, s, 7), 100);
		assertEquals(7, cc.getSelectedIndex());
		HighlightLayer highlight = plot.getHighlightBar();
		assertEquals(7, highlight.getHighlightedBar());
		Bitmap bitmap = ChartFixture.draw(view);
		int highlightOnWhite = Color.rgb(253, 218, 95); // translucent orange, once or twice over the background
		// These are the grid positions of bar 7 and bar 12. The highlight colour must show at the
		// first and be absent at the second, so the highlight does not spread to other bars.
		int x7 = (int) ChartScale.gridPosition(w, s, 7), x12 = (int) ChartScale.gridPosition(w, s, 12);
		float[] o = ChartFixture.origin(plot);
		int mid = (int) (o[1] + plot.getFrame().getSize().getHeight() * 0.4f); // above the volume bars, below the candles
		assertTrue(ChartFixture.count(bitmap, x7, mid - 5, x7 + 3, mid + 5, highlightOnWhite) > 0);
		assertEquals(0, ChartFixture.count(bitmap, x12, mid - 5, x12 + 3, mid + 5, highlightOnWhite));
		// The bar's label (date, volume, close, change) sits at the top right of the plot.
		assertTrue("label text", ChartFixture.count(bitmap, (int) (o[0] + w / 2), (int) o[1], (int) (o[0] + w), (int) o[1] + 15, Color.BLACK) > 10);

		// In the news band the touch picks the nearest bar with news: bar 5, news entry 1.
		float newsY = view.getNewsChart().getFrame().getOrigin().getY() + 10;
		// Bar 6 has no news. Its nearest bars with news are 5, one away, and 9, three away, so 5
		// wins. Bar 5's first entry is 1, the running total before it.
		touch(view, ChartScale.labelCenter(w, s, 6), newsY);
		assertEquals(5, cc.getSelectedIndex());
		assertEquals(1, cc.getCrosshairIndex());
		view.unregisterObservers(); // drops its subscription to the options
	}

	@Test
	public void anIndexBuiltForBarsThatANewerLoadReplacedIsNotKept() {
		ChartFixture.start();
		ChartController cc = ChartFixture.controller();
		PriceSeries older = ChartFixture.series(200);
		cc.setSeries(older);
		NewsSectionList news = new NewsSectionList();
		cc.setNewsSections(news);
		cc.setSeries(ChartFixture.series(100)); // the newer load's bars arrive while the older build runs
		// applyLoadedData is handed the older series, so the index it builds belongs to bars the
		// controller no longer holds.
		cc.applyLoadedData(Arrays.asList(older, news, cc.getQuote()));
		assertNull(cc.getChartIndex()); // so the next load builds the index again
	}

	/**
	 * Sends only an ACTION_DOWN, with zero down and event times and no meta state. The tests rely
	 * on a down alone to make the selection.
	 */
	private static void touch(CAChartsCompositionView view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}
}
