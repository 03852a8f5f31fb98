/*
 * Exponential moving average with smoothing factor 2 / (period + 1), fed one value per update. The
 * first value seeds the average unchanged. For example, with period 9 the factor is 0.2, so a last
 * value of 10 and an input of 20 give 10 + 0.2 × 10 = 12.
 */
package com.fennevel.ssgen.commonobjc.domain.indicators;

import com.fennevel.ssgen.NumberUtils;

public class ExponentialMovingAverage implements Indicator {
    private int period;
    private double smoothingFactor;
    private Number lastValue;

    public ExponentialMovingAverage(int period) {
        setSmoothingFactor(2.0 / ((double) period + 1.0));
        setPeriod(period);
    }

    @Override
    public double update(double newValue) {
        if (this.getLastValue() == null) {
            setLastValue(new Double(newValue));
        } else {
            newValue = NumberUtils.toDouble(this.getLastValue()) + this.smoothingFactor * (newValue - NumberUtils.toDouble(this.getLastValue()));
            setLastValue(new Double(newValue));
        }
        return newValue;
    }

    @Override
    public void reset(){
        // Clearing the last value makes the next update reseed instead of smoothing.
        setLastValue(null);
    }

    @Override
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setSmoothingFactor(double smoothingFactor) {
        this.smoothingFactor = smoothingFactor;
    }

    public Number getLastValue() {
        return lastValue;
    }

    public void setLastValue(Number lastValue) {
        this.lastValue = lastValue;
    }

}
