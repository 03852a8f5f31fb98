/*
 * Draws an exponential moving average line over a chart model. getChart lazily builds a LineChart
 * whose VolumeSeries is scaled by an ExponentialMovingAverage of the current period and is
 * attached to the model if one is set. setDataRange attaches the series to a new model, onResume
 * rebuilds the series and onRefresh updates the chart; reset drops the chart so the next getChart
 * starts over. Period and color round-trip through getType and loadFromDict.
 */
package com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes;

import org.json.simple.JSONValue;

import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.cacharts.LineChart;
import com.fennevel.ssgen.commonobjc.cacharts.VolumeSeries;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.indicators.ExponentialMovingAverage;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmaOverlayType extends BaseOverlayType
{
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
			series.setScaler(new ExponentialMovingAverage(getPeriod()));
			if (chartModel != null) series.attachChart(chartModel);
			getLineChart().setSp(series);
			getLineChart().setColor(getColor());
		}
		return getLineChart();
	}
	
	public EmaOverlayType()
	{
		setName("ema");
	}
	@Override
	public boolean isStandalone()
	{
		// True only when the period is one of the configured SMA periods, e.g. 20 with the default
		// list.
		Set<Integer> period2 = new HashSet<Integer>(SmaOverlayType.getPeriods());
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
	public String toJSONString()
	{
		return JSONValue.toJSONString(getType());
		
	}
	
	@Override
	public Object getType() {
		
		return CollectionUtils.reverseMapOf(getName(), "type", new Integer(ColorUtils.argbToRgba(getColor())), "color", new Integer(getPeriod()), "period");
		
	}
	
	@Override
	public void loadFromDict(Map value) {

		setColor2(ColorUtils.rgbaToArgb(((Number)(value.get("color"))).intValue()));
		// The stored period may be any Number type; NumberUtils.toInt converts it.
		setPeriod(NumberUtils.toInt((Number)(value.get("period"))));
			
	}
	
	@Override
	public String getTitle()
	{
		// E.g. period 20 gives "EMA (20)".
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
