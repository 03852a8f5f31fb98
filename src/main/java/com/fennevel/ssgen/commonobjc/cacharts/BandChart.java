/*
 * Draws three polylines (an upper, a middle and a lower series) across the frame width. Each value
 * becomes a y pixel through the PriceScale, and each index becomes an x pixel through ChartScale.
 * draw first confirms through isReady that all three lists and the converter are set. It then gets
 * a tick count from ChartScale for the width and scale, and hands each list to drawBand with that
 * count. Lists are read newest-first: index 0 of the drawing is the last element of the list.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.indicators.BollingerBands;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;
import com.fennevel.ssgen.cell.DpUtil;

import java.util.List;

public class BandChart extends ContextHelper {
    /**
     * Upper series of Double values; it must be non-null for isReady and non-empty for draw to go
     * on.
     */
    private List upper;
    private List lower;
    private List mid;
    private int bandsColor;
    private int color;
    private PriceScale converter;
    private BollingerBands calculator;

    public BandChart(Context context) {
        super(context);
    }

    public double getValue(int index, List seriesDouble) {
        Double y = (Double) seriesDouble.get(seriesDouble.size() - index - 1);
        return NumberUtils.toDouble(y);
    }


    /**
     * Builds one polyline by moving to the point for index 0, adding a segment to each later index
     * below count, and stroking the path once at the end. The list must hold at least one value,
     * because index 0 is read before any size check.
     */
    public void drawBand(List data, Canvas2 canvas, float bounds, float scale, int count, int color, boolean dashed) {

        canvas.beginPath();

        // first point of the band
        double first = this.getValue(0, data);
        float firstYPos = this.getConverter().toPixel(first);
        float firstXPos = com.fennevel.ssgen.commonobjc.cacharts.ChartScale.labelCenter(bounds, scale, 0);

        canvas.setFillColor(color);

        // paint the line
        if (dashed) {
            canvas.setDashPattern(0f, new float[]{2, 2});
        }

        // set default values for lines
        canvas.setStrokeWidth(DpUtil.dpToPx(1.0F));

        // never draw past the end of the data
        int constraint = Math.min(count, data.size());

        canvas.resetPath();
        canvas.moveTo(firstXPos, firstYPos);

        // Starts at 1 because index 0 was already used as the moveTo origin.
        for (int i = 1; i < constraint; i++) {
            float xPos = com.fennevel.ssgen.commonobjc.cacharts.ChartScale.labelCenter(bounds, scale, i);
            if (xPos < 0) {
                // skip points left of the visible area
                continue;
            }
            double value = this.getValue(i, data);

            // position
            float yPos = this.getConverter().toPixel(value);

            canvas.lineTo(xPos, yPos);
        }

        canvas.stroke();
        canvas.closePath();
    }


    @Override
    public void draw(Canvas2 canvas) {

        if (!this.isReady()) {
            return;
        }
        // draw the background if there
        this.drawBackground(canvas);

        // get bounds
        float bounds = this.getFrame().getSize().getWidth();
        float scale = com.fennevel.ssgen.commonobjc.cacharts.ChartScale.getScale();
        int constraint = com.fennevel.ssgen.commonobjc.cacharts.ChartScale.tickCount(bounds, scale);

        // A width too narrow for any tick, or an empty upper series, leaves only the background
        // hook having run.
        if (constraint <= 0 || this.getUpper().size() <= 0) {
            return;
        }


        // Upper and lower use the shared band colour, while the middle line uses its own colour
        // and passes dashed as true.
        this.drawBand(this.getUpper(), canvas, bounds, scale, constraint, this.getBandsColor(), false);
        this.drawBand(this.getMid(), canvas, bounds, scale, constraint, this.getColor(), true);
        this.drawBand(this.getLower(), canvas, bounds, scale, constraint, this.getBandsColor(), false);
    }


    public void drawBackground(Canvas2 canvas) {
        // not implemented
    }

    public void update() {
        this.reset();

        // post an update
        this.invalidate();
    }


    /**
     * Requires upper, mid, lower and the converter; the calculator is not part of the check.
     */
    public boolean isReady() {

        if (this.getUpper() == null) {
            return false;
        } else if (this.getMid() == null) {
            return false;
        } else if (this.getLower() == null) {
            return false;
        } else if (this.getConverter() == null) {
            return false;
        }
        return true;
    }

    public List getUpper() {
        return upper;
    }

    public void setUpper(List upper) {
        this.upper = upper;
    }

    public List getLower() {
        return lower;
    }

    public void setLower(List lower) {
        this.lower = lower;
    }

    public int getBandsColor() {
        return bandsColor;
    }

    public void setBandsColor(int bandsColor) {
        this.bandsColor = bandsColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public PriceScale getConverter() {
        return converter;
    }

    public void setConverter(PriceScale converter) {
        this.converter = converter;
    }

    public List getMid() {
        return mid;
    }

    public void setMid(List mid) {
        this.mid = mid;
    }

    public BollingerBands getCalculator() {
        return calculator;
    }

    public void setCalculator(BollingerBands calculator) {
        this.calculator = calculator;
    }

}
