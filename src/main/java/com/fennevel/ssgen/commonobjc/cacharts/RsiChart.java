/*
 * Draws a Relative Strength Index panel under a time chart. onResume reads closing prices from the
 * attached ChartModel, runs the TA-Lib rsi function and stores one value per bar in rsi.
 * refreshLayers then rescales the shared PriceScale and redraws the line, the reference lines, the
 * label and the vertical labels. The class is itself the data source for the line layer (getValue,
 * size2), for the horizontal reference lines and vertical labels (LabelProvider) and for the
 * highlight label (formatLabel). Nothing is computed or drawn until setChartController2 has
 * attached a controller with bars, because both onResume and refreshLayers stop when getCc() is
 * null.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;

import com.fennevel.ssgen.BaseChartLayer;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RsiChart extends TimeChart implements LabelProvider, NumericSeries, LabelProvider2, ChartListener {

    /**
     * Controller that supplies the price series; it is set only through setChartController2 or
     * setCc and is null until then.
     */
    private com.fennevel.ssgen.commonobjc.domain.ChartModel model;

    private int timePeriod;

    /**
     * One RSI value per bar, aligned with bar indices by onResume; the list is replaced as a whole
     * on each recompute and never edited in place.
     */
    private ArrayList<Double> rsi;

    private LineChart rsiLineLayer;

    /**
     * Reference levels 30, 50 and 70; rsiLinesSmall keeps only 30 and 70 for compact heights, and
     * getRsiLines picks between the two lists.
     */
    private ArrayList rsiLines;
    private ArrayList rsiLinesSmall;

    private DecimalFormat format;

    private PriceScale lsc;

    private ChartContainer chartLayers;

    public RsiChart(final Context context) {
        super(context);

        // The period comes from a stored string setting and falls back to 14 when none is saved.
        setTimePeriod(NumberUtils.toInt(AppProperties.getString("rsiPeriod.setting", "14")));
        setRsi(new ArrayList<Double>());
        setRsiLines(new ArrayList<>(Arrays.asList(30, 50, 70)));
        setRsiLinesSmall(new ArrayList<>(Arrays.asList(30, 70)));
        setFormat(new DecimalFormat());
        getFormat().setMaximumFractionDigits(1);

        setLsc(new PriceScale());

        getVerticalLabels().setProvider(this);

        setChartLayers(new ChartContainer(context));

        updateLabel();

        getChartLayers().getLinesLayer().setHorizontalLines(this);

        getChartLayers().getHighlightBar().getHighlightLabel().setDelegate(this);

        setMainLayer(getChartLayers());
        // The RSI line layer has to exist before refreshLayers runs, because refreshLayers calls
        // getRsiLineLayer().update() without a check once bars are present.
        getChartLayers().addSublayer(createRsiLineLayer());

        getChartLayers().addSublayer(getChartLayers().getLinesLayer());
        getChartLayers().addSublayer(getChartLayers().getChartLabel());
        getChartLayers().addSublayer(getChartLayers().getHighlightBar());
    }

    public void updateLabel() {
        getChartLayers().getChartLabel().setLabel(String.format("RSI (%s)", new Integer(getTimePeriod())));
    }

    /**
     * Builds the single RSI line with this class as its series source and maps its values to
     * pixels with lsc, the same scale the reference lines use, so the line and the marks at 30, 50
     * and 70 stay aligned.
     */
    public BaseChartLayer createRsiLineLayer() {
        setRsiLineLayer(new LineChart(getContext()));
        getRsiLineLayer().setSp(this);
        getRsiLineLayer().setColor(Color.BLACK);

        getRsiLineLayer().setConverter(getLsc());

        return getRsiLineLayer();
    }

    @Override
    public double getValue(final int index) {
        // An index past the end of rsi yields 0.0, which also covers the empty list left when
        // there are no bars.
        return getRsi().size() > index ? NumberUtils.toDouble((Number) getRsi().get(index)) : 0.0;
    }

    @Override
    public int size2() {
        return getRsi().size();
    }

    @Override
    public String formatLabel(final int index, final int plotIndex, final ChartModel controller) {
        // Formats with at most one fraction digit, so 63.4567 becomes 63.5; the plotIndex and
        // controller arguments are not used.
        return getFormat().format(new Double(getValue(index)));
    }

    @Override
    public void onResume() {
        if ((getCc() != null) && (getCc().getSeries().getBarCount() > 0)) {
            int len = getCc().getSeries().getBarCount();
            double[] close = new double[len];
            final double[] inReal = new double[len];
            for (int i = 0; i < len; ++i) {
                // close is filled in reverse bar order (close[0] holds bar len-1), and the output
                // is reversed again below so that rsi index i matches bar index i.
                close[i] = getCc().getSeries().getBar(len - i - 1).getClose();
                inReal[i] = 0;
            }

            final com.tictactec.ta.lib.MInteger begin = new com.tictactec.ta.lib.MInteger();
            final com.tictactec.ta.lib.MInteger length = new com.tictactec.ta.lib.MInteger();

            final com.tictactec.ta.lib.Core ic = new com.tictactec.ta.lib.Core();
            // The library writes length results into inReal from index 0; begin gives the input
            // position of the first result, and earlier positions have too little history for the
            // period.
            ic.rsi(0, len - 1, close, getTimePeriod(), begin, length, inReal);

            // Leading entries without a value are padded with zeros
            ArrayList rsi = new ArrayList<>();
            for (int i = 0; i < begin.value; i++) {
                rsi.add(new Integer(0));
            }
            // The second bound keeps the reads inside inReal.
            for (int i = 0; (i < length.value) && (i < len); i++) {
                Double value = inReal[i];
                rsi.add(value);
            }
            // For example, with 20 bars and a reported begin of 14 and length of 6, the list holds
            // 14 zeros and then 6 values; after reversal, indices 0 to 5 hold the values and 6 to
            // 19 hold the zeros.
            Collections.reverse(rsi);

            setRsi(rsi);
        } else {
            setRsi(new ArrayList<Double>());
        }

        refreshLayers();
    }

    @Override
    public void onDataUpdated() {
        super.onDataUpdated();
        refreshLayers();
    }

    public void updateScale() {

        // Only the first tickCount entries, a count derived from the frame width and the current
        // scale, take part in the range.
        int tickCount = ChartScale.tickCount(getChartLayers().getFrame().getSize().getWidth(), ChartScale.getScale());
        // Starting both bounds at 50 keeps the midline inside the range: visible values 62, 71 and
        // 55 give a range of 50 to 71. Padding zeros among the visible entries pull the minimum
        // down to 0.
        double maxRsi = 50.0;
        double minRsi = 50.0;

        if ((getCc().getSeries().getBarCount() > 0) && (getRsi() != null)) {
            final ArrayList<Double> rsi = getRsi();
            final int count = rsi.size();
            for (int i = 0; (i < tickCount) && (i < count); i++) {
                final double num = NumberUtils.toDouble(rsi.get(i));
                maxRsi = Math.max(num, maxRsi);
                minRsi = Math.min(num, minRsi);
            }
        } else {
            // Without bars or RSI data, the full 0 to 100 range is used.
            maxRsi = 100.0;
            minRsi = 0.0;
        }

        getLsc().setMinValue(minRsi);
        getLsc().setMaxValue(maxRsi);

        // Compact panels get margins of 2 instead of 10.
        getLsc().setBottomMargin(isCompact() ? 2 : 10);
        getLsc().setTopMargin(isCompact() ? 2 : 10);

        getLsc().setHeight((int) (getFrame().getSize().getHeight() - 2));

        getLsc().update();
    }

    /**
     * Does nothing until a controller with at least one bar is attached; updateScale depends on
     * this guard because it uses getCc() without a check. The scale is updated first so that the
     * label, the reference lines, the vertical labels and the line all map values with the new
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

        getRsiLineLayer().update();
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

    /**
     * Compact when the layer container is shorter than the default spacing; this setting switches
     * both the margins in updateScale and the set of reference lines.
     */
    public boolean isCompact() {
        return getChartLayers().getFrame().getSize().getHeight() < ChartScale.defaultSpacing();
    }

    /**
     * Evaluated on every label query, so the set of lines follows the current height.
     */
    public ArrayList getRsiLines() {
        return isCompact() ? getRsiLinesSmall() : rsiLines;
    }

    //
    // LabelProvider
    //

    @Override
    public int getLabelCount() {
        return getRsiLines().size();
    }

    @Override
    public String getLabelText(final int idx) {
        final Number edge = (Number) getRsiLines().get(idx);
        return getFormat().format(edge);
    }

    /**
     * Returns the pixel position of reference level plotIdx on lsc; the y argument is ignored.
     */
    @Override
    public float getLabelValue(final int plotIdx, final float y) {
        final Number edge = (Number) getRsiLines().get(plotIdx);
        final float result = (float) getLsc().toPixel(NumberUtils.toDouble(edge));
        return result;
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

    public com.fennevel.ssgen.commonobjc.domain.ChartModel getCc() {
        return model;
    }

    public void setCc(com.fennevel.ssgen.commonobjc.domain.ChartModel model) {
        this.model = model;
    }

    public LineChart getRsiLineLayer() {
        return rsiLineLayer;
    }

    public void setRsiLineLayer(LineChart rsiLineLayer) {
        this.rsiLineLayer = rsiLineLayer;
    }

    public void setRsiLines(ArrayList rsiLines) {
        this.rsiLines = rsiLines;
    }

    public DecimalFormat getFormat() {
        return format;
    }

    public void setFormat(DecimalFormat format) {
        this.format = format;
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(int timePeriod) {
        this.timePeriod = timePeriod;
    }

    public ArrayList<Double> getRsi() {
        return rsi;
    }

    public void setRsi(ArrayList<Double> rsi) {
        this.rsi = rsi;
    }

    public ArrayList getRsiLinesSmall() {
        return rsiLinesSmall;
    }

    public void setRsiLinesSmall(ArrayList rsiLinesSmall) {
        this.rsiLinesSmall = rsiLinesSmall;
    }

    public PriceScale getLsc() {
        return lsc;
    }

    public void setLsc(PriceScale lsc) {
        this.lsc = lsc;
    }

    public ChartContainer getChartLayers() {
        return chartLayers;
    }

    public void setChartLayers(ChartContainer chartLayers) {
        this.chartLayers = chartLayers;
    }

}
