/*
 * Draws a money flow index panel: TA-Lib's Core.mfi is run over each bar's high, low, close and
 * volume for timePeriod, and the result is shown as one orange line layer inside a ChartContainer.
 * Guide lines sit at 25, 50 and 75, or at 25 and 75 when the panel is narrow. onResume recomputes
 * the series and calls refresh, which rescales the PriceScale and updates the layer; updateLayout
 * calls refresh too. The layer reads values lazily through mfiAt, so replacing the mfi list is
 * enough to change the drawing. A model must be attached through setChartController2 first.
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
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MfiChart extends TimeChart implements LabelProvider, LabelProvider2, ChartListener {

    private ChartModel data;
    private ArrayList<Double> mfi;
    private LineChart mfiLayer;
    private NumberFormat format;
    /**
     * Guide values for normal height; getLines swaps in linesSmall when the panel is narrow.
     */
    private ArrayList lines;
    private int timePeriod;
    private PriceScale priceScale;
    private ChartContainer chartLayers;
    private ArrayList highlightLabelElements;
    private ArrayList linesSmall;

    public MfiChart(Context context) {
        super(context);
        // 14 is the default passed to AppProperties.getString when the setting is absent.
        this.setTimePeriod(NumberUtils.toInt(AppProperties.getString("mfiTimePeriod.setting", "14")));
        this.setMfi(new ArrayList<Double>());
        
        this.setLines(new ArrayList<Number>(Arrays.asList(25, 50, 75)));
        this.setLinesSmall(new ArrayList<Number>(Arrays.asList(25, 75)));
        
        this.setFormat(NumberFormat.getInstance(CalendarProvider.getLocale()));
        this.getFormat().setMaximumFractionDigits(1);
        this.setLsc(new PriceScale());

        this.getVerticalLabels().setProvider(this);

        this.setChartLayers( new ChartContainer(context));
        this.getChartLayers().getLinesLayer().setHorizontalLines(this);
        // One-slot list reused and overwritten on every highlight request.
        this.setHighlightLabelElements(new ArrayList(Arrays.asList("")));
        
        ListHighlightLabel highlightLabel = new ListHighlightLabel();
        highlightLabel.setLabelPadding(20);
        highlightLabel.setLabelSource(new ItemProviderVariant() {

            @Override
            public ArrayList itemsFor(int i) {
                // Writes e.g. 42.5, at one decimal with the locale's separator, into the single
                // slot; indexes past the data give 0.
                MfiChart.this.getHighlightLabelElements().set(0,MfiChart.this.getFormat().
                        format(new Double(MfiChart.this.mfiAt(i))));
                return MfiChart.this.getHighlightLabelElements();
            }
        });
        this.getChartLayers().getHighlightBar().setHighlightLabel(highlightLabel);
        this.setMainLayer(this.getChartLayers());

        this.getChartLayers().addSublayer(this.createMfiLayer());
        this.getChartLayers().addSublayer(this.getChartLayers().getLinesLayer());
        this.getChartLayers().addSublayer(this.getChartLayers().getChartLabel());
        this.getChartLayers().addSublayer(this.getChartLayers().getHighlightBar());

        this.getChartLayers().getChartLabel().clearLabelElements();
        this.getChartLayers().getChartLabel().addLabelElement(this.getMfiLayer());

    }

    /**
     * The adapter reads mfiAt and the list size on demand, so onResume only has to replace the
     * list.
     */
    public BaseChartLayer createMfiLayer() {
        this.setMfiLayer(new LineChart(this.getContext()));
       
        ChartSeriesAdapter series = new ChartSeriesAdapter();
        series.setValueScale(new ValueSourceVariant() {
            @Override
            public double valueAt(int i) {
                return MfiChart.this.mfiAt(i);
            }
        });
        series.setDataSource(new CountSourceVariant() {
            @Override
            public int count() {
                return MfiChart.this.getMfi().size();
            }
        });
        this.getMfiLayer().setSp(series);
        // Opaque orange, used as the MFI line colour.
        int fillColor = Color.argb(255, 255, 128, 0);
        this.getMfiLayer().setColor(fillColor);
        this.getMfiLayer().setConverter(this.getLsc());

        return this.getMfiLayer();
    }

    public void updateMfiLabel() {
        // With the default period this reads MFI (14).
        this.getMfiLayer().setChartLabel(String.format("MFI (%s)", new Integer(this.getTimePeriod())));
    }

    /**
     * Returns 0 past the end of mfi; a negative i makes get throw.
     */
    public double mfiAt(int i) {
        if (this.getMfi().size() > i) {
            return NumberUtils.toDouble(this.getMfi().get(i));
        }
        return 0.0f;
    }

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
    public void onLoadStarted() {

    }

    @Override
    public void onResume() {
        // With no model or no bars, mfi is cleared and refresh then returns without redrawing.
        if (this.getCc()!=null && this.getCc().getSeries().getBarCount() > 0) {
            int count = this.getCc().getSeries().getBarCount();
            double[] high = new double[count];
            double[] low = new double[count];
            double[] close = new double[count];
            double[] volume = new double[count];

            double[] output = new double[count];
            // Inputs are filled in reverse of the series' index order, so high, low, close and
            // volume at index i all describe bar count-i-1.
            for (int i = 0; i < count; i++) {
                PriceBar bar = this.getCc().getSeries().getBar(count - i - 1);
                high[i] = bar.getHigh();
                low[i] = bar.getLow();
                close[i] = bar.getClose();
                volume[i] = bar.getVolume();
                output[i] = 0;
            }
            com.tictactec.ta.lib.MInteger outBegin = new com.tictactec.ta.lib.MInteger();
            com.tictactec.ta.lib.MInteger outNumberElements = new com.tictactec.ta.lib.MInteger();
            com.tictactec.ta.lib.Core t = new com.tictactec.ta.lib.Core();
            t.mfi(0, count - 1, high, low, close, volume, this.getTimePeriod(),
                    outBegin, outNumberElements, output);

            ArrayList items = new ArrayList();
            // pad the leading bars that have no value yet
            for (int i = 0; i < outBegin.value; i++) {
                items.add(new Integer(0));
            }
            for (int i = 0; i < outNumberElements.value; i++) {
                double item = output[i];
                items.add(new Double(item));
            }
            // Reversing restores series order so index i matches bar i; the padding zeros land at
            // the highest indexes.
            Collections.reverse(items);
            this.setMfi(items);
        } else {
            this.setMfi(new ArrayList<Double>());
        }
        this.refresh();
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
        this.refresh();
    }

    public void updateScale() {
        // min starts at 100 and max at 0, so for values within 0..100 the scan yields their own
        // range: visible values from 30 to 60 give 30 to 60.
        double min = 100;
        double max = 0;

        int numberOfItems = (int) ChartScale.tickCount(this.getChartLayers().getFrame().getSize().getWidth(), ChartScale.getScale());
        if (this.getCc().getSeries().getBarCount() > 0) {
            // Only the first numberOfItems values are scanned, a count derived from the container
            // width and the current ChartScale scale.
            for (int i = 0; i < numberOfItems && i < this.getMfi().size(); i++) {
                double item = NumberUtils.toDouble(this.getMfi().get(i));
                max = Math.max(item, max);
                min = Math.min(item, min);
            }
            // A flat run, such as one visible value or all values equal, leaves no span, so the
            // full 0..100 range is used, as with no bars.
            if(max==min){
                min = 0;
                max = 100;
            }
        } else {
            min = 0;
            max = 100;
        }

        this.getLsc().setMinValue(min);
        this.getLsc().setMaxValue(max);

        // Margins shrink from 10 to 2 when the container is shorter than
        // ChartScale.defaultSpacing.
        this.getLsc().setBottomMargin(this.isNarrow()?2:10);
        this.getLsc().setTopMargin(this.isNarrow()?2:10);
        this.getLsc().setHeight((int) (this.getFrame().getSize().getHeight() - 2));
        this.getLsc().update();
    }

    /**
     * Does nothing until a model with at least one bar is attached; updateScale relies on this
     * check for its non-null getCc.
     */
    public void refresh() {
        if (this.getCc() != null && this.getCc().getSeries() != null && this.getCc().getSeries().getBarCount() > 0) {
            this.updateScale();
            this.getChartLayers().getChartLabel().setNeedsDisplay();
            this.getChartLayers().getLinesLayer().setNeedsDisplay();
            this.getVerticalLabels().setNeedsDisplay();
            this.getMfiLayer().update();
        }
    }

    @Override
    public void onSelectionChanged(int selectedIndex, int index) {
       
    }

    @Override
    public void setChartController2(ChartModel chartModel) {
        super.setChartController2(chartModel);
        // Keeps the model for getCc and attaches it to the container as well.
        this.setCc(chartModel);
        this.getChartLayers().attachController(chartModel);
    }

    public boolean isNarrow()
    {
        return this.getChartLayers().getFrame().getSize().getHeight() < ChartScale.defaultSpacing();
    }
    
    /**
     * Label count, text and position all read this list, so they switch together when narrowness
     * changes between calls.
     */
    public ArrayList getLines()
    {
        return this.isNarrow() ? this.getLinesSmall() : this.lines;
    }
    
    @Override
    public int getLabelCount() {
        return this.getLines().size();
    }

    @Override
    public String getLabelText(int i) {
        Number priceLabel = (Number) this.getLines().get(i);
        return this.getFormat().format(priceLabel);
    }

    @Override
    public float getLabelValue(int i, float labelSize) {
        // Places each guide value at its pixel on the scale set by updateScale; labelSize is not
        // used.
        Number priceLabel = (Number) this.getLines().get(i);
        return (float) (this.getLsc().toPixel(NumberUtils.toDouble(priceLabel)));
    }

    @Override
    public String formatLabel(int i, int i1, ChartModel store) {
        return null;
    }

    public ChartModel getCc() {
        return data;
    }

    public void setCc(ChartModel data) {
        this.data = data;
    }

    public ArrayList<Double> getMfi() {
        return mfi;
    }

    public void setMfi(ArrayList<Double> mfi) {
        this.mfi = mfi;
    }

    public ArrayList getHighlightLabelElements() {
        return highlightLabelElements;
    }

    public void setHighlightLabelElements(ArrayList highlightLabelElements) {
        this.highlightLabelElements = highlightLabelElements;
    }

    public LineChart getMfiLayer() {
        return mfiLayer;
    }

    public void setMfiLayer(LineChart mfiLayer) {
        this.mfiLayer = mfiLayer;
    }

    public NumberFormat getFormat() {
        return format;
    }

    public void setFormat(NumberFormat format) {
        this.format = format;
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(int timePeriod) {
        this.timePeriod = timePeriod;
    }

    public void setLines(ArrayList lines) {
        this.lines = lines;
    }

    public ArrayList getLinesSmall() {
        return linesSmall;
    }

    public void setLinesSmall(ArrayList linesSmall) {
        this.linesSmall = linesSmall;
    }

   
    public PriceScale getLsc() {
        return this.priceScale;
    }

    public void setLsc(PriceScale priceScale) {
        this.priceScale = priceScale;
    }

    public ChartContainer getChartLayers() {
        return chartLayers;
    }

    public void setChartLayers(ChartContainer chartLayers) {
        this.chartLayers = chartLayers;
    }

}
