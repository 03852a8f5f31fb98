package com.fennevel.ssgen.commonobjc.chart;

import android.util.Log;

import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

/*
* Computes evenly spaced price values for horizontal chart lines.
* The step is rounded to 1, 2, 2.5, 5 or 10 times a power of ten.
*/
public class PriceLines {
    /**
     * Limits of the normalized step used to pick the rounded step size
     */
    private static double[] stepThresholds = new double[]{1.25,3.75,6.25,8.75};

    /**
     * Number format with at most two fraction digits
     */
    private DecimalFormat format;

    private RectF2 source;

    /**
     * Scale whose height limits the number of lines
     */
    private PriceScale scale;

    /**
     * Minimum pixel distance between lines
     */
    private int minSpacing;

    /**
     * Generated line values
     */
    private ArrayList<Number> values;

    private double max;

    private double step;

    private double min;

    public PriceLines() {
        setFormat(new DecimalFormat());
        getFormat().setMaximumFractionDigits(2);
        setMinSpacing((int)DpUtil.dpToPx(15.0F));
    }

    /**
     * Stores the range and fills the values with the line positions between minimum and maximum
     *
     * @param maximum Maximum possible value to include
     * @param minimum Minimum possible value to include
     * @param aSource source to store
     * @param aScale  scale providing the plot height
     */
    public void generate(double maximum, double minimum, RectF2 aSource, PriceScale aScale) {
        setMax(maximum);
        setMin(minimum);
        setSource(aSource);
        setScale(aScale);
        setValues(new ArrayList<Number>(10));

        // Lines are produced only when min is positive and max exceeds min; otherwise the list
        // stays empty.
        if (min > 0 && max > min) {
            // The first tick may fall below min, so values under min are skipped.
            for (double value = firstTick(); value <= max; value += step)
                if (value >= min)
                    getValues().add(new Double(value));
        }
    }

    /**
     * Computes the step size from the range and the scale height and returns the first line value
     */
    public double firstTick() {
        double diff = max - min;

        if (Math.abs(diff) == 0.0)   // cannot make a graph without variation
            throw new RuntimeException("Cannot create price linesMin and max are equal");

        // This is the raw value per minimum spacing. For example, diff 50, spacing 30 px and
        // height 300 give 5.
        step = diff * ((double) minSpacing / scale.getHeight());

        int power = powerOfTen(step);

        // powerOfTen() returns the exponent that brings the step into 1..10. For example, 0.03
        // gives 2, and 0.03 * 100 = 3.
        step = step * Math.pow(10, power);   //First normalize the number so that 1 <= step <= 10

        if (step < stepThresholds[0])
            step = 1;
        else if (step < stepThresholds[1])
            step = (power == 0 ? 2 : 2.5);
        else if (step < stepThresholds[2])
            step = 5;
        else
            step = 10;

        step = step * Math.pow(10, -power);  //Denormalize back to the original size

        // generate() only calls this with min > 0. The start is floored to a multiple of step; for
        // example, min 12.3 with step 5 gives 10.
        return min < 0 ? 0 : Math.floor(min / step) * step;
    }


    /**
     * Returns the power of ten that brings the value between 1 and 10, or 0 if none is found
     */
    public int powerOfTen(double step) {
        int maxdigits = 0;

        // Values of exactly 1 or 10 are left as they are. An infinite step never normalizes, so
        // the 100 cap stops the loop and 0 is returned.
        while (step > 10 || step < 1) {
            if (step > 10) {
                step *= (1.0 / 10);
                maxdigits--;
            } else {
                step *= 10;
                maxdigits++;
            }

            if (maxdigits > 100 || maxdigits < -100) {
                Log.i("StdLog", String.format("Something has gone wrong calculating power of ten to normalize! Bail. maxdigits:%d", maxdigits));
                maxdigits = 0;
                break;
            }
        }

        return maxdigits;
    }

    public DecimalFormat getFormat() {
        return format;
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    public void setSource(RectF2 source) {
        this.source = source;
    }

    public void setScale(PriceScale scale) {
        this.scale = scale;
    }

    public void setMinSpacing(int minSpacing) {
        this.minSpacing = minSpacing;
    }

    public ArrayList<Number> getValues() {
        return values;
    }

    public void setValues(ArrayList<Number> values) {
        this.values = values;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setMin(double min) {
        this.min = min;
    }
}
