/*
 * Paints grid lines as thin filled rectangles positioned by two LabelProviders. Horizontal lines
 * span the full width at the provider's y values, and vertical lines sit at its x values. draw
 * sets up the clip and stroke, then runs drawHorizontalLines before drawVerticalLines. Either
 * provider may be null, which skips that set of lines. Of the listener callbacks, only onResume
 * acts, by invalidating.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.cell.DpUtil;

public class GridLayer extends BaseChartLayer implements ChartListener {
    private LabelProvider horizontalLines;
    private LabelProvider verticalLines;
    /**
     * When null or not positive, vertical lines run the full height; a positive value draws only
     * ticks of that height at the bottom edge.
     */
    private Number verticalTickHeight;
    private boolean includeLeftSideBorder;
    private int lineColor;


    public GridLayer(Context context) {
        super(context);
        this.setIncludeLeftSideBorder(false);
        // Semi-transparent grey, with alpha, red, green and blue all 178 out of 255.
        this.setLineColor(Color.argb(178, 178, 178, 178));
    }


    @Override
    public void draw(Canvas2 canvas) {
        canvas.setStrokeColor(Color.BLACK);

        // clip to the bounds of the view so we don't overflow
        canvas.clipRect(new RectF2(-1, 0, this.getFrame().getSize().getWidth() + 1, this.getFrame().getSize().getHeight()));

        // create a thin stroke (1px)
        canvas.setStrokeWidth(DpUtil.dpToPx(1.0F));
        canvas.setStyle(Paint.Style.STROKE);

        //*****************************************
        //*****DRAW HORIZONTAL LINES*******
        //*****************************************
        this.drawHorizontalLines(canvas);

        //*****************************************
        //*****DRAW VERTICAL LINES******
        //********************************
        this.drawVerticalLines(canvas);
    }


    /**
     * Draws the horizontal grid lines
     */
    public void drawHorizontalLines(Canvas2 canvas) {

        canvas.setStrokeColor(this.getLineColor());

        // Frame height, passed as the extent the provider scales y values against.
        float h = this.getFrame().getSize().getHeight();

        if (null != this.horizontalLines) {
            for (int i = 0; i < this.getHorizontalLines().getLabelCount(); i++) {
                float y = this.getHorizontalLines().getLabelValue(i, h);

                // Each line is a rectangle 1 dp tall starting at the label's y and running from x
                // 0 to the frame width.
                canvas.fillRect(new RectF2(0, y, this.getFrame().getSize().getWidth(), DpUtil.dpToPx(1.0F)));

            }
        }
    }


    public void drawVerticalLines(Canvas2 canvas) {
        //*****************************************
        //*****DRAW VERTICAL LINES*******
        //*****************************************
        canvas.setStrokeColor(this.getLineColor());

        // For vertical lines, the frame width is the extent the provider scales x values against.
        float h = this.getFrame().getSize().getWidth();
        // A null height becomes -1, so the full-height branch below is taken.
        float tickHeight = this.getVerticalTickHeight() == null ? -1 : NumberUtils.toFloat(
                this.getVerticalTickHeight());

        if (null != this.verticalLines) {
            int lc = this.getVerticalLines().getLabelCount();
            for (int i = 0; i < lc; i++) {
                if (tickHeight > 0) {
                    // The tick is anchored to the bottom: with a frame 200 tall and tickHeight 8,
                    // the rect starts at y 192 and is 8 tall.
                    canvas.fillRect(new RectF2(this.getVerticalLines().getLabelValue(i, h),
                            this.getFrame().getSize().getHeight() - tickHeight, DpUtil.dpToPx(1.0F), tickHeight));
                }
                else {
                    canvas.fillRect(new RectF2(this.getVerticalLines().getLabelValue(i, h),
                            0, DpUtil.dpToPx(1.0F), this.getFrame().getSize().getHeight()));
                }
            }
        }
    }





    @Override
    public void onResume() {
        // Requests a redraw when the chart resumes; no other listener event changes the grid.
        this.invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }


    public Number getVerticalTickHeight() {
        return verticalTickHeight;
    }

    public void setVerticalTickHeight(Number verticalTicks) {
        this.verticalTickHeight = verticalTicks;
    }

    public LabelProvider getHorizontalLines() {
        return horizontalLines;
    }

    public void setHorizontalLines(LabelProvider horizontalLines) {
        this.horizontalLines = horizontalLines;
    }

    public LabelProvider getVerticalLines() {
        return verticalLines;
    }

    public void setVerticalLines(LabelProvider verticalLines) {
        this.verticalLines = verticalLines;
    }

    public boolean getIncludeLeftSideBorder() {
        return includeLeftSideBorder;
    }

    public void setIncludeLeftSideBorder(boolean includeLeftSideBorder) {
        this.includeLeftSideBorder = includeLeftSideBorder;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onQuoteRefreshed(Symbol symbol, ChartModel model) {

    }

    @Override
    public void onQuoteLoaded(Symbol symbol, ChartModel model) {

    }

    @Override
    public void onCrosshairMoved(int key, Object value) {

    }

    @Override
    public void onDataLoaded(Feed feed, Symbol symbol, int from, int to) {

    }

    @Override
    public void onSelectionChanged(int selectedIndex, int index) {

    }

    @Override
    public void onLoadStarted() {

    }
}
