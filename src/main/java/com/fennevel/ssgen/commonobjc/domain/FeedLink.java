/*
 * Persists a symbol's list of named URLs in the link table and converts them to and from string
 * maps. Rows are written with save or saveAll, where the list position becomes the ordinal.
 * findBySymbol reads them back in ordinal order, so list order survives a round trip. Every
 * database step runs inside the StyleProvider.getDbLock() monitor, and linkId tells save whether
 * to insert or update. getHost derives a display host from the URL and caches it.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import com.fennevel.ssgen.Asserts;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedLink {
	private String url;
	private String name;
	/**
	 * Database row id. Zero or negative means the link has not been stored yet, which is the state
	 * of objects from create, fromMap or the plain constructor.
	 */
	private int linkId;
	/**
	 * Filled lazily by getHost; setUrl does not clear it, so a cached host stays after the URL
	 * changes.
	 */
	private String host;

	/**
	 * Removes the rows of links with a positive id, holding the lock once for the whole loop.
	 * Unsaved links are skipped, and the ids on the objects are left as they were.
	 */
	public static void deleteAll(List<FeedLink> feeds) {
        synchronized (StyleProvider.getDbLock()) {
            for (FeedLink feed : feeds) {
                if (feed.getLinkId()>0)
                    StyleProvider.getDb().execute("DELETE FROM link where linkid=?", new Integer(feed.getLinkId()));
            }
        }
    }

	/**
	 * The list index becomes the ordinal, so [a, b, c] is saved with ordinals 0, 1 and 2 and
	 * findBySymbol returns them in that order.
	 */
	public static void saveAll(List<FeedLink> feeds, Symbol symbol) {
		for (int i = 0; i < feeds.size(); i++)
			feeds.get(i).save(symbol, i);
	}

    public String getHost() {
        if (host == null){
            String host = getUrl();
            if (host.startsWith("http://"))
                host = host.substring("http://".length());
            else if (host.startsWith("https://"))
                host = host.substring("https://".length());
            if (host.startsWith("www."))
                    host = host.substring("www.".length());
            setHost(host);
        }
        // Returns the field, not the block-local copy; setHost has just filled the field.
        return host;
    }

    /**
     * A non-positive linkId inserts a new row and stores the returned id; otherwise the existing
     * row is updated with the given symbol and ordinal.
     */
    public void save(Symbol symbol, int ordinal) {
		if (this.linkId <= 0) {
            synchronized (StyleProvider.getDbLock()) {
                long result = DatabaseManager.getInstance().getDb().insert("insert into link (ordinal,symbolid,name,url) values (?,?,?,?)",
                        ordinal, symbol.getId(), this.getName(), this.getUrl());
                // A negative insert result is handed to Asserts.checkNonZero with zero. If that
                // call returns, the result is still stored as the id and logged below.
                if (result < 0)
                    Asserts.checkNonZero(0, "Error: failed to insert feed into the database'.");
                this.linkId = (int) result;
                if (result < 0)
                    Log.i("StdLog", String.format("Couldn't insert into symbolfeed! for symbolid/feedid: %d/%d", symbol.getId(),
                            this.getLinkId()));
            }
		} else {
            synchronized (StyleProvider.getDbLock()) {
                StyleProvider.getDb().execute(
                        "UPDATE link SET ordinal=?, symbolid=?, name=?, url=? where linkid=?",
                        ordinal, symbol.getId(), this.getName(), this.getUrl(), this.getLinkId());
            }
		}
	}

    /**
     * Only url and name are exported, the same keys fromMap reads. linkId is left out, so a
     * rebuilt link is inserted again when it is saved.
     */
    public Map<String, String> toMap(){
        return CollectionUtils.reverseMapOf(this.getUrl(), "url", this.getName(), "name");
    }

    public static FeedLink fromMap(Map<String, String> m) {
        FeedLink feedLink = new FeedLink();
        feedLink.setName(m.get("name"));
        feedLink.setUrl(m.get("url"));
        return feedLink;
    }

    public static FeedLink create(String name, String url) {
        FeedLink feedLink = new FeedLink();
        feedLink.setName(name);
        feedLink.setUrl(url);
        return feedLink;
    }


    /**
     * Rows come back in ordinal order. The ordinal column is selected but not kept on the objects,
     * and the cursor is closed while the lock is still held.
     */
    public static ArrayList<FeedLink> findBySymbol(Symbol symbol) {
        ArrayList<FeedLink> container = new ArrayList<FeedLink>(10);
        // get all of the feeds for the symbol ID:
        synchronized (StyleProvider.getDbLock()) {
            CursorReader csr = StyleProvider.getDb().query(
                    "SELECT ordinal, linkid, url, name FROM link WHERE symbolid=? ORDER BY ordinal",
                    new Object[] { new Integer(symbol.getId()) });
            while (csr.next()) {
                FeedLink s = new FeedLink();
                s.setLinkId(csr.getInt("linkId"));
                s.setName(csr.getString("name"));
                s.setUrl(csr.getString("url"));
                container.add(s);
            }
            csr.close();
        }
        return container;
    }

	/**
	 * @return the id
	 */
	public int getLinkId() {
		return linkId;
	}

	/**
	 * @param linkId
	 *            the id to set
	 */
	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

    public void setHost(String host) {
        this.host = host;
    }

    /**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
