/*
 * Holds the output of an Indicator fed with bar closing prices, for use as a NumericSeries.
 * rebuild needs setScaler and attachChart to have been called first, and size2 returns 0 until it
 * runs.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import java.util.ArrayList;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.indicators.Indicator;

public class VolumeSeries implements NumericSeries {
	private ArrayList<Number> values;
	private Indicator scaler;
	private ChartModel chartController;

	
	public double getValue(int ordinal) {
		// Values are stored from the last bar backwards, so this flips the index back to bar
		// order.
		ordinal = getValues().size() - ordinal - 1;	
		
		Number value = (Number) getValues().get(ordinal);
		
		return NumberUtils.toDouble(value);
	}

	public void rebuild() {
		getScaler().reset();
		
		setValues(new ArrayList<Number>(10));
		
		for (int i = 0; i < chartController.getSeries().getBarCount(); i++) {
			PriceBar qp = chartController.getSeries().getBar(chartController.getSeries().getBarCount()-1-i);

            Double n = new Double(getScaler().update(qp.getClose()));
            
			// The first period+1 outputs are dropped. With 10 bars and period 3, steps 4 to 9 are
			// kept, giving six values, and getValue(k) then returns the output for bar k.
			if (i > getScaler().getPeriod()) {
				getValues().add(n);
			}
		}
	}
	
	public void attachChart(ChartModel qd) {
		setChartController(qd);
	}
	

	public int size2() {
		return (getValues() == null ? 0 : getValues().size());
	}

	public ArrayList<Number> getValues() {
		return values;
	}

	public void setValues(ArrayList<Number> values) {
		this.values = values;
	}

	public Indicator getScaler() {
		return scaler;
	}

	public void setScaler(Indicator scaler) {
		this.scaler = scaler;
	}

	public void setChartController(ChartModel chartController) {
		this.chartController = chartController;
	}

}
