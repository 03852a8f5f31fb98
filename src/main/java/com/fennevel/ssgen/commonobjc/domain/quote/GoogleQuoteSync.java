/*
 * Refreshes stock quotes from a JSON quote endpoint. sync picks which symbols to query, and
 * fetchQuotes builds one comma-separated query, downloads and parses the response, and writes each
 * matched quote back into its Symbol. All writes for one response happen inside a single database
 * transaction, held under the shared StyleProvider lock. Response rows are matched to symbols
 * through a lookup map built while the query is assembled, so the keys put there must match the
 * exchange:ticker or ticker strings the response carries. Afterwards, symbols that got no usable
 * price and open are marked ready unless they qualify for a retry.
 */
package com.fennevel.ssgen.commonobjc.domain.quote;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;

import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GoogleQuoteSync
{
	public static void sync(final List<Symbol> symbols, final Date syncTime, final QuoteFilter quoteFilter)
	{
		final int maxSyncCount = NumberUtils.toInt(AppProperties.getString("maxGoogSyncCount", "30"));
		int count = 0;
		final ArrayList<Symbol> symbolsToSync = new ArrayList<Symbol>();
		for (final Symbol symbol : symbols)
		{
			if (symbol.isSpotQuote())
			{
				continue;
			}
			final boolean veryStale = symbol.isPriceDataVeryStale();
			final boolean visibleAndStale = !quoteFilter.accepts(symbol) && symbol.needsRefresh();

			final boolean needsRefetch = symbol.needsRefetch();
			// Because && binds tighter than ||, needsRefetch alone selects a symbol; otherwise the
			// symbol must be not ready and either very stale or rejected by the filter while
			// needing refresh.
			if ((visibleAndStale || veryStale) && !symbol.isReady() || needsRefetch)
				symbolsToSync.add(symbol);
			else if (symbol.getChangePercent() == 0)
				symbol.setChangePercent(symbol.getPrice());

			// count is tested before it is incremented, so with the default 30 the loop stops
			// after the 32nd non-spot symbol; spot quotes skip this check and are not counted.
			if (count++ > maxSyncCount)
				break;
		}
		fetchQuotes(symbolsToSync, quoteFilter);
	}

	public static void fetchQuotes(final List<Symbol> symbols, final QuoteFilter quoteFilter) {
		try
		{
			// Maps every key form a response row might carry back to its symbol, so several keys
			// can point to one symbol.
			final HashMap<String, Symbol> keyedSymbols = new HashMap<String, Symbol>(10);
			// Holds every requested symbol at first; a symbol leaves only when a quote gives it a
			// positive price and open, so what remains also includes symbols absent from the
			// response.
			final HashSet<Symbol> toUpdate = new HashSet<Symbol>(symbols);
			final StringBuilder symbolsQuery = new StringBuilder(10);

			int count = symbols.size();

			Log.i("GQuoteSync", "sync symbolCount:" + count);

			for (int i = 0; i < count; i++)
			{
				if (symbolsQuery.length() > 0)
					symbolsQuery.append(",");

				final Symbol sym = symbols.get(i);
				final String symbolName = sym.getEncodedUrl();

				// Indexes, symbols with an exchange code, and symbols whose encoded URL is longer
				// than the bare name while an exchange name is set are queried as is; all others
				// are queried under five exchange prefixes.
				if(sym.isIndex() || sym.getExchangeCode().length() > 0 || (sym.getExchangeName() != null && symbolName.length() > sym.getSymbolName().length()))
				{
					symbolsQuery.append(symbolName);
					keyedSymbols.put(sym.getQuoteUrl(), sym);
					keyedSymbols.put(sym.getSymbolName(), sym);
					if(sym.isIndex())
					{
						// Index names are also keyed with ^ replaced by a dot, so a response
						// ticker written with a leading dot still matches.
						keyedSymbols.put(StringUtils.replace(sym.getSymbolName(),"^","."), sym);
					}

				}
				else
				{
					// Example: a bare symbol XYZ adds
					// NYSEARCA:XYZ,NYSEMKT:XYZ,NYSE:XYZ,NASDAQ:XYZ,AMEX:XYZ to the query, and the
					// same five strings become keys, so whichever exchange answers can be matched.
					symbolsQuery.append(String.format("NYSEARCA:%s,NYSEMKT:%s,NYSE:%s,NASDAQ:%s,AMEX:%s", symbolName, symbolName, symbolName, symbolName, symbolName));
					keyedSymbols.put(String.format("NYSEARCA:%s", symbolName), sym);
					keyedSymbols.put(String.format("NYSEMKT:%s", symbolName), sym);
					keyedSymbols.put(String.format("NYSE:%s", symbolName), sym);
					keyedSymbols.put(String.format("NASDAQ:%s", symbolName), sym);
					keyedSymbols.put(String.format("AMEX:%s", symbolName), sym);
				}
			}

			// An empty symbol list makes no request.
			if (count > 0)
			{
				String gQuotesUrl = String.format(
						AppProperties.getString("gLatestQuote.url",
								"http://www.google.com/finance/info?infotype=infoquoteall&q=%s"), symbolsQuery);
				String jsonResponse = HttpUtil.fetch(gQuotesUrl);
				if (AppProperties.getBoolean("logJsonResponse", false))
					if(Log.isLoggable("STD", Log.INFO))
					{
						Log.i("STD", jsonResponse);
					}

				if (jsonResponse != null && jsonResponse.length() > 0)
				{
					// Anything before the first [ is dropped so that only the JSON array reaches
					// the parser; a response with no [ is ignored without logging.
					int yIdx = jsonResponse.indexOf("[");
					if (yIdx > -1)
					{
						jsonResponse = jsonResponse.substring(yIdx).trim();

						final Object parsedJson = ValueCodec.parse(jsonResponse);
						if (parsedJson instanceof List<?>)
						{
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> jsonQuotes = (List<Map<String, Object>>) parsedJson;

							final int responseCount = jsonQuotes.size();
							final Date now = new Date();
							SimpleDateFormat formatter = new SimpleDateFormat();
							formatter.applyPattern("yyyy");
							// The response's last-trade text carries no year, so the current year
							// is prepended before parsing with the configured pattern.
							String yearStr = formatter.format(now);

							SimpleDateFormat lastTradeFormatter = new SimpleDateFormat();
							lastTradeFormatter.applyPattern(AppProperties.getString("gLatestQuote.lastTradeformat",
							"yyyy MMM d, h:mma zzz"));
							lastTradeFormatter.setLenient(true);

							// A mismatch is only logged; rows are still matched one by one through
							// keyedSymbols.
							if (count != responseCount)
							{
								Log.i("StdLog", String.format("Query count and result count don't match %d %d %s", count,
										responseCount, gQuotesUrl));
							}

							// If any row throws, the outer catch logs it, and endTransaction runs
							// without setTransactionSuccessful having been called.
							synchronized (StyleProvider.getDbLock()) {
								try
								{
									DatabaseManager.getInstance().getDatabase().beginTransaction();

									for (int ii = 0; ii < responseCount; ii++)
									{
										Map<String, Object> jsonQuote = jsonQuotes.get(ii);
										String ticker = (String) jsonQuote.get("t");
										String exchange = (String) jsonQuote.get("e");
										if(ticker.startsWith("."))
										{
											// Index tickers get no special handling
										}

										// Cleanse Exchange

										if (exchange.startsWith("NYSEARCA"))
											exchange = "NYSEARCA";
										else if (exchange.startsWith("NYSEMKT"))
											exchange = "NYSEMKT";
										else if (exchange.startsWith("NYSE"))
											exchange = "NYSE";
										else if (exchange.startsWith("NASDAQ"))
											exchange = "NASDAQ";
										else if (exchange.startsWith("AMEX"))
											exchange = "AMEX";

										// The lookup tries exchange:ticker first and then the bare
										// ticker; rows matching neither are skipped.
										Symbol symbol = keyedSymbols.get(String.format("%s%s", String.format("%s:", exchange),
												ticker));

										if (symbol == null)
											symbol = keyedSymbols.get(ticker);

										if (symbol == null)
											continue;

										// The formatter is shared across rows, so its time zone is
										// reset for each symbol before parsing.
										TimeZone symbolTimeZone = symbol.getQuoteSource().getTimeZone();
										lastTradeFormatter.setTimeZone(symbolTimeZone);

										// Make sure the lastTrade time is newer
										// than what we currently have for this
										// symbol

										final String timeStr = jsonQuote.get("lt") != null ? jsonQuote.get("lt").toString() : "";
										final boolean hasNoTradeTime = symbol.getLastTradeTime() == null;
										// A quote counts as newer when the symbol has no trade
										// time yet or the parsed time is after the stored one. An
										// empty lt leaves the decision to whether a trade time
										// already exists, and a parse failure throws to the outer
										// catch.
										boolean latestTtlQuote = hasNoTradeTime;
										if (StringUtils.length(StringUtils.trim(timeStr)) > 0)
										{
											Date lastTradeTime = lastTradeFormatter.parse(String.format("%s %s", yearStr, timeStr));
											latestTtlQuote = hasNoTradeTime || lastTradeTime.after(symbol.getLastTradeTime());
											if (latestTtlQuote)
											{
												symbol.setLastTradeTime(lastTradeTime, symbol.getUpdateTime());
											}
										}

										// Name, average volume and exchange are written for every
										// matched row, even when the quote itself is not newer.
										symbol.setCompanyName((String) jsonQuote.get("name"), symbol.getUpdateTime());
										symbol.updateAvgVolume(Symbol.parseVolume((String) jsonQuote.get("avvo")).longValue(),
												symbol.getUpdateTime());
										symbol.setOverrideExchange((String) jsonQuote.get("e"));
										symbol.setExchangeName((String) jsonQuote.get("e"), symbol.getUpdateTime());

										// The alwaysUse property forces the price fields to be
										// written even for an older quote.
										if (latestTtlQuote || AppProperties.getBoolean("GQuoteSync.alwaysUse", false))
										{
											String openValue = StringUtils.replace((String) jsonQuote.get("op"), ",", "");
											String changeValue = StringUtils.replace((String) jsonQuote.get("c"), ",", "");
											String priceValue = StringUtils.replace((String) jsonQuote.get("l"), ",", "");

											double open = NumberUtils.toDouble(openValue);
											double change = NumberUtils.toDouble(changeValue);
											double price = NumberUtils.toDouble(priceValue);

											symbol.updateOpen(open, symbol.getUpdateTime());
											symbol.setHigh(NumberUtils.toDouble(StringUtils.replace((String) jsonQuote.get("hi"), ",", "")), symbol.getUpdateTime());
											symbol.setLow(NumberUtils.toDouble(StringUtils.replace((String) jsonQuote.get("lo"), ",", "")), symbol.getUpdateTime());
											symbol.updateVolume(Symbol.parseVolume((String) jsonQuote.get("vo")).longValue(), symbol.getUpdateTime());

											// Uses the price and change held before this update,
											// since updatePrice and setChange run below. For
											// example, a stored price of 50 with change 2 gives an
											// open of 48.
											if (open <= 0 && symbol.getPrice() > 0)
											{
												symbol.updateOpen(symbol.getPrice() - symbol.getChange(), symbol.getUpdateTime());
											}

											// Passes the previous price, or the new price when
											// none was held yet, before the price itself is
											// overwritten.
											symbol.setChangePercent((symbol.getPrice() == 0 ? price : symbol.getPrice()));

											symbol.updatePrice(price, symbol.getUpdateTime());
											symbol.setChange(change, symbol.getUpdateTime());

											/*
											 * Only symbols with both a price and
											 * an open are done; the rest stay in
											 * toUpdate for the retry check below.
											 */
											if (symbol.getPrice() > 0 && symbol.getOpen() > 0)
											{
												symbol.setQuoteTime(symbol.getUpdateTime());
												symbol.setReady(false);
												toUpdate.remove(symbol);
											}
											symbol.saveQuote();
											symbol.updateFormattedValues();
										}
									}
									DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
								}
								finally
								{
									DatabaseManager.getInstance().getDatabase().endTransaction();
								}
							}


							// Both retry flags default to true. A US stock or index left in
							// toUpdate is not marked ready; every other leftover is marked ready.
							final boolean retryAmerican = AppProperties.getBoolean("retry.american", true);
							final boolean retryIndex = AppProperties.getBoolean("retry.index", true);
							/*
							 * Symbols left without a usable quote are marked
							 * ready unless they qualify for a retry.
							 */
							for (final Symbol symbol : toUpdate)
							{
								final boolean needsRetry = (retryAmerican && symbol.isUsStock()) || (retryIndex && symbol.isIndex());
								if (!needsRetry)
								{
									symbol.setReady(true);
								}
							}
						}
						else
						{
							Log.e("StdLog", "Couldn't parse json response: " + parsedJson);
						}
					}
				}
				else
				{
					Log.e("StdLog", "No google quote response: " + jsonResponse);
				}
			}
		}
		catch (Exception e1)
		{
			// Any exception, including a parse failure or a row missing its t or e field, is
			// logged and ends this batch without being rethrown.
			Log.e("StdLog", String.format("%s", e1), e1);
		}
	}

}
