/*
 * Checks news syncing end to end. The test host serves one RSS 2.0 feed and one Atom feed for a
 * symbol. A RecentNewsSync runs until its listener reports completion. The test then checks the
 * recent count kept for the symbol and reads the stored news rows back by joining through the
 * symbol's feeds. A second test parses a long-form, 12-hour pubDate directly.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.ChartRangeInfo;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.RecentNewsSync;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.domain.SyncListener;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;
import com.fennevel.ssgen.commonobjc.utils.fdfeeds.ParsedFeed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** RSS 2.0 and Atom feeds parsed and stored per symbol; the recent news counted. */
public class FeedsTest extends CoreTestBase {

	/**
	 * Formats the moment hoursAgo hours before now in GMT with US names. For example, hoursAgo 2
	 * gives a time two hours back, in the given pattern.
	 */
	private static String at(long hoursAgo, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
	}

	private static String rssItem(String title, String link, long hoursAgo) {
		return "<item><title>" + title + "</title><link>" + link + "</link><pubDate>"
				+ at(hoursAgo, "EEE, d MMM yyyy HH:mm:ss z") + "</pubDate></item>";
	}

	@Test
	public void rssAndAtomItemsAreStoredAndRecentOnesCounted() throws Exception {
		startHost();
		// Stored before the sync starts, naming the same host address that the feed URLs below
		// use.
		AppProperties.storeProperty("NewsDownloader.restrictFeedsFeedMatches", "[\"127.0.0.1\"]");
		// The XML text "&amp;amp;" parses to "&amp;", yet the stored title reads "Alpha & Co up",
		// so the entity is decoded once more. The third item is 71 hours old.
		answers.put("/news.rss", "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>N</title>"
				+ "<atom:link href=\"http://x/self\" rel=\"self\"/>"
				+ rssItem("Alpha &amp;amp; Co up", "http://n/1", 1) + rssItem("Beta down", "http://n/2", 2)
				+ rssItem("Old story", "http://n/3", 72 - 1) + "</channel></rss>");
		answers.put("/news.atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:f</id>"
				+ "<entry><title>Gamma</title><link rel=\"alternate\" href=\"http://n/4\"/><link rel=\"edit\" href=\"http://n/edit\"/>"
				+ "<published>" + at(3, "yyyy-MM-dd'T'HH:mm:ss'Z'") + "</published></entry></feed>");
		Symbol s = new Symbol();
		s.setTicker("ACME");
		s.setQuotes(new ArrayList<Feed>(Arrays.asList(new Feed(-1, base + "/news.rss", 1), new Feed(-1, base + "/news.atom", 2))));
		SymbolRepository.getInstance().addSymbol(s);

		RecentNewsSync sync = new RecentNewsSync();
		sync.setSymbols(Arrays.asList("ACME"));
		final AtomicBoolean finished = new AtomicBoolean();
		sync.setListener(new SyncListener() {
			public void onEntryReady(ChartRangeInfo info) { }
			public void onFinished() { finished.set(true); }
		});
		// Both calls are needed: startSync, then startWorkers. Completion is only seen through
		// onFinished, which await polls.
		sync.startSync();
		sync.startWorkers();
		await(finished::get);

		// There are four items stored, but the count is 3 (1, 2 and 3 hours old), so the 71-hour
		// item falls outside what is counted.
		assertEquals(3, sync.getEntry("ACME").getCount());
		// Joins symbolfeed to feednewsitems to newsitem, newest first. Items from both feeds
		// therefore interleave by date: 1h, 2h, then the Atom 3h entry, then 71h.
		CursorReader c = DatabaseManager.getInstance().getDb().query(
				"SELECT ni.title, ni.url FROM newsitem ni, feednewsitems fni, symbolfeed sf WHERE sf.symbolid=? AND sf.feedid=fni.feedid AND fni.newsitemid=ni.newsitemid ORDER BY ni.pubdate DESC",
				Integer.valueOf(s.getId()));
		ArrayList<String> rows = new ArrayList<String>();
		while (c.next()) {
			rows.add(c.getString("title") + " " + c.getString("url"));
		}
		c.close();
		assertEquals(Arrays.asList("Alpha & Co up http://n/1", "Beta down http://n/2", "Gamma http://n/4", "Old story http://n/3"), rows);
	}

	@Test
	public void aLongDateWithPmIsReadAsAnAfternoonTime() {
		ParsedFeed feed = ParsedFeed.parseFeed("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>N</title><item><title>Late</title>"
				+ "<link>http://n/1</link><pubDate>Thursday, February 02, 2012 3:58 PM</pubDate></item></channel></rss>");
		// "3:58 PM" must come back as hour 15, not 3.
		assertEquals("2012-02-02 15:58", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(feed.getItems().get(0).getDate()));
	}
}
