/*
 * Renderer that fills one rectangle per point, spanning from the baseline y to the point's y and
 * centred on the point's x.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectF2;

/**
 * A renderer that displays data as a bar chart
 */
public class BarRenderer implements  Renderer{
    private float barWidth;
    private float baseY;

    @Override
    public void start(Point point, Canvas2 canvas) {
        canvas.resetPath();
    }

    @Override
    public void addPoint(Point point, Canvas2 canvas) {
        // Ordering top and bottom gives a positive height both above and below the baseline. With
        // baseY 100, x 10, y 40 and barWidth 5, the rect starts at x 8, y 40, and is 4 wide and 60
        // tall.
        float t = Math.min(getBaseY(), point.getY());
        float b = Math.max(getBaseY(), point.getY());

        canvas.fillRect(new RectF2(point.getX() - (getBarWidth() - 1) / 2, t, getBarWidth() - 1, b - t));

    }


    @Override
    public void finish(Canvas2 canvas) {

    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBaseY() {
        return baseY;
    }

    public void setBaseY(float baseY) {
        this.baseY = baseY;
    }
}
