/*
 * Holds one symbol's price bars for one range and fills them by running named loaders in a
 * configured order. loadPrices resets the state, chooses the name list, and calls each name
 * through a static map; every load method acts only while nothing is loaded or needsReload reports
 * stale data, clears the lists, then lets a loader class fill this series. getLastBar and
 * getAverageVolume read bars from index 0 through a PriceSeriesCursor.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;
import com.fennevel.ssgen.commonobjc.domain.loaders.ChartApiPriceLoader;
import com.fennevel.ssgen.commonobjc.domain.loaders.EodCsvPriceLoader;
import com.fennevel.ssgen.commonobjc.domain.loaders.GoogleChartPriceLoader;
import com.fennevel.ssgen.commonobjc.domain.loaders.GoogleCsvPriceLoader;
import com.fennevel.ssgen.commonobjc.domain.loaders.V7PriceLoader;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class PriceSeries {
	/**
	 * Built once when the class loads and shared by every series.
	 */
	private static HashMap<String,PriceLoader> loaders=createLoaders();
	
	private ArrayList closes;
	private ArrayList highs;
	private boolean complete;
	private BarRange rangeType;
	private ArrayList lows;
	private ArrayList opens;
	private ArrayList volumes;
	private ArrayList<PriceBar> bars;
	private double scale;
	private String sourceName;
	private boolean loaded;
	

	
	@Override
	public String toString() {
		// One line per bar, as its position, a colon and the bar's own text.
		StringBuilder sb = new StringBuilder();
		int i=0;
		for (PriceBar p : getBars()) {
			sb.append(i);
			sb.append(":");
			sb.append(p);
			sb.append(" \n");
			i++;
		}
		return sb.toString();
	}
	
	public void markComplete() {
		complete=true;
	}
	
	private interface PriceLoader {
		void load(PriceSeries priceSeries,Symbol quote, Date date, BarRange spx);
	}
	
	public void loadPrices(Symbol quote, Date date, BarRange spx) {		
		// Cleared before any loader runs so that the first enabled loader's guard passes.
		setScale(0);
		setRangeType(spx);
		sourceName=null;
		complete=false;
		loaded=false;
		
		// loader order from properties: per exchange, then per market, then the default list
		List<String> feedNames = null;
		if (feedNames == null) {
			String exchName = AppProperties.getString("priceLoad.order." + quote.getExchangeName(), null);
			// StringUtils.split drops empty tokens but does not trim, so a name written with a
			// leading space matches no loader.
			if (exchName != null) feedNames = Arrays.asList(StringUtils.split(exchName, ","));
		}
		if (feedNames == null) {
			String sourceList = AppProperties.getString("priceLoad.order." + quote.getMarketLabel(), null);
			if (sourceList != null) feedNames = Arrays.asList(StringUtils.split(sourceList, ","));
		}
		if (feedNames == null) {
			String sourceList = AppProperties.getString("priceLoad.orderV2", "loadYChartV7Prices,loadGChartPrices,loadYPrices,loadYChartPrices,loadGPrices");
			if (sourceList != null) feedNames = Arrays.asList(StringUtils.split(sourceList, ","));
		}
		for (String name : feedNames) {
			try {
				PriceLoader loader = loaders.get(name);
				// Unknown names are skipped; an exception from one loader is logged and the next
				// name is still tried.
				if (loader!=null) loader.load(this, quote, date, spx);
			} catch (Exception e) {
				Log.e("STD","Can't load prices",e);
			}

		}
		// Set after the loop whatever the loaders did, so the series reads as loaded even when
		// every loader was skipped or failed.
		setLoaded(true);
	}

	private static HashMap<String, PriceLoader> createLoaders() {
		HashMap<String, PriceLoader> loaders = new HashMap<>();
		// Each entry forwards to the method of the series passed in, so the one static map serves
		// every instance; the keys are the names used in the order properties.
		loaders.put("loadYPrices",new PriceLoader() {@Override public void load(PriceSeries priceSeries, Symbol quote, Date date, BarRange spx) { priceSeries.loadYPrices(quote,date,spx); }});
		loaders.put("loadYChartPrices",new PriceLoader() {@Override public void load(PriceSeries priceSeries, Symbol quote, Date date, BarRange spx) { priceSeries.loadYChartPrices(quote,date,spx); }});
		loaders.put("loadGChartPrices",new PriceLoader() {@Override public void load(PriceSeries priceSeries, Symbol quote, Date date, BarRange spx) { priceSeries.loadGChartPrices(quote,date,spx); }});
		loaders.put("loadGPrices",new PriceLoader() {@Override public void load(PriceSeries priceSeries, Symbol quote, Date date, BarRange spx) { priceSeries.loadGPrices(quote,date,spx); }});
		loaders.put("loadYChartV7Prices",new PriceLoader() {@Override public void load(PriceSeries priceSeries, Symbol quote, Date date, BarRange spx) { priceSeries.loadYChartV7Prices(quote,date,spx); }});
		return loaders;
	}

	public void initLists() {
		// Each load attempt starts from fresh lists, so a later loader replaces an earlier one's
		// data instead of appending to it.
		setBars(new ArrayList<PriceBar>(300));
		setHighs(new ArrayList(10));
		setVolumes(new ArrayList(10));
		
		setOpens(new ArrayList(10));
		setLows(new ArrayList(10));
		setCloses(new ArrayList(10));
	}

	public boolean isIntraday() {
		return getRangeType() == BarRange.BarRangeIntraday || getRangeType() == BarRange.BarRangeIntradayWeek;
	}


	public void loadYPrices(Symbol quote, Date date, BarRange spx) {
		// Runs only while nothing is loaded or the data is stale, when its flag is on (default
		// true), and not for intraday ranges or London quotes.
		if ((!isLoaded() || needsReload()) && AppProperties.getBoolean("yHistEodCsv.enabled", true) && !(isIntraday() || quote.isLondon())) {
			initLists();
			new EodCsvPriceLoader().load(this,quote,date,spx);
			// loadPrices cleared loaded, so this is true only if the loader set it.
			if (isLoaded()) Log.i("StdLog", String.format("Successfully loaded from loadYPrices:")); 
		}
	}

	public void loadYChartPrices(Symbol quote, Date date, BarRange spx) {
		if ((!isLoaded() || needsReload()) && AppProperties.getBoolean("yChartPrices.enabled", true)) {
			initLists();
			new ChartApiPriceLoader().load(this,quote,date,spx);
			if (isLoaded()) Log.i("StdLog", String.format("Successfully loaded from loadYChartPrices:")); 
		}
	}

	public void loadYChartV7Prices(Symbol quote, Date date, BarRange spx) {
		if ((!isLoaded() || needsReload()) && AppProperties.getBoolean("yChartV7Prices.enabled", true)) {
			initLists();
			new V7PriceLoader().load(this,quote,date,spx);
			if (isLoaded()) Log.i("StdLog", String.format("Successfully loaded from loadYChartV7Prices:")); 
		}
	}

	public void loadGPrices(Symbol quote, Date date, BarRange spx) {
		// Unlike loadYPrices, London quotes are allowed here; only intraday ranges are excluded.
		if ( (!isLoaded() || needsReload()) && AppProperties.getBoolean("gHistEodCsv.enabled", true) && !(isIntraday())) {
			initLists();
			new GoogleCsvPriceLoader().fetchPrices(this,quote,date,spx);
			if (isLoaded()) Log.i("StdLog", String.format("Successfully loaded from loadGPrices:")); 
		}
	}

	public void loadGChartPrices(Symbol quote, Date date, BarRange spx) {
		if (( !isLoaded() || needsReload()) && AppProperties.getBoolean("gChartPrices.enabled", true)) {
			initLists();
			new GoogleChartPriceLoader().fetchPrices(this,quote,date,spx);
			if (isLoaded()) Log.i("StdLog", String.format("Successfully loaded from loadGChartPrices:")); 
		}
	}

	/**
	 * A reload is needed with fewer than two bars, or when the bar at position 1 is dated before a
	 * cutoff: one month back for day ranges, four months for week ranges, sixteen months
	 * otherwise. Example: a day range whose bar 1 is two months old needs a reload.
	 */
	public boolean needsReload() {
		boolean reloadNeeded=true;
		if (getBars()!=null && getBars().size()>1) {
        	Calendar c = new GregorianCalendar();
        	if (getRangeType()==BarRange.BarRangeDay) {
        		c.add(Calendar.MONTH, -1);
        	} else if (getRangeType()==BarRange.BarRangeWeek) {
        		c.add(Calendar.MONTH, -4);
        	} else {
        		c.add(Calendar.MONTH, -16);
        	}
        	Date d=c.getTime();
        	reloadNeeded = getBars().get(1).getDate().before(d);
		};
		return reloadNeeded;
	}

	public PriceBar getBar(int i) {
		return bars.get(i);
	}

	public int getBarCount() {
		// Zero before initLists has run.
		return bars==null ? 0:bars.size();
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public ArrayList getCloses() {
		return closes;
	}

	public void setCloses(ArrayList closes) {
		this.closes = closes;
	}

	public ArrayList getHighs() {
		return highs;
	}

	public void setHighs(ArrayList highs) {
		this.highs = highs;
	}

	public boolean isComplete() {
		return complete;
	}

	public BarRange getRangeType() {
		return rangeType;
	}

	public void setRangeType(BarRange rangeType) {
		this.rangeType = rangeType;
	}

	public ArrayList getLows() {
		return lows;
	}

	public void setLows(ArrayList lows) {
		this.lows = lows;
	}

	public ArrayList getOpens() {
		return opens;
	}

	public void setOpens(ArrayList opens) {
		this.opens = opens;
	}

	public ArrayList getVolumes() {
		return volumes;
	}

	public void setVolumes(ArrayList volumes) {
		this.volumes = volumes;
	}

	public ArrayList<PriceBar> getBars() {
		return bars;
	}

	public void setBars(ArrayList<PriceBar> bars) {
		this.bars = bars;
	}

	public void setSourceName(String sourceName) {
		this.sourceName=sourceName;		
	}

	public boolean isLoaded() {
		return loaded;
	}



	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}



	public PriceBar getLastBar() {
		PriceBar result=null;
		try {
			if (bars==null) return result;
			PriceSeriesCursor cursor = new PriceSeriesCursor(this);
			// Returns the bar at position 0, where a cursor resets; an empty list throws inside
			// the try, so null is returned.
			cursor.reset();
			result=cursor.current();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Averages the volume over at most maxIterations bars, 100 by default, starting at the cursor
	 * reset position.
	 */
	public double getAverageVolume() {
		double result=0;
		try {
			if (bars==null) return result;
			PriceSeriesCursor cursor = new PriceSeriesCursor(this);
			BigDecimal sum = new BigDecimal("0");
			int n=0;
			String limit = AppProperties.getString("PriceBars.calculateAverageVolume.maxIterations",null);
			// A non-numeric property value makes parseInt throw, and the catch below leaves the
			// result at 0.
			int maxIterations = (limit != null ? Integer.parseInt(limit) : 100);
			AbbreviatedNumberFormatter formatter = new AbbreviatedNumberFormatter();
			cursor.reset();
			while (!cursor.isAtEnd() && n<maxIterations) {
				PriceBar b = cursor.current();
				// A null bar ends the method with 0, dropping any partial sum.
				if (b==null) return result;
				// The per-bar log line is built only when verbose logging is enabled for the STD
				// tag.
				if (Log.isLoggable("STD", Log.VERBOSE)) Log.v("STD",b.getDate() + " " + formatter.formatAbbreviated(cursor.current().getVolume()));
				sum=sum.add(new BigDecimal(cursor.current().getVolume()));
				n++;
				cursor.advance();
			}				
			// With no bars, n stays 0 and the division throws. That exception is caught
			// and the method returns 0.
			result=sum.divide(new BigDecimal(n), MathContext.DECIMAL64).doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}






}
