/*
 * Counts feed completions for one symbol and, once every feed of that symbol has reported, reads
 * the symbol's recent news from the database and hands the updated ChartRangeInfo to a
 * RecentNewsSync listener on the UI thread. Each feed success or error starts a thread that takes
 * the database lock and calls handleFeedResult. The ChartRangeInfo index is advanced under this
 * object's lock, so the final step runs for the call that brings the index equal to the feed
 * count, or on every call when the symbol has no feeds. newsSync, feedState and resultListener
 * must be set before feeds report.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SymbolNewsSyncHandler implements FeedLoadListener {
	
	private RecentNewsSync resultListener;
	private ToggleState feedState;
	private ChartRangeInfo newsSync;
	
	@Override
	public void onFeedError(Exception exception, Feed feed) {
		new Thread(new Runnable() {
	        public void run() {
	            synchronized(StyleProvider.getDbLock()) {
					handleFeedResult(feed);
	            }
	        }
	    }).start();
	}

	@Override
	public void onFeedLoaded(Feed feed, ArrayList items) {
		new Thread(new Runnable() {
	        public void run() {
	            synchronized(StyleProvider.getDbLock()) {
	        		handleFeedResult(feed);
	            }
	        }
	    }).start();
	}
	
	public void handleFeedResult(Feed currentFeed) {
		
		// While feedState is off, calls do nothing and the count does not advance.
		if(!getFeedState().isOff()){
			
			boolean allFeedsLoaded = false;
			
			synchronized(this){
			
				getNewsSync().setIndex(getNewsSync().getIndex()+1);
				
				// Example: with 3 feeds, the third call raises the index to 3, which equals the
				// size, so allFeedsLoaded is set.
				if (getNewsSync().getQuote().getQuotes().size() == 0 || getNewsSync().getIndex() == getNewsSync().getQuote().getQuotes().size()) {
					allFeedsLoaded = true;
				}
				
			}
			
			if(newsSync != null && newsSync.getQuote() != null){
				Log.i("SymbolNewsSyncHandler", "Handle result for: " + newsSync.getQuote().getDisplayName() + " allFeeds: " + allFeedsLoaded); 
			}
			
			if(allFeedsLoaded){
				
				// In the done state the listener gets the entry without any news query or count
				// update.
				if(getFeedState().isDone()){
					
					final ChartRangeInfo currentSymbol = getNewsSync();
					AppContext.getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							resultListener.onEntryComplete(currentSymbol);
						}
					});
					
				}
				else {
					
					Log.i("StdLog", String.format(">>>>>>>>>>>>Loaded all feeds for symbol %s", getNewsSync().getQuote().getSymbolName()));
					
						// 259200 seconds is 72 hours; only newer items are read.
						Date minDate = DateUtils.addSeconds(-259200); //72 hrs old
					
						HashMap<Integer,Feed> feedResults = new HashMap<Integer,Feed>(10);
						
						// Feeds are indexed by id so each row below can be linked to its Feed
						// object.
						for(int i=0; i<getNewsSync().getQuote().getQuotes().size(); i++){
							Feed f = (Feed) getNewsSync().getQuote().getQuotes().get(i);
							feedResults.put(new Integer(f.getFeedId()),f);
						}
						
						FeedNewsEntry currentNews = null;
						
						ArrayList<FeedNewsEntry> newNewsResults = new ArrayList<FeedNewsEntry>(10);
						
						// The calling thread already holds this lock from onFeedError or
						// onFeedLoaded; Java monitors are reentrant, so this does not block.
						synchronized(StyleProvider.getDbLock()){
							// Keeps items that are not duplicates or are the first of their
							// duplicate set (duplicateid equal to the row's own feednewsid),
							// newest first.
							com.fennevel.ssgen.commonobjc.utils.database.CursorReader cq = StyleProvider.getDb().query(
									"SELECT ni.title, ni.pubdate, ni.read, ni.newsitemId, fni.feedid, fni.feednewsid, fni.version FROM newsitem ni, symbolfeed sf, feednewsitems fni where sf.symbolid=? AND sf.feedid=fni.feedid AND fni.newsitemid=ni.newsitemid AND (fni.duplicateid=0 OR fni.duplicateid=fni.feednewsid) AND ni.pubdate>? ORDER BY ni.pubdate DESC",
									new Object[] { Integer.valueOf(getNewsSync().getQuote().getId()), minDate });
							
							try{
								while(cq.next()){
									
									NewsItem ni = new NewsItem(cq.getInt("newsitemid"));
									ni.setTitle(cq.getString("title"));
									ni.setPubDate(cq.getDate("pubdate"));
									ni.setRead(cq.getBoolean("read"));
									
									currentNews = new FeedNewsEntry();
									currentNews.setRank(cq.getInt("version"));
									currentNews.setSequence(cq.getInt("feednewsid"));
									currentNews.setNewsItem(ni);
									currentNews.setFeed(feedResults.get(new Integer(cq.getInt("feedid"))));
									
									newNewsResults.add(currentNews);
									
								}
				            } catch (Exception ex) { 
								Log.e("STD", "Error syncing news", ex);	
				            } finally{ 
				            	cq.close(); 
				            }
						}					
				        
			        	// If consolidation throws, the list read from the database is kept as it
			        	// was.
			        	long startTimeMillis = new Date().getTime();
			        	try {
			        		newNewsResults = FeedNewsEntry.consolidateDuplicates(newNewsResults);
			        	} catch(Exception e){
			        		Log.i("StdLog", String.format("Exception %s", e));
			        	}
			        	Log.i("StdLog", String.format(">>>consolidateDuplicateFeedNewsItems took %d seconds",new Date().getTime()-startTimeMillis));
						
						// 43200 seconds is 12 hours, a narrower window than the query's.
						minDate = DateUtils.addSeconds(-3600*12); //12 hours old
						
						ArrayList<FeedNewsEntry> cleanedResults = new ArrayList<FeedNewsEntry>(10);
						// currentNews stays null only when the query returned no rows. The loop
						// stops at the first item older than 12 hours and relies on the list
						// staying newest first.
						if(currentNews != null){
							for(FeedNewsEntry nn : newNewsResults){
								if(minDate.compareTo(nn.getNewsItem().getPubDate()) == 1){
									break;
								}
								else {
									cleanedResults.add(nn);
								}
							}
						}
						
						// The count is the number of items from the last 12 hours.
						getNewsSync().setCount(cleanedResults.size());
						final ChartRangeInfo currentSymbol = getNewsSync();
						AppContext.getActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								resultListener.onEntryComplete(currentSymbol);
							
							}
							
						});
					
					Log.i("StdLog", String.format("Finished %s", getNewsSync().getQuote().getSymbolName()));
				
				}
				
				
			}
			
		}
		
	}
	
	public void setResultListener(RecentNewsSync listener){
		this.resultListener = listener;
	}

	public ChartRangeInfo getNewsSync() {
		return newsSync;
	}

	public void setNewsSync(ChartRangeInfo newsSync) {
		this.newsSync = newsSync;
	}

	public ToggleState getFeedState() {
		return feedState;
	}

	public void setFeedState(ToggleState feedState) {
		this.feedState = feedState;
	}

}
