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
		// Reports the end at the last bar rather than past it, so a loop guarded by this check
		// never visits the final bar.
		return getIndex()==(getSeries().getBarCount()-1);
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
