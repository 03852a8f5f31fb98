/*
 * Represents one news article stored in the newsitem table and linked to feeds through
 * feednewsitems rows. The id ties the object to its row. While id is zero or less, the item has no
 * known row, and saveToDatabase finds or inserts one and stores the new key. When description or
 * url is unset, it is read lazily from that row. Every database access happens under the shared
 * database lock. A search title is derived from the title by stripping text around surrounding
 * brackets and capping the length.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.util.Log;

import com.fennevel.ssgen.Asserts;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;
import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class NewsItem {
    private int id;
    private String searchTitle;
    private String title;
    private String description;
    private Date pubDate;
    private String url;
    private boolean read;

    public NewsItem(int id) {
        this.id = id;
    }

    public NewsItem() {

    }

    public int getId() {
        return id;
    }

    /**
     * The database is touched only when the value changes. The field is updated only after the
     * UPDATE succeeds, and read is stored as 0 or 1.
     */
    public void markRead(boolean read) {
        if (read != this.read) {
            synchronized (StyleProvider.getDbLock()) {
                if (StyleProvider.getDb()
                        .execute("UPDATE newsitem SET read=? WHERE newsitemId=?",
                                !read ? 0 : 1, id)) {

                    this.read = read;
                } else {
                    Asserts.checkNonZero(0, "Error: failed to update the read value .");
                }
            }
        }
    }

    /**
     * Returns true only when a new feed link row is inserted. An item that is already linked to
     * this feed, or that lacks a title or URL, returns false. Any newsitem row that was resolved
     * stays in id either way.
     */
    public boolean saveToDatabase(Feed feed, boolean checkDupe) {
        if (getTitle() == null || getUrl() == null) {
            return false;
        }

        synchronized (StyleProvider.getDbLock()) {
            DatabaseWrapper db = StyleProvider.getDb();

            if (id <= 0) {
                // The URL works as the identity of an article, so the same link arriving from two
                // feeds reuses one newsitem row.
                id = findIdByUrl();

                if (id <= 0) {
                    long ret = DatabaseManager.getInstance().getDb().insert("insert into newsitem (title,pubdate,url,newsdesc) " +
                                    "values (?,?,?,?)", getTitle(), DateUtils.toMillis(getPubDate()),
                            getUrl(), getDescription());
                    if (ret > -1) {
                        id = (int) ret;
                    } else {
                        // A failed insert falls back to a URL lookup. Only when that lookup also
                        // finds nothing is the error reported.
                        id = findIdByUrl();
                        if (id < 0) {
                            Log.i("StdLog", String.format("Before Error"));
                            Asserts.checkNonZero(0, "Error: the newsitem primary key could not be found");
                        }
                    }
                }
            }

            Integer feedid = new Integer(feed.getFeedId());
            Integer itemid = new Integer(id);
            CursorReader reader = db.query("SELECT newsitemid FROM feednewsitems WHERE feedid=? AND newsitemid=?", new Object[]{feedid, itemid});
            boolean itemexists = reader.next();

            reader.close();

            if (!itemexists) {
                // The link carries the version the feed will reach if this store marks it dirty,
                // and it starts with duplicateid 0.
                int version = feed.getVersion() + 1;

                long ret = db.insert("INSERT INTO feednewsitems (feedid,newsitemid,version,duplicateid) VALUES(?,?,?,0)",
                        feedid, itemid, version);

                if (ret > -1) {

                    if (checkDupe) {
                        //Hide any older articles with the same title we encounter

                        int feedNewsItemId = (int) ret;

                        // The rows come back ordered by pubdate, oldest first, across all links in
                        // this feed with the same title.
                        String q = "SELECT fni.feednewsid FROM newsitem ni, feednewsitems fni WHERE ni.title=? " +
                                "AND fni.feedid=? AND ni.newsitemid=fni.newsitemid ORDER BY ni.pubdate ";
                        reader = db.query(q, new Object[]{getTitle(), feedid});
                        if (reader.next()) {
                            int keeper = reader.getInt("feednewsid");

                            // Duplicates are marked only when the newly inserted link is the
                            // oldest and at least one more row exists. In that case the subquery's
                            // LIMIT -1 OFFSET 1 selects every row after the first, and each one
                            // gets duplicateid set to the keeper.
                            if (keeper == feedNewsItemId) {
                                // it is the oldest...mark all new dupes with it as the keeper

                                if (reader.next()) {
                                    String q2 = "UPDATE feednewsitems SET duplicateid = ? WHERE feednewsid IN " +
                                            "(SELECT fni.feednewsid FROM newsitem ni, feednewsitems fni WHERE ni.title=? " +
                                            "AND fni.feedid=? AND ni.newsitemid=fni.newsitemid ORDER BY ni.pubdate LIMIT -1 OFFSET 1)";

                                    db.execute(q2, keeper, getTitle(), feedid);

                                }
                            }
                        }
                        reader.close();
                    }
                    return true;
                }
            }
        }

        return false;
    }

    public String getDescription() {

        // The field is loaded only for a saved item. If no row is found it stays null and is
        // queried again on the next call.
        if (description == null && getId() > 0) {

            synchronized (StyleProvider.getDbLock()) {
                CursorReader c =
                        StyleProvider.getDb().query("SELECT ni.newsdesc FROM newsitem ni where ni.newsItemId=?", new Object[]{
                                new Integer(getId())
                        });

                if (c.next()) {
                    setDescription(c.getString("newsdesc"));
                }
                c.close();
            }
        }
        return description;
    }

    public String getUrl() {
        // This follows the same lazy-load rule as getDescription. findIdByUrl relies on it for its
        // query value.
        if (url == null && getId() > 0) {

            synchronized (StyleProvider.getDbLock()) {
                CursorReader c =
                        StyleProvider.getDb().query("SELECT ni.url FROM newsitem ni where ni.newsItemId=?", new Object[]{
                                new Integer(getId())
                        });

                if (c.next()) {
                    setUrl(c.getString("url"));
                }
                c.close();
            }
        }

        return url;
    }

    /**
     * The result is computed once and cached. A later setTitle does not refresh it.
     */
    public String getSearchTitle() {
        if (searchTitle == null) {
            setSearchTitle(normalizeTitle(title));
        }

        return searchTitle;
    }

    /**
     * Handles null or blank input by returning the trimmed value unchanged. For example, "Oil
     * rises (Reuters)" ends with ')', the last '(' is at 10, and the cut gives "Oil rises"; the
     * recursion then finds no brackets and caps the result at 55 characters. With a leading
     * bracket, the cut starts at the closing bracket itself, so that character stays in the
     * extract.
     */
    public String normalizeTitle(String title) {
        String stitle = StringUtils.trim(title);

        if (stitle != null && stitle.length() > 0) {
            // check for leading and trailing brackets and extract if so
            int end2 = stitle.length();
            char leadbracket = matchingBracket(stitle.charAt(0));
            int start2 = 0;
            if (leadbracket != 0) {
                int chpos = stitle.indexOf(String.format("%C", leadbracket));

                if (chpos > 0) {
                    start2 = chpos;
                }
            }
            char endbracket = matchingBracket(stitle.charAt(stitle.length() - 1));
            if (endbracket != 0) {
                int chpos = stitle.lastIndexOf(String.format("%C", endbracket));

                if (chpos > 0) {
                    end2 = chpos;
                }
            }


            // Recursion happens only when a cut actually narrows the string. Otherwise the string
            // is capped at 55 characters.
            if (start2 < end2 && !(start2 == 0 && end2 == stitle.length())) {
                String extract = stitle.substring(start2, end2);
                stitle = normalizeTitle(StringUtils.trim(extract));
            } else {
                stitle = stitle.substring(0, Math.min(stitle.length(), 55));
            }
        }

        return stitle;
    }

    /**
     * Maps each bracket to its partner in both directions. The value 0 marks a character that is
     * not a bracket.
     */
    public char matchingBracket(char ch) {
        char ret = 0;

        switch (ch) {
            case '}':
                ret = '{';
                break;
            case ')':
                ret = '(';
                break;
            case ']':
                ret = '[';
                break;
            case '{':
                ret = '}';
                break;
            case '(':
                ret = ')';
                break;
            case '[':
                ret = ']';
                break;
        }

        return ret;
    }

    /**
     * Returns -1 when no row has this URL. getUrl may query the database first to fill the URL.
     */
    public int findIdByUrl() {
        int id = -1;

        synchronized (StyleProvider.getDbLock()) {
            CursorReader c =
                    StyleProvider.getDb().query("SELECT ni.newsitemId FROM newsitem ni where ni.url=?", new Object[]{
                            getUrl()
                    });

            if (c.next()) {
                id = c.getInt("newsitemId");
            }
            c.close();
        }

        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
