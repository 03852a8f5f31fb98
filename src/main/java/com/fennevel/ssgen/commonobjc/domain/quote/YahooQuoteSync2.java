/*
 * Refreshes cached quotes for a batch of symbols from a Yahoo v7 quote endpoint. syncQuotes picks
 * the symbols to refresh, joins their encoded quote keys into one comma-separated list and indexes
 * them by name; syncSymbols fetches one JSON reply for that list and matches each
 * quoteResponse.result entry back to its Symbol by the symbol field. Matched symbols get name,
 * exchange and trade time and, when the quote is newer, volumes, open, high, low, price and
 * change, and are then saved and reformatted.
 */
package com.fennevel.ssgen.commonobjc.domain.quote;

import android.util.Log;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.Node;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YahooQuoteSync2 {

	private static final String TAG = "YQuoteSync.V7";

	/**
	 * A symbol is picked when its price data is very stale, when it needs a refetch, or when it
	 * needs a refresh and the filter does not accept it.
	 */
	@SuppressWarnings("unchecked")
	public static void syncQuotes(List<Symbol> originalRequestSymbols, Date lastUpdateTimestamp, QuoteFilter quoteFilter) {
		StringBuilder builder = new StringBuilder();
		HashMap<String,Symbol> dictionary = new HashMap<String,Symbol>();
		// Limit from app properties, default 30. It counts every symbol examined, not only picked
		// ones, and is tested before incrementing, so with 30 the loop stops after the 32nd
		// symbol.
		int maxCount = NumberUtils.toInt(AppProperties.getString("maxYahooSyncCount.V7", "30"));
		int counter = 0;
		for (Symbol sym : originalRequestSymbols) {
			boolean veryStale = sym.isPriceDataVeryStale();
			boolean shouldUpdate = ((!quoteFilter.accepts(sym) && sym.needsRefresh())
									|| veryStale);
			boolean needsFullRefresh = sym.needsRefetch();
			if (shouldUpdate || needsFullRefresh) {
				String symKey = sym.getEncodedQuoteKey();
				// Keyed by plain name, since reply entries are matched by their symbol field.
				dictionary.put(sym.getSymbolName(), sym);
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(symKey);
			}
			if (counter++ > maxCount) {
				break;
			}
		}
		syncSymbols(builder.toString(), dictionary, quoteFilter);
	}

	public static void syncSymbols(String symbolNames, HashMap<String, Symbol> symbolsDictionary, QuoteFilter quoteFilter) {
		if (symbolNames.length() > 0) {
			Log.i(TAG, "sync symbolCount:" + symbolNames.length());
			// The template takes the crumb, then the symbol list; each %% becomes a literal %
			// after String.format.
			String baseURL = AppProperties.getString("yLatestQuote.v7.url", "https://query1.finance.yahoo.com/v7/finance/quote?formatted=true&crumb=%s&lang=en-US&region=US&symbols=%s&fields=messageBoardId%%2ClongName%%2CshortName%%2CfullExchangeName%%2CregularMarketVolume%%2CregularMarketPrice%%2CregularMarketOpen%%2CregularMarketDayHigh%%2CregularMarketDayLow%%2CregularMarketTime%%2CregularMarketChange%%2CaverageDailyVolume10Day%%2Cuuid&corsDomain=finance.yahoo.com");
			String cr = YahooCrumbProvider.getCrumb();
			String url = String.format(baseURL, cr, symbolNames);
			// A null reply, or one whose parsed root is not a JSON object, updates nothing.
			String csv = HttpUtil.fetch(url);
			if( csv != null) {
				Object obj = ValueCodec.parse(csv);
				Node docNode = new Node(obj);
				if( obj instanceof Map) {
					@SuppressWarnings("unchecked")
					List<Object> objs = (List<Object>)docNode.child("quoteResponse").child("result").asList();
					for( Object o : objs) {
						Node node = new Node(o);
						String symbolName = "";
						// A failure in one entry is logged with its symbol name and the loop goes
						// on.
						try {
							symbolName = (String)node.child("symbol").getValue();
							if( symbolName!=null && symbolsDictionary.get(symbolName)!=null ) {
								Symbol quoteSymbol = symbolsDictionary.get(symbolName);
								// Prefers longName and falls back to shortName, then trims the
								// value and unescapes HTML entities.
								Object tmp2 = node.child("longName").getValue();
								if( tmp2==null) {
									tmp2 = node.child("shortName").getValue();
								}
								if( tmp2!=null) {
									quoteSymbol.setCompanyName(StringEscapeUtils.unescapeHtml4(StringUtils.trim(String.valueOf(tmp2))).toString(), quoteSymbol.getUpdateTime());
								}
								tmp2 = node.child("fullExchangeName").getValue();
								if( tmp2!=null) {
									quoteSymbol.setExchangeName(String.valueOf(tmp2), quoteSymbol.getUpdateTime());
								}
								// Newer when no trade time is stored yet or the reply's time is
								// after it; a missing or non-numeric time leaves only the first
								// test.
								boolean  newer = quoteSymbol.getLastTradeTime() == null;
								Object ticks = node.child("regularMarketTime").child("raw").getValue();
								if (ticks instanceof Number) {
									// Seconds to milliseconds, e.g. 90 becomes 90,000.
									long millis = NumberUtils.toLong((Number)ticks) * 1000L;
									Date symbolTime = new Date(millis);
									newer = newer || symbolTime.after(quoteSymbol.getLastTradeTime());
									if (newer) {
										quoteSymbol.setLastTradeTime(symbolTime, quoteSymbol.getUpdateTime());
									}
								}
								// The alwaysUse property applies the fields even when the quote is
								// not newer.
								if( newer || AppProperties.getBoolean("YQuoteSyncV7.alwaysUse", false)) {
									ticks = node.child("regularMarketPrice").child("raw").getValue();
									if( ticks instanceof Number) {
										double newPrice = NumberUtils.toDouble((Number)ticks);
										// Applied when the new price is positive or the stored
										// change percent is zero or less.
										if( newPrice > 0.0
											|| quoteSymbol.getChangePercent() <= 0.0) {
											ticks = node.child("averageDailyVolume10Day").child("raw").getValue();
											if( ticks != null) {
												// Parsed from trimmed text, so this field need not
												// arrive as a Number.
												long newAvgVolume = NumberUtils.toLong(StringUtils.trim(String.valueOf(ticks)));
												quoteSymbol.updateAvgVolume(newAvgVolume, quoteSymbol.getUpdateTime());
											}
											ticks = node.child("regularMarketVolume").child("raw").getValue();
											if( ticks instanceof Number) {
												long newVolume = NumberUtils.toLong((Number)ticks);
												quoteSymbol.updateVolume(newVolume, quoteSymbol.getUpdateTime());
											}
											quoteSymbol.setQuoteTime(quoteSymbol.getUpdateTime());
											ticks = node.child("regularMarketOpen").child("raw").getValue();
											if( ticks instanceof Number) {
												double newOpen = NumberUtils.toDouble((Number)ticks);
												quoteSymbol.updateOpen(newOpen, quoteSymbol.getUpdateTime());
											}
											ticks = node.child("regularMarketDayHigh").child("raw").getValue();
											if( ticks instanceof Number) {
												double high = NumberUtils.toDouble((Number)ticks);
												quoteSymbol.setHigh(high, quoteSymbol.getUpdateTime());
											}
											ticks = node.child("regularMarketDayLow").child("raw").getValue();
											if( ticks instanceof Number) {
												double low = NumberUtils.toDouble((Number)ticks);
												quoteSymbol.setLow(low, quoteSymbol.getUpdateTime());
											}
											if (quoteSymbol.getOpen() <= 0 && quoteSymbol.getPrice() > 0) {
												// calculate open from price and change data if it was not set from the quote
												quoteSymbol.updateOpen(
														quoteSymbol.getPrice() - quoteSymbol.getChange(),
														quoteSymbol.getUpdateTime());
											}
											// Called before updatePrice, so it is passed the
											// previous price; the open fallback above likewise
											// uses the previous price and change.
											quoteSymbol.setChangePercent(quoteSymbol.getPrice());
											quoteSymbol.updatePrice(newPrice, quoteSymbol.getUpdateTime());
											ticks = node.child("regularMarketChange").child("raw").getValue();
											if( ticks instanceof Number) {
												double dollarChange = NumberUtils.toDouble((Number)ticks);
												quoteSymbol.setChange(dollarChange, quoteSymbol.getUpdateTime());
											}
											quoteSymbol.saveQuote();
											quoteSymbol.updateFormattedValues();
										}
									}
								}
							}
						} catch (Exception e) {
							Log.e(TAG, symbolName + " " + e.getMessage(), e);
						}
					}
				}
				
			}
		}
	}

}
