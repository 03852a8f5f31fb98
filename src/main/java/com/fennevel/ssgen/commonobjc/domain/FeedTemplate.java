/*
 * Feed template that builds a Feed for a symbol from the URL LinkTemplate.buildUrl gives and adds
 * a colour. Templates come from a JSON list through parseFeedTemplates or from the feedTemplate
 * table through loadAll2, whose activeExchanges column holds the JSON written by toSettingsJson.
 * Saving a new template also creates and saves a feed for each symbol in SymbolRepository that is
 * not a spot quote, all in one transaction. Deleting a template removes its feeds' symbol links
 * and news items first, then its feeds and its own row.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.graphics.Color;

import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FeedTemplate extends LinkTemplate {
    private int color;

    /**
     * Each map needs templateText, name, an activeExchanges list and an
     * exchangeTemplateReplacements map; without the list the HashSet constructor throws
     * NullPointerException. A colour given as RGBA is converted to ARGB, and a missing one becomes
     * opaque white.
     */
    public static List<FeedTemplate> parseFeedTemplates(String json) {
        List<FeedTemplate> tmpArray = new ArrayList<FeedTemplate>(10);
        List<Map> dicArray = (List<Map>) ValueCodec.parse(json);

        for (Map dic : dicArray) {
            FeedTemplate newObj = new FeedTemplate();
            newObj.setTemplateText((String) dic.get("templateText"));
            newObj.setName((String) dic.get("name"));
            newObj.setActiveExchanges(new HashSet((List) dic.get("activeExchanges")));
            newObj.setReplacements(LinkTemplate.parseReplacements((Map) dic.get("exchangeTemplateReplacements")));
            Object obj = dic.get("color");
            if (obj != null) {
                newObj.setColor(ColorUtils.rgbaToArgb(new Integer(((Number) obj).intValue())));
            } else {
                newObj.setColor(Color.argb(255, 255, 255, 255));
            }
            tmpArray.add(newObj);
        }
        return tmpArray;
    }

    @Override
    public String toJSONString() {
        return org.json.simple.JSONValue.toJSONString(this.toMap());
    }

    /**
     * Map form of the template without the color entry.
     */
    public Object toBaseMap() {
        return super.toMap();
    }

    /**
     * LinkTemplate's map plus the colour as RGBA; toJSONString serialises this form.
     */
    @Override
    public Object toMap() {
        Map map = new HashMap();
        map.putAll((Map) super.toMap());
        map.put("color", ColorUtils.argbToRgba(getColor()));
        return map;
    }

    /**
     * Returns null when buildUrl gives no URL for the symbol. The feed gets id 0, so
     * Feed.saveToDatabase treats it as unsaved, and it carries this template's id so its rows can
     * later be found by template.
     */
    public Feed createFeed(Symbol symbol) {
        String urlStr = this.buildUrl(symbol);
        Feed new_feed = null;
        if (urlStr != null) {
            new_feed = new Feed(0, urlStr, getColor());
            new_feed.setName(getName());
            new_feed.setTemplateId(this.getLinkTemplateId());
            new_feed.setColor(getColor());
        }
        return new_feed;
    }

    /**
     * The feed ids must be read before the feed rows are deleted, because the symbolfeed and
     * feednewsitems rows are found only through them; the cursor is closed before the feed and
     * template rows go. No transaction wraps these deletes.
     */
    public static void deleteFeedTemplates(List<FeedTemplate> templateArray) {
        synchronized (StyleProvider.getDbLock()) {
            for (java.util.Iterator<FeedTemplate> i = templateArray.iterator(); i.hasNext(); ) {
                FeedTemplate template = i.next();
                CursorReader c = StyleProvider.getDb().query("select feedid from feed where feedTemplateId=?", new Object[]{template.getLinkTemplateId()});
                while (c.next()) {
                    Integer feedId = new Integer(c.getInt("feedid"));
                    StyleProvider.getDb().execute("DELETE FROM symbolfeed WHERE feedid=?", feedId);
                    StyleProvider.getDb().execute("DELETE FROM feednewsitems WHERE feedid=?", feedId);
                }
                c.close();
                StyleProvider.getDb().execute("DELETE FROM feed WHERE feedTemplateId=?", template.getLinkTemplateId());
                StyleProvider.getDb().execute("DELETE FROM feedtemplate WHERE feedTemplateId=?", template.getLinkTemplateId());
            }
        }
    }

    public static void saveFeedTemplates(List<FeedTemplate> templateArray) {
        synchronized (StyleProvider.getDbLock()) {
            try {
                DatabaseManager.getInstance().getDatabase().beginTransaction();
                for (java.util.Iterator<FeedTemplate> i = templateArray.iterator(); i.hasNext(); ) {
                    FeedTemplate template = i.next();
                    // Only templates without an id are inserted; saved ones are skipped, not
                    // updated. The new row id is set before createFeed so each feed records it.
                    if (template.getLinkTemplateId() == null) {
                        int color = ColorUtils.argbToRgba(template.getColor());
                        long templateId = DatabaseManager.getInstance().getDb().insert("insert into FeedTemplate (template,activeExchanges,name,color) values (?,?,?,?)", template.getTemplateText(), template.toSettingsJson(), template.getName(), new Integer(color));
                        template.setLinkTemplateId(new Integer((int) templateId));
                        SymbolRepository symbolRepo = SymbolRepository.getInstance();
                        for (int j = 0, cnt = symbolRepo.getSymbolCount(); j < cnt; j++) {
                            Symbol symbol = symbolRepo.getSymbol(j);
                            if (symbol.isSpotQuote())
                                continue;
                            Feed feed = template.createFeed(symbol);
                            if (feed != null) {
                                feed.saveToDatabase(symbol);
                                symbol.clearQuotes();
                            }
                        }
                    }
                }
                // Reached only when nothing threw in the loop; endTransaction in finally then
                // commits, and otherwise rolls back the template and feed inserts.
                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        }
    }

    /**
     * An empty activeExchanges column yields empty exchanges and replacements; otherwise the
     * column is parsed as a JSON object whose keys are activeExchanges and replacements, not the
     * exchangeTemplateReplacements key parseFeedTemplates reads.
     */
    public static List<FeedTemplate> loadAll2() {
        List<FeedTemplate> templateArray = new ArrayList<FeedTemplate>(10);
        synchronized (StyleProvider.getDbLock()) {
            CursorReader c = StyleProvider.getDb().query("select feedTemplateId, template, activeExchanges, name, color from feedTemplate", new Object[0]);
            while (c.next()) {
                FeedTemplate template = new FeedTemplate();
                template.setName(c.getString("name"));
                template.setLinkTemplateId(new Integer(c.getInt("feedTemplateId")));
                template.setTemplateText(c.getString("template"));
                template.setColor(ColorUtils.rgbaToArgb(new Integer(c.getInt("color"))));
                String jsonStr = c.getString("activeExchanges");
                if (jsonStr.length() == 0) {
                    template.setActiveExchanges(new HashSet());
                    template.setReplacements(new HashMap());
                } else {
                    Map map = (Map) ValueCodec.parse(jsonStr);
                    template.setActiveExchanges(new HashSet((List) map.get("activeExchanges")));
                    template.setReplacements(LinkTemplate.parseReplacements((Map) map.get("replacements")));
                }
                templateArray.add(template);
            }
            c.close();
        }
        return templateArray;
    }

    /**
     * Reloads every template from the database on each call and returns unsaved feeds, one per
     * template whose createFeed gives one.
     */
    public static List<Feed> getFeedsFor(Symbol symbol) {
        return feedsForSymbol(symbol, loadAll2());
    }

    public static List<Feed> feedsForSymbol(Symbol symbol, List<FeedTemplate> templateArray) {
        ArrayList<Feed> feedArray = new ArrayList<Feed>(10);
        for (FeedTemplate template : templateArray) {
            Feed feed = template.createFeed(symbol);
            if (feed != null) {
                feedArray.add(feed);
            }
        }
        return feedArray;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
