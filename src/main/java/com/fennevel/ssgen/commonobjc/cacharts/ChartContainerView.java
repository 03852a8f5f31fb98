/*
 * Stacks TimeChart layers vertically inside a view with a white background, sharing the view's
 * height among them by per-chart weights. Charts are appended with addChart, and handle() gives
 * each chart its frame whenever the root layer is laid out. On an overlays-changed notification,
 * relayoutCharts tears down every chart, calls the onChartsChanged hook so a subclass can add
 * charts again, and rebinds the ChartModel to the new set. The charts list and the weights list
 * run in parallel, so index i in one must match index i in the other. unregisterObservers removes
 * the subscription made at construction.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.BaseChartView;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Handler2;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;

import java.util.ArrayList;

public class ChartContainerView extends BaseChartView implements Handler2 {


    /**
     * Charts in top-to-bottom order; handle() lays them out in this order.
     */
    private ArrayList<TimeChart> charts;
    /**
     * Height weight for each chart, at the same index as in charts; weights are relative to their
     * sum, not pixel heights.
     */
    private ArrayList<Number> chartHeightWeights;
    private ChartModel chartController;
    /**
     * Created lazily and kept, so that subscribe and unsubscribe are given the same listener
     * object.
     */
    private Listener overlaysChangedObserver;

    //<editor-fold desc="CONSTRUCTION">
    public ChartContainerView(Context context) {
        super(context);
        initCharts();

    }

    public ChartContainerView() {
        super(AppContext.getInstance());
        initCharts();
    }

    public ChartContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCharts();

    }

    public ChartContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCharts();

    }

    /**
     * Each constructor calls this, so every instance subscribes once. The subscription is skipped
     * in layout-editor preview (isInEditMode).
     */
    protected void initCharts() {
        setCharts(new ArrayList<TimeChart>(10));
        setChartHeightWeights(new ArrayList<Number>(10));
        if (!isInEditMode()) {
            EventBus.getInstance().subscribe(getOverlaysChangedObserver(), "ChartOverlaysChangedNotification", ChartOptionsDocument.getInstance());
        }
    }

    public Listener getOverlaysChangedObserver() {
        if (overlaysChangedObserver == null) {
            overlaysChangedObserver = new Listener() {
                @Override
                public void onEvent(Notification notification) {
                    relayoutCharts();
                }
            };

        }
        return overlaysChangedObserver;
    }


    //</editor-fold>

    //<editor-fold desc="METHODS">

    public void unregisterObservers() {
        // Passes the same lazily created listener that initCharts subscribed, then detaches the
        // controller from this view and from every chart.
        EventBus.getInstance().unsubscribe(getOverlaysChangedObserver(), "ChartOverlaysChangedNotification", ChartOptionsDocument.getInstance());

        this.bindController((ChartModel) null);
    }

    public void relayoutCharts() {
        // The controller is kept here because bindController(null) below clears the field, and it
        // has to be restored on the rebuilt charts.
        ChartModel cc = getChartController();
        for (BaseChartLayer g : getCharts()) {
            g.removeFromSuperlayer();
        }
        // Unbinds the old charts while they are still in the list, before the list is cleared.
        bindController((ChartModel) null);
        getCharts().clear();
        getChartHeightWeights().clear();
        // Empty here; a subclass that overrides it can add the new charts through addChart before
        // they are bound.
        onChartsChanged();
        bindController(cc);
        setNeedsLayout();
        // Resumes the new charts only when the controller already holds a loaded series; otherwise
        // they wait for the data load.
        if (getChartController() != null && getChartController().getSeries() != null && getChartController().getSeries().isLoaded()) {
            for (TimeChart t : getCharts()) {
                t.onResume();
            }
        }
    }

    public void onChartsChanged() {

    }

    /**
     * Recurses through getChildLayers so that a chart and all its nested layers redraw when their
     * frame changes size.
     */
    public void setNeedsDisplayOnBoundsChange(BaseChartLayer c) {
        c.setNeedsDisplayOnBoundsChange(true);
        for (BaseChartLayer g : c.getChildLayers()) {
            setNeedsDisplayOnBoundsChange(g);
        }
    }

    public void addChart(TimeChart chart, float heightWeight) {
        getLayer().addSublayer(chart);
        getCharts().add(chart);
        // The weight goes in at the same index as the chart, which keeps the two lists in step for
        // handle().
        getChartHeightWeights().add(new Double(heightWeight));
        setNeedsLayout();

        setNeedsDisplayOnBoundsChange(chart);
    }

    //</editor-fold>

    //<editor-fold desc="CHART VIEW OVERRIDES">
    @Override
    public void draw(Canvas canvas) {
        // Fills the whole view with white before super draws, so any area the charts leave empty
        // shows white.
        Paint bgP = new Paint();
        bgP.setColor(Color.WHITE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgP);
        super.draw(canvas);
    }
    //</editor-fold>

    //<editor-fold desc="BASE CHART VIEW OVERRIDES">
    @Override
    public void handle(BaseChartLayer object) {
        // In editor preview nothing is laid out. Only layout of the root layer is handled; other
        // layers are ignored.
        if (isInEditMode()) return;
        if (object == getLayer()) {


            // Example: weights 3, 1, 1 sum to 5, so with a 300 px height the charts get 180, 60
            // and 60 px.
            float totalHeightWeights = 0;
            for (Number n : getChartHeightWeights()) {
                totalHeightWeights = totalHeightWeights + NumberUtils.toFloat(n);
            }

            ArrayList<Number> newWeights = getChartHeightWeights();
            float boundsHeight = getLayer().getFrame().getSize().getHeight();


            // Minimum pixel height per chart. If any chart's share falls below it, the supplied
            // weights are replaced.
            float minimumHeight = DpUtil.dpToPx(30);
            boolean heightNeeded = false;
            // might need to recalculate the height weights of the various charts to make sure each gets sufficient pixels to sketch its data.
            for (int i = 0; i < getCharts().size(); i++) {

                // With no charts this loop does not run and heightNeeded stays false.
                float calculatedHeight = NumberUtils.toFloat(getChartHeightWeights().get(i)) / totalHeightWeights * boundsHeight;
                if (calculatedHeight < minimumHeight) {
                    heightNeeded = true;
                    break;
                }
            }

            // Example: weights 10, 1, 1, 1 in 300 px give 23 px to each small chart, which is
            // under 30, so rebalancing is needed.
            if (heightNeeded) {
                //<editor-fold desc="HEIGHT NEEDS BALANCING">

                if (boundsHeight / (getCharts().size() + 2) > minimumHeight) {
                    // the provided weightings cannot be used, so recalculate a new set of weightings
                    newWeights = new ArrayList<Number>();
                    // There is room for size + 2 minimum-height slots, so a PriceChartView gets
                    // weight 3 and the rest get 1. The weights add up to this total when exactly
                    // one chart is a PriceChartView. Example: 4 charts in 300 px give 150, 50, 50
                    // and 50 px.
                    totalHeightWeights = getCharts().size() + 2;
                    for (int i = 0; i < getCharts().size(); i++) {
                        if (getCharts().get(i) instanceof PriceChartView) {
                            newWeights.add(new Double(3));
                        } else {
                            newWeights.add(new Double(1));
                        }
                    }
                } else {
                    // the charts are all going to be squeezed, so give each chart the same weight
                    newWeights = new ArrayList<Number>();
                    // Too little height even for rebalancing, so every chart gets weight 1 and an
                    // equal slice. Example: 8 charts in 200 px get 25 px each.
                    totalHeightWeights = getCharts().size();
                    for (Number n : getChartHeightWeights()) {
                        newWeights.add(new Double(1));
                    }
                }
                //</editor-fold>
            }

            // Each chart's top is the running sum of the heights before it. Example: heights 180,
            // 60, 60 give tops 0, 180 and 240.
            float lastBottom = 0.0f;
            float chartHeight = 0.0f;

            for (int i = 0; i < getCharts().size(); i++) {
                lastBottom = lastBottom + chartHeight;
                chartHeight = (float) (boundsHeight * (NumberUtils.toFloat(newWeights.get(i)) / totalHeightWeights));
                TimeChart c = getCharts().get(i);
                // Top and height are floored to whole pixels, but lastBottom adds up the unfloored
                // heights, so rounding errors do not build up down the stack.
                c.setFrame(new RectF2(0.0f, (float) Math.floor(lastBottom), getLayer().getFrame().getSize().getWidth(), (float) Math.floor(chartHeight)));
                c.layoutSublayers();
            }
        }
    }

    //</editor-fold>

    public void bindController(ChartModel bookController) {
        // The field is set first, then passed to each chart already added. Charts added later are
        // not bound until this runs again.
        setChartController(bookController);
        for (TimeChart c : getCharts()) {
            c.setChartController2(bookController);
        }

    }

    public void redrawSublayers() {
        for (TimeChart chart : getCharts()) {
            setSublayersNeedDisplay(chart);
        }
    }

    /**
     * Recurses through getSublayers, marking the chart and every nested layer for redraw.
     */
    public void setSublayersNeedDisplay(BaseChartLayer chart) {

        chart.setNeedsDisplay();
        for (BaseChartLayer g : chart.getSublayers()) {
            setSublayersNeedDisplay(g);

        }
    }

    //<editor-fold desc="GETTERS AND SETTERS">
    public ArrayList<TimeChart> getCharts() {
        return charts;
    }

    public void setCharts(ArrayList<TimeChart> charts) {
        this.charts = charts;
    }

    public ArrayList<Number> getChartHeightWeights() {
        return chartHeightWeights;
    }

    public void setChartHeightWeights(ArrayList<Number> chartHeightWeights) {
        this.chartHeightWeights = chartHeightWeights;
    }

    public ChartModel getChartController() {
        return chartController;
    }

    public void setChartController(ChartModel chartController) {
        this.chartController = chartController;
    }
    //</editor-fold>
}
