/*
 * Simple moving average over a ring buffer of period slots that starts filled with zeros. Each
 * update subtracts the value being overwritten, adds the new one and divides by count, which rises
 * to period and then stays there. With period 3, inputs 3, 6 and 9 give 3, 4.5 and 6, and then 12
 * overwrites the 3 to give 27 / 3 = 9.
 */
package com.fennevel.ssgen.commonobjc.domain.indicators;

import com.fennevel.ssgen.NumberUtils;

import java.util.ArrayList;

public class SimpleMovingAverage implements Indicator {
    private int period;
    private int index;
    private int count;
    private double sum;
    private ArrayList values;

    public SimpleMovingAverage(int period) {

        setPeriod(period);
        reset();
    }

    @Override
    public void reset() {
        setCount(0);
        setSum(0.0);
        setIndex(0);
        // The zero fill means that, while the buffer warms up, subtracting the overwritten slot
        // removes nothing.
        setValues(new ArrayList(getPeriod()));
        for (int i = 0; i < getPeriod(); i++) {
            getValues().add(new Double(0));
        }
    }

    @Override
    public double update(double a) {
        setSum(getSum() - NumberUtils.toDouble((Number) values.get(getIndex())));
        values.set(getIndex(), new Double(a));
        setSum(getSum() + a);

        if (getCount() < getPeriod()) {
            setCount(getCount() + 1);
        }

        // Index wraps to 0 after the last slot, so it always points at the oldest value.
        if (++index == getPeriod()) {
            index = 0;
        }

        return getSum() / getCount();
    }

    @Override
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    public ArrayList getValues() {
        return values;
    }

    public void setValues(ArrayList values) {
        this.values = values;
    }


}
