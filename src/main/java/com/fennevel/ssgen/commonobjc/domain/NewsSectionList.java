/*
 * Loads a symbol's news entries from the database and groups them into day sections for display.
 * load runs a first query capped at 50 rows, then starts one thread per feed. Each download
 * callback counts its feed in recordFeedLoaded, and a success, or the last report, re-queries;
 * there is no row limit once every feed has reported. Each query's entries, day offsets and
 * completion flag go to the UI thread, where onNewsLoaded swaps them in, resets the label caches
 * and calls restartLoading on the progress listener. The remaining methods convert between flat
 * item indexes and section positions, build cached section labels, and binary-search entries by
 * date.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.IndexRange;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.SheetPosition;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewsSectionList implements FeedLoadListener {

	private ArrayList<FeedNewsEntry> items;
	private Symbol symbol;
	/**
	 * Ascending item indexes where a new publication day starts; section k spans offsets[k-1] up
	 * to offsets[k], with 0 and the item count as the outer bounds.
	 */
	private ArrayList offsets;
	/**
	 * Feeds that have reported, whether loaded or failed; updated under this object's lock in
	 * recordFeedLoaded.
	 */
	private int loadedCount;
	private Date cutoffDate;
	private boolean isEmptyFlag;
	/**
	 * Null means detached, and loaded results are then dropped.
	 */
	private ChartModel progressListener;
	private ArrayList<String> headerLabels, titleLabels;

	public NewsSectionList() {
	}


	/**
	 * The first loadNewsItems(false) runs on the caller's thread, so stored rows are queried
	 * before any download; each feed then gets its own thread.
	 */
	public void load(Symbol symbol) {
		setSymbol(symbol);
		int n = getSymbol().getQuotes().size();
		// A symbol with no feeds starts out empty, and since no threads are started, no callback
		// will change that.
		isEmptyFlag = (n == 0);
		resetCutoff(symbol);
		setItems(new ArrayList<FeedNewsEntry>(50));
		setOffsets(new ArrayList(10));
		loadedCount = 0;

		loadNewsItems(false);

		for (int i=0; i<n; i++) {
			final Feed feed = (Feed) symbol.getQuotes().get(i);
			Thread th = new Thread(new Runnable() {
				public void run() {
					loadFeed(feed);
				}
			});
			th.start();
		}
	}

	/**
	 * Sets the cutoff date to the end of the current day in the time zone
	 * of the symbol's quote source.
	 * @param symbol
	 */
	public void resetCutoff(Symbol symbol) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(symbol.getQuoteSource().getTimeZone());
		Calendar startOfToday = CalendarUtil.toCalendar(cal, new Date());
		// The cutoff is the instant buildSectionHeader measures each section's age from.
		startOfToday.set(Calendar.HOUR_OF_DAY, 23);
		startOfToday.set(Calendar.MINUTE, 59);
		startOfToday.set(Calendar.MILLISECOND, 59*1000);
		
		setCutoffDate(startOfToday.getTime());		
	}


	public void loadFeed(Feed feed) {			
		String threadName = String.format("FeedLoad:%s", feed.getUrl());
		Log.i("StdLog", String.format("ThreadName:%s", threadName));
		
	// Named after the feed URL so its log lines can be told apart.
	Thread.currentThread().setName(threadName);

	FeedDownloader dld = new FeedDownloader();
	// This list receives the download's onFeedLoaded or onFeedError callback.
	dld.setListener(this);
	dld.load(feed);
}

	public boolean isDetached() {
		return getProgressListener() == null;
	}


	@Override
	public void onFeedError(Exception ex, Feed feed) {
		// Failed feeds still count, so a failure does not keep the load from completing; the list
		// is re-queried only when this was the last feed.
		boolean complete = recordFeedLoaded(feed);
		if (complete) {		//last feed has been loaded or failed
			loadNewsItems(complete);
		}
	}

	@Override
	public void onFeedLoaded(Feed feed, ArrayList items) {
		boolean complete = recordFeedLoaded(feed);
		if (! isDetached()) {
			loadNewsItems(complete);
		}
	}


	/**
	 * True once every feed of the symbol has loaded, or when no news was asked for.
	 */
	public boolean isLoaded() {
		return getSymbol() == null || allFeedsLoaded();
	}

	public boolean allFeedsLoaded() {
		return getSymbol().getQuotes().size() == loadedCount;
	}
	/**
	 * records number of loaded feeds
	 * 
	 * @param feed
	 * @return true if all feeds are loaded, false otherwise 
	 */
	public boolean recordFeedLoaded(Feed feed) {
		boolean loadComplete = false;
		synchronized (this) {
			// Callbacks arrive from several feed threads; incrementing and checking under one lock
			// lets exactly one caller see completion, e.g. with 3 feeds only the third call
			// returns true.
			loadedCount++;
			loadComplete = allFeedsLoaded();
		}
		getProgressListener().notifyDataLoaded(feed, loadedCount, getSymbol().getQuotes().size());
			
		return loadComplete;
	}


	public void loadNewsItems(boolean complete) {
		long t1 = new Date().getTime();
		// Maps feed id to Feed so each row can be linked to its feed; a row whose feedid is not
		// among the symbol's feeds gets a null feed.
		Map<Integer,Feed> feeds = new HashMap(10);
		for (int i=0; i<getSymbol().getQuotes().size(); i++) {
			Feed feed = (Feed) getSymbol().getQuotes().get(i);
			feeds.put(new Integer(feed.getFeedId()), feed);
		}

		ArrayList<FeedNewsEntry> items;
		// Database access is serialized on the shared lock.
		synchronized (StyleProvider.getDbLock()) {
			// Both queries keep rows whose duplicateid is 0 or points at their own feednewsid,
			// newest first; before completion only the first 50 are read.
			String sql = complete ? "SELECT ni.title, ni.pubdate, ni.read, ni.newsitemId, fni.feedid, fni.feednewsid FROM newsitem ni, symbolfeed sf, feednewsitems fni where sf.symbolid=? AND sf.feedid=fni.feedid AND fni.newsitemid=ni.newsitemid AND (fni.duplicateid=0 OR fni.duplicateid=fni.feednewsid) ORDER BY ni.pubdate DESC"
					: String.format("%s LIMIT 50", "SELECT ni.title, ni.pubdate, ni.read, ni.newsitemId, fni.feedid, fni.feednewsid FROM newsitem ni, symbolfeed sf, feednewsitems fni where sf.symbolid=? AND sf.feedid=fni.feedid AND fni.newsitemid=ni.newsitemid AND (fni.duplicateid=0 OR fni.duplicateid=fni.feednewsid) ORDER BY ni.pubdate DESC");
			CursorReader curs = StyleProvider.getDb().query(sql, new Object[] {new Integer(getSymbol().getId())});
			Log.i("StdLog", String.format("Query took %d seconds", (new Date().getTime() - t1)));
			items = new ArrayList(50);
			try {
				while (curs.next()) {
					String title = curs.getString("title");
					Date pubdate = curs.getDate("pubdate");
					boolean read = curs.getInt("read") != 0;
					int newsItemId = curs.getInt("newsitemid");
					int feedid = curs.getInt("feedid");
					int feedNewsItemId = curs.getInt("feednewsid");
	
					NewsItem item = new NewsItem(newsItemId);
					item.setTitle(title);
					item.setPubDate(pubdate);
					item.setRead(read);
	
					FeedNewsEntry entry = new FeedNewsEntry();
					entry.setSequence(feedNewsItemId);
					entry.setNewsItem(item);
					entry.setFeed(feeds.get(new Integer(feedid)));
	
					items.add(entry);
				}
			}
			finally {
				curs.close();
			}
		}
		
		// Duplicate consolidation runs only on the final, complete result.
		if (complete) {
		long t2 = new Date().getTime();
			items = FeedNewsEntry.consolidateDuplicates(items);
		Log.i("StdLog", String.format(">>>consolidateDuplicateFeedNewsItems took %d seconds", (new Date().getTime() - t2)));
		}
		
		long t2 = new Date().getTime();
		ArrayList offsets = new ArrayList(10);
		// Builds offsets by comparing each item's day string (day, month and year in the quote
		// source's zone) with the previous one; for days A,A,B,B,B,C the offsets are [2,5], giving
		// three sections.
		if (items.size() > 0) {
			SimpleDateFormat fmt = new SimpleDateFormat();
			fmt.applyPattern("dMyyyy");
			fmt.setTimeZone(getSymbol().getQuoteSource().getTimeZone());
			String prevDate = fmt.format(items.get(0).getNewsItem().getPubDate());

			for (int i=0; i<items.size(); i++) {
				String date = fmt.format(items.get(i).getNewsItem().getPubDate());
				if (! prevDate.equals(date)) {
					offsets.add(new Integer(i));
				}
				prevDate = date;
			}
		}
		Log.i("StdLog", String.format("Section Build took %d seconds", (new Date().getTime() - t2)));

		// The third element carries the completion flag as 1 or 0 for onNewsLoaded.
		final List results = Arrays.asList(new Object[] {items, offsets, complete ? 1 : 0});

		AppContext.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				onNewsLoaded(results);
			}
		});		
	}

	/**
	 * Runs on the UI thread; replaces items and offsets together and discards the old labels,
	 * since cached labels were built for the old offsets.
	 */
	public void onNewsLoaded(List results) {
		if (! isDetached()) {
			try {
				setItems((ArrayList) results.get(0));
				setOffsets((ArrayList) results.get(1));
				boolean complete = NumberUtils.toBoolean((Number) results.get(2));		//is this the final load pass? (all feeds loaded one way or another)

				setHeaderLabels(new ArrayList<String>(getOffsets().size()));
				setTitleLabels(new ArrayList<String>(getOffsets().size()));
				// One label slot per section; an empty string marks a label not yet built.
				int n = getOffsets().size() + 1;
				for (int i = 0; i < n; i++) {
					getHeaderLabels().add("");
					getTitleLabels().add("");
				}

				if (complete)
			setEmpty(true);

				getProgressListener().restartLoading();
			}
			catch (Exception ex) {
				// Exceptions are logged here, not rethrown.
				Log.i("StdLog", String.format("RSS News loading exception: %s", ex));
			}
		}		
	}


	/**
	 * Converts a flat item index to a section position; a miss in the binary search returns
	 * -(insertion point)-1, which the next step turns back into the insertion point. With offsets
	 * [2,5], index 3 gives section 1, index 1, and index 7 gives section 2, index 2.
	 */
	public SheetPosition sectionAt(int ii) {
		int i = Collections.binarySearch(getOffsets(), new Integer(ii));
		int section;
		int index;
		if (i < 0) {
			i++;
			i = Math.abs(i);
		}

		if ((i != 0 && getOffsets().size() != 0 && i > getOffsets().size())) {

			return null;
		} if (i == 0) {
			section = 0;
			index = ii;
		} else if (i == getOffsets().size() || NumberUtils.toInt((Number) getOffsets().get(i)) != ii) {
			section = i;
			index = ii - NumberUtils.toInt((Number) getOffsets().get(i - 1));
		} else {
			section = i + 1;
			index = 0;
		}

		// SheetPosition.of takes the index first, then the section.
		return SheetPosition.of(index, section);
	}

	/**
	 * Inverse of sectionAt: the section's start (0, or offsets[sheet-1]) plus the index; with
	 * offsets [2,5], section 2, index 1 gives 6.
	 */
	public int toItemIndex(SheetPosition pos) {
		int itemIndex;
		if (pos.getSheet() == 0) {
			itemIndex = pos.getIndex();
		} else {
			int offset =  NumberUtils.toInt((Number) getOffsets().get(pos.getSheet() - 1));
			itemIndex = offset + pos.getIndex();

		}
		return itemIndex;
	}

	/**
	 * Resolves a section position to its entry the same way, with no range check beyond the list's
	 * own.
	 */
	public FeedNewsEntry itemAt(SheetPosition path) {
		FeedNewsEntry item;
		int offset;
		if (path.getSheet() == 0) {
			item = (FeedNewsEntry) getItems().get(path.getIndex());
		} else {           
			offset =  NumberUtils.toInt((Number) getOffsets().get(path.getSheet() - 1));
			item = (FeedNewsEntry) getItems().get(offset + path.getIndex());
		}

		return item;
	}

	/**
	 * Same computation as toItemIndex.
	 */
	public int toAbsoluteIndex(SheetPosition path) {
		int index;
		if (path.getSheet() == 0) {
			index = path.getIndex();
		} else {
			int start = NumberUtils.toInt((Number) getOffsets().get(path.getSheet() - 1));
			index = start + path.getIndex();
		}

		return index;
	}

	public FeedNewsEntry getItem(int index) {
		return (FeedNewsEntry) getItems().get(index);
	}

	public int getItemCount() {
		return getItems() == null ? 0 : getItems().size();
	}

	/**
	 * The label is the first entry's day, in the shared formatter, plus the section size; it is
	 * cached in titleLabels after the first build.
	 */
	public String getSectionTitle(int i) {
		String title;
		if (getTitleLabels().size() > i) {
			title = (String) getTitleLabels().get(i);
			if (title.length() != 0) {
				return title;
			}
		}

		FeedNewsEntry item;

		if (i == 0) {
			item = (FeedNewsEntry) getItems().get(0);
		} else {
			int offset = NumberUtils.toInt((Number) getOffsets().get(i - 1));
			item = (FeedNewsEntry) getItems().get(offset);
		}


		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("", new Locale("en", "US"));				
			dateFormat.setTimeZone(getSymbol().getQuoteSource().getTimeZone());
			dateFormat.applyPattern("dMMMyyyy");
		}

		int n = getSectionSize(i);
		title = String.format("%s (%d)", dateFormat.format(item.getNewsItem().getPubDate()), n);
		getTitleLabels().set(i, title);

		return title;
	}

	public String getSectionHeader(int section) {
		String title = "";

		try {
			// An IndexOutOfBoundsException, e.g. for a section past the label or item lists,
			// yields an empty header.
			title = buildSectionHeader(section);			
		}
		catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}

		return title;
	}

	/**
	 * Returns the cached header when titles already holds a non-empty one at this index.
	 */
	private String buildSectionHeader(int section) {
		ArrayList<String> titles = getHeaderLabels();
		String title = "";

		if (titles.size() > section) {
			title = titles.get(section);
			if (title.length() != 0) {
				return title;
			}
		}

		ArrayList<FeedNewsEntry> items = getItems();
		FeedNewsEntry item;
		if (section == 0) {
			item = items.get(0);
		} else {

			item = items.get(NumberUtils.toInt((Number) getOffsets().get(section - 1)));
		}

		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("", new Locale("en", "US"));				
			dateFormat.setTimeZone(getSymbol().getQuoteSource().getTimeZone());
			dateFormat.applyPattern("EEE dMMMyyyy");
		}

		int total = getSectionSize(section);
		String success = total == 1 ? "item" : "items";
		// Both operands are long, so the division truncates to whole days before becoming a
		// double, and Math.round below changes nothing; anything under 24 hours before the cutoff
		// reads Today.
		double age = (getCutoffDate().getTime() - item.getNewsItem().getPubDate().getTime()) / (24*3600*1000);
		String ageString;
		if (age < 1) {
			ageString = "Today";			
		}
		else {
			int ageInt = (int) Math.round(age);
			// Whole days are split into weeks and days: 9 gives "1w 2d ago", 14 gives "2w ago" and
			// 3 gives "3d ago".
			int days = ageInt % 7;
			int weeks = ageInt >= 7 ? ageInt / 7 : 0;
			ageString = String.format("%s%s ago",
					((weeks > 0) ? String.format("%dw", weeks) : ""),
					((days > 0) ? String.format("%s%dd", (weeks > 0 ? " " : ""), days) : "")); 
		}

		// Cached in headerLabels; a section with no slot throws here, and getSectionHeader then
		// returns an empty string.
		title = String.format("%s: %s (%d %s)", ageString, dateFormat.format(item.getNewsItem().getPubDate()), total, success);
		titles.set(section, title);
		return title;
	}


	/**
	 * returns number of items in the section
	 */
	public int getSectionSize(int section) {
		int n;
		if (getOffsets().size() == 0) {
			n = getItems().size();
		}
		else if (section == getOffsets().size()) {
			n = getItems().size() - NumberUtils.toInt((Number) getOffsets().get(section - 1)); 
		}
		else {
			n = NumberUtils.toInt((Number) getOffsets().get(section));
			if (section != 0) {
				n -= NumberUtils.toInt((Number) getOffsets().get(section - 1)); 
			}

		}
		return n; 
	}

	public int getSectionCount() {
		// No items means no sections; otherwise there is one more section than offsets.
		return getItemCount() == 0 ? 0 : getOffsets().size() + 1;
	}
	
	/**
	 * returns index of the news item at the specified date
	 * 
	 * @param date
	 * @return index of news item or -(i)-1, where "i" is the insertion point for the specified date
	 * 
	 */
	public int indexOfDate(final Date date) {
		int i = searchDate(date, getItems());
		return i;
	}
	
	/**
	 * Items are ordered newest first, so the comparator negates the date comparison to match that
	 * descending order; Collections.binarySearch passes the list element first and the date
	 * second.
	 */
	public int searchDate(final Date date, List<FeedNewsEntry> items) {
				
		int i = Collections.binarySearch(items, date, new Comparator() {
				public int compare(Object o1, Object o2) {
					FeedNewsEntry item1 = (FeedNewsEntry) o1;
					Date date2 = (Date) o2;
					return -item1.getNewsItem().getPubDate().compareTo(date2);
				}
			});
		return i;
	}

	/**
	 * locates news item at specified date within range of indexes [range.getStart(),range.getEnd()).
	 * 
	 * @param date
	 * @param range
	 * @return index of news item, or a negative value shifted by range.getStart() when not found
	 */
	public int indexOfDateInRange(Date date, IndexRange range) {
		// Searches the sublist, then shifts back to whole-list terms: a hit at 3 with start 10
		// gives 13, and a miss returning -4 (insertion point 3) gives -14, which is insertion
		// point 13 in the full list.
		int i = searchDate(date, getItems().subList(range.getStart(), range.getEnd()));
		return i < 0 ? i - range.getStart() : i + range.getStart();
	}


	public boolean isEmpty() {
		return isEmptyFlag;
	}


	public void setEmpty(boolean isEmptyFlag) {
		this.isEmptyFlag = isEmptyFlag;
	}


	public Date getCutoffDate() {
		return cutoffDate;
	}


	public void setCutoffDate(Date cutoffDate) {
		this.cutoffDate = cutoffDate;		
	}


	/**
	 * @return the items
	 */
	public ArrayList<FeedNewsEntry> getItems() {
		return items;
	}


	/**
	 * @param items the items to set
	 */
	public void setItems(ArrayList<FeedNewsEntry> items) {
		this.items = items;
	}


	/**
	 * @return the symbol
	 */
	public Symbol getSymbol() {
		return symbol;
	}


	/**
	 * @param symbol the symbol to set
	 */
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}


	/**
	 * @return the offsets
	 */
	public ArrayList getOffsets() {
		return offsets;
	}


	/**
	 * @param offsets the offsets to set
	 */
	public void setOffsets(ArrayList offsets) {
		this.offsets = offsets;
	}


	/**
	 * Static, so one formatter is shared by every instance; its time zone and pattern are set when
	 * getSectionTitle or buildSectionHeader first creates it.
	 */
	private static SimpleDateFormat dateFormat;

	public ChartModel getProgressListener() {
		return progressListener;
	}


	public void setProgressListener(ChartModel progressListener) {
		this.progressListener = progressListener;
	}


	public ArrayList<String> getHeaderLabels() {
		return headerLabels;
	}


	public void setHeaderLabels(ArrayList<String> headerLabels) {
		this.headerLabels = headerLabels;
	}


	public ArrayList<String> getTitleLabels() {
		return titleLabels;
	}


	public void setTitleLabels(ArrayList<String> titleLabels) {
		this.titleLabels = titleLabels;
	}

}
