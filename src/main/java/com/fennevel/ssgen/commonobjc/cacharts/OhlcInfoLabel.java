/*
 * Builds and draws a two-row, two-column info box for one bar: date and change versus the next bar
 * on the left, open/close and high/low prices on the right. computeLabelRect fills the text
 * fields, column widths, the down-day flag and the box position, and drawLabel only paints what it
 * left behind, so it must be called first for the bar being shown. The box rectangle is one object
 * reused and returned on every call.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.ChartFont;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.NumberFormatter;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class OhlcInfoLabel extends HighlightLayer {

    private ChartFont labelFont;
    /**
     * Reused box: y and height are fixed in the constructor, x and width are rewritten by each
     * computeLabelRect.
     */
    private RectF2 finalRect;

    private String openCloseLabel;
    private String highLowLabel;
    private String pctChgLabel;
    private String dateLabel;

    private float col2Width;
    private float col1Width;

    private SimpleDateFormat dateFormat;
    private NumberFormatter priceFormatter;

    private float rowHeight;

    private boolean downDay;

    public OhlcInfoLabel(Context ctx) {
        super(ctx);
        setLabelFont(ChartText.getDefaultFont());
        setDateFormat(new SimpleDateFormat("", new Locale("en", "US")));
        dateFormat.applyPattern("MMM, dd");
        // Row height is the measured height of a sample string in the default font; the box is two
        // rows plus 4dp tall and starts 2dp from the top.
        rowHeight = ChartText.measureBounds("8g()", ChartText.getDefaultFont()).getY();
        setFinalRect(new RectF2(0, DpUtil.dpToPx(2), 0, rowHeight * 2 + DpUtil.dpToPx(4)));
        setPriceFormatter(new NumberFormatter());
    }

    @Override
    public RectF2 computeLabelRect(int i, int j, RectF2 rect) {
        // Returns RectF2.EMPTY for an index past the last bar, leaving the previous text fields
        // untouched.
        if (getChartController().getSeries().getBarCount() <= i) {
            return RectF2.EMPTY;
        }

        PriceBar quote = getChartController().getSeries().getBar(i);

        double priceChange = 0f;
        double pctChange = 0f;
        // Change is measured against bar i+1; with no such bar it stays 0. A close of 110 against
        // 100 gives a change of 10 and pctChange 10 / (110 - 10) = 0.1, shown as 10.00%.
        if (getChartController().getSeries().getBarCount() > (i + 1)) {
            PriceBar lastQuote = getChartController().getSeries().getBar(i + 1);
            priceChange = quote.getClose() - lastQuote.getClose();
            pctChange = (priceChange / (quote.getClose() - priceChange));
        }

        String pricePattern = "O:%s  C:%s";
        String pricePattern2 = "H:%s  L:%s";
        // Two formatting passes: the formatter's pattern for each price is spliced into the
        // template first, and the second String.format below fills those patterns with the prices.
        String openCloseText = String.format(pricePattern, priceFormatter.getFormatPattern(quote.getOpen(), getChartController().getQuote()), priceFormatter.getFormatPattern(quote.getClose(), getChartController().getQuote()));
        String highLowText = String.format(pricePattern2, priceFormatter.getFormatPattern(quote.getHigh(), getChartController().getQuote()), priceFormatter.getFormatPattern(quote.getLow(), getChartController().getQuote()));

        setOpenCloseLabel(String.format(openCloseText, quote.getOpen(), quote.getClose()));
        setHighLowLabel(String.format(highLowText, quote.getHigh(), quote.getLow()));

        // A change of exactly 0, including the no-next-bar case, counts as a down day: no plus
        // sign and red text.
        boolean upDay = (priceChange > 0);

        setDownDay(!upDay);

        // The quadruple percent survives the first format as %% and the second as one literal %;
        // the second pass fills the close's price pattern with priceChange.
        String pctPattern = "%s%s  (%.2f%%%%)";
        String changeText = String.format(pctPattern, (upDay ? "+" : ""), priceFormatter.getFormatPattern(quote.getClose(), getChartController().getQuote()), (pctChange * 100f));
        setPctChgLabel(String.format(changeText, priceChange));

        // The date is rendered in the time zone of the quote's source, using the US-English "MMM,
        // dd" pattern set in the constructor.
        dateFormat.setTimeZone(getChartController().getQuote().getQuoteSource().getTimeZone());
        setDateLabel(dateFormat.format(quote.getDate()));

        // Each column is as wide as its wider row; the box width is both columns plus 1dp.
        setCol1Width(
                Math.max(
                        ChartText.measureBounds(getDateLabel(), ChartText.getDefaultFont()).getX(),
                        ChartText.measureBounds(getPctChgLabel(), ChartText.getDefaultFont()).getX()
                )
        );
        setCol2Width(
                Math.max(
                        ChartText.measureBounds(openCloseLabel, ChartText.getDefaultFont()).getX(),
                        ChartText.measureBounds(highLowLabel, ChartText.getDefaultFont()).getX()
                )
        );

        finalRect.getSize().setX(col1Width + col2Width + DpUtil.dpToPx(1));

        // place the label left of the bar, or right of it when there is no room
        finalRect.getOrigin().setX(rect.getOrigin().getX() - finalRect.getSize().getX());
        // Example: a bar at x 150 with a box 80 wide puts the box at 70; being under 100, it moves
        // to the bar's right edge, or to 100 if that edge lies further left.
        if (finalRect.getOrigin().getX() < 100) {
            finalRect.getOrigin().setX(Math.max(rect.getOrigin().getX() + rect.getSize().getX(), 100));
        }

        return finalRect;
    }

    @Override
    public void drawLabel(Canvas2 ctx) {
        ChartText.fillRect(finalRect, ctx);


        ChartText.drawLabel(
                getDateLabel(),
                new Point(getFinalRect().getOrigin().getX(),
                getFinalRect().getOrigin().getY()),
                ChartText.getDefaultFont(),
                Color.BLACK,
                ctx
        );

        // Column 1's lower row takes red or green from the flag set in computeLabelRect; all other
        // text is black.
        int col1Color = (downDay ? ColorPalette.getRed() : ColorPalette.getGreen());
        ChartText.drawLabel(
                getPctChgLabel(),
                new Point(getFinalRect().getOrigin().getX(), getFinalRect().getOrigin().getY() + rowHeight + DpUtil.dpToPx(2)),
                ChartText.getDefaultFont(),
                col1Color,
                ctx
        );

        // Column 2 is offset by column 1's width; second rows sit one row height plus 2dp below
        // the first.
        ChartText.drawLabel(getOpenCloseLabel(), new Point(getFinalRect().getOrigin().getX() + getCol1Width(), getFinalRect().getOrigin().getY()), ChartText.getDefaultFont(), Color.BLACK, ctx);
        ChartText.drawLabel(getHighLowLabel(), new Point(getFinalRect().getOrigin().getX() + getCol1Width(), getFinalRect().getOrigin().getY() + rowHeight + DpUtil.dpToPx(2)), ChartText.getDefaultFont(), Color.BLACK, ctx);
    }

    public RectF2 getFinalRect() {
        return finalRect;
    }

    public void setFinalRect(RectF2 finalRect) {
        this.finalRect = finalRect;
    }

    public String getPctChgLabel() {
        return pctChgLabel;
    }

    public void setPctChgLabel(String pctChgLabel) {
        this.pctChgLabel = pctChgLabel;
    }

    public String getOpenCloseLabel() {
        return openCloseLabel;
    }

    public void setOpenCloseLabel(String openCloseLabel) {
        this.openCloseLabel = openCloseLabel;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public String getHighLowLabel() {
        return highLowLabel;
    }

    public void setHighLowLabel(String highLowLabel) {
        this.highLowLabel = highLowLabel;
    }

    public float getCol2Width() {
        return col2Width;
    }

    public void setCol2Width(float col2Width) {
        this.col2Width = col2Width;
    }

    public float getCol1Width() {
        return col1Width;
    }

    public void setCol1Width(float col1Width) {
        this.col1Width = col1Width;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public boolean getDownDay() {
        return downDay;
    }

    public void setDownDay(boolean downDay) {
        this.downDay = downDay;
    }

    public NumberFormatter getPriceFormatter() {
        return priceFormatter;
    }

    public void setPriceFormatter(NumberFormatter priceFormatter) {
        this.priceFormatter = priceFormatter;
    }

    public ChartFont getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(ChartFont labelFont) {
        this.labelFont = labelFont;
    }
}
