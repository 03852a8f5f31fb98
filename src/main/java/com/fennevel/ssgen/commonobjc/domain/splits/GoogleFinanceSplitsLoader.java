/*
 * Scrapes split history from a finance web page: it fetches the page for the symbol, cuts out the
 * JSON array embedded between two configurable markers, unescapes its quotes and parses it,
 * keeping only entries typed split. The list is reversed and reported as exact; true is returned
 * only when both markers were found.
 */
package com.fennevel.ssgen.commonobjc.domain.splits;

import org.apache.commons.lang3.StringUtils;

import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleFinanceSplitsLoader extends SplitsLoader {

	@Override
	public boolean load(Symbol symbol) {
		boolean result = false;
		String baseURL = AppProperties.getString("googleFinance.splitUrl", "http://www.google.com/finance?q=%s&ed=us");
		URL url = null;
		String urlResult = null;
		try {
			// A malformed URL is printed and leaves the result null, so the method returns false.
			url = new URL(String.format(baseURL, symbol.getEncodedUrl()));
			urlResult = HttpUtil.fetch(url);
		} catch (MalformedURLException e1) {
			System.err.println(e1);
		}

		if (urlResult != null) {
			String starMarker = AppProperties.getString("googleFinance.splits.starMarker", "corp_actions:\"[");
			int i = urlResult.indexOf(starMarker);
			int j = urlResult.indexOf(AppProperties.getString("googleFinance.splits.endMarker", "]\",related_items"));
			ArrayList<StockSplit> splits = new ArrayList<StockSplit>();
			if (i != -1 && j != -1) {
				// Starting one char early keeps the [ that ends the start marker, and j + 1 keeps
				// the ] that begins the end marker, so with the default markers the slice is a
				// bracketed list.
				String slice = urlResult.substring(i + StringUtils.length(starMarker) - 1, j + 1);
				slice = StringUtils.replace(slice, "\\\"", "\"");
				List slicedSplits = (List)ValueCodec.parse(slice);
				for (int z = 0; z < slicedSplits.size(); z++) {
					Object item = slicedSplits.get(z);
					if (item instanceof Map && ((Map)item).get("_type").equals("split")) {
						Map slicedSplit = (Map)item;
						StockSplit split = new StockSplit();
						// Fields arrive as strings; _date is in seconds since the epoch.
						split.setDate(DateUtils.fromSeconds(NumberUtils.toDouble((String)slicedSplit.get("_date"))));
						split.setOldShares(NumberUtils.toDouble((String)slicedSplit.get("_old_shares")));
						split.setNewShares(NumberUtils.toDouble((String)slicedSplit.get("_new_shares")));
						splits.add(split);
					}
				}

				SplitHistory history = new SplitHistory();
				// getFactor stops at the first split dated before its date, so it walks this list
				// from the head.
				Collections.reverse(splits);
				history.setSplits(splits);
				getCallback().onSplitsLoaded(history, true);
				result = true;
			}
		}
		return result;
	}

	@Override
	public String getName() {
		return "GoogleFinanceSplitsLoader";
	}

}
