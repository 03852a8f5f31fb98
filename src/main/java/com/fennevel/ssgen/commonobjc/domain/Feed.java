/*
 * Represents one news feed attached to symbols and keeps it in step with the feed and symbolfeed
 * tables. A feed built in memory with an id of zero or less is written by saveToDatabase, which
 * reuses a row with the same URL or inserts one, then links the row to a symbol.
 * loadFeedsForSymbol rebuilds feeds from the join of both tables. Colour is held as ARGB in memory
 * and as RGBA in the database and in maps, converted through ColorUtils at each crossing, and all
 * database work runs under StyleProvider's database lock.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import com.fennevel.ssgen.Asserts;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;
import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Feed {
    private Date lastUpdated;
    private Number templateId;
    private String name;
    /**
     * ARGB colour; converted to RGBA whenever written to the database or to a map.
     */
    private int color;
    private int version;
    private int position;
    private String url;
    /**
     * Database id; zero or less marks a feed not yet saved, such as the -1 from fromMap or the 0
     * from FeedTemplate.createFeed.
     */
    private int feedId;
    private boolean saved;
    private Date pubDate;
    private String imageUrl;

    public Feed(int newFeedId, String newUrl, int newColor) {
        setUrl(newUrl);
        setColor(newColor);
        feedId = newFeedId;
        version = 0;
    }

    public Feed(int newFeedId, String newUrl, int newColor, String newImageUrl) {
        setUrl(newUrl);
        setColor(newColor);
        feedId = newFeedId;
        version = 0;
        imageUrl = newImageUrl;
    }

    public int getFeedId() {
        return this.feedId;
    }

    /**
     * Does nothing once the id is positive. Otherwise it searches by URL first, so saving the same
     * URL twice reuses one feed row. A new row starts at version 1, stores empty strings for a
     * null URL or name and -1 for a missing template; an existing row only gets its template id
     * updated, and only when that id is positive. Either way a symbolfeed row then links the feed
     * to the symbol, and a failed link is only logged.
     */
    public void saveToDatabase(Symbol symbol) {
        if (feedId <= 0) {
            int color = ColorUtils.argbToRgba(this.color);
            synchronized (StyleProvider.getDbLock()) {
                // Reset to -1 so that, after the lookup, -1 means no row with this URL exists.
                feedId = -1;
                CursorReader c = StyleProvider.getDb().query("select feedid from feed where feedurl=?", new Object[]{getUrl()});
                if (c.next()) {
                    feedId = c.getInt("feedid");
                }
                c.close();

                if (feedId == -1) {
                    DatabaseWrapper db = DatabaseManager.getInstance().getDb();
                    int templateIdValue = getTemplateId() != null ? getTemplateId().intValue() : -1;
                    long lFeedId = db.insert("insert into feed (version,feedurl,color,name,feedTemplateId) values (?,?,?,?,?)", 1, StringUtils.defaultString(getUrl()), color, StringUtils.defaultString(getName()), templateIdValue);
                    if (lFeedId < 0L) {
                        Asserts.checkNonZero(0, "Error: failed to insert feed into the database'.");
                    }
                    // The long row id is narrowed to int; the symbolfeed insert below reads it
                    // through getFeedId.
                    feedId = (int) lFeedId;

                } else {
                    if (getTemplateId() != null && NumberUtils.toInt(getTemplateId()) > 0) {
                        StyleProvider.getDb().execute("UPDATE feed SET feedTemplateId=? where feedid=?", getTemplateId(), getFeedId());
                    }
                }
                long lSymbolFeedId = DatabaseManager.getInstance().getDb().insert("INSERT INTO symbolfeed (symbolid,feedid) VALUES(?,?)", symbol.getId(), getFeedId());
                if (lSymbolFeedId < 0)
                    Log.i("StdLog", String.format("Couldn't insert into symbolfeed! for symbolid/feedid: %d/%d", symbol.getId(), getFeedId()));
            }
            saved = true;
        }
    }

    public void setImageUrl(String newImageUrl) {
        if (imageUrl != newImageUrl) {
            synchronized (StyleProvider.getDbLock()) {
                StyleProvider.getDb().execute("UPDATE feed SET feedImageUrl=? where feedid=?", newImageUrl, this.getFeedId());
                imageUrl = newImageUrl;
            }
        }
    }

    public void copyVersionToPosition() {
        setPosition(getVersion());
    }

    /**
     * Raises the in-memory version, then writes it together with a fresh lastUpdated time to the
     * row for this feedId.
     */
    public void incrementVersion() {
        version++;
        synchronized (StyleProvider.getDbLock()) {
            setLastUpdated(new Date());
            StyleProvider.getDb().execute("UPDATE feed SET version=?, lastUpdated=? WHERE feedId=?", new Integer(version), getLastUpdated(), new Integer(feedId));
        }
    }

    /**
     * Refreshes only lastUpdated, in memory and in the row, leaving the version unchanged.
     */
    public void touch() {
        synchronized (StyleProvider.getDbLock()) {
            setLastUpdated(new Date());
            StyleProvider.getDb().execute("UPDATE feed SET lastUpdated=? WHERE feedId=?", getLastUpdated(), new Integer(feedId));
        }
    }

    /**
     * Builds one Feed per symbolfeed link of the symbol, converting each stored RGBA colour to
     * ARGB. lastUpdated is not read, so each loaded feed reports needsUpdate true until touched or
     * its version is raised, and a stored template id of -1 makes hasTemplate false.
     */
    public static ArrayList loadFeedsForSymbol(Symbol symbol) {
        ArrayList results = new ArrayList(10);

        synchronized (StyleProvider.getDbLock()) {
            CursorReader c = StyleProvider.getDb().query("SELECT f.feedid, f.version, f.feedurl, f.color, f.feedImageUrl, f.pubDate, f.name, f.feedTemplateId FROM symbolfeed sf, feed f WHERE sf.symbolid=? AND sf.feedid = f.feedid", new Object[]{new Integer(symbol.getId())});

            while (c.next()) {
                int newColor = ColorUtils.rgbaToArgb(new Integer(c.getInt("color")));
                Feed newFeed = new Feed(c.getInt("feedid"), c.getString("feedurl"), newColor, c.getString("feedImageUrl"));
                newFeed.setVersion(c.getInt("version"));
                newFeed.setPubDate(c.getDate("pubDate"));
                newFeed.setName(c.getString("name"));
                newFeed.setTemplateId(new Integer(c.getInt("feedTemplateId")));

                results.add(newFeed);
            }
            c.close();
        }
        return results;
    }

    public void setPubDate(Date newPubDate) {
        pubDate = newPubDate;
    }

    public static void removeFeedsForSymbol(List<Feed> existingFeeds, Symbol symbol) {
        for (java.util.Iterator<Feed> i = existingFeeds.iterator(); i.hasNext(); ) {
            Feed removeFeed = i.next();
            removeFeed.deleteFromDatabase(symbol);
        }
    }

    /**
     * Deletes by feedId alone: the feed row, its symbolfeed links for every symbol and its
     * feednewsitems rows.
     */
    public void deleteFromDatabase(Symbol symbol) {
        synchronized (StyleProvider.getDbLock()) {
            Integer oFeedId = new Integer(feedId);
            StyleProvider.getDb().execute("DELETE FROM feed WHERE feedid=?", oFeedId);
            StyleProvider.getDb().execute("DELETE FROM symbolfeed WHERE feedid=?", oFeedId);
            StyleProvider.getDb().execute("DELETE FROM feednewsitems WHERE feedid=?", oFeedId);
        }
    }

    /**
     * True when the feed has never been stamped or when time is strictly later than lastUpdated; a
     * feed stamped at 10:00 needs an update when asked with 10:01 but not with 10:00.
     */
    public boolean needsUpdate(Date time) {
        return getLastUpdated() == null ? true : time.after(getLastUpdated());
    }

    /**
     * A template id that is null, zero or negative, such as the -1 stored for feeds without a
     * template, counts as no template.
     */
    public boolean hasTemplate() {
        return (getTemplateId() != null && NumberUtils.toInt(getTemplateId()) > 0);
    }

    /**
     * Map with keys url, color (as RGBA) and feedName, the form fromMap reads back.
     */
    public Map toMap() {
        return CollectionUtils.reverseMapOf(getUrl(), "url",
                ColorUtils.argbToRgba(getColor()), "color",
                getName(), "feedName");
    }

    /**
     * Rebuilds an unsaved feed with id -1 from a toMap-style map; the color entry must be a
     * Number, and version, template and image URL keep their defaults.
     */
    public static Feed fromMap(Map aMap) {
        String newUrl = (String) aMap.get("url");
        int newColor = ColorUtils.rgbaToArgb(new Integer(((Number) aMap.get("color")).intValue()));
        Feed new_feed = new Feed(-1, newUrl, newColor);
        new_feed.setName((String) aMap.get("feedName"));
        return new_feed;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int newColor) {
        color = newColor;
    }

    public void setPosition(int newPosition) {
        position = newPosition;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date newLastUpdated) {
        lastUpdated = newLastUpdated;
    }

    public Number getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Number newTemplateId) {
        templateId = newTemplateId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String newUrl) {
        url = newUrl;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int newVersion) {
        version = newVersion;
    }
}
