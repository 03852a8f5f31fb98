/*
 * Refreshes quotes from a CSV endpoint. sync selects stale symbols and builds a comma-separated
 * query together with a map keyed by symbol name. fetchQuotes downloads the CSV, matches each row
 * to its symbol by the first column, and writes name, exchange, trade date and price fields back.
 * Each written symbol is saved through saveQuote, and no database transaction or lock is taken
 * here.
 */
package com.fennevel.ssgen.commonobjc.domain.quote;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;

import com.fennevel.ssgen.CsvParser;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class YahooQuoteSync
{
	public static void sync(final List<Symbol> symbols, final Date syncTime, final QuoteFilter quoteFilter)
	{
		StringBuilder queryBuilder = new StringBuilder();
		HashMap<String, Symbol> keyedSymbols = new HashMap<String, Symbol>();
		// count is tested before its increment, so with the default 30 at most 32 symbols are
		// examined. Spot quotes and the ready flag are not considered here.
		int maxSyncCount = NumberUtils.toInt(AppProperties.getString("maxYahooSyncCount", "30"));
		int count = 0;
		for (final Symbol symbol : symbols)
		{
			final boolean veryStale = symbol.isPriceDataVeryStale();
			final boolean visibleAndStale = !quoteFilter.accepts(symbol) && symbol.needsRefresh();

			final boolean needsRefetch = symbol.needsRefetch();
			// Any one of the three conditions selects a symbol.
			if (visibleAndStale || veryStale || needsRefetch)
			{
				// Rows are matched back by symbol name while the query uses the encoded quote key,
				// so a row's first column must equal the name.
				keyedSymbols.put(symbol.getSymbolName(), symbol);
				if (queryBuilder.length() > 0)
					queryBuilder.append(",");
				queryBuilder.append(symbol.getEncodedQuoteKey());
			}
			if (count++ > maxSyncCount)
				break;

		}

		fetchQuotes(queryBuilder.toString(), keyedSymbols, quoteFilter);
	}

	public static void fetchQuotes(final String query, final HashMap<String, Symbol> keyedSymbols, final QuoteFilter quoteFilter) {
		// An empty query makes no request.
		if (query.length() > 0)
		{

			Log.i("YQuoteSync", "sync symbolCount:" + query.length());
			// The order of the fields requested in the URL matches the
			// column indexes read below.
			String yQuotesUrl = String.format(AppProperties.getString("yLatestQuote.url",
					"http://download.finance.yahoo.com/d/quotes.csv?s=%s&e=.csv&f=snl1c1vxohgd1a2"), query);

			String yahooResponse = HttpUtil.fetch(yQuotesUrl);

			// A failed download returns without logging.
			if (yahooResponse == null)
				return;

			List<List<String>> parsedCsv = CsvParser.parse(yahooResponse);

			SimpleDateFormat formatter = new SimpleDateFormat();
			formatter.applyPattern("MM/dd/yyyy");

			// Columns read are 0 ticker, 1 name, 2 price, 3 change, 4 volume, 5 exchange, 6 open,
			// 7 high, 8 low, 9 trade date as MM/dd/yyyy, and 10 average volume.
			for (List<String> csvLine : parsedCsv)
			{
				final String ticker = StringUtils.strip(csvLine.get(0), "\"");
				// Rows whose ticker was not requested are skipped.
				if (ticker == null || keyedSymbols.get(ticker) == null)
					continue;


				final Symbol symbol = keyedSymbols.get(ticker);

				symbol.setCompanyName(StringUtils.strip(csvLine.get(1),"\""), symbol.getUpdateTime());
				symbol.setExchangeName(StringUtils.strip(csvLine.get(5),"\""), symbol.getUpdateTime());

				double price = NumberUtils.toDouble(csvLine.get(2));

				/*
				 * A zero price is skipped when the symbol already has a
				 * value, leaving it to the next source.
				 */
				if (price <= 0 && symbol.getChangePercent() > 0)
					continue;

				// The shared formatter takes each symbol's time zone before that symbol's date is
				// parsed.
				TimeZone symbolTimeZone = symbol.getQuoteSource().getTimeZone();
				formatter.setTimeZone(symbolTimeZone);

				final boolean hasNoTradeTime = symbol.getLastTradeTime() == null;
				boolean latestTtlQuote = hasNoTradeTime;
				String tradeTime = StringUtils.strip(csvLine.get(9), "\"");
				// On N/A, or on a date that fails to parse, the decision rests on whether the
				// symbol already had a trade time; a parse failure is logged and the row is still
				// processed.
				if(!tradeTime.equals("N/A"))
				{
					try
					{
						Date lastTradeTime = formatter.parse(tradeTime);
						latestTtlQuote = hasNoTradeTime || lastTradeTime.after(symbol.getLastTradeTime());

						if (latestTtlQuote)
						{
							symbol.setLastTradeTime(formatter.parse(tradeTime), symbol.getUpdateTime());
						}
					}
					catch (ParseException e)
					{
						Log.e("STANDARD", "Couldn't Parse Last Trade for symbol: " + symbol.getSymbolName(), e );
					}
				}

				// The alwaysUse property forces the write even when the row is not newer.
				if (latestTtlQuote || AppProperties.getBoolean("YQuoteSync.alwaysUse", false))
				{

					if (symbol.getOpen() <= 0 && symbol.getPrice() > 0)
					{
						symbol.updateOpen(symbol.getPrice() - symbol.getChange(), symbol.getUpdateTime());
					}

					symbol.setQuoteTime(symbol.getUpdateTime());
					symbol.updateOpen(NumberUtils.toDouble(csvLine.get(6)), symbol.getUpdateTime());
					symbol.setHigh(NumberUtils.toDouble(csvLine.get(7)), symbol.getUpdateTime());
					symbol.setLow(NumberUtils.toDouble(csvLine.get(8)), symbol.getUpdateTime());
					symbol.updateAvgVolume(NumberUtils.toLong(StringUtils.trim(csvLine.get(10))), symbol.getUpdateTime());
					symbol.updateVolume(NumberUtils.toLong(csvLine.get(4)), symbol.getUpdateTime());

					// Passes the price held before updatePrice below, even when that price is
					// zero.
					symbol.setChangePercent(symbol.getPrice());

					symbol.updatePrice(price, symbol.getUpdateTime());
					symbol.setChange(NumberUtils.toDouble(csvLine.get(3)), symbol.getUpdateTime());

					symbol.saveQuote();

					symbol.updateFormattedValues();
				}
			}
		}
	}

}
