/*
 * Supplies a cached crumb string cut from a quote web page. The first call downloads the page for
 * a random ticker from a configured list and takes the text between two configured markers. Later
 * calls reuse that crumb until the use count passes the configured maximum.
 */
package com.fennevel.ssgen.commonobjc.domain.quote;

import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;

import java.util.List;
import java.util.Random;

public class YahooCrumbProvider
{
	private static String crumb = null;
	private static long useCount = 0;
	/**
	 * Read once at class load; zero or less disables the reset. With the default 50, a crumb is
	 * returned 51 times before the next call drops it.
	 */
	private static long maxUseCount = Long.parseLong(AppProperties.getString("YCrumbSource.maxUseCount", "50"));

	public static String getCrumb()
	{
		return fetchCrumb(null);
	}

	public static String fetchCrumb(String ticker)
	{
		if(maxUseCount > 0 && useCount > maxUseCount)
		{
			crumb = null;
			useCount = 0;
		}

		if(crumb == null)
		{
			// The passed ticker is always replaced by one picked from the configured list
			@SuppressWarnings("unchecked")
			List<String> tickers = (List<String>) ValueCodec.parse(AppProperties.getString("YCrumbSource.symbolsForLookup", "[\"GOOG\", \"FB\", \"WMT\", \"AMZN\"]"));

			ticker = tickers.get(new Random().nextInt(tickers.size()));

			String endPoint = String.format(AppProperties.getString("symbolWebsite", "http://finance.yahoo.com/q/pr?s=%s"), ticker);

			int dlcount = 0;

			String siteData = null;

			// The condition dlcount++ < 1 lets the download run at most once per lookup.
			while (siteData == null && dlcount++ < 1)
			{
				siteData = HttpUtil.fetch(endPoint);

				if (siteData == null)
				{
					continue;
				}

				String whatWereAfter = AppProperties.getString("yCrumStart", "CrumbStore\":{\"crumb\":\"");
				int startIdx = siteData.indexOf(whatWereAfter);
				if (startIdx > 0)
				{

					int dataStartIdx = startIdx + whatWereAfter.length();
					String endMarker = AppProperties.getString("yCrumbEnd", "\"}");
					int endIdx = siteData.indexOf(endMarker, dataStartIdx);
					if (endIdx > 0)
					{
						// The text between the markers is unescaped as a Java string literal
						// before it is cached.
						crumb = org.apache.commons.lang3.StringEscapeUtils.unescapeJava(siteData.substring(dataStartIdx, endIdx));

					}
				}
				// When the page lacks the markers, the configured default crumb is cached in place
				// of a parsed one.
				if (crumb == null)
				{
					crumb = AppProperties.getString("defaultYCrumbValue", "DEFAULT_CRUMB_PLACEHOLDER");
				}
			}

			// A failed download neither caches nor counts a crumb
			if (siteData == null)
			{
				return null;
			}
		}
		useCount++;
		return crumb;
	}
}
