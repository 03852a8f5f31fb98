/*
 * Draws Bollinger bands over the close prices of a chart model's series. Period and multiplier
 * come from app properties at construction and again on each isStandalone call, or from a saved
 * dict through loadFromDict, and go back out through getType as JSON. setDataRange only stores the
 * model; onResume computes the upper, middle and lower lists and hands them with the color to a
 * lazily created BandChart, and onRefresh asks that chart to update. reset drops the chart so the
 * next call builds a fresh one.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import org.json.simple.JSONValue;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.cacharts.BandChart;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.indicators.BollingerBands;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

public class BollingerBandsOverlayType extends BaseOverlayType {
	private int period;					// moving average period
	private BandChart bandChart;	// stored chart
	private ChartModel chartModel;	// current data model
	/**
	 * Band width factor, passed to BollingerBands as a double.
	 */
	private Number multiplier;

	@Override
	public void reset()
	{
		bandChart = null;
	}
	public BandChart getBandChart()
	{
		if (bandChart == null)
		{
			bandChart = new BandChart(StockSpyApp.getInstance());
		}
		return bandChart;
	}

	public BollingerBandsOverlayType()
	{
		setName("bbands");
		loadSettings();
	}
	
	/**
	 * Each value is parsed with the locale's NumberFormat from the stored setting; if that throws
	 * or yields null, the default string is parsed instead, and a failure there is rethrown as a
	 * RuntimeException. The period is cut to an int by NumberUtils.toInt.
	 */
	public void loadSettings()
	{
		try
		{
			NumberFormat numberFormat = NumberFormat.getInstance(CalendarProvider.getLocale());
			String defaultPeriod = BollingerBandsOverlayType.defaultPeriod();
			String periodSetting = BollingerBandsOverlayType.periodSetting();

			Number period = null;
			try { period = numberFormat.parse(periodSetting); } catch (Throwable e) {}
			if (period == null) period = numberFormat.parse(defaultPeriod);
			
			String defaultMultiplier = BollingerBandsOverlayType.defaultMultiplier();
			String multiplierSetting = BollingerBandsOverlayType.multiplierSetting();
			
			Number multiplier = null;
			try { multiplier = numberFormat.parse(multiplierSetting); } catch (Throwable e) {}
			if (multiplier == null) multiplier = numberFormat.parse(defaultMultiplier);

			setPeriod(NumberUtils.toInt(period));
			setMultiplier(multiplier);
		}
		catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public static String defaultPeriod()
	{
		return AppProperties.getString("bbandsPeriod.default","20");
	}
	public static String periodSetting()
	{
		// Falls back to the default string when the property is not set.
		String periodsString = AppProperties.getString("bbandsPeriod",defaultPeriod());  
		return periodsString;
	}
	public static String defaultMultiplier()
	{
		return AppProperties.getString("bbandsMultiplier.default","2.0");
	}
	public static String multiplierSetting()
	{
		String multiplierString = AppProperties.getString("bbandsMultiplier",defaultMultiplier());  
		return multiplierString;
	}

	public static void savePeriod(String s)
	{
		AppProperties.storeProperty("bbandsPeriod",s);
	}
	public static void saveMultiplier(String s)
	{
		AppProperties.storeProperty("bbandsMultiplier",s);
	}
	@Override
	public boolean isStandalone()
	{
		// Re-reading settings here replaces any period or multiplier set by loadFromDict or the
		// setters with the stored ones.
		loadSettings();
		return true;
	}

	@Override
	public BaseChartLayer getChartData() {
		return getBandChart();
	}

	@Override
	public void setLineSeriesConfig(PriceScale lsc)
	{
		getBandChart().setConverter(lsc);
	}

	@Override
	public void setDataRange(ChartModel d1)
	{
		setChartModel(d1);
	}

	@Override
	public void onResume()
	{
		ChartModel data = getChartModel();
		if ( data != null && data.getSeries() != null)
		{
			ArrayList upper = new ArrayList(10);
			ArrayList lower = new ArrayList(10);
			ArrayList mid = new ArrayList(10);

			// Built fresh on each resume, so the output reflects the current period and
			// multiplier.
			BollingerBands bb = new BollingerBands(getPeriod(), NumberUtils.toDouble(getMultiplier()));
			bb.reset();
			
			for (int i = 0; i < data.getSeries().getBarCount(); i++)
			{
				// walk the series from its last entry to its first
				bb.addSample(data.getSeries().getBar(data.getSeries().getBarCount() - 1 - i).getClose());
				// Samples up to index period are fed but not output; with period 20 and 100 bars,
				// i runs from 21 to 99, so each list gets 79 values, ordered from the latest bar
				// backward.
				if (i > bb.getPeriod())
				{
					upper.add(new Double(bb.getUpperBand()));
					mid.add(new Double(bb.getMean()));
					lower.add(new Double(bb.getLowerBand()));
				}
			}
			getBandChart().setBandsColor(getColor());
			getBandChart().setColor(getColor());
			getBandChart().setUpper(upper);	
			getBandChart().setLower(lower);
			getBandChart().setMid(mid);
		}
	}
	@Override
	public void onRefresh()
	{
		getBandChart().update();
	}
	
	@Override
	public String getTitle2()
	{
		// E.g. period 20 and multiplier 2.0 give "bbands20,2.0".
		return String.format("%s%d,%s",getName(),getPeriod(),getMultiplier());
	}
	@Override
	public Object getType() {
		
		// Arguments come as value then key; the color is converted from ARGB to RGBA, which
		// loadFromDict undoes.
		return CollectionUtils.reverseMapOf(getName(), "type", new Integer(ColorUtils.argbToRgba(getColor())), "color", new Integer( getPeriod()), "period",getMultiplier(), "multiplier");
		
	}
	
	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(getType());
	}
	
	@Override
	public void loadFromDict(Map value) {

		// Each key must be present and numeric, or the cast or the intValue call throws.
		setColor2(ColorUtils.rgbaToArgb(((Number)(value.get("color"))).intValue()));
			setPeriod(((Number)(value.get("period"))).intValue());
			setMultiplier(((Number)(value.get("multiplier"))));
	}
	@Override
	public String getTitle() {
		return String.format("BB (%d, %.1f)", getPeriod(), NumberUtils.toDouble(getMultiplier()));
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public ChartModel getChartModel() {
		return chartModel;
	}

	public void setChartModel(ChartModel data1) {
		this.chartModel = data1;
	}

	public Number getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(Number multiplier) {
		this.multiplier = multiplier;
	}

}
