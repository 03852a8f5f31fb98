package com.fennevel.ssgen.commonobjc.chart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/*
 * Computes the Y axis tick values and their labels.
 */
public class AxisLabels {
    private static long billion = 1000000000;
    private static long million = 1000000;
    private static long thousand = 1000;

    /**
     * Value of each tick on the axis
     */
    private ArrayList ticks;

    /**
     * Scale providing the value range and height used to compute the tick interval
     */
    private PriceScale scale;

    /**
     * Number formatter that can take a number to text
     */
    private DecimalFormat format;

    /**
     * Amount values are divided by before formatting
     */
    private double divisor;

    /**
     * Maximum axis value!
     */
    private double maxValue;

    /**
     * Minimum axis value!
     */
    private double minValue;

    /**
     * Preferred spacing between ticks in pixels
     */
    private int pixelLength;

    /**
     * Suffix to add to end of number format
     */
    private String suffix;

    /**
     * Default pixel distance between axis tick marks
     */
    private static int defaultSpacing = 40;

    /**
     * Whether or not to include a tick at zero;
     */
    private boolean includeZero;

    public AxisLabels(){
        setPixelLength(defaultSpacing);
        setTicks(new ArrayList(10));
        setIncludeZero(false);

    }

    /**
     * Recomputes the tick values from the range of the scale
     */
    public List computeTicks() {
        getTicks().clear();
        maxValue = scale.getMaxValue();
        minValue = scale.getMinValue();
        // A non-positive maximum, or a scale with no height yet, yields no ticks.
        if (maxValue <= 0 || scale.getHeight() == 0)
            return getTicks();

        divisor = 1;
        suffix = "";
        // Thresholds are strict, so a maximum of exactly 1000 gets no suffix.
        if (maxValue > billion) {
            divisor = billion;
            suffix = "B";
        } else if (maxValue > million) {
            divisor = million;
            suffix = "M";
        } else if (maxValue > thousand) {
            divisor = thousand;
            suffix = "T";
        }

        // the suffix carries the magnitude
        setFormat(new DecimalFormat());
        format.setMaximumFractionDigits(1);

        long interval = computeInterval();

        // A zero interval would never advance the loop.
        if (interval == 0) interval = 1;
        // The start is the minimum rounded up to a nice number. Zero is added as Integer 0 only
        // when includeZero is set.
        for (double v = roundUpNice(minValue); v <= maxValue; v += interval)
            if (v >= minValue)
                if (v == 0) {
                    if (includeZero)
                        getTicks().add(new Integer(0));
                } else {
                    getTicks().add(new Double(v));
                }

        return getTicks();
    }

    public long computeInterval() {
        // This is the range per tick slot. For example, 0..1000 with height 400 and 40 px spacing
        // gives 100.
        double idealInterval = (maxValue - minValue) / ((double) scale.getHeight() / pixelLength);
        // The interval is never below half the divisor; for example, with the M suffix it is at
        // least 500000.
        return idealInterval < (divisor / 2) ? (int) (divisor / 2) : roundUpNice(idealInterval);
    }

    public long roundUpNice(double value) {
        long multiplier = 1;
        // scale the value down to at most 100
        while (value > 100) {
            value /= 10;
            multiplier *= 10;
        }

        // round up the normalized value
        long result = (long) Math.ceil(value);

        // Values up to 5 stay as whole numbers. For example, 230 normalizes to 23, rounds to 25
        // and gives 250.
        if (result > 5) {
            result = roundToMultipleOfFive(result);
        }

        // denormalize
        result *= multiplier;

        return result;
    }

    // rounds a number up to a multiple of five
    public long roundToMultipleOfFive(long number) {
        // IEEEremainder rounds to the nearest quotient, so the remainder lies in -2..2. For
        // example, 23 has remainder -2 and gives 25; 21 has remainder 1 and gives 25.
        double remainder = Math.IEEEremainder(number, 5);
        return (long) ((remainder > 0) ? 5 - remainder + number : number - remainder);
    }

    /**
     * Returns the tick value formatted as a string with the magnitude suffix
     */
    public String formatLabel(double value) {
        // Returns an empty string until computeTicks() has created the format.
        return getFormat() == null ? "" : getFormat().format(value / divisor) != null && suffix != null ? String.format("%s%s", getFormat().format(value / divisor), suffix) : "";
    }

    public void setIncludeZero(boolean includeZero) {
        this.includeZero = includeZero;
    }

    public void setScale(PriceScale scale) {
        this.scale = scale;
    }

    public DecimalFormat getFormat() {
        return format;
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    public ArrayList getTicks() {
        return ticks;
    }

    public void setTicks(ArrayList ticks) {
        this.ticks = ticks;
    }

    public void setPixelLength(int pixelLength) {
        this.pixelLength = pixelLength;
    }
}
