/*
 * Keeps one shared cache of spot metal quotes and copies it into spot symbols. applyToSymbols
 * calls refreshIfStale, which downloads the configured page at most once per staleness window. The
 * page is read as a JSON map, or, by default, scanned through an HtmlScanner that parseQuote walks
 * for the four SPOT symbols using start and end markers from AppProperties. Each successful
 * download replaces the quotes map, keyed by symbol, with a map of short field names.
 * applyToSymbols then reads those fields into each spot Symbol, derives a missing open, saves the
 * quote and refreshes its formatted values. Display names and colors are built lazily on first
 * request.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.HtmlScanner;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotPrices {
    
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static SpotPrices instance;
    /**
     * Symbol name, e.g. "SPOT:AU", to its field map; null until a download returns data, and
     * replaced as a whole on each later one.
     */
    private HashMap<String,Map<String,String>> quotes;
    private Map tagNames;
    private Map colors;
    /**
     * Time of the last download attempt, set before the request so failed attempts count too.
     */
    private Date lastFetch;
    
    public void refreshIfStale(Date lastUpdate) {
        
        // Skips the download when the last attempt is not older than lastUpdate. Example: fetched
        // at 10:00:00.000 and asked with lastUpdate 09:59:59.940, nothing is downloaded.
        if (getLastFetch()!= null && !getLastFetch().before(lastUpdate))
            return;
        
        // Stamped before fetching, so an empty or failed response is not retried until lastUpdate
        // passes this time.
        setLastFetch(new Date());
        
        String siteUrl = AppProperties.getString("spotprices.site", "http://wap.kitco.com/hpc/index.html");
        String data = null;
        // The loop condition allows a single attempt.
        for (int i=0; i<1 && data == null; i++) {
            data = HttpUtil.fetch(siteUrl);
        }
        // On no data the method returns without touching quotes, so the previous quotes stay in
        // use.
        if (data==null || data.length()==0)
            return;
        
        if (AppProperties.getBoolean("spot.loadJson",false)) {
            // In JSON mode the whole response must parse to a map of symbol to field map, which is
            // copied into a new HashMap.
            setQuotes(new HashMap<String,Map<String,String>>((Map)ValueCodec.parse(data)));
        } else {
            
            // A fresh map is set before scanning, so a symbol whose bid is not found has no entry
            // afterwards rather than a stale one.
            setQuotes(new HashMap<String,Map<String,String>>(10));
            
            HtmlScanner scanner = new HtmlScanner(data);
            
            // All four calls share one scanner, so each call reads on from where the previous one
            // left off and the products must appear on the page in this order.
            parseQuote(scanner, "SPOT:AU", AppProperties.getString("goldTag", "GOLD"));
            parseQuote(scanner, "SPOT:AG", AppProperties.getString("silverTag", "SILVER"));
            parseQuote(scanner, "SPOT:PT", AppProperties.getString("platinumTag", "PLATINUM"));
            parseQuote(scanner, "SPOT:PD", AppProperties.getString("palladiumTag", "PALLADIUM"));
            
        }
        
    }
    /**
     * Helper method to parse a quote from the scanned page
     * @param scanner
     * @param symbol
     * @param productName
     */
    public void parseQuote(HtmlScanner scanner, String symbol, String productName) {
        // The product's own anchor marker can be set under "<product>.start"; by default it is
        // ">NAME</a>", e.g. ">GOLD</a>" for the gold tag.
        String nameEnd = AppProperties.getString(String.format("%s.start",productName), String.format(">%s</a>",productName));
        String tagStart = AppProperties.getString("spot.tagStart", "size=\"1\">");
        String tagEnd = AppProperties.getString("spot.tagEnd", "</font>");
        
        //If not overriden, the old standard start and end tags are used.
        String dateStart = AppProperties.getString(String.format("%s.DateStart", productName), tagStart);
        String dateEnd = AppProperties.getString(String.format("%s.DateEnd", productName), tagEnd);
        String timeStart = AppProperties.getString(String.format("%s.TimeStart", productName), tagStart);
        String timeEnd = AppProperties.getString(String.format("%s.TimeEnd", productName), tagEnd);
        
        String bidStart = AppProperties.getString(String.format("%s.bidStart", productName), tagStart);
        String bidEnd = AppProperties.getString(String.format("%s.bidEnd", productName), tagEnd);
        String askStart = AppProperties.getString(String.format("%s.askStart", productName), tagStart);
        String askEnd = AppProperties.getString(String.format("%s.askEnd", productName), tagEnd);
        String changeStart = AppProperties.getString(String.format("%s.changeStart", productName), tagStart);
        String changeEnd = AppProperties.getString(String.format("%s.changeEnd", productName), tagEnd);
        String percentStart = AppProperties.getString(String.format("%s.changePctStart", productName), tagStart);
        String percentEnd = AppProperties.getString(String.format("%s.changePctEnd", productName), tagEnd);
        String lowStart = AppProperties.getString(String.format("%s.lowStart", productName), tagStart);
        String lowEnd = AppProperties.getString(String.format("%s.lowEnd", productName), tagEnd);
        String highStart = AppProperties.getString(String.format("%s.highStart", productName), tagStart);
        String highEnd = AppProperties.getString(String.format("%s.highEnd", productName), tagEnd);
        
        
        // Moves the scanner past the product anchor so the following fields are read from that
        // product's part of the page.
        scanner.readUntil(nameEnd);
        
        String date = scanner.readUntil(dateStart);
        scanner.readUntil(dateEnd);
        
        String time = scanner.readUntil(timeStart);
        scanner.readUntil(timeEnd);
        
        // Each price field is located by consuming up to its start marker and then reading up to
        // its end marker; the fields are read in page order.
        scanner.readUntil(bidStart);
        scanner.skipUntil(bidStart);
        String bid = scanner.readUntil(bidEnd);
        
        scanner.readUntil(askStart);
        scanner.skipUntil(askStart);
        String ask = scanner.readUntil(askEnd);
        
        
        scanner.readUntil(changeStart);
        scanner.skipUntil(changeStart);
        String changeTag = scanner.readUntil(changeEnd);
        
        
        //change value is nested in a tag, e.g. <font style=red>value</font>
        int start = changeTag.indexOf(">");
        String change = null;                
        // Keeps only the text after the first '>'. Example: "<font color=red>-1.20" gives "-1.20",
        // while text without '>' is used whole.
        if (start!=-1) {
            change = changeTag.substring(start+1);
        } else {
            change = changeTag;
        }
        
        scanner.readUntil(percentStart);
        scanner.skipUntil(percentStart);
        String percentTag = scanner.readUntil(percentEnd);
        
        start = percentTag.indexOf(">");
        String percent = null;                        
        if (start!=-1) {
            percent = percentTag.substring(start+1);
        }
        
        scanner.readUntil(lowStart);
        scanner.skipUntil(lowStart);
        String low = scanner.readUntil(lowEnd);
        
        scanner.readUntil(highStart);
        scanner.skipUntil(highStart);
        String high = scanner.readUntil(highEnd);
        
        
        HashMap<String,String> eh = new HashMap<String,String>(10);
        
        // A quote is stored only when a bid was read; otherwise this symbol gets no entry in
        // quotes.
        if (bid!=null) {
            
            eh.put("bid",org.apache.commons.lang3.StringUtils.trim(bid));
            eh.put("ask",org.apache.commons.lang3.StringUtils.trim(ask));
            // "l" is the last-price key read by applyToSymbols, so the trimmed bid serves as the
            // price.
            eh.put("l",org.apache.commons.lang3.StringUtils.trim(bid));
            eh.put("c",org.apache.commons.lang3.StringUtils.trim(change));
            eh.put("op",org.apache.commons.lang3.StringUtils.trim(high));
            eh.put("hi",org.apache.commons.lang3.StringUtils.trim(high));
            eh.put("lo",org.apache.commons.lang3.StringUtils.trim(low));
            // avvo and e are fixed values rather than scanned ones.
            eh.put("avvo","1");
            eh.put("e","Spot");
            
            getQuotes().put(symbol,eh);
            
        }
    }
    
    public void applyToSymbols(List<Symbol> symbols) {
        
        Date lastUpdate = null;
        
        for (Symbol s: symbols) {
            
            // Only spot symbols are touched, and a download is attempted only when at least one is
            // present.
            if (s.isSpotQuote()) {
                
                if (lastUpdate==null) {
                    
                    // Computed once per call as 60 ms before now; after the first symbol triggers
                    // a download, lastFetch is later than this, so the remaining symbols reuse the
                    // same quotes.
                    lastUpdate = new Date(new Date().getTime()-60);
                }
                
                refreshIfStale(lastUpdate);
                
                // The display name is looked up by symbol name, e.g. "SPOT:AU" gives "Gold Spot".
                s.setCompanyName((String)getDefaultTagNames().get(s.getSymbolName()), s.getUpdateTime());
                
                s.setSpot(true);
                
                // quotes is null when no download has returned data yet, and the symbol then keeps
                // its old values.
                Map<String,String> eh = getQuotes() == null ? null : getQuotes().get(s.getSymbolName());
                
                if (eh!=null) {
                    // Thousands separators are removed before parsing, e.g. "1,234.50" becomes
                    // 1234.50.
                    s.updatePrice(NumberUtils.toDouble(org.apache.commons.lang3.StringUtils.replace(eh.get("l"),",","")), s.getUpdateTime());
                    s.setChange(NumberUtils.toDouble(org.apache.commons.lang3.StringUtils.replace(eh.get("c"),",","")), s.getUpdateTime());
                    
                    s.updateVolume(Symbol.parseVolume(eh.get("vo")).longValue(), s.getUpdateTime());
                    s.setExchangeName(eh.get("e"), s.getUpdateTime());
                    s.updateOpen(NumberUtils.toDouble(org.apache.commons.lang3.StringUtils.replace(eh.get("op"),",","")), s.getUpdateTime());
                    
                    s.setHigh(NumberUtils.toDouble(org.apache.commons.lang3.StringUtils.replace(eh.get("hi"),",","")), s.getUpdateTime());
                    s.setLow(NumberUtils.toDouble(org.apache.commons.lang3.StringUtils.replace(eh.get("lo"),",","")), s.getUpdateTime());
                    s.updateAvgVolume(Symbol.parseVolume(eh.get("avvo")).longValue(), s.getUpdateTime());
                    
                    // Derive the open from price and change when it is missing
                    if (s.getOpen() <= 0 && s.getPrice() > 0) {
                        // When the open is missing it is taken as price minus change, e.g. price
                        // 1850.00 and change 12.50 give 1837.50.
                        s.updateOpen(s.getPrice() - s.getChange(), s.getUpdateTime());
                    }                    
                    
                    // The quote time is set only once both the price and the open are positive.
                    if (s.getPrice() > 0 && s.getOpen() > 0) {
                        s.setQuoteTime(s.getUpdateTime());
                    }
                    
                    
                    // Saved before the formatted values are rebuilt, so the stored quote holds the
                    // raw values just set.
                    s.saveQuote();
                    
                    s.updateFormattedValues();
                }
            }
            
        }
    }
    /**
     * Built on first call: the arguments pair each display name with its SPOT symbol, and
     * applyToSymbols looks the names up by symbol name.
     */
    public Map getDefaultTagNames() {
        if (getTagNames() == null) {
            setTagNames(CollectionUtils.reverseMapOf("Gold Spot", "SPOT:AU", "Silver Spot", "SPOT:AG", "Platinum Spot", "SPOT:PT", "Palladium Spot", "SPOT:PD"));
        }
        return getTagNames();
    }
    
    public Map getDefaultColors() {
        if (getColors() == null) {
            // Each color is an ARGB value built from RGB fractions with full alpha, paired with
            // its SPOT symbol like the tag names.
            setColors(CollectionUtils.reverseMapOf(ColorUtils.toArgb(1.0f, 215/255.0f, 0, 1.0f), "SPOT:AU",
                                                   ColorUtils.toArgb(192/255f, 192/255f, 192/255f, 1.0f), "SPOT:AG",
                                                   ColorUtils.toArgb(229/255f, 228/255f, 226/255f, 1.0f), "SPOT:PT",
                                                   ColorUtils.toArgb(200/255f, 200/255f, 200/255f, 1.0f), "SPOT:PD"));
        }
        return getColors();
    }
    /**
     * Singleton instance
     * @return SpotPrices
     */
    public static SpotPrices getInstance() {
        // The null check and the creation both happen under the class lock, so concurrent first
        // calls create only one instance.
        synchronized (SpotPrices.class) {if (instance==null) instance = new SpotPrices();}
        return instance;
    }
    /**
     * @return the quotes
     */
    public HashMap<String, Map<String, String>> getQuotes() {
        return quotes;
    }
    /**
     * @param quotes the quotes to set
     */
    public void setQuotes(HashMap<String, Map<String, String>> quotes) {
        this.quotes = quotes;
    }
    /**
     * @return the tagNames
     */
    public Map getTagNames() {
        return tagNames;
    }
    /**
     * @param tagNames the tagNames to set
     */
    public void setTagNames(Map tagNames) {
        this.tagNames = tagNames;
    }
    /**
     * @return the colors
     */
    public Map getColors() {
        return colors;
    }
    /**
     * @param colors the colors to set
     */
    public void setColors(Map colors) {
        this.colors = colors;
    }
    /**
     * @return the lastFetch
     */
    public Date getLastFetch() {
        return lastFetch;
    }
    /**
     * @param lastFetch the lastFetch to set
     */
    public void setLastFetch(Date lastFetch) {
        this.lastFetch = lastFetch;
    }
    
    
    
}
