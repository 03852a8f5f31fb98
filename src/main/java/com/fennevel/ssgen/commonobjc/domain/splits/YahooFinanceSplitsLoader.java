/*
 * Loads split history from a Yahoo chart CSV service in two requests covering consecutive 20-year
 * ranges, reckoned from the current year in the symbol's quote-source time zone. Lines after the
 * numerator: header with three comma-separated fields become splits of date (yyyyMMdd), old shares
 * and new shares. Success needs both replies non-empty and every date to parse; the combined list
 * is then reversed and reported as exact.
 */
package com.fennevel.ssgen.commonobjc.domain.splits;

import org.apache.commons.lang3.StringUtils;

import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class YahooFinanceSplitsLoader extends SplitsLoader {

	@Override
	public boolean load(Symbol symbol) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		simpleDateFormat.applyPattern("yyyyMMdd");

		Calendar todayCal = new GregorianCalendar();
		todayCal.setTimeZone(symbol.getQuoteSource().getTimeZone());
		todayCal = CalendarUtil.toCalendar(todayCal, new Date());

		int currentYear = todayCal.get(Calendar.YEAR);
		String baseURL = AppProperties.getString("yahooFinance.splitUrl", "http://chartapi.finance.yahoo.com/instrument/1.0/%s/chartdata;type=split;ys=%s;yz=%s;ts=1234567890/csv");
		// fetch two consecutive 20-year ranges
		Integer yearRange = new Integer(20);
		int j;
		ArrayList<StockSplit> splits = new ArrayList<StockSplit>();
		// j = 2 then 1 gives start years current - 40 and current - 20, so the older range's
		// splits are collected first.
		for (j = 2; j > 0; j--) {
			Integer startYear = new Integer(currentYear - (yearRange * j));
			URL url = null;
			String urlResult = null;
			try {
				url = new URL(String.format(baseURL, symbol.getSymbolName(), startYear.toString(), yearRange.toString()));
				urlResult = HttpUtil.fetch(url);
			} catch (MalformedURLException e) {
				// Rethrown unchecked, which ends the whole load; under runLoaders the
				// empty-history fallback then never runs.
				throw new RuntimeException(e);
			}
			if (urlResult == null) {
				urlResult = "";
			}
			List<String> lines = Arrays.asList(StringUtils.split(urlResult, "\n"));
			boolean numerators = false;
			Iterator<String> ii = lines.iterator();
			while (ii.hasNext()) {
				String line = ii.next();
				// Lines before this header are skipped; the flag stays set for the rest of the
				// reply.
				if (line.startsWith("numerator:")) {
					numerators = true;
					continue;
				}
				if (numerators) {
					List<String> items = Arrays.asList(StringUtils.split(line, ","));
					if (items.size() == 3) {
						StockSplit split = new StockSplit();
						try {
							split.setDate(simpleDateFormat.parse((String) items.get(0)));
						} catch (ParseException e) {
							// One bad date aborts the loader with no callback, discarding splits
							// already read.
							return false;
						}
						split.setOldShares(NumberUtils.toDouble((String) items.get(1)));
						split.setNewShares(NumberUtils.toDouble((String) items.get(2)));
						splits.add(split);
					}
				}
			}
			// no data returned for this range
			if (urlResult == null || lines.size() == 0) {
				return false;
			}
		}
		SplitHistory history = new SplitHistory();
		// Reversing puts the newer range's splits first, where getFactor starts its walk.
		Collections.reverse(splits);
		history.setSplits(splits);
		getCallback().onSplitsLoaded(history, true);
		return true;
	}

	@Override
	public String getName() {
		return "YahooFinanceSplitsLoader";
	}
}
