/*
 * Draws one candlestick per bar of the attached model's series and supplies the horizontal
 * price-line values used as axis labels. It holds a PriceScale, assigned from outside, that maps
 * prices to pixels for both the candles and the lines. updateLines must run after that scale has
 * its range, since it reads max and min from it. changeChartController moves the listener
 * registration from the old model to the new one, while the ChartListener callbacks themselves do
 * nothing.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.RectBounds;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.chart.PriceLines;
import com.fennevel.ssgen.commonobjc.chart.PriceScale;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;

import java.util.List;

public class CandleChart extends BarLayer implements ChartListener, LabelProvider {

    private ChartModel chartController;
    private PriceScale priceConverter;
    private RectBounds lastBounds = RectBounds.EMPTY;
    private List linePrices;
    private PriceLines lineLayout;

    /**
     * Minimum spacing handed to PriceLines when lines are generated; set from 40 run through
     * DpUtil.pxToDp and truncated to int.
     */
    private int linesPixelSpacing;

    public CandleChart(Context ctx) {
        super(ctx);
        setLinesPixelSpacing((int) DpUtil.pxToDp(40));
    }

    /**
     * Unregisters from the current model before storing the new one and registers afterwards, so
     * the layer stays registered only with the model it now draws; passing null leaves it with
     * none.
     */
    public void changeChartController(ChartModel _chartController) {
        ChartModel chartController = getChartController();
        if (chartController != null) {
            chartController.removeListener(this);
        }

        setChartController(_chartController);

        if (_chartController != null) {
            _chartController.addListener(this);
        }
    }

    @Override
    public void drawBar(int i, RectF2 rect, Canvas2 ctx) {
        // Skips the bar when there is no series or i is past its last bar, drawing nothing.
        if (getChartController().getSeries() != null && i < getChartController().getSeries().getBarCount()) {
            PriceBar quoteBar = (PriceBar) getChartController().getSeries().getBars().get(i);

            int yHigh = (int) getPriceConverter().toPixel(quoteBar.getHigh());
            int yLow = (int) getPriceConverter().toPixel(quoteBar.getLow());

            int top;
            int bottom;
            // An open equal to the close counts as an up bar and is filled green.
            boolean downDay = quoteBar.getOpen() > quoteBar.getClose();

            top = (int) getPriceConverter().toPixel(quoteBar.getOpen());
            bottom = (int) getPriceConverter().toPixel(quoteBar.getClose());

            // high-low wick
            ctx.setRgba(0f, 0f, 0f, 1f);
            // The wick starts a third of the way into the slot and is a third wide, at least 1: a
            // slot 10 wide gives an x offset of 3 and a width of about 3.33.
            float x = rect.getOrigin().getX() + ((rect.getSize().getX() - 1f) / 3);
            float w = rect.getSize().getX() / 3;
            if (w < 1f)
                w = 1f;
            RectF2 line = new RectF2(x, yHigh, w, (yLow - yHigh));
            ctx.fillRect(line);

            if (downDay)
                ctx.setFillColor(ColorPalette.getRed());
            else
                ctx.setFillColor(ColorPalette.getGreen());

            // open-close body, at least one pixel high
            int _top = (downDay ? top : bottom);
            // Picks which of the open and close pixels becomes the body's origin by direction; the
            // body then overwrites the y and height of the caller's rect, keeping its x and width.
            int _bottom = (downDay ? bottom : top);
            rect.getOrigin().setY(_top);
            rect.getSize().setY(_bottom - _top);
            // Open and close on the same pixel would give an empty body, so it gets a height of
            // 1dp instead.
            if (rect.getSize().getY() == 0f)
                rect.getSize().setY(DpUtil.dpToPx(1));
            ctx.fillRect(rect);
        }
    }

    /**
     * The listener callbacks below are empty; the lines change only through updateLines.
     */
    @Override
    public void onSelectionChanged(int selectedIndex, int index) {
    }

    @Override
    public void onResume() {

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
    public void relayout() {
        super.relayout();
    }

    @Override
    public void onCrosshairMoved(int valueType, Object value) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onDataLoaded(Feed feed, Symbol symbol, int start, int end) {

    }

    public void setLinesPixelSpacing(int linesPixelSpacing) {
        this.linesPixelSpacing = linesPixelSpacing;
    }

    /**
     * Builds a fresh PriceLines on every call from the scale's current max and min and the frame,
     * keeps its values as the label list, then repaints and relays out.
     */
    public void updateLines() {
        setPl(new PriceLines());
        lineLayout.setMinSpacing(getLinesPixelSpacing());
        lineLayout.generate(priceConverter.getMaxValue(), priceConverter.getMinValue(), getFrame(), getPriceConverter());
        setLinePrices(lineLayout.getValues());
        refresh();
        relayout();
    }

    @Override
    public int getLabelCount() {
        // Zero when updateLines has not yet run and no prices exist.
        return (getLinePrices() == null ? 0 : getLinePrices().size());
    }

    @Override
    public String getLabelText(int i) {
        // Formats with the format chosen by the current PriceLines, so it needs updateLines to
        // have run.
        return lineLayout.getFormat().format((Number) getLinePrices().get(i));
    }

    @Override
    public float getLabelValue(int i, float yPos) {
        // Ignores yPos and returns the pixel position of the i-th line price on the shared scale.
        return (float) getPriceConverter().toPixel(NumberUtils.toDouble((Number) getLinePrices().get(i)));
    }

    public List getLinePrices() {
        return linePrices;
    }

    public void setLinePrices(List linePrices) {
        this.linePrices = linePrices;
    }

    public RectBounds getLastBounds() {
        return lastBounds;
    }

    public void setLastBounds(RectBounds lastBounds) {
        this.lastBounds = lastBounds;
    }

    public ChartModel getChartController() {
        return chartController;
    }

    public void setChartController(ChartModel chartController) {
        this.chartController = chartController;
    }

    public int getLinesPixelSpacing() {
        return linesPixelSpacing;
    }

    public PriceLines getPl() {
        return lineLayout;
    }

    public void setPl(PriceLines lineLayout) {
        this.lineLayout = lineLayout;
    }

    public PriceScale getPriceConverter() {
        return priceConverter;
    }

    public void setPriceConverter(PriceScale priceConverter) {
        this.priceConverter = priceConverter;
    }
}
