/*
 * Runs the quote providers for a list of symbols. loadQuotes throttles repeated calls and lazily
 * builds two things: a table of named providers, and, from a JSON property, groups that map
 * comma-separated market labels to an ordered list of provider names. Symbols pass through each
 * non-default group, which syncs those whose market label it lists and hands the rest on. The
 * DEFAULT group then syncs whatever is left. This state is static and is built only while null, so
 * later property changes do not affect it.
 */
package com.fennevel.ssgen.commonobjc.domain.quote;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;

import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.documents.SpotPrices;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;
import com.fennevel.ssgen.commonobjc.quotes.RefreshWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SymbolQuoteLoader
{
	/**
	 * Group stored under the DEFAULT key; it takes every symbol still left and runs after all
	 * other groups.
	 */
	private static QuoteSyncGroup defaultGroup;

	private static HashMap<String, QuoteSource> sources = null;
	private static List<QuoteSyncGroup> groups = null;
	private static Long cutoffTolerance = null;
	/**
	 * Created on the first throttled call; while isWithinWindow is true, throttled loads return at
	 * once.
	 */
	private static RefreshWindow throttle = null;

	public static void load(final List<Symbol> symbols, final QuoteFilter quoteFilter)
	{
		loadQuotes(symbols, quoteFilter, false);
	}

	public static void loadQuotes(final List<Symbol> symbols, final QuoteFilter quoteFilter, final boolean disableThrottle)
	{
		if (!disableThrottle)
		{
			if (throttle == null)
				throttle = new RefreshWindow();

			if (throttle.isWithinWindow())
			{
				Log.v("STD", "AVOID SPAM!");
				return;
			}
		}

		if (cutoffTolerance == null)
			cutoffTolerance = NumberUtils.toLong(AppProperties.getString("SymbolQuoteSync.cutoffTollerance", "200"));

		Log.i(Symbol.class.getName(), "Loading data for symbols " + symbols);

		final Date syncTime = new Date();

		// The cutoff is now, minus the refresh interval, plus the tolerance; a 60000 ms interval
		// and the default 200 ms tolerance give a time 59800 ms ago. Sources receive this cutoff,
		// not the current time, as their syncTime.
		final Date cutoffDate = new Date(-(Symbol.getQuoteRefreshIntervalMs()) + syncTime.getTime() + cutoffTolerance);
		if (sources == null)
		{
			sources = new HashMap<String, QuoteSource>();

			QuoteSource s = new QuoteSource()
			{
				@Override
				public void sync(List<Symbol> syms, Date syncTime, QuoteFilter quoteFilter)
				{
					SpotPrices.getInstance().applyToSymbols(syms);
				}
			};
			sources.put("SpotPrices", s);

			s = new QuoteSource()
			{
				@Override
				public void sync(List<Symbol> syms, Date syncTime, QuoteFilter quoteFilter)
				{
					GoogleQuoteSync.sync(syms, syncTime, quoteFilter);
				}
			};
			sources.put("GQuoteSync", s);

			s = new QuoteSource()
			{
				@Override
				public void sync(List<Symbol> syms, Date syncTime, QuoteFilter quoteFilter)
				{
					YahooQuoteSync2.syncQuotes(syms, syncTime, quoteFilter);
				}
			};
			sources.put("YQuoteSyncV7", s);

			s = new QuoteSource()
			{
				@Override
				public void sync(List<Symbol> syms, Date syncTime, QuoteFilter quoteFilter)
				{
					YahooQuoteSync.sync(syms, syncTime, quoteFilter);
				}
			};
			sources.put("YQuoteSync", s);
		}

		if (groups == null)
		{
			groups = new ArrayList<QuoteSyncGroup>();

			@SuppressWarnings("unchecked")
			Map<String, List<String>> loadOrders = (Map<String, List<String>>) ValueCodec.parse(AppProperties.getString(
					"SymbolQuote.loadOrders",
					"{\"DEFAULT\":[\"SpotPrices\",\"GQuoteSync\",\"YQuoteSyncV7\",\"YQuoteSync\"],"
							+ "\"US,INDEX\":[\"YQuoteSyncV7\",\"GQuoteSync\",\"YQuoteSync\"]}"));

			// Each key is split on commas into market labels. With the default value, US,INDEX
			// becomes a group for the labels US and INDEX run by three providers, and every other
			// symbol falls to DEFAULT. Non-default groups run in the parsed map's key order.
			Set<String> keys = loadOrders.keySet();

			for (String key : keys)
			{
				QuoteSyncGroup g = new QuoteSyncGroup();
				g.symbolTypes = new HashSet<String>(Arrays.asList(StringUtils.splitByWholeSeparator(key, ",")));
				g.providers = loadOrders.get(key);

				if ("DEFAULT".equals(key))
				{
					defaultGroup = g;
				}
				else
				{
					groups.add(g);
				}
			}
		}

		// A copy is taken so that the group partitioning leaves the caller's list untouched.
		ArrayList<Symbol> next = new ArrayList<Symbol>(symbols);

		// Every symbol gets the same update time first; providers pass getUpdateTime to each
		// setter, so every field written in this run shares that stamp.
		for (final Symbol s : next) {
			s.setUpdateTime(syncTime);
		}


		for (QuoteSyncGroup g : groups)
		{
			next = partitionAndSync(next, g, cutoffDate, quoteFilter);
		}

		// The default group's return value is discarded.
		if (defaultGroup != null)
		{
			partitionAndSync(next, defaultGroup, cutoffDate, quoteFilter);
		}

		// next still holds the symbols left after the non-default groups, which are the ones
		// handed to the default group.
		for (final Symbol symbol : next) {
			symbol.clearStaleFields();
		}
	}

	private static ArrayList<Symbol> partitionAndSync(final ArrayList<Symbol> next, final QuoteSyncGroup g, final Date syncTime, final QuoteFilter quoteFilter)
	{
		ArrayList<Symbol> lo = new ArrayList<Symbol>();
		Set<String> groupTypes = g.symbolTypes;
		ArrayList<Symbol> hi = new ArrayList<Symbol>();
		for (Symbol s : next)
		{
			// A symbol joins this group's batch when the group lists DEFAULT or the symbol's
			// market label; the rest are returned for later groups.
			if (!groupTypes.contains("DEFAULT") && !groupTypes.contains(s.getMarketLabel()))
			{
				lo.add(s);
			}
			else
			{
				hi.add(s);
			}
		}

		// Every provider of the group runs on the same batch in listed order, so later providers
		// see what earlier ones wrote; unknown provider names are skipped.
		for (String source : g.providers)
		{
			QuoteSource qSource = sources.get(source);
			if (qSource != null)
				qSource.sync(hi, syncTime, quoteFilter);
		}
		return lo;
	}

	private static interface QuoteSource
	{
		public void sync(List<Symbol> symbols, Date syncTime, QuoteFilter quoteFilter);
	}

	private static class QuoteSyncGroup
	{
		List<String> providers;
		Set<String> symbolTypes;
	}
}
