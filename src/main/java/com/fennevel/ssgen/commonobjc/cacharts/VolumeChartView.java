/*
 * Shows a volume chart whose main layer is a VolumeLayers stack, while the view itself supplies
 * the vertical labels, horizontal grid lines and highlight label text. onResume, run on every
 * layout, finds the largest volume among the bars that fit the width and builds a PriceScale from
 * 0 to that maximum. rebuildVolLines then sizes the scale, computes ticks, hands the scale to the
 * volume bars and refreshes the layers. onDataUpdated only reruns rebuildVolLines, so the current
 * maximum is kept.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.chart.AxisLabels;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;

public class VolumeChartView extends TimeChart implements LabelProvider, LabelProvider2, ChartListener {
	private PriceScale volumeConverter;
	private ChartModel chartController4;
	private int linesPixelSpacing;
	private long maxVolume;
	private AxisLabels volLines;

	public VolumeChartView(Context context) {
		super(context);

		// The vertical lines of the lines layer feed the time labels; this view serves every
		// volume tick through volLines.
		setMainLayer(new VolumeLayers(context));
		
		getTimeLabels().setProvider(getMainLayer().getLinesLayer().getVerticalLines());
		getVerticalLabels().setProvider(this);
		getVolumeLayers().getLinesLayer().setHorizontalLines(this);
		getVolumeLayers().getHighlightBar().setLabelDelegate(this);
		getVolumeLayers().getHighlightBar().getHighlightLabel().setDelegate(this);
	}

	@Override
	public void setChartController2(ChartModel qd) {
		super.setChartController2(qd);
		
		// Keeps the controller for onResume and attaches it to the layers, which registers the
		// volume bars as a listener.
		setChartController(qd);
		((VolumeLayers)getMainLayer()).attachController(qd);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onDataUpdated() {
		super.onDataUpdated();
		rebuildVolLines();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Each layout recomputes the maximum and the scale, so a resize rescales the bars.
		onResume();
	}

	private VolumeLayers getVolumeChartLayers() {
		return (VolumeLayers) getMainLayer();
	}
	
	public void rebuildVolLines() {
		// Does nothing until onResume has created a scale.
		if (volumeConverter != null) {
			// add some space above and below for the volume grid lines
			volumeConverter.setHeight((int)(getVolumeChartLayers().getFrame().getSize().getHeight() - 2.0f));
			// The height is set before update so that the scale uses it.
			volumeConverter.update();
			
			setVolLines(new AxisLabels());
			getVolLines().setScale(getVolumeConverter());
			
	        // A spacing of 0 or less leaves the pixel length unset here.
	        if (getLinesPixelSpacing() > 0) {
	        	getVolLines().setPixelLength(getLinesPixelSpacing());
	        }
	        getVolLines().computeTicks();

	        VolumeLayers vcls = getVolumeLayers();

	        vcls.getVolBars().setVolumeConverter(getVolumeConverter());

	        refresh();
	        
	        getVerticalLabels().refresh();

	        vcls.getLinesLayer().refresh();
	        vcls.getVolBars().refresh();
	        vcls.refresh();
		}
	}
	
	public VolumeLayers getVolumeLayers() {
		return (VolumeLayers) getMainLayer();
	}
	
	@Override
	public void onResume() {
		// Reset before the scan, so with no controller or no bars the scale spans 0 to 0.
		setMaxVolume(0);
        if ((chartController4 != null) 
        	&& (chartController4.getSeries() != null) 
        	&& (chartController4.getSeries().getBarCount() > 0)) {
        	
            // find total max volume for current dates
        	int tc = ChartScale.tickCount(getFrame().getSize().getWidth(), ChartScale.getScale());
        	
        	// Scans from index 0 for at most tc bars, the count ChartScale gives for the width;
        	// volumes of 100, 300 and 200 give a maximum of 300.
        	for (int i = 0; (i < tc) && (i < chartController4.getSeries().getBars().size()); i++) {
        		PriceBar qp = (PriceBar) chartController4.getSeries().getBars().get(i);
                if (qp.getVolume() > maxVolume) {
                	setMaxVolume(qp.getVolume());
                }
            }
        }

        setVolumeConverter(new PriceScale());
        
        volumeConverter.setMinValue(0.0);
        volumeConverter.setMaxValue(getMaxVolume());
        volumeConverter.setBottomMargin(10);
        volumeConverter.setTopMargin(15);
        
        rebuildVolLines();
	}

	@Override
	public int getLabelCount() {
		// Returns zero until the first rebuildVolLines runs; the text and value getters index the
		// same tick list.
		return (getVolLines() == null ? 0 : getVolLines().getTicks().size());
	}

	@Override
	public String getLabelText(int ordinal) {
		Number tick = (Number) getVolLines().getTicks().get(ordinal);
		
		String l = getVolLines().formatLabel(NumberUtils.toDouble(tick));
		
		return l;
	}

	@Override
	public float getLabelValue(int ordinal, float width) {
		Number tick = (Number) getVolLines().getTicks().get(ordinal);
		// Uses the same scale as the volume bars, so the labels line up with them.
		float yVal = getVolumeConverter().toPixel(NumberUtils.toDouble(tick));
		return yVal;
	}

	@Override
	public String formatLabel(int ordinal, int series, ChartModel model) {
		String l = null;
		
		if (getVolLines() != null) {
			// Returns null when there are no ticks yet or the ordinal is outside the model's bars;
			// otherwise the bar's volume is formatted like the axis ticks.
			if ((ordinal > -1) && (ordinal < (model.getSeries().getBars().size()))) {
				PriceBar qp = model.getSeries().getBar(ordinal);
				
				l = getVolLines().formatLabel(qp.getVolume());
			}
		}
		
		return l;
	}

	public PriceScale getVolumeConverter() {
		return volumeConverter;
	}

	public void setVolumeConverter(PriceScale volumeConverter) {
		this.volumeConverter = volumeConverter;
	}

	public ChartModel getChartController() {
		return chartController4;
	}

	public void setChartController(ChartModel chartController4) {
		this.chartController4 = chartController4;
	}

	public int getLinesPixelSpacing() {
		return linesPixelSpacing;
	}

	public void setLinesPixelSpacing(int linesPixelSpacing) {
		this.linesPixelSpacing = linesPixelSpacing;
	}

	public long getMaxVolume() {
		return maxVolume;
	}

	public void setMaxVolume(long maxVolume) {
		this.maxVolume = maxVolume;
	}

	public AxisLabels getVolLines() {
		return volLines;
	}

	public void setVolLines(AxisLabels volLines) {
		this.volLines = volLines;
	}

}
