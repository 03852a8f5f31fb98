/*
 * Draws a slow stochastic oscillator panel. onResume reads high, low and close prices from the
 * attached ChartModel, runs the TA-Lib stoch function with simple moving averages and stores the
 * %K and %D series as per-bar lists. refreshLayers then rescales the shared PriceScale and redraws
 * both lines, the reference lines at 20 and 80, the chart label and the vertical labels. Each line
 * layer reads its list through a callback and holds no copy, so replacing the lists in onResume is
 * enough for the next update to show new data. The class also serves as label provider for the
 * reference lines and fills a two-entry highlight label with the %K and %D values at an index.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.callbacks.CountSourceVariant;
import com.fennevel.ssgen.callbacks.ItemProviderVariant;
import com.fennevel.ssgen.callbacks.ValueSourceVariant;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class StochasticChart extends TimeChart implements LabelProvider, ChartListener {

    /**
     * Controller that supplies the price series; it is set only through setChartController2 or
     * setCc and is null until then.
     */
    private com.fennevel.ssgen.commonobjc.domain.ChartModel model;

    /**
     * Periods passed to the stoch function: the fast %K lookback, then the smoothing periods of %K
     * and of %D, both using simple moving averages.
     */
    private int fastKPeriod;
    private int slowDPeriod;
    private int slowKPeriod;

    private ChartContainer chartLayers;

    private LineChart stochSlowDLayer;
    private LineChart stochSlowKLayer;

    /**
     * One value per bar, aligned with bar indices; onResume replaces both lists together, and the
     * two always have the same length.
     */
    private ArrayList<Double> stochSlowK;
    private ArrayList<Double> stochSlowD;

    private PriceScale lsc;

    private NumberFormat format;

    /**
     * Reference levels 20 and 80, used for both the horizontal lines and the vertical labels at
     * every panel height.
     */
    private ArrayList<Number> lines;

    /**
     * Two reusable strings for the highlight label, overwritten on every query.
     */
    private ArrayList highlightLabelElements;

    public StochasticChart(Context context) {
        super(context);

        // Each period comes from a stored string setting, with defaults of 14, 3 and 3.
        setFastKPeriod(NumberUtils.toInt(AppProperties.getString("stoch.inFastKPeriod.setting", "14")));
        setSlowKPeriod(NumberUtils.toInt(AppProperties.getString("stoch.inSlowKPeriod.setting", "3")));
        setSlowDPeriod(NumberUtils.toInt(AppProperties.getString("stoch.inSlowDPeriod.setting", "3")));
        setStochSlowD(new ArrayList<Double>());
        setStochSlowK(new ArrayList<Double>());
        setLines(new ArrayList<>(Arrays.asList(20, 80)));

        // The format takes its locale from CalendarProvider, so the decimal separator follows that
        // locale; it shows at most one fraction digit.
        setFormat(NumberFormat.getInstance(CalendarProvider.getLocale()));
        getFormat().setMaximumFractionDigits(1);

        setLsc(new PriceScale());

        getVerticalLabels().setProvider(this);

        setChartLayers(new ChartContainer(context));

        updateLabel();

        getChartLayers().getLinesLayer().setHorizontalLines(this);

        // Created with two entries because itemsFor writes positions 0 and 1 with set, which would
        // throw on an empty list.
        setHighlightLabelElements(new ArrayList<String>(Arrays.asList("", "")));

        final ListHighlightLabel highlightLabel = new ListHighlightLabel();
        highlightLabel.setLabelPadding(20.0f);

        highlightLabel.setLabelSource(new ItemProviderVariant() {
            @Override
            public ArrayList itemsFor(final int plotIndex) {
                // %% yields a literal percent sign, so a %K of 45.26 shows as K%: 45.3; an index
                // with no value shows 0.
                getHighlightLabelElements().set(0, String.format("K%%: %s", getFormat().format(new Double(valueAt(plotIndex, getStochSlowK())))));
                getHighlightLabelElements().set(1, String.format("D%%: %s", getFormat().format(new Double(valueAt(plotIndex, getStochSlowD())))));
                // The same list object is returned on every call, so an earlier result changes
                // when itemsFor runs again.
                return getHighlightLabelElements();
            }
        });

        getChartLayers().getHighlightBar().setHighlightLabel(highlightLabel);

        setMainLayer(getChartLayers());

        // %D and %K lines
        getChartLayers().addSublayer(createStochSlowDLayer());
        getChartLayers().addSublayer(createStochSlowKLayer());

        getChartLayers().addSublayer(getChartLayers().getLinesLayer());
        getChartLayers().addSublayer(getChartLayers().getChartLabel());
        getChartLayers().addSublayer(getChartLayers().getHighlightBar());

        // The label elements are cleared first so that the chart label lists only the K% layer and
        // then the D% layer.
        getChartLayers().getChartLabel().clearLabelElements();
        getChartLayers().getChartLabel().addLabelElement(getStochSlowKLayer());
        getChartLayers().getChartLabel().addLabelElement(getStochSlowDLayer());
    }

    public void updateLabel() {
        getChartLayers().getChartLabel().setLabel(String.format("Stochastic (%s, %s, %s)", new Integer(getFastKPeriod()), new Integer(getSlowKPeriod()), new Integer(getSlowDPeriod())));
    }

    /**
     * Builds a line layer whose values and sample count come from the given callbacks through a
     * ChartSeriesAdapter; every layer shares lsc, so both lines and the reference lines map values
     * the same way.
     */
    public LineChart createLayer(final String labelText, final int colorARGB, final ValueSourceVariant getValue, final CountSourceVariant getNumSamples) {

        final LineChart chart = new LineChart(getContext());

        final ChartSeriesAdapter series = new ChartSeriesAdapter();
        series.setValueScale(getValue);
        series.setDataSource(getNumSamples);

        chart.setSp(series);
        chart.setChartLabel(labelText);
        chart.setColor(colorARGB);
        chart.setConverter(getLsc());

        return chart;
    }

    public LineChart createStochSlowKLayer() {
        // The callbacks fetch getStochSlowK() on each call and do not capture the list, so lists
        // replaced by onResume are picked up without rebuilding the layer.
        setStochSlowKLayer(createLayer("K%", Color.BLACK, new ValueSourceVariant() {
            @Override
            public double valueAt(final int index) {
                return StochasticChart.this.valueAt(index, getStochSlowK());
            }
        }, new CountSourceVariant() {
            @Override
            public int count() {
                return getStochSlowK().size();
            }
        }));

        return getStochSlowKLayer();
    }

    public BaseChartLayer createStochSlowDLayer() {
        // %D is drawn in opaque magenta (ARGB 0xffff00ff) and labelled D%.
        setStochSlowDLayer(createLayer("D%", 0xffff00ff, new ValueSourceVariant() {
            @Override
            public double valueAt(final int index) {
                return StochasticChart.this.valueAt(index, getStochSlowD());
            }
        }, new CountSourceVariant() {
            @Override
            public int count() {
                return getStochSlowD().size();
            }
        }));

        return getStochSlowDLayer();
    }

    /**
     * Returns 0.0 for an index past the end, which matches the zero padding used for bars without
     * a result; for a list of size 3, index 5 gives 0.0.
     */
    public double valueAt(final int index, final ArrayList<Double> array) {
        if (array.size() > index) {
            return NumberUtils.toDouble(array.get(index));
        } else {
            return 0.0;
        }
    }

    //
    // Lifecycle
    //

    @Override
    public void onResume() {
        if ((getCc() != null) && (getCc().getSeries().getBarCount() > 0)) {
            final int len = getCc().getSeries().getBarCount();
            final double[] high = new double[len];
            final double[] low = new double[len];
            final double[] close = new double[len];

            final double[] outSlowK = new double[len];
            final double[] outSlowD = new double[len];

            // The inputs are filled in reverse bar order, so index 0 of each array holds bar
            // len-1; the outputs are reversed back below so that list index i matches bar index i.
            for (int i = 0; i < len; ++i) {
                PriceBar bar = getCc().getSeries().getBar(len - i - 1);
                high[i] = bar.getHigh();
                low[i] = bar.getLow();
                close[i] = bar.getClose();
            }

            final com.tictactec.ta.lib.MInteger begin = new com.tictactec.ta.lib.MInteger();
            final com.tictactec.ta.lib.MInteger length = new com.tictactec.ta.lib.MInteger();
            final com.tictactec.ta.lib.Core ic = new com.tictactec.ta.lib.Core();
            // The results are written from index 0 of outSlowK and outSlowD; begin is the input
            // position of the first result and length is the number of results, at most len.
            ic.stoch(0, len - 1, high, low, close, getFastKPeriod(), getSlowKPeriod(), com.tictactec.ta.lib.MAType.Sma, getSlowDPeriod(), com.tictactec.ta.lib.MAType.Sma, begin, length, outSlowK, outSlowD);

            // Leading entries without a value are padded with zeros
            ArrayList slowK = new ArrayList<>();
            ArrayList slowD = new ArrayList<>();
            for (int i = 0; i < begin.value; i++) {
                slowD.add(new Integer(0));
                slowK.add(new Integer(0));
            }

            for (int i = 0; i < length.value; i++) {
                Double valueK = outSlowK[i];
                Double valueD = outSlowD[i];
                slowK.add(valueK);
                slowD.add(valueD);
            }
            // For example, with 30 bars and a reported begin of 17 and length of 13, each list
            // holds 17 zeros and then 13 values; after reversal, indices 0 to 12 hold the values
            // and 13 to 29 hold the zeros.
            Collections.reverse(slowD);
            Collections.reverse(slowK);
            setStochSlowD(slowD);
            setStochSlowK(slowK);
        } else {
            // Without a controller or bars, both series are emptied, and refreshLayers below then
            // returns without drawing.
            setStochSlowD(new ArrayList<Double>());
            setStochSlowK(new ArrayList<Double>());
        }
        refreshLayers();
    }

    public void updateScale() {

        // Only the first tickCount entries, a count derived from the frame width and the current
        // scale, take part in the range.
        final int tickCount = ChartScale.tickCount(getChartLayers().getFrame().getSize().getWidth(), ChartScale.getScale());
        // The bounds start inverted at 0 and 100 so that the first visible pair replaces them:
        // visible %K values of 35 and 60 with %D values of 40 and 55 give a range of 35 to 60.
        double max = 0;
        double min = 100;

        if (getCc().getSeries().getBarCount() > 0) {
            // The loop is bounded by the %D size and reads %K at the same index, which relies on
            // onResume giving both lists the same length.
            for (int i = 0; (i < tickCount) && (i < getStochSlowD().size()); i++) {
                double k = NumberUtils.toDouble((Number) getStochSlowK().get(i));
                double d = NumberUtils.toDouble((Number) getStochSlowD().get(i));
                max = Math.max(Math.max(d, k), max);
                min = Math.min(Math.min(d, k), min);
            }
        } else {
            // With no bars, the full 0 to 100 range is used.
            max = 100;
            min = 0;
        }

        getLsc().setMinValue(min);
        getLsc().setMaxValue(max);

        // Margins are 2 in compact panels and 5 otherwise.
        getLsc().setBottomMargin(isCompact() ? 2 : 5);
        getLsc().setTopMargin(isCompact() ? 2 : 5);
        getLsc().setHeight((int) (getFrame().getSize().getHeight() - 2));

        getLsc().update();
    }

    /**
     * Here compactness affects only the scale margins; the reference lines stay at 20 and 80.
     */
    public boolean isCompact() {
        return getChartLayers().getFrame().getSize().getHeight() < ChartScale.defaultSpacing();
    }

    @Override
    public void onDataUpdated() {
        super.onDataUpdated();
        refreshLayers();
    }

    /**
     * Does nothing until a controller with at least one bar is attached; updateScale depends on
     * this guard because it uses getCc() without a check. The scale is updated first so that the
     * label, the reference lines, the vertical labels and both lines map values with the new
     * range.
     */
    public void refreshLayers() {
        if ((getCc() == null) || (getCc().getSeries() == null) || (getCc().getSeries().getBarCount() <= 0)) {
            return;
        }

        updateScale();

        getChartLayers().getChartLabel().refresh();

        getChartLayers().getLinesLayer().refresh();

        getVerticalLabels().refresh();
        getStochSlowDLayer().update();

        getStochSlowKLayer().update();
    }

    /**
     * Keeps the controller locally and also passes it to the superclass and to the layer
     * container.
     */
    @Override
    public void setChartController2(final ChartModel controller) {
        super.setChartController2(controller);
        setCc(controller);
        getChartLayers().attachController(controller);
    }

    //
    // Lifecycle
    //

    @Override
    public void onPause() {
    }

    @Override
    public void onDataLoaded(Feed feed, Symbol symbol, int offset, int count) {
    }

    @Override
    public void onCrosshairMoved(int flags, Object value) {
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onSelectionChanged(int selectedIndex, int index) {
    }


    //
    // LabelProvider
    //

    @Override
    public int getLabelCount() {
        return getLines().size();
    }

    @Override
    public String getLabelText(final int idx) {
        // Uses the locale format, so the levels 20 and 80 print as plain whole numbers.
        final Number edge = getLines().get(idx);
        return getFormat().format(edge);
    }

    /**
     * Returns the pixel position of reference level plotIdx on lsc; the y argument is ignored.
     */
    @Override
    public float getLabelValue(final int plotIdx, final float y) {
        final Number edge = getLines().get(plotIdx);
        final float result = (float) getLsc().toPixel(NumberUtils.toDouble(edge));
        return result;
    }

    public com.fennevel.ssgen.commonobjc.domain.ChartModel getCc() {
        return model;
    }

    public void setCc(com.fennevel.ssgen.commonobjc.domain.ChartModel model) {
        this.model = model;
    }

    public int getSlowKPeriod() {
        return slowKPeriod;
    }

    public void setSlowKPeriod(int slowKPeriod) {
        this.slowKPeriod = slowKPeriod;
    }

    public int getSlowDPeriod() {
        return slowDPeriod;
    }

    public void setSlowDPeriod(int slowDPeriod) {
        this.slowDPeriod = slowDPeriod;
    }

    public int getFastKPeriod() {
        return fastKPeriod;
    }

    public void setFastKPeriod(int fastKPeriod) {
        this.fastKPeriod = fastKPeriod;
    }

    public NumberFormat getFormat() {
        return format;
    }

    public void setFormat(NumberFormat format) {
        this.format = format;
    }

    public ChartContainer getChartLayers() {
        return chartLayers;
    }

    public void setChartLayers(ChartContainer chartLayers) {
        this.chartLayers = chartLayers;
    }

    public ArrayList<Double> getStochSlowK() {
        return stochSlowK;
    }

    public void setStochSlowK(ArrayList<Double> stochSlowK) {
        this.stochSlowK = stochSlowK;
    }

    public LineChart getStochSlowKLayer() {
        return stochSlowKLayer;
    }

    public void setStochSlowKLayer(LineChart stochSlowKLayer) {
        this.stochSlowKLayer = stochSlowKLayer;
    }

    public ArrayList getHighlightLabelElements() {
        return highlightLabelElements;
    }

    public void setHighlightLabelElements(ArrayList highlightLabelElements) {
        this.highlightLabelElements = highlightLabelElements;
    }

    public ArrayList<Double> getStochSlowD() {
        return stochSlowD;
    }

    public void setStochSlowD(ArrayList<Double> stochSlowD) {
        this.stochSlowD = stochSlowD;
    }

    public LineChart getStochSlowDLayer() {
        return stochSlowDLayer;
    }

    public void setStochSlowDLayer(LineChart stochSlowDLayer) {
        this.stochSlowDLayer = stochSlowDLayer;
    }

    public ArrayList<Number> getLines() {
        return lines;
    }

    public void setLines(ArrayList<Number> lines) {
        this.lines = lines;
    }

    public PriceScale getLsc() {
        return lsc;
    }

    public void setLsc(PriceScale lsc) {
        this.lsc = lsc;
    }
}
