/*
 * Loads price bars through PriceSeries.loadPrices with every loader's URL property pointed at the
 * local test host. It checks which requests were made and how each answer format becomes bars. The
 * priceLoad.orderV2 property picks which loaders run and in what order. answers maps a request
 * path to a body, and requests records each request line in order, so a path with no answer shows
 * one loader failing and the next being tried. The first test also runs the moving averages, the
 * bands and the smoother over the loaded closes.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.indicators.BollingerBands;
import com.fennevel.ssgen.commonobjc.domain.indicators.ExponentialMovingAverage;
import com.fennevel.ssgen.commonobjc.domain.indicators.SimpleMovingAverage;
import com.fennevel.ssgen.commonobjc.domain.indicators.Smoother;

import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Bars for a period from the loaders in the configured order; studies computed on them. */
public class BarsTest extends CoreTestBase {

	// three recent daily bars, oldest first, as the chart answer gives them
	static String v7Daily() {
		// Timestamps are built from the current time in seconds so that the three daily bars
		// always count as recent. The newest bar's open and the middle bar's volume are null.
		long now = System.currentTimeMillis() / 1000;
		return "{\"chart\":{\"result\":[{\"timestamp\":[" + (now - 3 * 86400) + "," + (now - 2 * 86400) + "," + (now - 86400) + "],"
			+ "\"indicators\":{\"quote\":[{\"open\":[10,11,null],\"high\":[12,13,14],\"low\":[9,10,11],"
			+ "\"close\":[11,12.5,13],\"volume\":[100,null,300]}]}}]}}";
	}

	/**
	 * loadYChartV7Prices runs first, with loadGPrices after it if the first fails.
	 */
	private PriceSeries load(BarRange range) {
		return load(range, "loadYChartV7Prices,loadGPrices");
	}

	/**
	 * Stores the loader order and the four URL patterns as properties before loading, because
	 * loadPrices reads them from there.
	 */
	private PriceSeries load(BarRange range, String order) {
		AppProperties.storeProperty("priceLoad.orderV2", order);
		AppProperties.storeProperty("gChartHist.url", base + "/getprices?q=%s%s&i=%s&p=%s&ts=%s");
		AppProperties.storeProperty("yHistEodCsv.url", base + "/table.csv?s=%s&a=%02d&b=%d&c=%d&d=%02d&e=%d&f=%d&g=%s");
		AppProperties.storeProperty("YahooFinanceV7PriceBarsLoader.urlPattern", base + "/v7/%s?%s%s&%s");
		AppProperties.storeProperty("gHistEodCsv.url", base + "/hist?q=%s&startdate=%s&enddate=%s%s");
		Symbol s = newSymbol("ACME");
		PriceSeries series = new PriceSeries();
		series.initLists();
		series.loadPrices(s, new Date(), range);
		return series;
	}

	@Test
	public void firstLoaderThatAnswersGivesTheBarsNewestFirst() throws Exception {
		startHost();
		answers.put("/v7/ACME", v7Daily());
		PriceSeries series = load(BarRange.BarRangeDay);
		assertEquals(3, series.getBarCount());
		// Bar 0 is the newest, which is the last entry in the answer, with close 13.
		assertEquals(13, series.getBar(0).getClose(), 1e-9);
		// a missing open takes the previous close, a missing volume is 0
		assertEquals(12.5, series.getBar(0).getOpen(), 1e-9);
		assertEquals(0, series.getBar(1).getVolume());
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).endsWith("&interval=1d"));

		// Three bars give two smoothed values.
		List sar = new Smoother().smooth(series, 0.02);
		assertEquals(2, sar.size());
		SimpleMovingAverage sma = new SimpleMovingAverage(2);
		ExponentialMovingAverage ema = new ExponentialMovingAverage(3);
		BollingerBands bands = new BollingerBands(2, 2);
		double smaLast = 0, emaLast = 0;
		// Feeds the closes oldest first: 11, 12.5, 13. SMA(2) ends at (12.5 + 13) / 2 = 12.75. The
		// expected EMA runs 11, 11.75, 12.375 when each new close is weighted 0.5. The last two
		// closes have mean 12.75 and deviation 0.25, so the upper band is 12.75 + 2 × 0.25.
		for (int i = series.getBarCount() - 1; i >= 0; i--) {
			double close = series.getBar(i).getClose();
			smaLast = sma.update(close);
			emaLast = ema.update(close);
			bands.addSample(close);
		}
		assertEquals(12.75, smaLast, 1e-9);
		assertEquals(12.375, emaLast, 1e-9);
		assertEquals(12.75 + 2 * 0.25, bands.getUpperBand(), 1e-9);
	}

	@Test
	public void laterLoaderRunsWhenTheFirstFails() throws Exception {
		startHost();
		answers.put("/hist", "Date,Open,High,Low,Close,Volume\n14-Nov-23,10,12,9,11,1000\n13-Nov-23,9,10,8,9.5,900\n");
		PriceSeries series = load(BarRange.BarRangeWeek);
		// Nothing answers the JSON path, so that request fails and loadGPrices is asked next. That
		// makes two requests, both for weekly bars.
		assertEquals(2, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /v7/ACME?") && requests.get(0).endsWith("&interval=1wk"));
		assertTrue(requests.get(1), requests.get(1).startsWith("GET /hist?q=ACME&") && requests.get(1).endsWith("&histperiod=weekly"));
		assertTrue(series.isLoaded());
		assertEquals(2, series.getBarCount());
		assertEquals(11, series.getBar(0).getClose(), 1e-9);
		// The CSV already lists the newest row first, so its second row, with volume 900, becomes
		// bar 1.
		assertEquals(900, series.getBar(1).getVolume());
	}

	@Test
	public void aTrailingRowWithoutADateIsLeftOut() throws Exception {
		startHost();
		answers.put("/hist", "Date,Open,High,Low,Close,Volume\n2-Jan-24,1,2,0.5,1.5,100\n,1,2,3,4,5\n");
		PriceSeries series = load(BarRange.BarRangeDay, "loadGPrices");
		assertTrue(series.isLoaded());
		// Only the dated row becomes a bar; the undated row is dropped and the load still
		// succeeds.
		assertEquals(1, series.getBarCount());
		assertEquals(1.5, series.getBar(0).getClose(), 1e-9);
	}

	@Test
	public void offsetRowsFollowTheAbsoluteRowAfterTheHeader() throws Exception {
		startHost();
		// A row starting with a carries an absolute time in seconds, and a plain number is a count
		// of INTERVAL steps after it. Columns follow the COLUMNS header, so close comes before
		// open.
		answers.put("/getprices", "EXCHANGE%3DNASDAQ\nMARKET_OPEN_MINUTE=570\nMARKET_CLOSE_MINUTE=960\nINTERVAL=86400\n"
				+ "COLUMNS=DATE,CLOSE,HIGH,LOW,OPEN,VOLUME\nDATA=\nTIMEZONE_OFFSET=-300\n"
				+ "a1700078400,11,12,10,10.5,1000\n1,12,13,0,11.5,2000\n");
		PriceSeries series = load(BarRange.BarRangeDay, "loadGChartPrices");
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /getprices?q=ACME&i=86400&p=5Y&"));
		assertEquals(2, series.getBarCount());
		// newest first; a missing low takes the close; the absolute time is moved back by the session
		assertEquals(12, series.getBar(0).getClose(), 1e-9);
		// The offset row writes its low as 0, which is treated here as missing.
		assertEquals(12, series.getBar(0).getLow(), 1e-9);
		assertEquals(2000, series.getBar(0).getVolume());
		assertEquals((1700078400L - 23400) * 1000, series.getBar(1).getDate().getTime());
		// Offset row 1 is one INTERVAL of 86400 s after the absolute row, so the two bars are
		// 86400000 ms apart.
		assertEquals(86400000L, series.getBar(0).getDate().getTime() - series.getBar(1).getDate().getTime());
	}

	@Test
	public void endOfDayRowsAreScaledByTheAdjustedClose() throws Exception {
		startHost();
		// Each row's factor is Adj Close over Close: 5.5 / 11 and 5 / 10, both 0.5. So open 10
		// becomes 5.0 and low 8 becomes 4.0, while volumes are left unscaled.
		answers.put("/table.csv", "Date,Open,High,Low,Close,Volume,Adj Close\n2023-11-15,10,12,9,11,1000,5.5\n2023-11-14,9,10,8,10,900,5\n");
		PriceSeries series = load(BarRange.BarRangeDay, "loadYPrices");
		// A daily range asks for g=d.
		assertTrue(requests.get(0), requests.get(0).endsWith("&g=d"));
		assertEquals(2, series.getBarCount());
		assertEquals(5.5, series.getBar(0).getClose(), 1e-9);
		assertEquals(5.0, series.getBar(0).getOpen(), 1e-9);
		assertEquals(4.0, series.getBar(1).getLow(), 1e-9);
		assertEquals(900, series.getBar(1).getVolume());
	}
}
