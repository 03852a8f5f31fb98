/*
 * Draws a simple moving average line over a chart model and keeps the shared list of moving
 * average periods in app properties. getChart lazily builds a LineChart whose VolumeSeries is
 * scaled by a SimpleMovingAverage of the current period; setDataRange attaches the model, onResume
 * rebuilds, onRefresh updates and reset drops the chart. getPeriods parses the stored list, and
 * both this type and EmaOverlayType count an overlay as standalone only if its period is in that
 * list.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import org.json.simple.JSONValue;

import org.apache.commons.lang3.StringUtils;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.commonobjc.cacharts.LineChart;
import com.fennevel.ssgen.commonobjc.cacharts.VolumeSeries;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.indicators.SimpleMovingAverage;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmaOverlayType extends BaseOverlayType{
	private int period;					// moving average period
	private LineChart lineChart;	// stored chart
	private ChartModel chartModel;	// current data model
	
	@Override
	public void reset()
	{
		lineChart = null;
	}

	public LineChart getChart()
	{
		if (getLineChart() == null)
		{
			setLineChart(new LineChart(StockSpyApp.getInstance()));
			VolumeSeries series = new VolumeSeries();
			// The period is read once here, so a later setPeriod takes effect only after reset.
			series.setScaler(new SimpleMovingAverage(getPeriod()));
			if (chartModel != null) series.attachChart(chartModel);
			getLineChart().setSp(series);
			getLineChart().setColor(getColor());
		}
		return getLineChart();
	}
	
	public SmaOverlayType()
	{
		setName("sma");
		
	}
	public static String periodsSetting()
	{
		// comma separated list of period values
		String periodsString = AppProperties.getString("movingAveragePeriods","10,15,20,50,100,150,200,500");  
		return periodsString;
	}
	public static void savePeriods(String s)
	{
		AppProperties.storeProperty("movingAveragePeriods",s);
	}
	/**
	 * Splits on commas, trims and parses each piece; a bad piece is printed and skipped, so "10,
	 * x,20" gives [10, 20]. StringUtils.split drops empty pieces, so "10,,20" also gives [10, 20],
	 * and an empty setting gives an empty list.
	 */
	public static ArrayList<Integer> getPeriods()
	{
	   ArrayList periods = new ArrayList(Arrays.asList(StringUtils.split(periodsSetting(),",")));
	   ArrayList<Integer> result = new ArrayList<Integer>();
	   for (Object s : periods)
	   {
		   try
		   {
			   Integer result1 = Integer.parseInt(((String)s).trim());
			   if (result1 != null)
			   {
				   result.add(result1);
			   }
		   }
		   catch (NumberFormatException e)
		   {
			   e.printStackTrace();
		   }
	   }
	   return result;
	}
	@Override
	public boolean isStandalone()
	{
		Set<Integer> period2 = new HashSet<Integer>(getPeriods());
		// With the default list, period 50 gives true and 30 gives false.
		return period2.contains(getPeriod());
	}
	@Override
	public void setLineSeriesConfig(PriceScale lsc)
	{
		getChart().setConverter(lsc);
	}

	@Override
	public BaseChartLayer getChartData() {
		return getChart();
	}

	/**
	 * Calling getChart creates the chart first if needed, so the series exists before it is
	 * attached to the new model.
	 */
	@Override
	public void setDataRange(ChartModel d1)
	{
		((VolumeSeries)getChart().getSp()).attachChart(d1);
		this.chartModel = d1;
	}

	@Override
	public void onResume()
	{
		// Skips the rebuild until both a model and a chart exist.
		if (chartModel != null && getLineChart() != null)
		{
			((VolumeSeries)getLineChart().getSp()).rebuild();
		}
	}
	@Override
	public void onRefresh()
	{
		if (getLineChart() != null)
		{
			getLineChart().update();
		}
	}
	@Override
	public String getTitle2()
	{
		return String.format("%s%d",getName(),getPeriod());
	}
	
	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(getType());
	}
	
	@Override
	public Object getType() {
		// Arguments come as value then key; the color is converted from ARGB to RGBA, which
		// loadFromDict undoes.
		return CollectionUtils.reverseMapOf(getName(), "type", new Integer(ColorUtils.argbToRgba(getColor())), "color", new Integer(getPeriod()), "period");
	}
	
	@Override
	public void loadFromDict(Map value) {

		// Both keys must be present and numeric, or the cast or the intValue call throws.
		setColor2(ColorUtils.rgbaToArgb(((Number)(value.get("color"))).intValue()));
			setPeriod(((Number)(value.get("period"))).intValue());
	}
	
	@Override
	public String getTitle()
	{
		// E.g. period 50 gives "SMA (50)".
		return String.format("%s (%d)", getName().toUpperCase(), getPeriod());
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public LineChart getLineChart() {
		return lineChart;
	}

	public void setLineChart(LineChart lineChart) {
		this.lineChart = lineChart;
	}

}
