/*
 * Builds and draws the info label for a highlighted bar. computeLabelRect formats the bar's date,
 * close, optional volume and change from the previous bar into two text lines and places a
 * rectangle for them. drawLabel paints that rectangle and both lines. The two methods share state
 * through fields, so drawLabel shows whatever the most recent computeLabelRect call produced and
 * must run after it. Dates use a fixed US English "MMM, dd" pattern in the quote source's time
 * zone.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;
import android.graphics.Color;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.ChartFont;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;
import com.fennevel.ssgen.commonobjc.domain.AbbreviatedNumberFormatter;
import com.fennevel.ssgen.commonobjc.domain.NumberFormatter;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.documents.ChartOptionsDocument;
import com.fennevel.ssgen.commonobjc.quotes.ColorPalette;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CandleInfoLabel extends HighlightLayer {

	private RectF2 finalRect;
	private String pctChgLabel;
	private String closeLabel;
	private String dateLabel;
	private float col2Width;
	private float col1Width;
	private SimpleDateFormat dateFormat;
	private boolean downDay;
	private NumberFormatter priceFormatter;

	private AbbreviatedNumberFormatter volFormatter;
	private ChartFont labelFont;
	private float labelHeight;

	public CandleInfoLabel(Context context) {
		super(context);

		setLabelFont(ChartText.getDefaultFont());
		Locale enUSLocale = new Locale("en", "US");
		// A fixed US locale keeps month abbreviations the same whatever the device locale is.
		setDateFormat(new SimpleDateFormat("", enUSLocale));
		getDateFormat().applyPattern("MMM, dd");

		// A sample string with tall, descending and bracket glyphs gives the line height used for
		// both rows.
		labelHeight = ChartText.measureBounds("8g()", ChartText.getDefaultFont())
				.getHeight();

		setVolFormatter(new AbbreviatedNumberFormatter());
		// The y offset is a fixed 2dp and the height fits two lines plus 4dp. Width and x are
		// filled in on each computeLabelRect call.
		setFinalRect(new RectF2(0, DpUtil.dpToPx(2), 0, labelHeight * 2
				+ DpUtil.dpToPx(4)));
		setPriceFormatter(new NumberFormatter());
	}

	@Override
	public RectF2 computeLabelRect(int xPosition, int index, RectF2 rect) {

		// An index past the last bar returns RectF2.ZERO and leaves the label fields as they were.
		if (getChartController().getSeries().getBarCount() <= xPosition) {
			return RectF2.ZERO;
		}
		PriceBar bar = getChartController().getSeries().getBar(
				xPosition);
		double percent_change = 0.0;
		double chg = 0.0;
		// The bar at xPosition + 1 is taken as the previous bar, so the last index has no change
		// and chg and the percentage stay 0. The percentage is relative to the previous close: a
		// close of 110 after 100 gives chg 10 and 10 / (110 - 10) = 0.1.
		if (getChartController().getSeries().getBarCount() > xPosition + 1) {
			PriceBar previousBar = getChartController().getSeries().getBar(
					xPosition + 1);
			chg = bar.getClose() - previousBar.getClose();
			percent_change = chg / (bar.getClose() - chg);

		}

		setCloseLabel(priceFormatter.formatValue(bar.getClose(),
				getChartController().getQuote()));
		// No change, including the case with no previous bar, counts as a down day.
		setDownDay(chg > 0.0 ? false : true);
		String plus = "";
		if (chg > 0)
			plus = "+";
		// The label is formatted in two stages. The first format joins the sign, the price
		// formatter's pattern and the percentage into a new pattern, and "%%%%" becomes "%%". The
		// second format fills in chg and turns "%%" into one "%", so 0.1 ends as "(10.00%)".
		String format = String.format("%s%s  (%.2f%%%%)", plus,
				priceFormatter
						.getFormatPattern(bar.getClose(), getChartController().getQuote()),
				percent_change * 100);
		setPctChgLabel(String.format(format, chg));
		// The time zone is set again on each call, from the current quote's source.
		dateFormat.setTimeZone(getChartController().getQuote().getQuoteSource().getTimeZone());
		setDateLabel(String.format(
				"%s: %s",
				dateFormat.format(bar.getDate()),
				priceFormatter.formatValue(bar.getClose(),
						getChartController().getQuote())));
		// When volume is combined with price, the abbreviated volume and " ~ " go before the
		// close. This setDateLabel call replaces the one above.
		String vol = "";
		if (ChartOptionsDocument.getInstance().isCombineVolAndPrice()) {
			if (xPosition > -1
					&& xPosition < getChartController().getSeries().getBars().size()) {
				bar = getChartController().getSeries().getBar(xPosition);
				vol = String.format("%s ~ ",
						getVolFormatter().formatAbbreviated(bar.getVolume()));
			}
		}
		setDateLabel(String.format(
				"%s: %s%s",
				dateFormat.format(bar.getDate()),
				vol,
				priceFormatter.formatValue(bar.getClose(),
						getChartController().getQuote())));

		// The column width is the wider of the two measured lines.
		setCol1Width(Math.max(ChartText.measureBounds(getDateLabel(),
				ChartText.getDefaultFont()).getWidth(), ChartText.measureBounds(
				getPctChgLabel(), ChartText.getDefaultFont()).getWidth()));

		finalRect.getSize().setWidth(
				col1Width + DpUtil.dpToPx(1));

		// Places the label so its right edge meets the left edge of the given rect.
		finalRect.getOrigin().setX(rect.getOrigin().getX() - finalRect.getSize().getWidth());

		// x is never allowed below the chart label's last width plus 10dp. For example, rect x 100
		// with a width of 150 gives -50, which is raised to that minimum.
		float bLabelHeight = getChartLabel().getLastWidth()
				+ DpUtil.dpToPx(10);
		// properly positions the info bar
		if (finalRect.getOrigin().getX() < bLabelHeight)
			finalRect.getOrigin().setX(bLabelHeight);

		return finalRect;
	}

	/**
	 * The date line sits at the rectangle's top. The change line sits one label height plus 2dp
	 * below it, red on down days and green otherwise.
	 */
	@Override
	public void drawLabel(Canvas2 c) {
		ChartText.fillRect(finalRect, c);

		ChartText.drawLabel(getDateLabel(),
				new Point(getFinalRect().getOrigin().getX(), getFinalRect().getOrigin()
						.getY()), ChartText.getDefaultFont(), Color.BLACK, c);

		int color = downDay ? ColorPalette.getRed() : ColorPalette.getGreen();
		ChartText.drawLabel(
				getPctChgLabel(),
				new Point(getFinalRect().getOrigin().getX(),
						getFinalRect().getOrigin().getY() + labelHeight
								+ DpUtil.dpToPx(2)), ChartText.getDefaultFont(),
				color, c);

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

	public String getCloseLabel() {
		return closeLabel;
	}

	public void setCloseLabel(String closeLabel) {
		this.closeLabel = closeLabel;
	}

	public String getDateLabel() {
		return dateLabel;
	}

	public void setDateLabel(String dateLabel) {
		this.dateLabel = dateLabel;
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

	public void setPriceFormatter(NumberFormatter priceFormat) {
		this.priceFormatter = priceFormat;
	}

	public ChartFont getLabelFont() {
		return labelFont;
	}

	public void setLabelFont(ChartFont labelFont) {
		this.labelFont = labelFont;
	}

	public AbbreviatedNumberFormatter getVolFormatter() {
		return volFormatter;
	}

	public void setVolFormatter(AbbreviatedNumberFormatter volFormatter) {
		this.volFormatter = volFormatter;
	}
}
