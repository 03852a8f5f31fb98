/*
 * Pairs a news item with the feed it came from, and merges entries whose news items share a search
 * title and were published within three days of each other.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import com.fennevel.ssgen.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class FeedNewsEntry {
    private Feed feed;
    private int sequence;
    private int rank;
    private int count;
    private NewsItem newsItem;

    public void absorbDuplicate(FeedNewsEntry compareEntry) {
        synchronized (StyleProvider.getDbLock()) {
            setCount(getSequence());
        }
    }

    /**
     * Walks from the last index to the first while startIndex trails behind as the back edge of a
     * sliding window. With entries ordered newest first, titles of entries published more than
     * three days before the current one drop out of titleMap, so only titles inside the window
     * count as duplicates. For example, with day 5 at index 2 and day 9 at index 1, reaching day 9
     * puts the window start at day 6 and forgets the day-5 title. Reversing the kept entries
     * restores newest-first order.
     */
    public static ArrayList<FeedNewsEntry> consolidateDuplicates(ArrayList<FeedNewsEntry> FeedNewsArray) {
        ArrayList<FeedNewsEntry> newsContainer = new ArrayList(FeedNewsArray.size());
        if (FeedNewsArray.size() != 0) {
            HashMap<String, FeedNewsEntry> titleMap = new HashMap<>(10); //Key: News Title
            int startIndex = FeedNewsArray.size() - 1;
            for (int index = FeedNewsArray.size() - 1; index > -1; index--) {
                try {
                    FeedNewsEntry compareEntry = FeedNewsArray.get(index);
                    // Window start is three days (259200 seconds) before this entry's publication
                    // time; the loop below drops entries published before it.
                    Date startDate = DateUtils.addSeconds(-3 * 24 * 60 * 60, compareEntry.getNewsItem().getPubDate());
                    FeedNewsEntry startEntry = FeedNewsArray.get(startIndex);
                    while ((startDate.compareTo(startEntry.getNewsItem().getPubDate())) == 1) {
                        titleMap.remove(startEntry.getNewsItem().getSearchTitle());
                        startIndex--;
                        startEntry = FeedNewsArray.get(startIndex);
                    }
                    String key = compareEntry.getNewsItem().getSearchTitle();
                    FeedNewsEntry masterEntry = (FeedNewsEntry) titleMap.get(key);
                    if (masterEntry != null) {
                        // A matching title inside the window keeps this entry out of the result;
                        // the first-kept entry absorbs it instead.
                        masterEntry.absorbDuplicate(compareEntry);
                    } else {
                        titleMap.put(key, compareEntry);
                        newsContainer.add(compareEntry);
                    }
                } catch (Exception e) {
                    // An entry whose processing throws is logged and left out of the result.
                    Log.i("StdLog", String.format("Exception in consolidateDuplicateFeedNewsItems %s:", e));
                }
            }
            Collections.reverse(newsContainer);
        }
        return newsContainer;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setCount(int countIn) {
        count = countIn;
    }

    public NewsItem getNewsItem() {
        return newsItem;
    }

    public void setNewsItem(NewsItem newsItem) {
        this.newsItem = newsItem;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
