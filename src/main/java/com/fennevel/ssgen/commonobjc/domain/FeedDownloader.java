/*
 * Fetches a feed's content over HTTP, parses it, stores its items in the database and reports the
 * outcome to a FeedLoadListener. load runs on the caller's thread. It answers at once with an
 * empty list when the feed needs no update or its URL is filtered out. Otherwise it fetches and
 * parses, then passes storeFeed a three-element list (feed, parsed result or null, title-decoding
 * flag) on the executor or a new thread. storeFeed saves each item inside one database transaction
 * under the shared database lock, then bumps or touches the feed's version. load calls the
 * listener directly on its early-exit paths, so setListener must be called before load.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import com.fennevel.purchases.BillingProvider;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.StringSanitizer;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.utils.NetworkActivity;
import com.fennevel.ssgen.commonobjc.utils.fdfeeds.FeedImage;
import com.fennevel.ssgen.commonobjc.utils.fdfeeds.FeedItem;
import com.fennevel.ssgen.commonobjc.utils.fdfeeds.ParsedFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class FeedDownloader {

    private boolean loading;
    private FeedLoadListener listener;
    private Feed feed;
    /**
     * When null, each load starts a new Thread to run storeFeed instead of using a pool.
     */
    private ExecutorService executor;

    public FeedDownloader(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Without an executor, every load that reaches the fetch step spawns its own thread for
     * storing.
     */
    public FeedDownloader() {
        this.executor = null;
    }

    public void load(Feed aFeed) {
        setFeed(aFeed);

        // The feed decides from this cutoff whether its stored data is stale; a feed that is still
        // fresh skips straight to the empty-list callback at the end.
        Date staleDate = DateUtils.addSeconds(-10.0);
        if (this.feed.needsUpdate(staleDate)) {
            // Work out any filters that might be applicable

            List<String> restrictedFeedUrlComponents = Collections.emptyList();

            // The property holds a list of URL substrings. If it fails to parse, the error is
            // printed and the empty list stays, so no feed is blocked by this filter.
            try {
                restrictedFeedUrlComponents = (List) ValueCodec.parse(AppProperties.getString("NewsDownloader.restrictedFeedUrlComponents", "[]"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // A plain substring test. For example, an entry "ads." blocks any feed URL containing
            // it, and the listener gets an empty result without any network access.
            for (String cString : restrictedFeedUrlComponents) {
                if (aFeed.getUrl().contains(cString)) {
                    listener.onFeedLoaded(this.feed, new ArrayList());
                    return;
                }
            }

            // This parse is outside any try, so a malformed property value makes load throw before
            // anything is fetched.
            List<String> feedMatches = (List) ValueCodec.parse(AppProperties.getString("NewsDownloader.restrictFeedsFeedMatches", "[\"yahoo.com\"]"));


            // With the property at its default of true, a user without pro status can only load
            // feeds whose URL contains one of the feedMatches entries. The default list has one
            // entry.
            if (AppProperties.getBoolean("NewsDownloader.restrictFeedsForNonPro.v3", true)
                    && !BillingProvider.getInstance().getHandler().isPro() && !matchesAnyFilter(aFeed.getUrl(), feedMatches)) {

                listener.onFeedLoaded(this.feed, new ArrayList());
                return;
            }

            // This lowers the priority of the calling thread, and it stays lowered after load
            // returns.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 2); // let other threads run first

            List params = null;
            try {
                NetworkActivity.beginActivity();

                String newsFeedUrls = aFeed.getUrl();
                // Only on a feed's first load (version zero or less), and only when the property
                // is enabled, is the feed URL encoded into a different fetch URL with extra query
                // parameters appended.
                if (this.feed.getVersion() <= 0 && AppProperties.getBoolean("firstload.google.reader", false)) {
                    newsFeedUrls = String.format("http://www.google.com/reader/atom/feed/%s%s",
                            StringSanitizer.encode(newsFeedUrls, "UTF-8"),
                            AppProperties.getString("firstload.gr.params", "?n=500"));
                }

                DefaultHttpClient httpClient = new DefaultHttpClient();
                // On a 301 response the handler stores the Location header on the feed, but only
                // when it differs from the current URL, so later loads use the new address.
                DefaultRedirectHandler redirectHandler = new DefaultRedirectHandler() {

                    @Override
                    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                        boolean r = super.isRedirectRequested(response, context);
                        if (r && response.getStatusLine().getStatusCode() == 301) {
                            //If this is a permanent redirect, update the URL
                            String url = response.getLastHeader("Location").getValue();

                            if (!url.equals(getFeed().getUrl())) {
                                feed.setUrl(url);
                            }
                        }

                        return r;
                    }

                };
                httpClient.setRedirectHandler(redirectHandler);

                String content = HttpUtil.fetch(newsFeedUrls, 5.0, 5.0);

                setLoading(true);


                ParsedFeed feed = null;
                // Empty content leaves feed null. storeFeed then skips the item loop and the
                // version update, and reports an empty list.
                if (!StringUtils.isEmpty(content)) {
                    feed = ParsedFeed.parseFeed(content);
                }

                // This element order is fixed: storeFeed reads index 0 as the Feed, 1 as the
                // ParsedFeed and 2 as the decodeTitles Boolean.
                params = Arrays.asList(this.feed, feed, true);
            } catch (Exception e) {
                Log.e("STD", "Feed load failed: " + this.feed.getUrl(), e);

                // On any fetch or parse failure the store step still runs, with an empty item
                // list, so the listener is always called back through storeFeed.
                ParsedFeed feed = new ParsedFeed();
                feed.setItems(new ArrayList<FeedItem>());
                params = Arrays.asList(this.feed, feed, true);
            } finally {
                setLoading(true);

                // params has to be copied into a final local so the anonymous Runnable can capture
                // it. Scheduling happens in finally, so it runs on both the success and the
                // failure path.
                final List p = params;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        storeFeed(p);
                    }
                };
                if (executor != null) {
                    executor.execute(task);
                } else {
                    new Thread(task).start();
                }
            }
        } else {
            listener.onFeedLoaded(this.feed, new ArrayList());
        }

    }

    /**
     * Returns true when any entry is a substring of url. An empty list yields false.
     */
    private boolean matchesAnyFilter(String url, List<String> feedMatches) {

        for (String feedMatch : feedMatches) {
            if (url.contains(feedMatch)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Params with two or fewer elements leave newFeed null, so only the version copy and the
     * listener callback run.
     */
    public void storeFeed(List params) {
        // The lock is taken before beginTransaction, so feed stores never interleave with other
        // locked database work. The transaction is always ended in the outer finally.
        synchronized (StyleProvider.getDbLock()) {
            try {
                DatabaseManager.getInstance().getDatabase().beginTransaction();
                Log.i("StdLog", String.format("%s", Thread.currentThread().getName()));
                Feed feed = (Feed) params.get(0);
                ParsedFeed newFeed = null;
                boolean decodeTitles = false;
                if (params.size() > 2) {
                    newFeed = (ParsedFeed) params.get(1);
                    decodeTitles = (Boolean) params.get(2);
                }

                ArrayList res = new ArrayList();
                Exception error = null;

                try {
                    // This runs before any items are saved, and saveToDatabase tags new links with
                    // getVersion() + 1.
                    feed.copyVersionToPosition();

                    boolean dirty = false;
                    // This ends the network activity that load began, and it runs once for each
                    // store.
                    NetworkActivity.endActivity();
                    // Java monitors are reentrant, so taking the same lock again here does not
                    // block.
                    synchronized (StyleProvider.getDbLock()) {
                        // If we have some updates. check getImage
                        if (newFeed != null) {
                            FeedImage image = newFeed.getImage();
                            if (image != null && image.getUrl() != null) {
                                feed.setImageUrl(image.getUrl().toString());
                            }

                            boolean aDirty = dirty;
                            // Checked once before the loop. On each item, a valid Validatable
                            // listener stops the store early.
                            boolean validatable = getListener() instanceof Validatable;

                            for (int i = 0; i < newFeed.getItems().size(); i++) {
                                FeedItem entry = (FeedItem) newFeed.getItems().get(i);

                                NewsItem news = new NewsItem();
                                news.setTitle(entry.getTitle());

                                if (decodeTitles) {
                                    // The three common entities are replaced before the general
                                    // unescape. This makes sure "&amp;" becomes "&" even when the
                                    // library would leave it alone.
                                    news.setTitle(StringEscapeUtils.unescapeHtml(StringUtils.replace(StringUtils.replace(StringUtils.replace(news.getTitle(), "&amp;", "&"), "&#39;", "'"), "&quot;", "\"")));
                                }
                                news.setUrl(com.fennevel.util.StringUtils.toStr((Object) entry.getLink()));

                                // A missing entry date is replaced by the current time, so every
                                // item has a pubDate for ordering and storage.
                                Date entryDate = entry.getDate() == null ? new Date() : entry.getDate();
                                news.setPubDate(entryDate);

                                news.setRead(false);
                                news.setDescription(com.fennevel.util.StringUtils.toStr(entry));

                                // Returning here still runs the inner finally, which reports the
                                // items gathered so far, but it skips setTransactionSuccessful.
                                if (validatable) {
                                    if (((Validatable) getListener()).isValid()) {
                                        Log.i("StdLog", String.format(""));
                                        return;
                                    }
                                }

                                boolean newsAdded;
                                // Items without a URL are never saved, yet they are still added to
                                // res. dirty becomes true once any save reports that a new feed
                                // link was inserted.
                                if (news.getUrl() != null) {
                                    newsAdded = news.saveToDatabase(feed, false);
                                    if (!aDirty) {
                                        aDirty = newsAdded;
                                    }
                                }
                                res.add(news);
                            }
                            dirty = aDirty;

                            Log.i("StdLog", String.format("Loaded feed %s", feed.getUrl()));

                            // Only new links raise the version. A run that added nothing just
                            // touches the feed.
                            if (dirty) {
                                feed.incrementVersion();
                            } else {
                                feed.touch();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("StdLog", String.format("Exception occured while loading feed %s: %s", feed.getUrl(), ex), ex);
                    error = ex;
                } finally {
                    if (error != null) {
                        // getListener is typed FeedLoadListener, so this test fails only for a
                        // null listener, and then no callback is made.
                        if (getListener() instanceof FeedLoadListener)
                            getListener().onFeedError(error, feed);
                    } else {
                        if (getListener() instanceof FeedLoadListener)
                            getListener().onFeedLoaded(feed, res);
                    }
                    Log.i("StdLog", String.format(""));
                }
                // Reached after a caught item-processing exception as well, so the transaction is
                // still marked successful in that case.
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        }
    }

    public void setLoading(boolean b) {
        loading = b;
    }

    public FeedLoadListener getListener() {
        return listener;
    }

    public void setListener(FeedLoadListener listener) {
        this.listener = listener;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

}
