package com.fennevel.ssgen.commonobjc.domain;

/**
 * Walks the bars of a series by position starting from 0.
 */
public class PriceSeriesCursor {
	private int index;
	private PriceSeries series;
	
	public PriceSeriesCursor(PriceSeries series) {
		setSeries(series);
		reset();
	}

	public void reset() {
		setIndex(0);
	}
	
	public void advance() {
		setIndex(getIndex()+1);
	}

	public boolean isAtEnd() {
		// Reports the end once the cursor has moved past the last bar, so a loop guarded by this check
		// visits every bar.
		return getIndex()>=getSeries().getBarCount();
	}

	public PriceBar current() {
		return getSeries().getBar(getIndex());
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public PriceSeries getSeries() {
		return series;
	}

	public void setSeries(PriceSeries series) {
		this.series = series;
	}

}
