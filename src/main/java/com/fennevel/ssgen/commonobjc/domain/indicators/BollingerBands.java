/*
 * Keeps a rolling window of at most period samples and updates the mean and population standard
 * deviation incrementally from a running sum and sum of squares. Upper and lower bands are mean ±
 * multiplier × stdDev. For example, samples 2 and 4 give sum 6, sumOfSquares 20, mean 3, variance
 * (20 − 18) / 2 = 1 and stdDev 1, so a multiplier of 2 gives bands 5 and 1.
 */
package com.fennevel.ssgen.commonobjc.domain.indicators;

import com.fennevel.ssgen.NumberUtils;

import java.util.ArrayList;

public class BollingerBands {

    private double multiplier;
    private double mean;
    private double stdDev;
    private double sumOfSquares;
    private double sum;
    /**
     * Holds the last added sample, then the evicted one while the sums are adjusted.
     */
    private double sample;
    private double deviation;
    private ArrayList values;
    private int period;

    public BollingerBands(int period, double multiplier) {
        setPeriod(period);
        setMultiplier(multiplier);
        // reset runs before values is created, which is why reset checks for null.
        reset();
        setValues(new ArrayList(period));
    }


    public void reset()
    {
        stdDev = 0;
        mean = 0;
        sumOfSquares = 0;
        sum = 0;
        deviation = 0;
        if (getValues() != null)
            getValues().clear();
    };

    //add the new sample, drop the oldest one once more than period samples are held
    public void addSample(double upd)
    {
        sample = upd;
        getValues().add(new Double(sample));

        sum += sample;
        sumOfSquares += sample * sample;

        // The window grows by one per call, so at most one eviction is ever needed to get back to
        // period samples.
        if (getValues().size() > period)
        {
            sample = NumberUtils.toDouble((Number) getValues().get(0));
            getValues().remove(0);
            sum -= sample;
            sumOfSquares -= sample * sample;
        }

        if (getValues().size() > 0)
        {
            mean                = sum / getValues().size();
            // (sumOfSquares − sum × mean) / n equals the mean of squares minus the squared mean,
            // the population variance.
            deviation = stdDev  = Math.sqrt( (sumOfSquares-(sum*mean)) / getValues().size() );
        }
    };


    public void setPeriod(int period) {
        this.period = period;
    }

    public double getMean() {
        return mean;
    }

    public double getUpperBand() {
        return mean + (stdDev * multiplier);
    }

    public double getLowerBand() {
        return mean - (stdDev * multiplier);
    }


    public ArrayList getValues() {
        return values;
    }

    public void setValues(ArrayList values) {
        this.values = values;
    }

    public int getPeriod() {
        return period;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

}
