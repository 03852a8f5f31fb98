/*
 * Draws one trading session's price as a line whose x is the fraction of the session elapsed at
 * each bar and whose y comes from a shared PriceScale. setChartController2 stores the ChartModel.
 * onResume then derives the market open, the session length and the visible bar count from the
 * series, and refreshAllLayers rebuilds the scale and price grid before marking the layers for
 * redraw. The class is its own data source: NumericSeries for the line layers, LabelProvider for
 * the price labels and horizontal grid lines. onQuoteLoaded clears the series when the quote no
 * longer matches the symbol.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.TextStyle;
import com.fennevel.ssgen.callbacks.DefaultMeasurerVariant;
import com.fennevel.ssgen.callbacks.SeriesIndexResolver;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.chart.PriceLines;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.MarketHours;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class IntradayPriceChart extends TimeChart implements LabelProvider, NumericSeries, LabelProvider2, ChartListener {

    /**
     * One scale used by the line layers as their converter, by the open-price line and by
     * getLabelValue, so lines, grid and labels share the same vertical mapping.
     */
    private PriceScale lsc;

    private ChartModel cc;
    private AreaFillLayer positiveMountain;
    private AreaFillLayer negativeMountain;
    private LineChart negativeLayer;
    private LineChart positiveLayer;
    private LineChart linePriceChart;
    private DateAxisLabels intradayTimeLineProvider;
    private ChartContainer chartLayers;
    private NumberFormat format;
    private PriceLines pl;
    private ArrayList linePrices;
    private RectBounds lastBounds;
    private PriceLine openPriceLine;
    /**
     * Number of bars, counted from index 0, that the line layers draw. It is set in onResume.
     */
    private int visibleBarCount;
    /**
     * Session open for the first bar's date. It is null until onResume has run with at least one
     * bar, and getTimeFraction returns 0 while it is null.
     */
    private Date marketOpen;
    /**
     * Session length in seconds (close minus open), used to turn a bar time into a 0-to-1 position
     * across the width.
     */
    private double tradingDayLength;
    private ArrayList labels;
    private ArrayList labelPositions;
    private IntradayPriceChart chart;

    public IntradayPriceChart(Context context) {

        super(context);

        // Number format using the app calendar's locale.
        setFormat(NumberFormat.getInstance(CalendarProvider.getLocale()));

        {

            getFormat().setMaximumFractionDigits(1);
        }

        // create a chart scale for mapping prices to vertical positions.
        {
            setLsc(new PriceScale());
        }



        //default font for labels
        TextStyle font11 = TextStyle.create(Typeface.DEFAULT, 11);

        // set up the  price point labels
        {
            // The vertical labels read their count, text and pixel position from this class's
            // label methods, which depend on linePrices set in recalculateScale.
            getVerticalLabels().setProvider(this); // tell the label layer how to get the price axis labels
            getVerticalLabels().setFont(font11);

        }

        //tell the time chart the source for time axis grid line labels
        setIntradayChartTimeLineProvider(new DateAxisLabels());
        // One DateAxisLabels object supplies both the vertical grid lines and the time-axis
        // labels. onResume fills it through buildLabels.
        getIntradayChartTimeLineProvider().setAxis(this);

        // create a chartLayers for holding the various layers.
        setChartLayers(new ChartContainer(context));
        {
            // configure chartLayers background and lines layer
            clearChartLabel();
            getChartLayers().setDrawGradientBackground(false);
            getChartLayers().getLinesLayer().setLineColor(Color.argb(0xFF, 0xD8, 0xD8, 0xD8));
            // Horizontal grid lines come from this class's label methods, so they sit at the same
            // prices as the vertical labels.
            getChartLayers().getLinesLayer().setHorizontalLines(this);

            getChartLayers().getLinesLayer().setIncludeLeftSideBorder(true);
            getChartLayers().getLinesLayer().setVerticalTickHeight(DpUtil.dpToPx(5));
            getChartLayers().getHighlightBar().getHighlightLabel().setDelegate(this);
            // The container becomes the main layer, which makes its frame the width and height
            // used by recalculateScale.
            setMainLayer(this.getChartLayers());
        }


        //tell the chartLayers lines layer what vertical lines it should draw
        getChartLayers().getLinesLayer().setVerticalLines(getIntradayChartTimeLineProvider());
        getTimeLabels().setProvider(getIntradayChartTimeLineProvider());
        getTimeLabels().setLabelFont(font11);

        setOpenPriceLine(new PriceLine(context));
        // Shares the price scale so the line's logical price (the previous close, set in
        // recalculateScale) lands at the same y as the plotted prices.
        getOpenPriceLine().setLsc(getLsc());


        // The colour is read from app properties, with a built-in default used when the key is
        // absent.
        String openPriceLineColor = AppProperties.getString("SymbolDetailsHeaderCAChart.openPriceLine", "#FF87C963");
        getOpenPriceLine().setColor(Color.parseColor(openPriceLineColor));

        // create the layers for displaying the chartLayers
        {
            // create a line chart for showing a line plot of the open prices of the bars.
            setLinePriceChart(this.createLineLayer(null, context));
            String chartlineColor = AppProperties.getString("SymbolDetailsHeaderCAChart.lineChartColor", "#FF157EFB");
            int lineColor = Color.parseColor(chartlineColor);
            getLinePriceChart().setColor(lineColor);

            // Fill renderer drawn below its line (fillAbove false). The negative layer below uses
            // the opposite setting.
            setPositiveMountain(new AreaFillLayer(context));
            getPositiveMountain().setFillAbove(false);
            setPositiveLayer(this.createLineLayer(getPositiveMountain(), context));
            getPositiveMountain().setParentLayer(getPositiveLayer());

            getPositiveLayer().setColor(Color.parseColor("#FFe0eaf5"));

            setNegativeMountain(new AreaFillLayer(context));
            getNegativeMountain().setFillAbove(true);
            setNegativeLayer(this.createLineLayer(getNegativeMountain(), context));
            getNegativeMountain().setParentLayer(getNegativeLayer());
            getNegativeLayer().setColor(Color.parseColor("#FFFEDBDC"));
        }

        // The positive fill layer, the open-price line, the grid lines and the plain price line
        // are added to the container in this order.
        getChartLayers().addSublayer(getPositiveLayer());
        getChartLayers().addSublayer(getOpenPriceLine());
        getChartLayers().addSublayer(getChartLayers().getLinesLayer());
        getChartLayers().addSublayer(getLinePriceChart());

        // setLayerType exists only from API level 11, so older devices skip this call to software
        // rendering.
        if (Build.VERSION.SDK_INT >= 11) { //SDK Version is the android API level
            getPositiveLayer().setLayerType((View.LAYER_TYPE_SOFTWARE), null);
            getLinePriceChart().setLayerType((View.LAYER_TYPE_SOFTWARE), null);
        }
    }

    public void clearChartLabel() {
        (getChartLayers().getChartLabel()).setLabel(null);
    }

    /**
     * The line layers built here share visibleBarCount as their bar count, use this class's
     * getValue for y values and the price scale to convert them. An optional renderer (for example
     * an area fill) replaces the default drawing.
     */
    public LineChart createLineLayer(Renderer renderer, Context context) {
        //create a new line chart layer which shows the open prices of the visible days
        LineChart result = new LineChart(context);
        // use the given renderer (e.g. a fill under the line)
        if (renderer != null) {
            result.setRenderer(renderer);
        }

        result.setLineWidth(DpUtil.dpToPx(1.8f));
        result.setBarCountProvider(new SeriesIndexResolver() {
            @Override
            public int resolve(LineChart chart, float w) {
                return getVisibleBarCount();
            }
        });

        // x is the elapsed fraction of the session at the bar's time, times the width. A sample
        // that walks back to an earlier index sits at x 0. Example: open 9:30, a 23400 s day, a
        // bar stamped 12:00 in the intraday range becomes 12:05, so 9300 / 23400 ≈ 0.40 of a 400
        // px width is about 159 px.
        result.setXPointProvider(new DefaultMeasurerVariant() {
            @Override
            public float measure(int sample_index, LineChart series, float width) {
                int k = getOpenBarIndex(sample_index);
                PriceBar pb = getCc().getSeries().getBar(k);
                double fractionOfTradingDaySoFar = (k == sample_index) ? getTimeFraction(getBarTime(pb)) : 0;
                float x = (float) (width * fractionOfTradingDaySoFar);
                return x;
            }
        });
        result.setSp(this);
        result.setConverter(getLsc());
        return result;
    }

    /**
     * Moves the bar's date forward by 5 minutes for the intraday range or 30 minutes for the
     * intraday-week range, and leaves other ranges unchanged.
     */
    public Date getBarTime(PriceBar b) {
        BarRange br = getCc().getBarRange();

        Date barTime = b.getDate();
        if (br == BarRange.BarRangeIntraday) {
            barTime = DateUtils.addSeconds(300, barTime); // add 5 minutes
        } else if (br == BarRange.BarRangeIntradayWeek) {
            barTime = DateUtils.addSeconds(1800, barTime); // add 30 minutes
        }
        // Clamped to the current time, so the newest bar is not placed past now.
        Date now = new Date();
        if (barTime.after(now)) {
            barTime = now;
        }
        return barTime;
    }

    @Override
    public double getValue(int index) { // the open of the bar, or the close for the bar found as the open bar
        PriceSeries ps = getCc().getSeries();
        // An index at or past the bar count yields 0.
        if (ps.getBarCount() > index) {
            int closestOpenBar = getOpenBarIndex(index);
            PriceBar pb = ps.getBar(closestOpenBar);
            // A bar that did not need a walk back gives its close. A pre-open bar gives the open
            // of the bar found by the walk. Example: bars 0 to 4 in session and bar 5 before the
            // open, so getValue(5) returns bar 4's open.
            if (closestOpenBar == index) {
                return pb.getClose();
            }
            return pb.getOpen();
        }
        return 0;
    }

    /**
     * Walks back from the given index while the bars are dated before the market open and returns the index
     * reached; returns the index itself if it did not move.
     *
     * @param index
     * @return
     */
    public int getOpenBarIndex(int index) {
        // Relies on marketOpen being set by onResume. An index that is out of range, or a missing
        // series, is returned unchanged.
        PriceSeries ps = getCc().getSeries();
        if (ps != null && ps.getBarCount() > index && index >= 0) {
            PriceBar pb = ps.getBar(index);
            int pos = index;
            // Walks toward index 0 and stops at the first bar not dated before the open, or at
            // index 0.
            while (pb.getDate().before(getMarketOpen()) && pos > 0) {
                pos--;
                pb = ps.getBar(pos);
            }
            if (pos != index) {
                // we found the bar for the open
                return pos;
            }
        }
        return index;
    }

    //<editor-fold desc="NUMERIC SERIES PROTOCOL">

    @Override
    public int size2() {
        // Reports 0 when there is no series, so the line layers have nothing to draw.
        if (getCc().getSeries() != null) {
            return getCc().getSeries().getBarCount();
        } else {
            return 0;
        }
    }


    //</editor-fold>


    //<editor-fold desc="CHART PROTOCOL">


    @Override
    public void onResume() {
        // Needs a controller whose series and quote are both present; neither is null-checked
        // here.
        PriceSeries series = getCc().getSeries();
        if (series.getBarCount() > 0) {

            PriceBar firstBar = series.getBar(0);

            // Open and close times are taken for the first bar's date from the quote's market
            // hours.
            MarketHours mh = getCc().getQuote().getQuoteSource();
            Date marketOpen = mh.atOpenTime(firstBar.getDate());
            Date marketClose = mh.atCloseTime(firstBar.getDate());
            setMarketOpen(marketOpen);
            // Example: a 9:30 to 16:00 session gives 23400 seconds.
            double totalTradingSeconds = DateUtils.toSeconds(marketClose) - DateUtils.toSeconds(marketOpen);
            setTradingDayLength(totalTradingSeconds);
            getIntradayChartTimeLineProvider().buildLabels(getCc());
            // The visible count is set only when a bar before the open and not equal to it is
            // found, and that bar is included in the count. If no such bar exists, every bar in
            // the series is visible.
            setVisibleBarCount(series.getBarCount());
            // Default is every bar. The loop shortens it to end at, and include, the first bar
            // dated strictly before the open. Example: bars 0 to 4 in session and bar 5 earlier
            // gives 6 visible bars.
            int i = 0;
            while (i < series.getBarCount()) {
                PriceBar b = series.getBar(i);
                if (marketOpen.after(b.getDate())) {
                    if (!b.getDate().equals(marketOpen)) {
                        i++; // count the first bar before the market open too
                        setVisibleBarCount(i);
                        break;
                    }
                }
                i++;
            }
        } else {
            // With an empty series nothing is plotted. recalculateScale returns early because the
            // count is 0.
            setVisibleBarCount(0);
        }
        // Refreshing after the count is set lets the scale use the new visibleBarCount.
        refreshAllLayers();

    }

    @Override
    public void refresh() {

        super.refresh();
        refreshAllLayers();
    }


    public void refreshScale() {

        {
            recalculateScale();
        }
    }

    /**
     * Builds the price range from the visible bars plus the previous close, updates the scale,
     * places the open-price line, generates the price grid values and resizes the label column if
     * needed. It does nothing without a controller, quote or series, when there are fewer bars
     * than the visible count, or when the count is 0.
     */
    public void recalculateScale() {
        if (getCc() == null) return;
        if (getCc().getQuote() == null) return;

        PriceSeries series = getCc().getSeries();
        int visibleBarCount = getVisibleBarCount();

        if (series == null) return;
        if (series.getBarCount() < visibleBarCount) return;
        if (visibleBarCount == 0) return;


        {
            setLastBounds(getFrame().getSize());

            double high, low;

            // high starts at 0 and low at Double.MAX_VALUE, so each can only be replaced by a real
            // bar value.
            high = 0;
            low = Double.MAX_VALUE;
            int w = (int) (getChartLayers().getFrame().getSize().getWidth());
            for (int i = 0; i < visibleBarCount; i++) {
                PriceBar pb = (PriceBar) series.getBars().get(i);
                if (pb.getHigh() > high) {
                    // sometimes the high is Integer.MAX_VALUE, skip it
                    if (pb.getHigh() != Integer.MAX_VALUE)
                        high = pb.getHigh();
                }

                // Lows of 0 or below are ignored. If no bar has a positive low, low stays at
                // Double.MAX_VALUE.
                if (pb.getLow() < low) {
                    if ((pb.getLow()) > 0) {
                        low = pb.getLow();
                    }
                }
            }

            // Example: highs 101.2 and 102.5, lows 99.8 and 100.4, and a previous close of 103
            // give a range of 99.8 to 103.
            double refPrice = getCc().getQuote().getPreviousClose();

            //always keep the previous close price within the chart's range
            low = (low == Double.MAX_VALUE) ? Double.MAX_VALUE : Math.min(low, refPrice);
            high = (high == 0) ? 0 : Math.max(high, refPrice);
            // Untouched sentinels (MAX_VALUE, 0) are passed on as they are, because the previous
            // close is merged only into values a bar actually set.
            getLsc().setMinValue(low);
            getLsc().setMaxValue(high);
            // Compares the size captured at the start of this pass with the current frame width,
            // and runs the whole calculation again if they differ.
            if (getLastBounds().getWidth() != getFrame().getSize().getWidth()) {
                recalculateScale();
            }

            // The scale maps prices into the container's height, with a 5 dp margin at the top and
            // bottom.
            getLsc().setHeight((int) getChartLayers().getFrame().getSize().getHeight());
            getLsc().setBottomMargin((int) DpUtil.dpToPx(5));
            getLsc().setTopMargin((int) DpUtil.dpToPx(5));
            getLsc().update();


            // The open-price line is drawn at the previous close, not at any bar's open.
            getOpenPriceLine().setLineLogicalPosition(refPrice);
            Log.i("StdLog", String.format("prevClose: %s", "" + refPrice));

            // Grid prices at least 25 dp apart across the scale's range. The label methods read
            // their values from linePrices.
            setPl(new PriceLines());
            getPl().setMinSpacing((int) DpUtil.dpToPx(25));
            getPl().generate(getLsc().getMaxValue(), getLsc().getMinValue(), getChartLayers().getFrame(), getLsc());
            setLinePrices(getPl().getValues());

            // The label column is the widest price label plus 5 dp. Sublayers are laid out again
            // only when that width changes.
            int maxLabelWidth = (int) (getVerticalLabels().getMaxLabelWidth() + DpUtil.dpToPx(5));
            if (maxLabelWidth != getVerticalLabelsWidth()) {
                setVerticalLabelsWidth(maxLabelWidth);
                layoutSublayers();
            }
        }
    }

    public double getTimeFraction(Date barTime) {
        // Returns 0 before onResume has set the open. Times before the open give negative
        // fractions and times after the close give fractions above 1.
        if (getMarketOpen() == null) return 0.0;
        return (DateUtils.toSeconds(barTime) - DateUtils.toSeconds(getMarketOpen())) / getTradingDayLength();
    }

    public void refreshAllLayers() {
        // The scale must come first, because the labels, grid and line layers drawn afterwards
        // read lsc and linePrices.
        refreshScale();
        getOpenPriceLine().setNeedsDisplay();
        getChartLayers().getChartLabel().setNeedsDisplay();
        getChartLayers().getLinesLayer().setNeedsDisplay();
        getVerticalLabels().setNeedsDisplay();
        getLinePriceChart().update();
        getPositiveLayer().update();
        getTimeLabels().setNeedsDisplay();

    }

    @Override
    public void setChartController2(ChartModel cc) {
        // The container gets the same controller, so its labels and highlight read the same data.
        super.setChartController2(cc);
        setCc(cc);
        getChartLayers().attachController(cc);
    }

    //</editor-fold>

    //<editor-fold desc="CHART LISTENER PROTOCOL">

    @Override
    public void onCrosshairMoved(int axis, Object newValue) {
    }

    @Override
    public void onQuoteLoaded(final Symbol symbol, final ChartModel controller) {
        // Runs when the controller has no quote or its display name differs from the symbol's. The
        // series is cleared on the UI thread, and recalculateScale then returns early.
        if (controller.getQuote() == null || !symbol.getDisplayName().equals(controller.getQuote().getDisplayName())) {
            AppContext.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCc().setSeries(null);
                    refreshAllLayers();
                }
            });

        }
    }

    @Override
    public void onDataLoaded(Feed feed, Symbol symbol, int recordsAdded, int recordsEffected) {
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onSelectionChanged(int selectedIndex, int index) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public String formatLabel(int index, int offset, ChartModel controller) {
        return null;
    }

    //</editor-fold>

    //<editor-fold desc="LABEL PROTOCOL">
    @Override
    public int getLabelCount() {

        // Returns 0 until recalculateScale has produced grid prices.
        return (getLinePrices() == null) ? 0 : getLinePrices().size();
    }

    @Override
    public String getLabelText(int i) {
        // Uses the format of the current PriceLines rather than this class's own format field.
        return getPl().getFormat().format((Number) getLinePrices().get(i));

    }

    @Override
    public float getLabelValue(int i, float width) {

        // Converts the grid price to a pixel offset through the shared scale, so the label lines
        // up with its grid line.
        return getLsc().toPixel(NumberUtils.toDouble((Number) getLinePrices().get(i))); // the pixel position used to draw the line.

    }
    //</editor-fold>

    //<editor-fold desc="GETTERS AND SETTERS">

    public PriceScale getLsc() {
        return lsc;
    }

    public void setLsc(PriceScale lsc) {
        this.lsc = lsc;
    }

    public ChartModel getCc() {
        return cc;
    }

    public void setCc(ChartModel cc) {
        this.cc = cc;
    }

    public ChartContainer getChartLayers() {
        return chartLayers;
    }

    public void setChartLayers(ChartContainer chartLayers) {
        this.chartLayers = chartLayers;
    }

    public com.fennevel.ssgen.commonobjc.cacharts.AreaFillLayer getPositiveMountain() {
        return positiveMountain;
    }

    public void setPositiveMountain(com.fennevel.ssgen.commonobjc.cacharts.AreaFillLayer positiveMountain) {
        this.positiveMountain = positiveMountain;
    }

    public com.fennevel.ssgen.commonobjc.cacharts.AreaFillLayer getNegativeMountain() {
        return negativeMountain;
    }

    public void setNegativeMountain(com.fennevel.ssgen.commonobjc.cacharts.AreaFillLayer negativeMountain) {
        this.negativeMountain = negativeMountain;
    }

    public com.fennevel.ssgen.commonobjc.cacharts.LineChart getNegativeLayer() {
        return negativeLayer;
    }

    public void setNegativeLayer(com.fennevel.ssgen.commonobjc.cacharts.LineChart negativeLayer) {
        this.negativeLayer = negativeLayer;
    }

    public com.fennevel.ssgen.commonobjc.cacharts.LineChart getPositiveLayer() {
        return positiveLayer;
    }

    public void setPositiveLayer(com.fennevel.ssgen.commonobjc.cacharts.LineChart positiveLayer) {
        this.positiveLayer = positiveLayer;
    }

    public com.fennevel.ssgen.commonobjc.cacharts.LineChart getLinePriceChart() {
        return linePriceChart;
    }

    public void setLinePriceChart(com.fennevel.ssgen.commonobjc.cacharts.LineChart linePriceChart) {
        this.linePriceChart = linePriceChart;
    }

    public NumberFormat getFormat() {
        return format;
    }

    public void setFormat(NumberFormat format) {
        this.format = format;
    }

    public PriceLines getPl() {
        return pl;
    }

    public void setPl(PriceLines pl) {
        this.pl = pl;
    }

    public ArrayList getLinePrices() {
        return linePrices;
    }

    public void setLinePrices(ArrayList linePrices) {
        this.linePrices = linePrices;
    }

    public RectBounds getLastBounds() {
        return lastBounds;
    }

    public void setLastBounds(RectBounds lastBounds) {
        this.lastBounds = lastBounds;
    }

    public PriceLine getOpenPriceLine() {
        return openPriceLine;
    }

    public void setOpenPriceLine(PriceLine openPriceLine) {
        this.openPriceLine = openPriceLine;
    }

    public int getVisibleBarCount() {
        return visibleBarCount;
    }

    public void setVisibleBarCount(int visibleBarCount) {
        this.visibleBarCount = visibleBarCount;
    }

    public DateAxisLabels getIntradayChartTimeLineProvider() {
        return intradayTimeLineProvider;
    }

    public void setIntradayChartTimeLineProvider(DateAxisLabels intradayTimeLineProvider) {
        this.intradayTimeLineProvider = intradayTimeLineProvider;
    }

    public Date getMarketOpen() {
        return marketOpen;
    }

    public void setMarketOpen(Date marketOpen) {
        this.marketOpen = marketOpen;
    }

    public double getTradingDayLength() {
        return tradingDayLength;
    }

    public void setTradingDayLength(double tradingDayLength) {
        this.tradingDayLength = tradingDayLength;
    }

    public ArrayList getLabels() {
        return labels;
    }

    public void setLabels(ArrayList labels) {
        this.labels = labels;
    }

    public ArrayList getLabelPositions() {
        return labelPositions;
    }

    public void setLabelPositions(ArrayList labelPositions) {
        this.labelPositions = labelPositions;
    }

    public IntradayPriceChart getChart() {
        return chart;
    }

    public void setChart(IntradayPriceChart chart) {
        this.chart = chart;
    }

    //</editor-fold>


}
