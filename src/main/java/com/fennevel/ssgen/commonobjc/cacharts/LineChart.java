/*
 * Draws one NumericSeries as a sequence of points handed to a pluggable Renderer, a stroked line
 * by default. Three swappable strategies do the geometry: one decides how many points fit the
 * width, one turns an index into an x pixel, and one reads the raw value that the PriceScale
 * converts to a y pixel. draw calls the renderer's start, then addPoint for each index, then
 * finish. Before each addPoint it calls the empty drawPoint hook. Nothing draws until both the
 * series and the converter are set.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.utils.ContextHelper;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.callbacks.DefaultMeasurerVariant;
import com.fennevel.ssgen.callbacks.PlainMeasurer;
import com.fennevel.ssgen.callbacks.SeriesIndexResolver;

public class LineChart extends ContextHelper implements com.fennevel.ssgen.commonobjc.cacharts.NamedItem, ColoredItem {
    private float lineWidth;
    private SeriesIndexResolver barCountProvider;
    private DefaultMeasurerVariant xPointProvider;
    private PlainMeasurer yValueProvider;
    private NumericSeries series;
    private int color;
    private PriceScale converter;
    private String chartLabel;
    private Renderer renderer;

    public LineChart(Context context) {
        super(context);
        this.setLineWidth(DpUtil.dpToPx(1.0F));

        // line rendering default
        this.setRenderer(new LineStrokeRenderer());

        // provider default
        this.setBarCountProvider(new SeriesIndexResolver() {
            // Returns the tick count for the width, capped at the series size when both are
            // positive; for 50 ticks and 30 values it returns 30. With an empty series the tick
            // count comes back unchanged, and draw stops on its own size check.
            @Override
            public int resolve(LineChart caller, float bounds) {
                // create the chart elements with scaling
                int constraint = ChartScale.tickCount(bounds, ChartScale.getScale());
                // apply constraint for array size if valid
                if (constraint > 0 && caller.getSp().size2() > 0) {
                    constraint = Math.min(constraint, caller.getSp().size2());
                }
                return constraint;
            }
        });

        this.setXPointProvider(new DefaultMeasurerVariant() {
            @Override
            public float measure(int index, LineChart caller, float bounds) {
                float scale = ChartScale.getScale();
                if (index < 0) {
                    float origin = ChartScale.labelCenter(bounds, scale, 0);
                    return origin;
                } else {
                    float origin = ChartScale.labelCenter(bounds, scale, index) - 0.5f;
                    return origin;
                }
            }


        });

        this.setYValueProvider(new PlainMeasurer() {
            @Override
            public float measure(int index, LineChart caller) {
                // Raw series value; conversion to pixels happens later through the converter.
                double value = caller.getSp().getValue(index);
                return (float) value;
            }
        });

   }


    @Override
    public void draw(Canvas2 canvas) {


        if (!this.isReady()) { return; }

        // draw the background if there
        this.drawBackground(canvas);

        // get bounds
        float bounds = this.getFrame().getSize().getWidth();

        // create the chart elements with scaling
        int constraint = this.getBarCountProvider().resolve(this, bounds);

        // Nothing is drawn when no point fits or the series is empty, though the background hook
        // has already run by then.
        if (constraint <= 0 || this.getSp().size2() <= 0) {
            return;
        }

        // first point of the line
        double first = this.getYValueProvider().measure(0, this);
        float firstYPos = this.getConverter().toPixel(first);
        float firstXPos = this.getXPointProvider().measure(0, this, bounds);

        // set default values for lines
        canvas.setFillColor(this.getColor());
        canvas.setStrokeColor(this.getColor());
        canvas.setStrokeWidth(this.getLineWidth());

        // never draw past the end of the series
        int count = Math.min(constraint, this.getSp().size2());

        // The renderer receives the first point as its origin, and the loop below starts again
        // from index 0, so that point is also passed to addPoint.
        this.renderer.start(new Point(firstXPos, firstYPos), canvas);

        for (int i = 0; i < count; i++) {

            // Per-index hook, called before the point at the same index reaches the renderer.
            this.drawPoint(canvas, i);

            // value
            double value = this.getYValueProvider().measure(i, this);

            // position
            float yPos = this.getConverter().toPixel(value);
            // Uses the x provider, so a replaced DefaultMeasurerVariant changes spacing without
            // touching this loop.
            float xPos = this.getXPointProvider().measure(i, this, bounds);
            this.renderer.addPoint(new Point(xPos, yPos), canvas);
        }

        this.renderer.finish(canvas);
    }




    public void drawPoint(Canvas2 canvas, int index) {
        // not implemented
    }



    public void drawBackground(Canvas2 canvas) {
        // not implemented
    }

    public void update() {
        this.reset();
        this.invalidate();
    }


    /**
     * Reads the fields directly rather than through getSp and getConverter, so overriding those
     * getters does not change readiness.
     */
    public boolean isReady() {

        if (this.series == null) {
            return false;
        } else if (this.converter == null) {
            return false;
        }
        return true;
    }

    public SeriesIndexResolver getBarCountProvider() {
        return barCountProvider;
    }

    public void setBarCountProvider(SeriesIndexResolver barCountProvider) {
        this.barCountProvider = barCountProvider;
    }

    public DefaultMeasurerVariant getXPointProvider() {
        return xPointProvider;
    }

    public void setXPointProvider(DefaultMeasurerVariant xPointProvider) {
        this.xPointProvider = xPointProvider;
    }

    public PlainMeasurer getYValueProvider() {
        return yValueProvider;
    }

    public void setYValueProvider(PlainMeasurer yValueProvider) {
        this.yValueProvider = yValueProvider;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public NumericSeries getSp() {
        return series;
    }

    public void setSp(NumericSeries series) {
        this.series = series;
    }

    @Override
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

    /**
     * The title exposed through NamedItem is the chart label, null until set.
     */
    @Override
    public String getTitle() {
        return this.getChartLabel();
    }

    public String getChartLabel() {
        return chartLabel;
    }

    public void setChartLabel(String chartLabel) {
        this.chartLabel = chartLabel;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }
}
