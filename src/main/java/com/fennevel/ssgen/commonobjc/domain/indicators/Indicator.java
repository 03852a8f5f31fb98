/*
 * Streaming indicator that is fed one value at a time and returns its current reading.
 */
package com.fennevel.ssgen.commonobjc.domain.indicators;

public interface Indicator {
    public double update(double newValue);
    public void reset();
    public int getPeriod();
}
