/*
 * Wraps a candle layer as the main layer of a time chart, feeds its vertical labels from that
 * layer's candles, passes the chart model down to the layer, and turns an x position into a bar
 * index.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public class PriceChartView extends TimeChart {
	public PriceChartView(PriceChartView2 priceChart, Context context) {
		super(context);
		setMainLayer(priceChart);

		getVerticalLabels().setProvider(priceChart.getCandles());

	}

	public PriceChartView2 getCandleLayer() {
		return (PriceChartView2) getMainLayer();
	}

	/**
	 * Also attaches the model to the candle layer, so the layer and this chart read the same
	 * model.
	 */
	@Override
	public void setChartController2(ChartModel chartController) {
		super.setChartController2(chartController);
		((PriceChartView2) getMainLayer()).attachController(chartController);
	}

	@Override
	public void onResume() {
		getVerticalLabels().refresh();
	}

	// bars are counted from the right edge of the main layer
	public int indexAt(float x) {
		// Past the right edge the index is 0. Otherwise it is (width - x) / scale, truncated:
		// width 700, scale 7 and x 686 give 2.
		if (x > getMainLayer().getFrame().getSize().getWidth())
			return 0;
		return ChartScale.countSteps(x, getMainLayer().getFrame().getSize().getWidth(),
				ChartScale.getScale());
	}

}
