/*
 * Hosts the price chart: candles, an optional combined volume layer, overlay indicators, the
 * horizontal-lines layer, a label and an OHLC highlight box. One PriceScale is shared by the
 * candles and every overlay, and updatePriceRange sets its range from the bars that fit the
 * frame's width. onLayoutChanged rebuilds the sublayers from ChartOptionsDocument and
 * attachController wires a ChartModel into each child. onResume or refresh then drives
 * updateLayout, which sizes the scales, rebuilds the price lines and refreshes overlays.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BaseOverlayType;

import java.util.ArrayList;
import java.util.List;

public class PriceChartView2 extends ChartContainer implements ChartListener {
    private ChartModel chartController;
    /**
     * Frame size when the price range was last computed; updateLayout compares widths with it to
     * decide when to recompute.
     */
    private RectBounds lastBounds = new RectBounds(0,0);
    private VolumeLayers volumeChart;
    private CandleChart candles;
    private ArrayList<BaseOverlayType> overlayTypes;
    private PriceScale priceConverter;
    private PriceScale volumeConverter;


    public PriceChartView2(Context ctx) {
        super(ctx);
        // Candles receive the same PriceScale instance, so ranges set here are what they draw
        // with.
        setPriceConverter(new PriceScale());
        setCandles(new CandleChart(ctx));
        getCandles().setPriceConverter(getPriceConverter());
        setOverlayTypes(new ArrayList<BaseOverlayType>(10));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The volume layer is relaid out on every layout pass, but updateLayout runs only when the
        // bounds changed.
        if (getVolumeChart() != null) {
            getVolumeChart().relayout();
        }
        if(changed) {
            updateLayout();
        }
    }

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();
        getChartLabel().setLabel("Price");

        // Sublayers are added in this order: volume when the combine option is set, candles,
        // lines, each overlay's data, the label, then the highlight box.
        if (ChartOptionsDocument.getInstance().isCombineVolAndPrice()) {
            ensureVolumeChart();
        }

        addSublayer(getCandles());


        // Old overlays are reset before the list is replaced by the document's current overlay
        // types.
        for (BaseOverlayType o : getOverlayTypes()) {
            o.reset();
        }
        getOverlayTypes().clear();
        getOverlayTypes().addAll(ChartOptionsDocument.getInstance().getOverlayTypes());

        addSublayer(getLinesLayer());

        getChartLabel().clearLabelElements();

        // Each overlay is bound to the current model and the shared price scale, and joins the
        // label's elements.
        for (BaseOverlayType o: getOverlayTypes()) {
            o.setDataRange(chartController);
            o.setLineSeriesConfig(getPriceConverter());
            addSublayer(o.getChartData());
            getChartLabel().addLabelElement(o);
        }
        addSublayer(getChartLabel());
        addSublayer(getHighlightBar());

        // CandleChart acts as the label provider for the horizontal lines.
        getLinesLayer().setHorizontalLines(getCandles());
    }

    public void ensureVolumeChart() {
        if (getVolumeChart() == null) {
            setVolumeChart(new VolumeLayers(getContext()));
        }

        // Created once and kept; each call clears its label, gives up and down volume bars the
        // same colour and adds it as a sublayer again.
        getVolumeChart().getChartLabel().setLabel(null);
        getVolumeChart().getVolBars().setDownDayColor(0xFFD1D7FC);
        getVolumeChart().getVolBars().setUpDayColor(0xFFD1D7FC);

        addSublayer(getVolumeChart());
    }

    @Override
    public void refresh() {
        // Layout is recomputed before the base refresh so children draw with updated scales.
        updateLayout();
        super.refresh();
        if (getVolumeChart() != null)
        {
            getVolumeChart().refresh();
        }
    }

    public void reloadChart() {
        // remove and re-add all sub layers
        List<BaseChartLayer> layers = getSublayers();
        // Iterates a copy so the loop is unaffected if detaching changes the sublayer list; the
        // same controller is then reattached and, when its series is loaded, onResume recomputes
        // and repaints.
        for (BaseChartLayer l : new ArrayList<>(layers)) {
            l.detach();
        }
        onLayoutChanged();
        ChartModel controller = getChartController();
        attachController(controller);
        if (controller != null) {
            PriceSeries series = controller.getSeries();
            if (series != null && series.isLoaded()) {
                onResume();
            }
        }
    }

    @Override
    public void attachController(ChartModel controller) {
        // The old model loses this listener before the base class and children switch over; the
        // field is set last.
        ChartModel chartController = getChartController();
        if (chartController != null) {
            chartController.removeListener(this);
        }
        super.attachController(controller);
        getCandles().changeChartController(controller);
        for (BaseOverlayType o : getOverlayTypes()) {
            o.setDataRange(controller);
        }
        if (controller != null) {
            controller.addListener(this);
        }
        if (getVolumeChart() != null) {
            getVolumeChart().attachController(controller);
        }
        setChartController(controller);
    }

    @Override
    public void onResume() {
        // The label comes from the pricechart.label property, default "Price: %s", filled with the
        // symbol name; this needs a controller with a quote.
        getChartLabel().setLabel(String.format(AppProperties.getString("pricechart.label", "Price: %s"), getChartController().getQuote().getSymbolName(), null));
        for (BaseOverlayType o : getOverlayTypes()) {
            o.onResume();
        }
        // The range is computed before refresh so updateLayout sizes the scale from it.
        updatePriceRange();
        refresh();
        getChartLabel().update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        for (BaseOverlayType o : getOverlayTypes()) {
            // Each overlay's chart data is fetched before reset and detached after it.
            BaseChartLayer data = o.getChartData();
            o.reset();
            if (data != null) {
                data.detach();
            }
        }
        super.onDetachedFromWindow();
    }

    public void updatePriceRange() {
        // price range is the max high / min low over the visible bars
        lastBounds.copyFrom(getFrame().getSize());

        int start = 0;
        double hi = 0.0;
        double lo = Double.MAX_VALUE;
        float width = getFrame().getSize().getX();
        int max = 0;
        if (chartController != null && chartController.getSeries() != null && chartController.getSeries().getBars() != null) {
            // Only bars that fit the width are scanned: a width of 600 over a scale of 6 allows
            // 100, capped at the series size.
            int countMax = (int) Math.min(width / ChartScale.getScale(), chartController.getSeries().getBars().size());
            max = start + countMax;
        }

        // maxVariance filters spikes: with the default 5 and a close of 10, a high of 50 or more
        // and a low of 2 or less are ignored; a value of 1 turns the filter off.
        int maxVariance = AppProperties.getInt("maxVariance", 5);

        for (int i = start; i < max; ++i) {

            PriceBar qb = (PriceBar) chartController.getSeries().getBars().get(i);
            // Infinite highs and non-positive lows are never used; if no bar qualifies, the range
            // stays at 0 and Double.MAX_VALUE.
            if (qb.getHigh() > hi && !Double.isInfinite(qb.getHigh())) {
                if (maxVariance == 1 || qb.getHigh() < qb.getClose() * maxVariance)
                    hi = qb.getHigh();
            }
            if (qb.getLow() < lo && qb.getLow() > 0) {
                if (maxVariance == 1 || qb.getLow() > qb.getClose() / maxVariance)
                    lo = qb.getLow();
            }
        }

        priceConverter.setMinValue(lo);
        priceConverter.setMaxValue(hi);
    }

    public void updateLayout()
    {
        if (chartController == null || chartController.getSeries() == null || chartController.getSeries().getBars() == null)
        {
            return;
        }

        // The price range is rescanned only when the frame width differs from the width recorded
        // by the last scan.
        if (lastBounds == null || (getFrame() != null && lastBounds.getX() != getFrame().getSize().getX())) {
            updatePriceRange();
        }

        getPriceConverter().setHeight((int) getFrame().getSize().getY());
        // Frames under 100 high are compact and get margins of 2; otherwise the bottom margin is 5
        // and the top 40.
        getPriceConverter().setBottomMargin(isCompact() ? 2 : 5);
        getPriceConverter().setTopMargin(isCompact() ? 2 : 40);
        getPriceConverter().update();

        if (getVolumeChart() != null) {
            // A new volume scale is built on each pass, from 0 to the largest volume among the
            // first tickCount bars, with a top margin of half the frame height.
            setVolumeConverter(new PriceScale());

            long volumeDataRange = 0;
            if(chartController.getSeries().getBarCount() > 0) {
                int volHd = ChartScale.tickCount(getFrame().getSize().getX(), ChartScale.getScale());

                int nextIndex = 0;
                for (int i = nextIndex; i < volHd && i < chartController.getSeries().getBars().size(); ++i) {
                    PriceBar qb = (PriceBar) chartController.getSeries().getBars().get(i);
                    volumeDataRange = (qb.getVolume() > volumeDataRange ? qb.getVolume() : volumeDataRange);
                }
            }
            getVolumeConverter().setMinValue(0.0);
            getVolumeConverter().setMaxValue(volumeDataRange);
            getVolumeConverter().setBottomMargin(isCompact() ? 0 : 10);
            getVolumeConverter().setTopMargin((int) (getFrame().getSize().getY() / 2));
            getVolumeConverter().setHeight((int) (getFrame().getSize().getY() - 2));
            getVolumeConverter().update();
            getVolumeChart().getVolBars().setVolumeConverter(getVolumeConverter());
            getVolumeChart().getVolBars().refresh();
            getVolumeChart().getVolBars().relayout();
        }

        // Price lines are rebuilt after the scale is updated so they use its new range.
        getCandles().updateLines();

        for (BaseOverlayType o : getOverlayTypes()) {
            o.onRefresh();
        }
    }

    public boolean isCompact() {
        return (getFrame().getSize().getY() < 100);
    }

    @Override
    public HighlightLayer createHighlightBar() {
        return new OhlcInfoLabel(getContext());
    }

    public RectBounds getLastBounds() {
        return lastBounds;
    }

    public void setLastBounds(RectBounds lastBounds) {
        this.lastBounds.copyFrom(lastBounds);
    }

    public ChartModel getChartController() {
        return chartController;
    }

    public void setChartController(ChartModel chartController) {
        if (chartController == null) {
            System.out.println();
        }
        if (this.chartController != null && chartController == null)
        {
            this.chartController.removeListener(this);
        }

        this.chartController = chartController;
    }

    public VolumeLayers getVolumeChart() {
        return volumeChart;
    }

    public void setVolumeChart(VolumeLayers volumeChart) {
        this.volumeChart = volumeChart;
    }

    public CandleChart getCandles() {
        return candles;
    }

    public void setCandles(CandleChart candles) {
        this.candles = candles;
    }

    public ArrayList<BaseOverlayType> getOverlayTypes() {
        return overlayTypes;
    }

    public void setOverlayTypes(ArrayList<BaseOverlayType> overlayTypes) {
        this.overlayTypes = overlayTypes;
    }

    public PriceScale getVolumeConverter() {
        return volumeConverter;
    }

    public void setVolumeConverter(PriceScale volumeConverter) {
        this.volumeConverter = volumeConverter;
    }

    public PriceScale getPriceConverter() {
        return priceConverter;
    }

    public void setPriceConverter(PriceScale priceConverter) {
        this.priceConverter = priceConverter;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onCrosshairMoved(int valueType, Object value) {
    }

    @Override
    public void onSelectionChanged(int selectedIndex, int index) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onQuoteLoaded(Symbol symbol, ChartModel controller) {
    }

    @Override
    public void onQuoteRefreshed(Symbol symbol, ChartModel controller) {
    }

    @Override
    public void onDataLoaded(Feed feed, Symbol symbol, int start, int end) {
    }
}
