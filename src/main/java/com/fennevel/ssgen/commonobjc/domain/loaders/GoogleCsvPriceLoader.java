/*
 * Downloads daily or weekly historical rows for a symbol and date span, parses them with
 * parseCsvRow and, for the month range, folds weekly rows into monthly bars. Only the first row
 * goes through addOrMergeBar, so the live quote can add or update a bar. Later rows are appended,
 * and trackLastPeriod runs after each append to mark month, quarter and year boundaries between
 * the two newest bars, with its returned calendar carried to the next row. Any exception is logged
 * and leaves the bars already built.
 */
package com.fennevel.ssgen.commonobjc.domain.loaders;

import android.util.Log;

import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.HtmlScanner;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.MarketHours;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Loads historical price data from Google's CSV export.
 * 
 * Expected row format: Date,Open,High,Low,Close,Volume
 */
@SuppressWarnings("deprecation")
public class GoogleCsvPriceLoader extends BarPeriodGrouper {
	
	public void fetchPrices(PriceSeries series, Symbol symbol, Date startDate,
			BarRange barRange) {
		ArrayList<PriceBar> bars = series.getBars();
		bars.clear();

		try {
			setCalendar(new GregorianCalendar());
			String histPeriod = null;
			// Daily requests add no parameter; week and month both ask for weekly rows. Month also
			// moves the start back 3650 days (10 * 365 * 86400 seconds), so there are enough weeks
			// to merge.
			if (barRange == BarRange.BarRangeDay) {
				histPeriod = "";
			} else if (barRange == BarRange.BarRangeWeek) {
				histPeriod = "&histperiod=weekly";
			} else if (barRange == BarRange.BarRangeMonth) {
				histPeriod = "&histperiod=weekly";
				// fetch data for 10 years, filter it out later.
				startDate = new Date(new Date().getTime() - 10 * 365 * 3600 * 24 * 1000L);
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat();
			dateFormat.setTimeZone(symbol.getQuoteSource().getTimeZone());
			dateFormat.applyPattern("MMM+d,+yyyy");

			// The gHistEodCsv.url property can replace this pattern; start and end dates are
			// written in the quote source's time zone.
			String urlFormat = AppProperties
					.getString("gHistEodCsv.url",
							"http://www.google.com/finance/historical?q=%s&startdate=%s&enddate=%s%s&output=csv");

			String urlString = String.format(urlFormat, symbol.getEncodedUrl(),
					dateFormat.format(startDate), dateFormat.format(new Date()),
					histPeriod);
			URL url = new URL(urlString);
			String htmlPage = null;

			// Load the data; at most one attempt is made.
			for (int i = 0; i < 1 && htmlPage == null; i++) {
				htmlPage = HttpUtil.fetch(url);
			}
			if (series.isComplete()) {
				return;
			}

			// An empty reply, or one that looks like HTML or XML, counts as no data.
			if (htmlPage != null && htmlPage.length() != 0
					&& !htmlPage.startsWith("<!doctype html public")
					&& !htmlPage.startsWith("<?")) {
				// read the data
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.setTimeZone(symbol.getQuoteSource().getTimeZone());
				// The row date pattern comes from the gExportSpreadsheet.dateFormat property and
				// defaults to d-MMM-yy.
				sdf.applyPattern(AppProperties.getString(
						"gExportSpreadsheet.dateFormat", "d-MMM-yy"));

				// Skip header
				HtmlScanner scanner = new HtmlScanner(htmlPage);
				scanner.readUntil("\n");

				// Only this first row is combined with the live quote, so the list may already
				// hold a quote bar as well as, or instead of, the parsed one.
				PriceBar bar = parseCsvRow(scanner, sdf, symbol.getQuoteSource());
				addOrMergeBar(symbol, bar, barRange, sdf, bars);
				
				getCalendar().setTimeZone(symbol.getQuoteSource().getTimeZone());
				bar = CollectionUtils.lastOf(bars);
				// Called with the last bar's own calendar, so nothing is marked yet; the call only
				// seeds the reference calendar.
				Calendar lastBarSeenTime = trackLastPeriod(
						CalendarUtil.toCalendar(getCalendar(), bar.getDate()), series);
				while (!scanner.isAtEnd()) {
					bar = parseCsvRow(scanner, sdf, symbol.getQuoteSource());
					// A null row means the scanner found no further date field.
					if (bar == null) {
						break;
					}
					if (barRange == BarRange.BarRangeMonth) {
						// in case both bars are part of the same month, merge
						PriceBar previousBar = CollectionUtils.lastOf(bars);
						Calendar barCal = CalendarUtil.toCalendar(this.getCalendar(), bar.getDate());
						// Compares month numbers only, against the reference calendar, which
						// changes only when a bar is appended. A matching row merges into the last
						// bar: that bar takes the row's date and open, adds its volume and widens
						// high and low, and keeps its own close.
						if (barCal.get(Calendar.MONTH) + 1 == lastBarSeenTime
								.get(Calendar.MONTH) + 1) {
							// the bars are merged
							previousBar.setDate(bar.getDate());
							previousBar.setOpen(bar.getOpen());
							previousBar.setVolume(previousBar.getVolume()
									+ bar.getVolume());
							if (previousBar.getHigh() < bar.getHigh()) {
								previousBar.setHigh(bar.getHigh());
							}
							if (previousBar.getLow() > bar.getLow()) {
								previousBar.setLow(bar.getLow());
							}
						} else {
							bars.add(bar);
							// Marks a boundary between the previous bar and this one if their
							// months or years differ.
							lastBarSeenTime = trackLastPeriod(lastBarSeenTime,
									series);
						}
					} else {
						// no need to merge, simply remember it
						bars.add(bar);
						lastBarSeenTime = trackLastPeriod(lastBarSeenTime,
								series);
					}
				}
			} else {
				// no histData
				series.setSourceName(symbol.getSymbolName());
			}
			if (bars.size() > 0) {
				series.setLoaded(true);
			}

		} catch (Exception pe) {
			Log.i("StdLog", String.format("Exception e %s", pe));
		}
	}

	/**
	 * Reads one Date,Open,High,Low,Close,Volume row field by field with the scanner; it returns
	 * null only when no date field is left.
	 */
	public PriceBar parseCsvRow(HtmlScanner scanner,
			SimpleDateFormat dateFormat, MarketHours quoteSource) {
		PriceBar bar;
		bar = new PriceBar();
		String csvDate = scanner.readUntil(",");
		if (csvDate == null) {
			return null;
		}
		scanner.skipUntil(",");
		double open = scanner.readDouble();
		scanner.skipUntil(",");
		double high = scanner.readDouble();
		scanner.skipUntil(",");
		double low = scanner.readDouble();
		scanner.skipUntil(",");
		double close = scanner.readDouble();
		scanner.skipUntil(",");
		long volume = scanner.readLong();

		// Open hour and minute as seconds (9:30 gives 34200), added to the parsed date's
		// millisecond value.
		long closeTimeOffsetInSeconds = quoteSource.getOpenHour() * 3600 + 
        		quoteSource.getOpenMinute() * 60;
		
		try {
			bar.setDate(new Date(closeTimeOffsetInSeconds
					+ dateFormat.parse(csvDate).getTime()));
		} catch (ParseException e) {
			// An unparsable date is logged, and the bar is still returned with its prices, but
			// this method sets no date on it.
			Log.e("STD", "Couldn't parse date", e);
		}
		bar.setOpen(open);
		bar.setHigh(high);
		bar.setLow(low);
		bar.setClose(close);
		bar.setVolume(volume);
		return bar;
	}

}
