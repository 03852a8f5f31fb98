/*
 * A header container that holds one intraday price chart and calls a refresh callback when tapped.
 * Each constructor runs init, which registers the click handler, creates the chart and lays it
 * out. onChartsChanged adds only that chart, with 0.5 as its second argument. handle passes a
 * layer to the base class and then asks for a redraw.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.callbacks.RefreshTrigger;

public class SymbolDetailsHeaderChart extends ChartContainerView {

	private IntradayPriceChart priceChart;
	private RefreshTrigger listener;

	public SymbolDetailsHeaderChart(Context context) {
		super(context);
		init(context);
	}

	public SymbolDetailsHeaderChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SymbolDetailsHeaderChart(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		// In the layout editor preview nothing is built, so getPriceChart() returns null there.
		if (isInEditMode())
			return;
		
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap does nothing until a callback has been set through setTouchesEnded.
				if (listener != null)
					listener.refresh();
			}
		});
		setPriceChart(new IntradayPriceChart(context));
		getPriceChart().setTimeLabelsVisible(true);
		relayoutCharts();
	}

	@Override
	public void onChartsChanged() {
		addChart(getPriceChart(), 0.5f);
	}

	@Override
	public void handle(BaseChartLayer layer) {
		// Asks for a redraw once the base class has handled the layer.
		super.handle(layer);
		setNeedsDisplay();
	}

	public IntradayPriceChart getPriceChart() {
		return priceChart;
	}

	public void setPriceChart(IntradayPriceChart priceChart) {
		this.priceChart = priceChart;
	}

	/**
	 * Gets and sets the RefreshTrigger that the click handler calls.
	 */
	public RefreshTrigger getTouchesEnded() {
		return listener;
	}

	public void setTouchesEnded(RefreshTrigger listener) {
		this.listener = listener;
	}
}
