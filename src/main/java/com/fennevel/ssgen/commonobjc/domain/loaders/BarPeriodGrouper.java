/*
 * Walks a price series' bars and records the index of the bar just before each change of hour,
 * day, month, quarter or year, adding those indexes to the series' highs, volumes, opens, lows and
 * closes lists. It also folds a symbol's live quote into a bar list. Each marking step compares a
 * bar's calendar fields with the calendar returned by the previous step, so boundary marking is a
 * chain in which each call's result feeds the next. Every date conversion goes through the one
 * calendar field, which the subclasses set and give a time zone before any marking.
 */
package com.fennevel.ssgen.commonobjc.domain.loaders;

import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Marks period boundaries (hour, day, month, quarter, year) in price series
 * and merges the live quote of a symbol into a list of bars.
 */
@SuppressWarnings("deprecation")
public class BarPeriodGrouper {
	/**
	 * Used by every date conversion here; it is null until setCalendar is called, and
	 * mergeLiveQuote changes its time zone.
	 */
	private Calendar calendar;

	/**
	 * Marks the month boundary for the last bar of the series.
	 * 
	 * @return the calendar of the last bar of the series
	 */
	public Calendar trackLastPeriod(Calendar lastBarSeenTime, PriceSeries series) {
		int barIx = 0;
		// Targets the newest index in the bar list, so a boundary it finds is recorded at size -
		// 2; with 5 bars, bar 4 is compared and index 3 is recorded.
		barIx = series.getBars().size() - 1;
		lastBarSeenTime = this.markMonthBoundary(lastBarSeenTime, series, barIx);
		return lastBarSeenTime;
	}

	public void markIntradayBoundaries(PriceSeries series) {
		// An empty series has no first bar to compare against; a single-bar series passes this
		// check, but the loop below never runs.
		if (series.getBarCount() <= 0) {
			return;
		}
		PriceBar bar = series.getBar(0);
		Calendar lastBarSeenTime = CalendarUtil.toCalendar(getCalendar(),
				bar.getDate());
		int lastBarIx = series.getBarCount();
		// Starts at 1 because bar 0 only seeds the reference calendar; each step's returned
		// calendar becomes the reference for the next bar.
		for (int barIx = 1; barIx < lastBarIx; barIx += 1) {
			lastBarSeenTime = this.markIntradayBoundary(lastBarSeenTime, series,
					barIx);
		}
	}

	public void markMonthBoundaries(PriceSeries series) {
		if (series.getBarCount() <= 0) {
			return;
		}
		PriceBar bar = series.getBar(0);
		Calendar lastBarSeenTime = CalendarUtil.toCalendar(getCalendar(),
				bar.getDate());
		int lastBarIx = series.getBarCount();
		for (int barIx = 1; barIx < lastBarIx; barIx += 1) {
			// Same chain as markIntradayBoundaries, but it records month, quarter and year changes
			// instead.
			lastBarSeenTime = this.markMonthBoundary(lastBarSeenTime, series,
					barIx);
		}
	}

	public Calendar markIntradayBoundary(Calendar lastBarSeenTime,
			PriceSeries series, int barIx) {
		PriceBar bar = series.getBars().get(barIx);
		Calendar nextBarTime = CalendarUtil.toCalendar(getCalendar(),
				bar.getDate());
		int nextBarHour = nextBarTime.get(Calendar.HOUR_OF_DAY);
		int lastBarSeenHour = lastBarSeenTime.get(Calendar.HOUR_OF_DAY);
		// Compares hour-of-day only, so bars at 10:55 and 11:00 record barIx - 1, while two bars
		// exactly one day apart at the same hour do not.
		boolean crossedHourBoundary = nextBarHour != lastBarSeenHour;
		if (crossedHourBoundary) {
			series.getHighs().add(new Integer(barIx - 1));
		}
		int nextBarDate = nextBarTime.get(Calendar.DAY_OF_MONTH);
		int lastBarSeenDate = lastBarSeenTime.get(Calendar.DAY_OF_MONTH);
		// Compares day-of-month only, so day 7 of one month followed by day 7 of the next month
		// counts as no change.
		boolean crossedDateBoundary = nextBarDate != lastBarSeenDate;
		if (crossedDateBoundary) {
			series.getVolumes().add(new Integer(barIx - 1));
		}
		return nextBarTime;
	}

	public Calendar markMonthBoundary(Calendar lastBarSeenTime,
			PriceSeries series, int barIx) {
		PriceBar bar = series.getBars().get(barIx);
		Calendar nextBarTime = CalendarUtil.toCalendar(getCalendar(),
				bar.getDate());
		int nextBarMonth = nextBarTime.get(Calendar.MONTH) + 1;
		int lastBarSeenMonth = lastBarSeenTime.get(Calendar.MONTH) + 1;

		if (nextBarMonth != lastBarSeenMonth) {
			Integer key = new Integer(barIx - 1);
			// Tests the new bar's month (1-12), so moving into month 3, 6, 9 or 12 adds the key to
			// lows as well as opens; February to March records barIx - 1 in both lists.
			boolean nextBarIsQuarterly = nextBarMonth % 3 == 0;
			if (nextBarIsQuarterly) {
				series.getLows().add(key);
			}
			series.getOpens().add(key);
		}

		int nextBarYear = nextBarTime.get(Calendar.YEAR);
		int lastBarSeenYear = lastBarSeenTime.get(Calendar.YEAR);
		// Checked independently of the month test, so a December-to-January step lands in both
		// opens and closes, but not in lows, because 1 % 3 is not 0.
		if (nextBarYear != lastBarSeenYear) {
			series.getCloses().add(new Integer(barIx - 1));
		}
		return nextBarTime;
	}

	public void mergeLiveQuote(Symbol symbol, BarRange barRange,
			ArrayList<PriceBar> vector) {
		// An empty list has no bar to merge the quote into.
		if (vector.size() == 0)
			return;
		PriceBar bar = vector.get(0);
		// Only daily bars with a live open above zero can gain a new bar; it is inserted at index
		// 0, which matches a newest-first list.
		if (barRange == BarRange.BarRangeDay && symbol.getOpen() > 0) {
			getCalendar().setTimeZone(symbol.getQuoteSource().getTimeZone());
			Calendar symbolTradeCal = CalendarUtil.toCalendar(getCalendar(),
					symbol.getLastTradeTime());
			Calendar barCal = CalendarUtil.toCalendar(getCalendar(),
					bar.getDate());

			// Packs a date as year*10000 + month*100 + day so whole days compare as integers;
			// month 3, day 7 gives year*10000 + 307, which is greater than any day of month 2 in
			// the same year.
			int barDay = barCal.get(Calendar.YEAR) * 10000
					+ (barCal.get(Calendar.MONTH) + 1) * 100
					+ barCal.get(Calendar.DAY_OF_MONTH);
			int quoteDay = symbolTradeCal.get(Calendar.YEAR) * 10000
					+ (symbolTradeCal.get(Calendar.MONTH) + 1) * 100
					+ symbolTradeCal.get(Calendar.DAY_OF_MONTH);

			// A quote from a later day becomes a new bar at index 0, built from the quote's open,
			// high, low, price and volume, and bar 0 is left as it is.
			if (quoteDay > barDay) {
				PriceBar newBar = new PriceBar();
				newBar.setDate(symbol.getLastTradeTime());
				newBar.setOpen(symbol.getOpen());
				newBar.setHigh(symbol.getHigh());
				newBar.setLow(symbol.getLow());
				newBar.setClose(symbol.getPrice());
				newBar.setVolume(symbol.getVolume());
				vector.add(0, newBar);
				return;
			}
		}

		// Otherwise bar 0 absorbs the quote: its open is set only while it is still 0, its high
		// and low change only when the quote widens them, and its close always becomes the current
		// price; volume is not touched.
		if (symbol.getOpen() > 0) {
			if (bar.getOpen() == 0) {
				bar.setOpen(symbol.getOpen());
			}
			if (symbol.getHigh() > bar.getHigh()) {
				bar.setHigh(symbol.getHigh());
			}
			if (symbol.getLow() < bar.getLow()) {
				bar.setLow(symbol.getLow());
			}
			bar.setClose(symbol.getPrice());
		}
	}

	public void addOrMergeBar(Symbol symbol, PriceBar bar, BarRange barRange,
			SimpleDateFormat sdf, ArrayList<PriceBar> bars) {
		// For daily bars with a positive quote open, a quote bar may be appended first; the parsed
		// bar is then kept unless a quote bar was added for the same formatted day, in which case
		// only the quote bar remains.
		if (barRange == BarRange.BarRangeDay) {
			if (symbol.getOpen() > 0) {
				boolean options = appendQuoteIfNewer(symbol, bar, bars);
				String barDateStr = sdf.format(bar.getDate());
				String quoteDateStr = sdf.format(symbol.getLastTradeTime());
				if (options
						|| (!quoteDateStr.equals(barDateStr) && bar.getDate()
								.before(symbol.getLastTradeTime()))) {
					bars.add(bar);
				}
			} else {
				bars.add(bar);
			}
		} else {
			// Other ranges always keep the parsed bar, then widen its high and low and set its
			// close from a positive quote.
			bars.add(bar);
			if (symbol.getOpen() > 0) {
				if (symbol.getHigh() > bar.getHigh()) {
					bar.setHigh(symbol.getHigh());
				}
				if (symbol.getLow() < bar.getLow()) {
					bar.setLow(symbol.getLow());
				}
				bar.setClose(symbol.getPrice());
			}
		}
	}

	/**
	 * @return true unless a newer bar was built from the quote and appended
	 */
	public boolean appendQuoteIfNewer(Symbol symbol, PriceBar bar,
			ArrayList<PriceBar> bars) {
		boolean ret = true;
		// A null trade time, an identical time, or a bar that is not earlier than the quote leaves
		// the list unchanged.
		if (symbol.getLastTradeTime() != null
				&& !bar.getDate().equals(symbol.getLastTradeTime())
				&& bar.getDate().before(symbol.getLastTradeTime())) {
			PriceBar newBar = new PriceBar();
			newBar.setDate(symbol.getLastTradeTime());
			newBar.setOpen(symbol.getOpen());
			newBar.setHigh(symbol.getHigh());
			newBar.setLow(symbol.getLow());
			newBar.setClose(symbol.getPrice());
			newBar.setVolume(symbol.getVolume());
			bars.add(newBar);
			ret = false;
		}
		return ret;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}
}
