/*
 * Draws one filled bar per entry of the bound model's chart index, at the column the entry names,
 * with a height taken from the difference between that entry's cumulative offset and the previous
 * one. The value-to-pixel mapping comes from a PriceScale that the owning view assigns through
 * setVolumeConverter, and draw does nothing until it is set. The listener callbacks are empty, so
 * redraws depend on callers invoking setNeedsDisplay.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartIndex;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

public class NewsBarsLayer extends BaseChartLayer implements ChartListener {
	private ChartModel chartController;
	private PriceScale volumeConverter;
	
	public NewsBarsLayer(Context context) {
		super(context);
	}

	/**
	 * Same as setChartController; NewsChartLayer.attachController calls it to hand over the model.
	 */
	public void bindChartController(ChartModel chartController) {
		setChartController(chartController);
	}


	@Override
	public void draw(Canvas2 cv) {
		ChartIndex dataView = getChartController().getChartIndex();

		if (volumeConverter==null || dataView==null || dataView.getOffsets().size() <= 0 || volumeConverter.getMaxValue() <= 0) return;
		float h = getFrame().getSize().getHeight();
		float w = getFrame().getSize().getWidth();
		cv.setFillColor(0.45f, 0.5f, 0.9f, 1.0f);
		// Entries are read by position from both getIndices and getOffsets, so offsets must hold
		// at least as many entries as indices.
		for (int i = 0; i < dataView.getIndices().size(); i++) {
			int x = NumberUtils.toInt(dataView.getIndices().get(i));
			// Example: offsets 10, 25, 30 give bar values 10, 15 and 5.
			int prev = (i == 0 ? 0 : NumberUtils.toInt(dataView.getOffsets().get(i - 1))); // volumes are cumulative sum
			int curr = NumberUtils.toInt(dataView.getOffsets().get(i));
			int v=curr - prev;
			float left = ChartScale.gridPosition( w, ChartScale.getScale(), x);
			int y = (int) getVolumeConverter().toPixel(v);
			// The top edge is the scale's pixel for the value and the bar runs down to the frame
			// bottom; the width is one scale step less one pixel, leaving a gap between neighbors.
			cv.fillRect(new RectF2(left, y, ChartScale.getScale()-1, h-y));
		}		
	}

	@Override
	public void setNeedsDisplay() {
		super.setNeedsDisplay();
	}


	@Override
	public void onQuoteLoaded(Symbol quote, ChartModel chartController) {
	}

	@Override
	public void onQuoteRefreshed(Symbol quote, ChartModel chartController) {
	}

	@Override
	public void onCrosshairMoved(int key, Object obj) {
	}

	@Override
	public void onLoadStarted() {
	}

	@Override
	public void onDataLoaded(Feed source, Symbol quote, int id, int n) {
	}

	@Override
	public void onSelectionChanged(int selectedIndex, int index) {
	}

	@Override
	public void onResume() {
	}

	public PriceScale getVolumeConverter() {
		return volumeConverter;
	}

	public void setVolumeConverter(PriceScale volumeConverter) {
		this.volumeConverter = volumeConverter;
	}

	public ChartModel getChartController() {
		return chartController;
	}

	public void setChartController(ChartModel chartController) {
		this.chartController = chartController;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onReset() {
	}
}
