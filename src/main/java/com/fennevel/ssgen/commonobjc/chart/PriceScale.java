package com.fennevel.ssgen.commonobjc.chart;

/*
 * Maps values to vertical pixel positions.
 */
public class PriceScale {
    /**
     * Difference between the maximum and minimum value
     */
    private double range;

    /**
     * Pixels added above the plotted area
     */
    private int topMargin;

    /**
     * Plot height in pixels; update() subtracts both margins from it
     */
    private int height;

    /**
     * Lowest value on the scale
     */
    private double minValue;

    /**
     * Highest value on the scale
     */
    private double maxValue;

    /**
     * Pixels subtracted from the height below the plotted area
     */
    private int bottomMargin;

    public PriceScale(){
    }

    /**
     * Subtracts the margins from the height and computes the range. Returns false if no height is left.
     */
    public boolean update(){
        // update() is not idempotent: each call subtracts the margins again, so set the full
        // height before every call. For example, height 200 with margins 20 and 10 leaves 170.
        setHeight((getHeight()-getBottomMargin()-getTopMargin()));
        if(getHeight()<=0)
            return false;

        setRange(getMaxValue() - getMinValue());
        return true;
    }

    /**
     * Converts a value to a pixel offset from the top
     */
    public int toPixel(double value){
        // A value of minValue maps to height + topMargin, and maxValue maps to topMargin. For
        // example, min 10, max 20, height 100, topMargin 5: value 15 gives 100 - 50 + 5 = 55. A
        // zero range divides by zero.
        return height - (int)((value - getMinValue()) / getRange() * getHeight()) + topMargin;
    }
    public double getRange() {
        return range;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }
}
