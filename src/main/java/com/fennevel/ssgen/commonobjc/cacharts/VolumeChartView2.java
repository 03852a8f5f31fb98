/*
 * Time chart whose main layer is a NewsChartLayer, with the view itself supplying the vertical
 * axis labels, grid lines and highlight label text. onReset, run on every layout and resume,
 * builds a PriceScale from 0 to the largest per-entry value visible at the current width, derives
 * ticks from it, shares it with the bar layer and requests redraws; label count, text and position
 * all come from those ticks.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.chart.AxisLabels;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartIndex;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class VolumeChartView2 extends TimeChart implements LabelProvider, LabelProvider2 {

	private ChartModel chartController5;

	private int linesPixelSpacing;
	private PriceScale volumeConverter;
	private AxisLabels volLines;
	
	public VolumeChartView2(Context context) {
		super(context);	
		NewsChartLayer nc = new NewsChartLayer(context);
		setMainLayer(nc);
		getVerticalLabels().setProvider(this);
		nc.getLinesLayer().setHorizontalLines(this);
		getNewsChartLayer().getHighlightBar().getHighlightLabel().setDelegate(this);
	}
	

	@Override
	public void setChartController2(ChartModel chartController) {
		super.setChartController2(chartController);
		// Kept here because computeVisibleMaxVolume reads it; the cast assumes the main layer is
		// still the NewsChartLayer set in the constructor.
		setChartController(chartController);
		((NewsChartLayer)getMainLayer()).attachController(chartController);
	}

	public NewsChartLayer getNewsChartLayer() {
		return (NewsChartLayer) getMainLayer();
	}

	@Override
	public void onResume() {
		onReset();
	}
	

	@Override
	public void onReset() {
		NewsChartLayer cc = getNewsChartLayer();
		setVolumeConverter(new PriceScale());
		getVolumeConverter().setMinValue(0);
		getVolumeConverter().setMaxValue(computeVisibleMaxVolume());
		getVolumeConverter().setBottomMargin(0);
		getVolumeConverter().setTopMargin(15);
		// Must follow setting min and max, since it updates the scale and derives ticks from it.
		rebuildVolLines();
		
		cc.getNewsBars().setVolumeConverter(getVolumeConverter());
		
		setNeedsDisplay();
		getVerticalLabels().setNeedsDisplay();
		cc.getLinesLayer().setNeedsDisplay();	
		cc.getNewsBars().setNeedsDisplay();
		cc.setNeedsDisplay();
	}


	public int computeVisibleMaxVolume() {
		int volumeScale=0;
		ChartIndex dv = getChartController().getChartIndex();
		if (dv==null || dv.getOffsets()==null || dv.getOffsets().size()==0) return volumeScale;
		float chartWidth = getNewsChartLayer().getFrame().getSize().getWidth(); 
		int tickCount = ChartScale.tickCount(chartWidth,ChartScale.getScale());
		// The first offset is the first entry's own value because its predecessor counts as 0, so
		// it seeds the maximum.
		volumeScale=NumberUtils.toInt(dv.getOffsets().get(0));
		// Stops at the first entry whose column lies past the tick count for the current width.
		// Example: offsets 10, 25, 30 at columns 0, 1, 5 with a tick count of 3 give values 10 and
		// 15, so the result is 15.
		for (int i=0,size=dv.getOffsets().size(); i<size && NumberUtils.toInt(dv.getIndices().get(i)) <= tickCount;i++) {
			int prev = (i==0 ? 0:NumberUtils.toInt(dv.getOffsets().get(i-1))); // volumes are cumulative sum
			int curr = NumberUtils.toInt(dv.getOffsets().get(i));
			int v=curr - prev;
			if (v>volumeScale) volumeScale=v;
		}
		return volumeScale;
	}

	@Override
	public void onDataUpdated() {
		super.onDataUpdated();
		// Rebuilds ticks from the existing scale without recomputing its maximum.
		rebuildVolLines();
	}
	

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);	
		// Every layout pass resets the scale, so it follows the new frame width and height.
		onResume();
	}

	public void rebuildVolLines() {
		if (getVolumeConverter()==null) return;
		
		getVolumeConverter().setHeight((int)(getNewsChartLayer().getFrame().getSize().getHeight()-2));
		getVolumeConverter().update();
		setVolLines(new AxisLabels());
		getVolLines().setScale(getVolumeConverter());
		// A spacing of zero or less keeps the AxisLabels default.
		if (getLinesPixelSpacing()>0) getVolLines().setPixelLength(getLinesPixelSpacing());
		getVolLines().computeTicks();

	}

	@Override
	public int getLabelCount() {
		return (getVolLines() == null ? 0 : getVolLines().getTicks().size());
	}

	@Override
	public String getLabelText(int sequenceNumber) {
		Number value = (Number) getVolLines().getTicks().get(sequenceNumber);
		String v = getVolLines().formatLabel(NumberUtils.toDouble(value));
		if (v.indexOf("null")!=-1) v="";
		return v;
	}

	@Override
	public float getLabelValue(int sequenceNumber, float bottom) {
		// Uses the same scale as the bars, so grid labels line up with bar tops; the bottom
		// argument is not used.
		return getVolumeConverter().toPixel(NumberUtils.toDouble((Number) getVolLines().getTicks().get(sequenceNumber)));
	}

	@Override
	public String formatLabel(int x, int row, ChartModel chartController) {
		String result = null;
		ChartIndex dv = chartController.getChartIndex();
		if (dv!=null && dv.getOffsets().size() > 0 && getVolLines() != null) {
			int vol = 0;

			// Only when x matches the row's value is that row's volume shown; otherwise the label
			// formats 0. Without an index, offsets or ticks the result stays null.
			if (x==dv.getValueAt(row)) {
				int prev = (row==0 ? 0:NumberUtils.toInt(dv.getOffsets().get(row-1)));
				int curr = NumberUtils.toInt(dv.getOffsets().get(row));
				vol=curr-prev;
			}
			result = getVolLines().formatLabel(vol);
		}
		return result;
	}

	public PriceScale getVolumeConverter() {
		return volumeConverter;
	}

	public void setVolumeConverter(PriceScale volumeConverter) {
		this.volumeConverter = volumeConverter;
	}


	public ChartModel getChartController() {
		return chartController5;
	}


	public void setChartController(ChartModel chartController) {
		this.chartController5 = chartController;
	}


	public int getLinesPixelSpacing() {
		return linesPixelSpacing;
	}


	public void setLinesPixelSpacing(int linesPixelSpacing) {
		this.linesPixelSpacing = linesPixelSpacing;
	}


	public AxisLabels getVolLines() {
		return volLines;
	}


	public void setVolLines(AxisLabels volLines) {
		this.volLines = volLines;
	}

}
