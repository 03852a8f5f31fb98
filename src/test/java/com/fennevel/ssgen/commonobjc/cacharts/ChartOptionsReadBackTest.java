/*
 * Checks that chart options saved by ChartOptionsDocument are turned back into the panes of the
 * composition view. The first test saves two overlays and an RSI study, clears the document,
 * applies the stored JSON and saves again so the view rebuilds, then reads the periods and panes
 * back from the view. The second test starts with no saved options but an older moving-average
 * setting, and checks that the default overlays appear. The document is a singleton, so each test
 * resets either its collections or its instance and unregisters the view at the end.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fennevel.AppTestState;
import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BaseOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BookValueLineOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.TradeMarkersOverlayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = StockSpyApp.class)
public class ChartOptionsReadBackTest {

	@Test
	public void savedOptionsAreReadBackIntoTheCompositionsPanes() {
		// The view is created before the options change, so it already observes the document when
		// the options are saved.
		CAChartsCompositionView view = new CAChartsCompositionView(ChartFixture.start());
		ChartOptionsDocument doc = ChartOptionsDocument.getInstance();
		doc.resetCollections();
		doc.setDisplayNews(false);
		BollingerBandsOverlayType bands = new BollingerBandsOverlayType();
		bands.setPeriod(15);
		EmaOverlayType ema = new EmaOverlayType();
		ema.setPeriod(30);
		doc.toggleOverlay(bands);
		doc.toggleOverlay(ema);
		doc.toggleStudyByName("rsi");
		// Every toggle stored the options, so this JSON holds all three choices.
		String saved = AppProperties.getString("chart.options", null);

		// Read back as stored: numbers come back from JSON as Long.
		doc.resetCollections();
		doc.applyOptions(saved);
		doc.saveOptions(); // tells the composition to rebuild its panes
		Map<String, Integer> periods = new HashMap<String, Integer>();
		for (BaseOverlayType o : view.getPriceChart().getCandleLayer().getOverlayTypes()) {
			// Getting 15 and 30 back shows that the Long values read from JSON became the int
			// periods of the overlays.
			if (o instanceof BollingerBandsOverlayType) periods.put("bbands", ((BollingerBandsOverlayType) o).getPeriod());
			if (o instanceof EmaOverlayType) periods.put("ema", ((EmaOverlayType) o).getPeriod());
		}
		assertEquals(Integer.valueOf(15), periods.get("bbands"));
		assertEquals(Integer.valueOf(30), periods.get("ema"));
		// One pane for price and one for the RSI study, in that order.
		assertEquals(2, view.getCharts().size());
		assertTrue(view.getCharts().get(1) instanceof RsiChart);
		// The RSI was toggled by name only, so its period must be the default, 14.
		assertEquals(14, ((RsiChart) view.getCharts().get(1)).getTimePeriod());
		view.unregisterObservers(); // drops its subscription to the options
	}

	@Test
	public void anOlderMovingAverageSettingWithoutSavedOptionsOpensTheChartWithTheDefaultOverlays() throws Exception {
		AppTestState.fresh(); // an empty database: no chart options saved
		AppTestState.setStatic("com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument", "instance", null);
		Activity activity = ChartFixture.start();
		// Stored after the fresh database and the cleared singleton but before the view is built,
		// so the new document sees this setting and no saved options.
		AppProperties.storeProperty("movingAveragePeriods", "10,15,20,50,100,150,200,500");
		CAChartsCompositionView view = new CAChartsCompositionView(activity);
		List<Class> types = new ArrayList<Class>();
		for (BaseOverlayType o : view.getPriceChart().getCandleLayer().getOverlayTypes()) types.add(o.getClass());
		assertTrue(types.contains(BookValueLineOverlayType.class));
		assertTrue(types.contains(TradeMarkersOverlayType.class));
		view.unregisterObservers(); // drops its subscription to the options
	}
}
