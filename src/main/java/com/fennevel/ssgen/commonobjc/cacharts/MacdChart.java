/*
 * Draws an indicator panel from the attached model's closing prices: TA-Lib's Core.macd yields
 * MACD, signal and divergence series, shown as two line layers and a bar-rendered histogram inside
 * a ChartContainer, with guides at 25, 0 and -25. onResume recomputes the three lists and calls
 * refresh; updateLayout also calls refresh. refresh rescales the one shared PriceScale and asks
 * each layer to update. The layers read values lazily through adapters backed by macdAt, signalAt
 * and divergenceAt, so replacing the lists is enough to change what is drawn. setChartController2
 * must attach a model before onResume or refresh have any effect.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.callbacks.CountSourceVariant;
import com.fennevel.ssgen.callbacks.ItemProviderVariant;
import com.fennevel.ssgen.callbacks.ValueSourceVariant;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MacdChart extends TimeChart implements LabelProvider,
        LabelProvider2, ChartListener {

    /**
     * Model supplying the price bars; set by setChartController2 and read through getCc.
     */
    private ChartModel data;
    private LineChart macdLayer;
    private int signalPeriod;
    private int fast;
    private int slow;
    /**
     * After onResume, macd, signal and divergence have equal lengths and are indexed like the
     * model's bars; they are replaced as whole lists, not edited.
     */
    private ArrayList<Double> macd;
    private ArrayList<Double> signal;
    private ArrayList<Double> divergence;

    private LineChart macdHistogramLayer;
    private BarRenderer histogramRenderer;

    private NumberFormat format;
    /**
     * Guide values served both as vertical axis labels and as the container's horizontal lines.
     */
    private ArrayList<Number> macdLines;
    private PriceScale priceScale;
    private ChartContainer chartLayers;
    private LineChart macdSignalLayer;
    /**
     * Three-slot list of highlight strings, overwritten in place each time the highlight label
     * asks for items.
     */
    private ArrayList highlightLabelElements;

    public MacdChart(Context context) {
        super(context);
        // 26, 12 and 9 are the defaults passed to AppProperties.getString when a setting is
        // absent.
        this.setSlow(NumberUtils.toInt(AppProperties.getString(
                "macdSlow.setting", "26")));
        this.setFast(NumberUtils.toInt(AppProperties.getString(
                "macdFast.setting", "12")));
        this.setSignalPeriod(NumberUtils.toInt(AppProperties.getString(
                "macdSignalPeriod.setting", "9")));
        this.setMacd(new ArrayList<Double>());
        this.setDivergence(new ArrayList<Double>());
        this.setSignal(new ArrayList<Double>());

        this.setMacdLines(new ArrayList<Number>(Arrays.asList(25, 0, -25)));
        this.setFormat(NumberFormat.getInstance(CalendarProvider.getLocale()));
        this.getFormat().setMaximumFractionDigits(1);
        // One PriceScale maps values to pixels for all three series layers and the guide labels,
        // keeping them on one vertical scale.
        this.setLsc(new PriceScale());

        // This chart supplies both the axis labels and the horizontal lines, each from macdLines.
        this.getVerticalLabels().setProvider(this);

        this.setChartLayers(new ChartContainer( this.getContext()) );

        this.getChartLayers().getLinesLayer().setHorizontalLines(this);

        this.setHighlightLabelElements(new ArrayList(Arrays.asList("", "", "")));

        ListHighlightLabel highlightLabel = new ListHighlightLabel();
        highlightLabel.setLabelPadding(20);
        highlightLabel.setLabelSource(new ItemProviderVariant() {

            @Override
            public ArrayList itemsFor(int i) {

                MacdChart.this
                        .getHighlightLabelElements()
                        .set(0,
                                String.format("M: %s",
                                        MacdChart.this.getFormat().format(
                                                new Double(MacdChart.this
                                                        .macdAt(i)))));
                MacdChart.this
                        .getHighlightLabelElements()
                        .set(1,
                                String.format(
                                        "S: %s",
                                        MacdChart.this.getFormat().format(
                                                new Double(MacdChart.this
                                                        .signalAt(i)))));
                MacdChart.this
                        .getHighlightLabelElements()
                        .set(2,
                                String.format("D: %s",
                                        MacdChart.this.getFormat()
                                                .format(new Double(
                                                        MacdChart.this
                                                                .divergenceAt(i)))));
                return MacdChart.this.getHighlightLabelElements();
            }
        });
        this.getChartLayers().getHighlightBar()
                .setHighlightLabel(highlightLabel);

        this.setMainLayer(this.getChartLayers());

        // The three series layers are added before the lines, label and highlight-bar layers.
        this.getChartLayers().addSublayer(this.createMacdHistogramLayer());
        this.getChartLayers().addSublayer(this.createMacdLayer());
        this.getChartLayers().addSublayer(this.createMacdSignalLayer());
        this.getChartLayers().addSublayer(this.getChartLayers().getLinesLayer());
        this.getChartLayers()
                .addSublayer(this.getChartLayers().getChartLabel());
        this.getChartLayers().addSublayer(
                this.getChartLayers().getHighlightBar());

        // The chart label lists the MACD, signal and divergence layers, in that order.
        this.getChartLayers().getChartLabel().clearLabelElements();
        this.getChartLayers().getChartLabel()
                .addLabelElement(this.getMacdLayer());
        this.getChartLayers().getChartLabel()
                .addLabelElement(this.getMacdSignalLayer());
        this.getChartLayers().getChartLabel()
                .addLabelElement(this.getMacdHistogramLayer());

    }

    /**
     * The adapter reads macdAt and the list size on demand. Replacing the macd list in onResume
     * therefore changes the drawing without rebuilding the layer.
     */
    public BaseChartLayer createMacdLayer() {
        this.setMacdLayer(new LineChart(this.getContext()));
        ChartSeriesAdapter series = new ChartSeriesAdapter();
        series.setValueScale(new ValueSourceVariant() {
            @Override
            public double valueAt(int i) {
                return MacdChart.this.macdAt(i);
            }
        });
        series.setDataSource(new CountSourceVariant() {
            @Override
            public int count() {
                return MacdChart.this.getMacd().size();
            }
        });
        this.getMacdLayer().setSp(series);
        this.getMacdLayer().setColor(Color.BLACK);
        this.getMacdLayer().setConverter(this.getLsc());

        return this.getMacdLayer();
    }

    public void updateMacdLabel() {
        // Slow is printed first, so the defaults give MACD (26, 12, 9), while Core.macd receives
        // fast before slow.
        this.getMacdLayer().setChartLabel(
                String.format("MACD (%s, %s, %s)", new Integer(this.getSlow()),
                        new Integer(this.getFast()), new Integer(this.getSignalPeriod())));
    }

    public BaseChartLayer createMacdSignalLayer() {
        this.setMacdSignalLayer(new LineChart(this.getContext()));
        ChartSeriesAdapter series = new ChartSeriesAdapter();
        series.setValueScale(new ValueSourceVariant() {
            @Override
            public double valueAt(int i) {
                return MacdChart.this.signalAt(i);
            }
        });
        series.setDataSource(new CountSourceVariant() {
            @Override
            public int count() {
                return MacdChart.this.getSignal().size();
            }
        });
        this.getMacdSignalLayer().setChartLabel("Signal");
        this.getMacdSignalLayer().setSp(series);
        this.getMacdSignalLayer().setColor(Color.RED);
        this.getMacdSignalLayer().setConverter(this.getLsc());

        return this.getMacdSignalLayer();
    }

    /**
     * Wired like the line layers but drawn by a BarRenderer, whose base and bar width are set in
     * refresh.
     */
    public BaseChartLayer createMacdHistogramLayer() {
        this.setMacdHistogramLayer(new LineChart(this.getContext()));
        
        this.setHistogramRenderer(new BarRenderer());
        this.getMacdHistogramLayer().setRenderer(this.getHistogramRenderer());
        
        ChartSeriesAdapter series = new ChartSeriesAdapter();
        series.setValueScale(new ValueSourceVariant() {
            @Override
            public double valueAt(int i) {
                return MacdChart.this.divergenceAt(i);
            }
        });

        series.setDataSource(new CountSourceVariant() {
            @Override
            public int count() {
                return MacdChart.this.getDivergence().size();
            }
        });
        this.getMacdHistogramLayer().setChartLabel("Divergence");
        this.getMacdHistogramLayer().setSp(series);
        this.getMacdHistogramLayer().setColor(Color.BLUE);
        this.getMacdHistogramLayer().setConverter(this.getLsc());

        return this.getMacdHistogramLayer();
    }

    /**
     * Indexes past the end return 0 so layers and labels can ask for any bar; i must not be
     * negative, since get would throw.
     */
    public double signalAt(int i) {
        if (this.getSignal().size() > i) {
            return NumberUtils.toDouble(this.getSignal().get(i));
        }
        return 0.0f;
    }

    public double divergenceAt(int i) {
        if (this.getDivergence().size() > i) {
            return NumberUtils.toDouble(this.getDivergence().get(i));
        }
        return 0.0f;
    }

    public double macdAt(int i) {
        if (this.getMacd().size() > i) {
            return NumberUtils.toDouble(this.getMacd().get(i));
        }
        return 0.0f;
    }

    @Override
    public String formatLabel(int index, int value, ChartModel store) {
        return String.format("%s S: %s H: %s", this.getFormat().format(
                new Double(this.macdAt(index))),this.getFormat().format(
                new Double(this.signalAt(index))), this.getFormat().format(
                new Double(this.divergenceAt(index))));
    }

    /**
     * Of the ChartListener callbacks, only onResume acts in this class.
     */
    @Override
    public void onDataLoaded(Feed feed, Symbol symbol, int i, int i1) {

    }

    @Override
    public void onCrosshairMoved(int i, Object o) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // When there is no model or no bars, all three series are cleared; refresh runs in both
        // cases.
        ChartModel model = this.getCc();
        PriceSeries prices = model != null ? model.getSeries() : null;
        if (model != null && prices.getBarCount() > 0) {
            int count = prices.getBarCount();
            double[] macdPtr = new double[count];
            double[] signalPtr = new double[count];
            double[] divergencePtr = new double[count];
            double[] close = new double[count];
            int i;
            // close is filled in reverse of the series' index order, so close[0] is bar count-1
            // and close[count-1] is bar 0.
            for (i = 0; i < count; i++) {
                close[i] = prices.getBar((count - i - 1)).getClose();
            }
            com.tictactec.ta.lib.MInteger outBegin = new com.tictactec.ta.lib.MInteger();
            com.tictactec.ta.lib.MInteger outNumberElements = new com.tictactec.ta.lib.MInteger();
            com.tictactec.ta.lib.Core t = new com.tictactec.ta.lib.Core();
            // Runs over the whole range 0..count-1. outBegin is the first input index with an
            // output, and outNumberElements is how many values were written from index 0 of each
            // output array.
            t.macd(0,count-1, close, this.getFast(), this
                    .getSlow(), this.getSignalPeriod(), outBegin,
                    outNumberElements, macdPtr, signalPtr, divergencePtr);
            ArrayList macdItems = new ArrayList();
            ArrayList signalItems = new ArrayList();
            ArrayList divergenceItems = new ArrayList();

            // pad the leading bars that have no value yet
            for (i = 0; i < outBegin.value; i++) {
                macdItems.add(new Integer(0));
                signalItems.add(new Integer(0));
                divergenceItems.add(new Integer(0));
            }
            for (i = 0; i < outNumberElements.value; i++) {
                double item = macdPtr[i];
                macdItems.add(new Double(item));
                item = signalPtr[i];
                signalItems.add(new Double(item));
                item = divergencePtr[i];
                divergenceItems.add(new Double(item));
            }
            // Reversing undoes the input flip so index i matches bar i; the padding zeros end up
            // at the highest indexes, 67 to 99 in that example.
            Collections.reverse(macdItems);
            Collections.reverse(signalItems);
            Collections.reverse(divergenceItems);
            this.setMacd(macdItems);
            this.setDivergence(divergenceItems);
            this.setSignal(signalItems);
        } else {
            this.setMacd(new ArrayList<Double>());
            this.setDivergence(new ArrayList<Double>());
            this.setSignal(new ArrayList<Double>());
        }
        this.refresh();
    }

    public void updateScale() {
        // Starting min and max at 0 keeps zero inside the range, so the zero guide and histogram
        // base stay within it: values from 0.5 to 2 give 0 to 2.
        double min = 0.0;
        double max = 0.0;

        // Only the first numberOfItems MACD values are scanned, a count derived from the container
        // width and the current ChartScale scale; signal and divergence do not widen the range.
        int numberOfItems = (int) ChartScale.tickCount(this.getChartLayers()
                .getFrame().getSize().getWidth(), ChartScale.getScale());
        // getCc must be non-null here; refresh checks that before calling.
        if (this.getCc().getSeries().getBarCount() > 0) {
            ArrayList<Double> items = this.getMacd();
            for (int i = 0, len = items.size(); i < len && i < numberOfItems; i++) {
                double item = NumberUtils.toDouble(items.get(i));
                max = Math.max(item, max);
                min = Math.min(item, min);
            }
        } else {
            // With no bars the range falls back to -50 to 50.
            min = -50.0f;
            max = 50.0f;
        }

        this.getLsc().setMinValue(min);
        this.getLsc().setMaxValue(max);
        // Margins shrink from 10 to 2 when the container is shorter than
        // ChartScale.defaultSpacing.
        this.getLsc().setBottomMargin(this.isNarrow()?2:10);
        this.getLsc().setTopMargin(this.isNarrow()?2:10);
        // Height comes from this chart's frame less 2, while width and narrowness come from the
        // container's frame.
        this.getLsc().setHeight((int)(this.getFrame().getSize().getHeight() - 2));
        this.getLsc().update();
    }

    public boolean isNarrow() {
       return this.getChartLayers().getFrame().getSize().getHeight()< ChartScale.defaultSpacing();
    }
    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onSelectionChanged(int selectedIndex, int index) {

    }

    /**
     * Does nothing until a model with at least one bar is attached.
     */
    public void refresh() {
        if (this.getCc() != null && this.getCc().getSeries() != null
                && this.getCc().getSeries().getBarCount() > 0) {
            this.updateScale();
           
            // Must follow updateScale, since the base is the pixel of value 0 on the freshly
            // updated scale; histogram bars thus extend from the zero line.
            this.getHistogramRenderer().setBaseY(this.getLsc().toPixel(0.0));
            this.getHistogramRenderer().setBarWidth(ChartScale.getScale());

            this.getChartLayers().getChartLabel().setNeedsDisplay();
            this.getChartLayers().getLinesLayer().setNeedsDisplay();
            this.getVerticalLabels().setNeedsDisplay();

            this.getMacdLayer().update();
            this.getMacdSignalLayer().update();
            this.getMacdHistogramLayer().update();
        }
    }

    @Override
    public void setChartController2(ChartModel chartModel) {
        super.setChartController2(chartModel);
        this.setCc(chartModel);
        this.getChartLayers().attachController(chartModel);
    }

    @Override
    public int getLabelCount() {
        return this.getMacdLines().size();
    }

    @Override
    public String getLabelText(int i) {
        Number priceLabel = this.getMacdLines().get(i);
        return this.getFormat().format(priceLabel);
    }

    @Override
    public float getLabelValue(int i, float labelSize) {
        Number priceLabel = this.getMacdLines().get(i);
        return (float) (this.getLsc().toPixel(NumberUtils
                .toDouble(priceLabel)));
    }

    public ChartModel getCc() {
        return data;
    }

    public void setCc(ChartModel data) {
        this.data = data;
    }

    public LineChart getMacdLayer() {
        return macdLayer;
    }

    public void setMacdLayer(LineChart macdLayer) {
        this.macdLayer = macdLayer;
    }

    public int getSignalPeriod() {
        return signalPeriod;
    }

    public void setSignalPeriod(int signalPeriod) {
        this.signalPeriod = signalPeriod;
    }

    public ArrayList<Double> getMacd() {
        return macd;
    }

    public void setMacd(ArrayList<Double> macd) {
        this.macd = macd;
    }

    public LineChart getMacdHistogramLayer() {
        return macdHistogramLayer;
    }

    public void setMacdHistogramLayer(LineChart macdHistogramLayer) {
        this.macdHistogramLayer = macdHistogramLayer;
    }

    public NumberFormat getFormat() {
        return format;
    }

    public void setFormat(NumberFormat format) {
        this.format = format;
    }

    public ArrayList<Number> getMacdLines() {
        return macdLines;
    }

    public void setMacdLines(ArrayList<Number> macdLines) {
        this.macdLines = macdLines;
    }

    public ChartContainer getChartLayers() {
        return chartLayers;
    }

    public void setChartLayers(ChartContainer chartLayers) {
        this.chartLayers = chartLayers;
    }

    public LineChart getMacdSignalLayer() {
        return macdSignalLayer;
    }

    public void setMacdSignalLayer(LineChart macdSignalLayer) {
        this.macdSignalLayer = macdSignalLayer;
    }

    public ArrayList<Double> getDivergence() {
        return divergence;
    }

    public void setDivergence(ArrayList<Double> divergence) {
        this.divergence = divergence;
    }

    public ArrayList getHighlightLabelElements() {
        return highlightLabelElements;
    }

    public void setHighlightLabelElements(ArrayList highlightLabelElements) {
        this.highlightLabelElements = highlightLabelElements;
    }

    public int getFast() {
        return fast;
    }

    public void setFast(int fast) {
        this.fast = fast;
    }

    public int getSlow() {
        return slow;
    }

    public void setSlow(int slow) {
        this.slow = slow;
    }

    public ArrayList<Double> getSignal() {
        return signal;
    }

    public void setSignal(ArrayList<Double> signal) {
        this.signal = signal;
    }
    
    

    @Override
    public void updateLayout() {
        super.updateLayout();
        this.refresh();
    }

    public PriceScale getLsc() {
        return this.priceScale;
    }

    public void setLsc(PriceScale priceScale) {
        this.priceScale = priceScale;
    }


    public BarRenderer getHistogramRenderer() {
        return histogramRenderer;
    }

    public void setHistogramRenderer(BarRenderer histogramRenderer) {
        this.histogramRenderer = histogramRenderer;
    }
}
