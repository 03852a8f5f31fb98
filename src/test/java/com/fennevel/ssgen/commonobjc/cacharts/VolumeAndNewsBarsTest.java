/*
 * Renders the chart with news shown and volume in its own pane, then measures the drawn heights of
 * bars in the bitmap against the panes' scales. The controller gets the series and a ChartIndex
 * before the view is bound, so the news pane can count items per bar. Layout and onHistoryFetched
 * then size the panes, and draw produces the bitmap. Each height check compares a coloured
 * column's height in pixels with the pane height minus the scale's pixel for the value, within 1.5
 * px.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.chart.ChartController;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartIndex;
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
public class VolumeAndNewsBarsTest {

	@Test
	public void volumePaneAndNewsCountPaneDrawBarsToScale() {
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartOptionsDocument.getInstance().setDisplayNews(true);
		ChartOptionsDocument.getInstance().setCombineVolAndPrice(false); // rebuilds the panes
		ChartController cc = ChartFixture.controller();
		PriceSeries series = ChartFixture.series(200);
		cc.setSeries(series);
		// News on bars 2, 5 and 9: the offsets are running totals, so 1, 3 and 1 items.
		ChartIndex index = new ChartIndex();
		index.setIndices(new ArrayList<Integer>(Arrays.asList(2, 5, 9)));
		index.setOffsets(new ArrayList<Integer>(Arrays.asList(1, 4, 5)));
		cc.setChartData(index);
		view.bindController(cc);
		ChartFixture.layout(view, 480, 800);
		cc.onHistoryFetched(series);
		Bitmap bitmap = ChartFixture.draw(view);

		// With volume split from price, the panes come in the order price, news, volume.
		assertEquals(Arrays.asList(view.getPriceChart(), view.getNewsChart(), view.getVolChart()), view.getCharts());
		// Bars rise from the bottom to the scaled value: volumes are 1000 x (1 + i % 5), bars 10
		// and 14 are up days of 1000 and 5000.
		VolumeBarsLayer volBars = view.getVolChart().getVolumeLayers().getVolBars();
		float w = volBars.getFrame().getSize().getWidth(), s = ChartScale.getScale(), h = volBars.getFrame().getSize().getHeight();
		PriceScale volScale = view.getVolChart().getVolumeConverter();
		// Reads the column one pixel right of bar 10's grid position, counting pixels in the
		// up-day colour.
		assertEquals(h - volScale.toPixel(1000), ChartFixture.columnHeight(bitmap, volBars, ChartScale.gridPosition(w, s, 10) + 1, volBars.getUpDayColor()), 1.5);
		assertEquals(h - volScale.toPixel(5000), ChartFixture.columnHeight(bitmap, volBars, ChartScale.gridPosition(w, s, 14) + 1, volBars.getUpDayColor()), 1.5);
		// Larger values map to smaller y, which is why a bar's height is h minus the pixel of its
		// value.
		assertTrue(volScale.toPixel(5000) < volScale.toPixel(1000));

		NewsBarsLayer newsBars = view.getNewsChart().getNewsChartLayer().getNewsBars();
		PriceScale newsScale = view.getNewsChart().getVolumeConverter();
		int newsColor = Color.rgb(115, 128, 230);
		w = newsBars.getFrame().getSize().getWidth();
		h = newsBars.getFrame().getSize().getHeight();
		// The top of the news scale is the busiest bar's count: 3, on bar 5.
		assertEquals(3, (int) newsScale.getMaxValue());
		assertEquals(h - newsScale.toPixel(1), ChartFixture.columnHeight(bitmap, newsBars, ChartScale.gridPosition(w, s, 2) + 1, newsColor), 1.5);
		// Bar 3 has no news, so its column contains no pixel of the news colour.
		assertEquals(0, ChartFixture.columnHeight(bitmap, newsBars, ChartScale.gridPosition(w, s, 3) + 1, newsColor));
		assertEquals(h - newsScale.toPixel(3), ChartFixture.columnHeight(bitmap, newsBars, ChartScale.gridPosition(w, s, 5) + 1, newsColor), 1.5);
		view.unregisterObservers(); // drops its subscription to the options
	}
}
