/*
 * Models one ticker stored in the local symbol table, holding quote fields, split history,
 * per-group trade bars, feeds and a cached favicon image. Most quote fields sit in ExpiringValue
 * holders whose keep periods come from app properties. loadAll turns table rows into Symbols, and
 * saveNew, saveQuote and saveSplits write them back while holding the shared database lock. Split
 * loading goes through loadData: a loader hands a SplitHistory to a SplitCallback, which stores
 * it, may persist it, reloads trade groups and then reports to the caller. Favicons are queued in
 * a static map, and a one-shot timer starts a thread that fetches websites and icons, then
 * notifies listeners on the UI thread.
 */
package com.fennevel.ssgen.commonobjc.domain;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Capabilities;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.StringSanitizer;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.splits.SplitCallback;
import com.fennevel.ssgen.commonobjc.domain.splits.SplitHistory;
import com.fennevel.ssgen.commonobjc.domain.splits.SplitsLoader;
import com.fennevel.ssgen.commonobjc.domain.splits.StockSplit;
import com.fennevel.ssgen.commonobjc.domain.trade.TradeGroup;
import com.fennevel.ssgen.commonobjc.domain.quote.SymbolQuoteLoader;
import com.fennevel.ssgen.commonobjc.domain.quote.YahooCrumbProvider;
import com.fennevel.ssgen.commonobjc.domain.loaders.EodCsvPriceLoader;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;
import com.fennevel.ssgen.commonobjc.utils.database.DatabaseWrapper;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Equality and hashing use only the ticker, so two instances with different ids but the same
 * ticker count as the same symbol in maps and sets.
 */
public class Symbol {

    private int symbolId;
    private String ticker;

    /**
     * Null means not loaded yet; getQuotes fills it lazily and clearQuotes resets it so the next
     * read reloads.
     */
    private ArrayList<Feed> quotes;

    /**
     * Maps an Integer group id to that group's TradeGroup. It starts non-null, so the null checks
     * in getBars and loadData only fire after setBarMap(null).
     */
    private HashMap barMap = new HashMap();

    private String displayName;
    private String changeText;
    private Drawable icon;
    private Drawable favicon;
    private boolean dirty;
    private MarketHours quoteSource;
    /**
     * Index of the first character where priceText and changeText differ, or -1 when none is found
     * or the market is not trading; set by updateFormattedValues.
     */
    private int chartIndex = -1;
    private String exchangeUrl;
    private RectF chartRect;
    private boolean spot;
    private String priceText;
    private double changePercent;
    private Date chartTime;
    private Date tinyChartTime;
    private SplitHistory splits;
    private Date splitsCacheTime;
    private String companyWebsite;
    private boolean websiteChecked;
    /**
     * Set by saveNew after its insert attempt, whether or not a row id came back.
     */
    private boolean inserted;

    /**
     * Descriptive fields keep their value for a period in seconds read from app properties, 3660
     * by default.
     */
    private ExpiringValue<String> exchangeCode = new ExpiringValue<String>(null
        ).setSecondsOffset(AppProperties.getInt("symbol.exchangeCode.keepSec", 3660 ));

    private ExpiringValue<String> exchangeName = new ExpiringValue<String>(null
            ).setSecondsOffset(AppProperties.getInt("symbol.exchangeName.keepSec", 3660 ));

    private ExpiringValue<String> companyName = new ExpiringValue<String>(null
            ).setSecondsOffset(AppProperties.getInt("symbol.companyName.keepSec", 3660 ));

    private ExpiringValue<Long> avgVolume = new ExpiringValue<Long>(0L
            ).setSecondsOffset(AppProperties.getInt("symbol.avgVol.keepSec", 3660 ));

    /**
     * Intraday open, high, low and volume use a much shorter default keep period of 11 seconds.
     */
    private ExpiringValue<Double> open = new ExpiringValue<Double>(0.0
            ).setSecondsOffset(AppProperties.getInt("symbol.open.keepSec", 11 ));

    private ExpiringValue<Double> high = new ExpiringValue<Double>(0.0
            ).setSecondsOffset(AppProperties.getInt("symbol.high.keepSec", 11 ));

    private ExpiringValue<Double> low = new ExpiringValue<Double>(0.0
            ).setSecondsOffset(AppProperties.getInt("symbol.low.keepSec", 11 ));

    private ExpiringValue<Long> volume = new ExpiringValue<Long>(0L
            ).setSecondsOffset(AppProperties.getInt("symbol.volume.KeepSeconds", 11 ));

    /**
     * Price, change and last trade time use millisecond offsets, 100 ms by default, so they are
     * the quickest to count as expired.
     */
    private ExpiringValue<Double> price = new ExpiringValue<Double>(0.0
            ).setMillisOffset(AppProperties.getInt("symbol.price.keepMs", 100));

    private ExpiringValue<Double> change = new ExpiringValue<Double>(0.0
            ).setMillisOffset(AppProperties.getInt("symbol.change.keepMs", 100));

    private ExpiringValue<Date> lastTradeTime = new ExpiringValue<Date>(null
            ).setMillisOffset(AppProperties.getInt("symbol.lastTradeTime.keepMs", 100));

    private Date updateTime;
    private Date quoteTime;
    private boolean ready;

    private String overrideExchange;
    /**
     * Holds -1 until getQuoteRefreshIntervalMs first reads the property, then caches it for the
     * whole process.
     */
    private static long quoteRefreshIntervalMs = -1;

    /**
     * Makes saveFavicon call mkdirs only once per process.
     */
    private static boolean faviconDirCreated = false;

    private static File faviconDir;

    /**
     * An id of -1 marks a symbol with no table row; saveNew inserts only while the id is zero or
     * below.
     */
    public Symbol() {
        this.symbolId = -1;
        setQuotes(null);
        this.ready = false;
        setDirty(false);
    }

	/**
	 * setTicker runs first so the display name, spot flag and exchange code come from the ticker.
	 * The company name is stored with a null update time.
	 */
	public Symbol(int symbolid, String symbol, String companyname) {
        this.symbolId = symbolid;

        setTicker(symbol);
        this.setCompanyName(companyname, null);

        setQuotes(null);

        this.ready = false;
    }

    @Override
    public int hashCode() {
        // The result is 31 plus the ticker's hash, or 31 for a null ticker, which matches equals
        // comparing only the ticker.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ticker == null) ? 0 : ticker.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The getClass comparison means a subclass instance never equals a plain Symbol, even when
        // the tickers match.
        if (getClass() != obj.getClass())
            return false;
        Symbol other = (Symbol) obj;
        if (ticker == null) {
            if (other.ticker != null)
                return false;
        } else if (!ticker.equals(other.ticker))
            return false;
        return true;
    }

    /**
     * Derived from the current quote, for example a price of 105 with a change of 5 gives 100.
     */
    public double getPreviousClose() {
        return getPrice() - getChange();
    }

    public boolean hasHistory( SymbolGroup g ) {
       return hasHistory( g, null );
    }

    /**
     * True only when getBars finds a non-empty TradeGroup. If the bar map is null, this also
     * starts refreshSplits and returns false.
     */
    public boolean hasHistory( SymbolGroup g, ResultCallback callback ) {
    	return getBars( g, callback ) != null;
    }

    /**
     * When the bar map is missing, this starts refreshSplits, which reloads splits and trade
     * groups and reports to callback, and returns null. Otherwise it returns the group's bars,
     * with null for both a missing group and a group with zero trades.
     */
    public TradeGroup getBars( SymbolGroup g, ResultCallback callback ) {
        TradeGroup bars = null;

        if( this.getBarMap() == null || this.getBarMap() == null ) {
           refreshSplits( callback );
        } else {
           bars = this.getBarFor( g );
           if( bars == null || bars.getTrades().size() <= 0 ) {
           	   bars = null;
           }
        }
        return bars;
    }


    /**
     * forceSplits is true, so the loader always runs and SplitsLoader.loadSplits fetches fresh
     * split data whatever the bar map holds.
     */
    public void fetchSplits( final ResultCallback callback ) {
        loadData( callback, true, new LoadCallback() {
            public void onLoaded(Symbol s, SplitCallback splitCallback ) {
                SplitsLoader.loadSplits(Symbol.this, splitCallback );
            }
        });
    }

    /**
     * forceSplits is false, so cached splits are read only when the bar map is null; otherwise
     * callback is told completed=true at once.
     */
    public void refreshSplits( final ResultCallback callback ) {
        loadData( callback, false, new LoadCallback() {
            public void onLoaded(Symbol s, SplitCallback splitCallback) {
                SplitsLoader.loadFromCache(Symbol.this, splitCallback);
            }
        });
    }


    /**
     * When forced or when the bar map is null, the loader gets a SplitCallback. Otherwise
     * callback, if given, hears completed=true straight away. The callback may be called later
     * than this method returns, depending on the loader.
     */
    public void loadData( final ResultCallback callback, boolean forceSplits, final LoadCallback loader ) {
        boolean done = true;

        if( forceSplits || this.getBarMap() == null || this.getBarMap() == null ) {
            loader.onLoaded(this, new SplitCallback() {
                public void onSplitsLoaded(SplitHistory splits, boolean isPersist ) {
                    boolean hasSplits = true;
                    // Non-null splits are stored before TradeGroup.loadForSymbol runs, so the bars
                    // load with the new split history in place. isPersist also writes it to the
                    // table.
                    if( splits != null ) {
                        setSplits(splits);
                        if( isPersist ) {
                            saveSplits();
                        }
                        TradeGroup.loadForSymbol(Symbol.this);
                    } else {
                        // A null history is reported to the callback as completed=false, and the
                        // existing splits and bars are left as they were.
                        hasSplits = false;
                    }
                    if (callback != null) {
                        callback.onResult(Symbol.this, hasSplits);
                    }
                }
            });
        }else if( callback != null ) {
            callback.onResult(this, done );
        }
    }

    /**
     * Receives the symbol and whether split data was obtained; see loadData for when each value is
     * sent.
     */
    public interface ResultCallback {
       public abstract void onResult( Symbol s, boolean completed );
    }
    /**
     * Lets fetchSplits and refreshSplits share loadData while choosing where split data comes
     * from.
     */
    private interface LoadCallback {
        public abstract void onLoaded( Symbol s, SplitCallback callback );
    }

    /**
     * Does nothing for symbols without a table row. Otherwise it stamps the cache time with now
     * and writes the encoded raw splits, which may be null, together with that time in
     * milliseconds.
     */
    public void saveSplits() {

        if( this.getId() > 0 ) {
            synchronized (StyleProvider.getDbLock()) {
                Date d = new Date();
                this.setSplitsCacheTime( d );
                StyleProvider.getDb().execute("UPDATE symbol SET splits=?, splitscachetime=? WHERE symbolid=?",
                        ValueCodec.format( this.getRawSplits()), DateUtils.toMillis(getSplitsCacheTime()),
                        new Integer( this.getId()) );
            }
        }
    }

    /**
     * Replaces the in-memory splits with whatever the row holds. A null or unparsable column is
     * skipped, which leaves an empty history rather than keeping the old one.
     */
    public void loadSplits() {
        ArrayList<StockSplit> splits = new ArrayList<StockSplit>();
        synchronized( StyleProvider.getDbLock() ) {
            CursorReader reader = StyleProvider.getDb().query(
                     "SELECT splits FROM symbol where symbolid = ? ",
                     new Object[]{ new Integer( this.getId() )});

            while( reader.next() ) {
                // Each row's splits column is an encoded list of maps, one map per StockSplit.
                List<Map> splitList = (List<Map>) ValueCodec.parse( reader.getString("splits"));
                if( splitList == null ) {
                   continue;
                }
                for( Map m : splitList ) {
                   StockSplit s = new StockSplit();
                   s.fromMap(m);
                   splits.add( s );
                }
            }
            reader.close();
        }
        SplitHistory h = new SplitHistory();
        h.setSplits(splits);
        this.setSplits(h);
    }

    /**
     * Stale when nothing is cached or the cache time is more than one day old. For example, cached
     * at 09:00 yesterday and checked at 10:00 today, the cutoff is 10:00 yesterday, so it is
     * stale.
     */
    public boolean isSplitsStale() {
        boolean stale = true;
        if( getSplitsCacheTime() != null ) {
           Calendar c = new GregorianCalendar();
           c.add(Calendar.DAY_OF_YEAR, -1 );
           Date today = c.getTime();
           stale = getSplitsCacheTime().before(today);
        }
        return stale;
    }

    /**
     * The group the symbol is shown in: the selected group.
     */
    public SymbolGroup getGroup() {
        return SymbolSelection.getInstance().getSelectedGroup();
    }

    /**
     * Returns null when there is no bar map, the group is null, or no bars exist for the group id.
     * Unlike getOrCreateBar, it never adds an entry.
     */
    public TradeGroup getBarFor( SymbolGroup portfolio ) {
       TradeGroup bar = null;

       if( this.getBarMap() != null && portfolio != null ) {
          bar = (TradeGroup)this.getBarMap().get(new Integer(portfolio.getGroupId()));
       }
       return bar;
    }

    /**
     * Creates and registers an empty TradeGroup linked to this symbol and the group on first use,
     * so later calls return the same instance. A null group gives null.
     */
    public TradeGroup getOrCreateBar( SymbolGroup portfolio ) {
       TradeGroup bar = null;
       if( portfolio != null ) {
    	   Integer key = new Integer( portfolio.getGroupId() );
           bar = (TradeGroup)this.getBarMap().get(key);
           if( bar == null ) {
        	  bar = new TradeGroup();
        	  bar.setSymbol(this);
        	  bar.setPortfolio(portfolio);
              this.getBarMap().put(key, bar);
           }
       }
       return bar;
    }


    /**
     * Stored symbols load their feeds from the database and unsaved ones get an empty list; both
     * results are cached. The result is never null.
     */
    public ArrayList<Feed> getQuotes() {
    	ArrayList<Feed> quotes = this.quotes;

    	if( quotes == null ) {
    		if( symbolId > 0 ) {
    			quotes = Feed.loadFeedsForSymbol(this);
    			setQuotes(quotes);
    		}else{
    			quotes = new ArrayList<Feed>( 10 );
    			setQuotes( quotes );
    		}
    	}
    	return quotes;
    }

    /**
     * Collects feeds without a template and returns null, not an empty list, when every feed has
     * one.
     */
    public List<Feed> getPendingQuotes() {
    	ArrayList<Feed> pending = null;
    	for( Feed feed : getQuotes() ) {
    		if( !feed.hasTemplate() ) {
    			if( pending == null ) {
    				pending = new ArrayList<Feed>(5);
    			}
    			pending.add( feed );
    		}
    	}
    	return pending;
    }

    public void clearQuotes() {
    	setQuotes(null);
    }

    /**
     * Inserts a row only for unsaved symbols, using the current quote fields with the quote time
     * in lastUpdated and a blank rather than null exchange name. On success the new id is kept and
     * updateQuotes saves the feeds against it. Exceptions are logged and the id stays unset.
     */
    public void saveNew() {
       if( this.symbolId <= 0 ) {
          synchronized( StyleProvider.getDbLock() ) {
             DatabaseWrapper database = DatabaseManager.getInstance().getDb();
             try {
                 long id = database.insert(
                     "insert into symbol (symbol,companyName,price,change,volume,lastUpdated,avgvolume,open,high,low,lastTradeDate,exchangeName) values " +
                     "(?,?,?,?,?,?,?,?,?,?,?,?)",
                       this.getSymbolName(),
                       this.getCompanyName(),
                       this.getPrice(),
                       this.getChange(),
                       this.getVolume(),
                       DateUtils.toMillis(this.getQuoteTime()),
                       this.getAvgVolume(),
                       this.getOpen(),
                       this.getHigh(),
                       this.getLow(),
                       DateUtils.toMillis( this.getLastTradeTime() ),
                       StringUtils.defaultString(this.getExchangeName()) );
                 // The row id must be assigned before updateQuotes, because each feed is saved
                 // against this symbol's id.
                 if( id > -1 ) {
                   this.symbolId = (int)id;
                   this.updateQuotes();
                 }
             } catch (Exception e) {
             	Log.e( "STD", "", e );
             }
          }
          this.inserted = true;
       }
    }

    /**
     * Runs only when no feeds exist, after getQuotes has tried the database. It then installs the
     * template defaults, or an empty list when there are none.
     */
    public void loadQuotes() {
    	if( this.getQuotes() == null || this.getQuotes().size() == 0 ) {
        	ArrayList<Feed> quotes = new ArrayList<Feed>( 10 );
            List<Feed> defaults = FeedTemplate.getFeedsFor(this);
            if( defaults != null ) {
               quotes.addAll( defaults );
            }
            setQuotes(quotes);
    	}
    }

    /**
     * Reads the field directly rather than getQuotes, so it saves only feeds already in memory and
     * never triggers a lazy load.
     */
    public void updateQuotes() {
    	synchronized( StyleProvider.getDbLock() ) {
    	 	if( this.quotes != null ) {
        		for( Feed feed : this.quotes ) {
        			feed.saveToDatabase( this );
        		}
        	}
        }
    }

    public int getId() {
        return this.symbolId;
    }

    /**
     * Removes the favicon file, each feed, then the symbol row. The day, week and month price
     * cache files are deleted only when the row delete reports success.
     */
    public void delete2() {

        this.deleteFavicon();

        // The getQuotes call in the loop condition loads the feeds first, so the direct field
        // access below is not null.
        for( int i = 0; i < this.getQuotes().size(); i++ ) {
        	Feed q = this.quotes.get(i);
        	q.deleteFromDatabase(this);
        }

		synchronized( StyleProvider.getDbLock() ) {
           if( !StyleProvider.getDb().execute( "DELETE FROM symbol WHERE symbolid=?",
               new Integer( this.symbolId ))) {
               // Only takes effect when assertions are enabled; otherwise a failed delete passes
               // silently and the cache files are kept.
               assert false : "Error: failed to delete symbol from database ";
           } else {
           	   EodCsvPriceLoader.cacheFile(this, BarRange.BarRangeDay).delete();
           	   EodCsvPriceLoader.cacheFile(this, BarRange.BarRangeMonth).delete();
           	   EodCsvPriceLoader.cacheFile(this, BarRange.BarRangeWeek).delete();
           }
        }
    }


    /**
     * Spot detection runs only when the capability is supported; otherwise the spot flag keeps its
     * previous value. For example, "SPOT:XAU" gives the display name "XAU", and "BHP.AX" gives
     * "BHP" with exchange code "AX".
     */
    public void setTicker(String ticker) {
        this.ticker = ticker;
        if( Capabilities.getInstance().isSupported() ) {
           setSpot( getSymbolName().startsWith( "SPOT:" ) );
        }

        if( getSpot()) {
           setDisplayName( getSymbolName().substring( "SPOT:".length()) );
        } else {
           setDisplayName( getBaseSymbol(this.ticker) );
        }
        this.setExchangeCode(getExchangeSuffix(ticker), new Date() );
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Returns the part before the first dot, for example "BRK.B" gives "BRK". StringUtils.split
     * drops empty tokens, so ".X" gives "X".
     */
    public static String getBaseSymbol(String rawSymbol) {
        return Arrays.asList(StringUtils.split(rawSymbol, ".")).get(0);
    }
    
    /**
     * Only a ticker with exactly one separating dot has a suffix. Both "IBM" and "A.B.C" give "",
     * which the other checks treat as a US listing.
     */
    public static String getExchangeSuffix(String symbol) {
    	String suffix = "";
        List<String> values = Arrays.asList(StringUtils.split(symbol,"."));
        if( values.size() == 2 ) {
           suffix = values.get(1);
        }
    	return suffix;
    	
    }

    public String getExchangeCode() {
    	return this.exchangeCode.getValue();
    }
    
    /**
     * The order of checks matters: forex, spot and index come before the US test, and anything
     * else shows its exchange code in upper case, for example "l" becomes "L".
     */
    public String getMarketLabel() {
        String label = null;

        if( isForex() ) {
        	label = "FOREX";
        }else if( isSpotQuote() ) {
           label = "SPOT";
        } else if( isIndex() ) {
           label = "INDEX";
        } else if( isUsStock() ) {
           label = "US";
        } else {
           label = getExchangeCode().toUpperCase();
        }
        return label;
    }

    /**
     * The property is in seconds with a default of 6, which gives 6000 ms. It is read once and
     * then cached in the static field.
     */
    public static long getQuoteRefreshIntervalMs() {
        if( quoteRefreshIntervalMs < 0 ) {
          int refresh = NumberUtils.toInt(AppProperties.getString("quoteRefreshInterval", "6" ));
          quoteRefreshIntervalMs = refresh * 1000;
        }
        return quoteRefreshIntervalMs;
    }


    /**
     * The default of 14400 seconds means a quote older than four hours counts as very stale.
     */
    private static long staleThresholdSeconds = -1;
    public boolean isPriceDataVeryStale() {
        if( staleThresholdSeconds < 0 ) {
          String sec = AppProperties.getString("Symbol.isPriceDataVeryStale", "14400" );
          staleThresholdSeconds = NumberUtils.toLong(sec);
        }
        return isStale(staleThresholdSeconds);
    }

    /**
     * True when there is no quote time or it is before now minus the threshold. For example, with
     * 14400 seconds at 16:00, a quote from 11:59 is stale and one from 12:01 is not.
     */
    public boolean isStale(long thresholdSeconds) {
        Date stale = new Date( new Date().getTime() + (-thresholdSeconds * 1000));
        return getQuoteTime() == null || getQuoteTime() != null && getQuoteTime().before(stale);
    }

    /**
     * A very stale quote always needs a refresh. A quote that looks incomplete, because it has no
     * time, a zero percent change, or an update time that differs from the quote time, needs one
     * only while its market is trading or in the catch-up window.
     */
    public boolean needsRefresh() {
       boolean refresh = false;
       if( isPriceDataVeryStale()) {
           refresh = true;
       } else if( getQuoteTime() == null || getChangePercent() == 0 || getUpdateTime().getTime() != getQuoteTime().getTime() ) {
           refresh = isDelayedQuote() || isCatchUpDelayed();
       }
       return refresh;
    }

    /**
     * True while the market is open now, or when the quote was taken during trading hours.
     */
    public boolean isDelayedQuote() {
       return getQuoteSource().isTradingNow() || getQuoteTime() != null && getQuoteSource().isTradingAt( getQuoteTime() );
    }

    /**
     * Moves the quote time back by the buffer, 1800 seconds by default, and checks whether the
     * market was trading then. For example, a 16:10 quote against a 16:00 close gives 15:40, which
     * is inside the session, so the result is true.
     */
    public boolean isCatchUpDelayed() {
        boolean catchUp = false;
        if( getQuoteTime() != null ) {
            String buffer = AppProperties.getString("Symbol.timeBufferForQuoteDelayCatchUp", "1800");
            double seconds = NumberUtils.toDouble(buffer);
            Date bufferedTime = DateUtils.addSeconds(-seconds, getQuoteTime());
            catchUp = getQuoteTime() != null && getQuoteSource().isTradingAt( bufferedTime );
        }
        return catchUp;
    }

    public static void sortByQuote( List<Symbol> sym, QuoteFilter filter) {
        SymbolQuoteLoader.load(sym, filter );
    }

    /**
     * Forex pairs are recognised only by the "=X" ending, for example "EURUSD=X".
     */
    public boolean isForex() {
    	return getSymbolName().endsWith( "=X" );
    }

    /**
     * Any forex ticker containing "JPY" in any case counts, for example "USDJPY=X".
     */
    public boolean isYenPair() {
    	return isForex() && getSymbolName().toUpperCase().indexOf( "JPY" ) != -1;
    }


    /**
     * Shared by all symbols and created on first use in updateFormattedValues.
     */
    private static NumberFormatter quoteFormatter;

    /**
     * Rebuilds the display strings from the current quote. The price is converted by currency rate
     * and weight unit only when the capability is supported. chartIndex records where priceText
     * and changeText first differ, for example "12.34" against "12.56" gives 3.
     */
    public void updateFormattedValues() {

       if( quoteFormatter == null ) {
          quoteFormatter = new NumberFormatter();
       }

       this.setExchangeUrl( quoteFormatter.formatChange(this));

       double price = this.getPrice();

        if( Capabilities.getInstance().isSupported() ) {
            price *= CurrencyConverter.getInstance().getRate();
            price *= WeightUnitRegistry.getInstance().getSelectedUnit().getConversionFactor();
        }

       String format = quoteFormatter.getFormatPattern(price, this);
       this.setPriceText( String.format(format, price) );

       // A zero percent change shows the price text instead, so the two strings match and
       // chartIndex stays -1.
       this.setChangeText( this.getChangePercent() != 0 ? String.format(format, this.getChangePercent()) : this.getPriceText());

       int textLength = Math.min( this.getPriceText().length(), this.getChangeText().length());

       this.setChartIndex( -1 );
       if( this.getQuoteSource().isTradingNow() || this.isIndex() ) {
          for( int i = 0; i < textLength; i++ ) {
            if( this.getPriceText().charAt(i) != this.getChangeText().charAt( i ) ) {
                 this.setChartIndex( i );
                 break;

            }
          }
       }
    }

    /**
     * Lookup tables for getFuturesSymbol, built on first use and shared by all instances.
     */
    private static List<String> monthCodes;
    private static Map<String,String> comexSymbolMap;
    private static Map<String,String> cmxSymbolMap;

    /**
     * Strips commas, then applies the first of the M, B or T suffixes found, checked in that
     * order. For example "1,234.5M" becomes 1234.5 × 1000000 = 1234500000. Blank input and "-"
     * give 0. Only the plain-number branch catches parse failures and returns 0 for them.
     */
    public static BigDecimal parseVolume(String volumeString) {
        volumeString = StringUtils.replace(volumeString, ",","");

        BigDecimal v;
        int l1 = volumeString.length();

        volumeString = StringUtils.replace(volumeString, "M","");
        if( volumeString.length() != l1 ) {
           v = new BigDecimal( volumeString ).multiply( new BigDecimal( 1000000 ));
        } else {
           int l2 = volumeString.length();

           volumeString = StringUtils.replace(volumeString, "B","");
           if( volumeString.length() != l2 ) {
              v = new BigDecimal( volumeString ).multiply( new BigDecimal( 1000000000 ));
           } else {
               int l3 = volumeString.length();

              volumeString = StringUtils.replace(volumeString, "T","");
              if( volumeString.length() != l3 ) {
                 v = new BigDecimal( volumeString ).multiply( new BigDecimal( "1000000000000" ));
              } else {
                  if (StringUtils.isBlank(volumeString) || volumeString.equals("-") ) {
                      v = new BigDecimal("0");
                  } else {
                      try {
                          v = new BigDecimal(volumeString);
                      } catch (Exception ignored) {
                          v = new BigDecimal("0");
                      }
                  }
             }
          }
       }
       return v;
    }

    /**
     * For an index with a known mapped symbol, that symbol is returned as it is. Otherwise the
     * exchange prefix is joined to the display name with '-' and '^' turned into '.', for example
     * "BRK-B" on NYSE gives "NYSE:BRK.B".
     */
    public String getQuoteUrl() {

        String symbol;

        if( isIndex() ) {
            symbol = MarketIndexes.getInstance().getGoogleSymbol(this.getSymbolName());
            if( symbol != null ) {
                return symbol;
            }
        }

        symbol = String.format(
               "%s%s", getExchangePrefix(), StringUtils.replace(StringUtils.replace(getDisplayName(), "-","."), "^", "."));
        return symbol;
    }
    
    /**
     * URL-encodes the quote URL in UTF-8 so it can be placed inside a request URL.
     */
    public String getEncodedUrl() {
        return StringSanitizer.encode( getQuoteUrl(), "UTF-8" );
        
    }
    
    /**
     * Looks up a root code and an exchange suffix for the display name, then adds the current
     * month letter and the last two digits of the year. Calendar.MONTH is zero-based, so January
     * picks "F" and December picks "Z". %d prints the year without a leading zero.
     */
    public String getFuturesSymbol() {
        if( comexSymbolMap == null ) {
            comexSymbolMap = CollectionUtils.reverseMapOf("GC", "AU", "SI", "AG", "PL", "PT", "PA", "PD");
        }
        if( cmxSymbolMap == null ) {
           cmxSymbolMap = CollectionUtils.reverseMapOf("CMX", "AU", "CMX", "AG", "NYM", "PT", "NYM", "PD");
        }
        if( monthCodes == null ) {
            monthCodes = Arrays.asList("F", "G", "H", "J", "K", "M", "N", "Q", "U", "V", "X", "Z");
        }

        String base = comexSymbolMap.get(this.getDisplayName());
        String suffix = cmxSymbolMap.get(this.getDisplayName());

        new Date(-1702967296L + new Date().getTime());
        Calendar calendar = new GregorianCalendar();
        int monthCode = calendar.get(Calendar.MONTH);
        int yearCode = calendar.get( Calendar.YEAR );

        String commodity = String.format( "%s%s%d.%s", base, monthCodes.get(monthCode), yearCode % 100, suffix );
        return StringSanitizer.encode(commodity, "UTF-8");
    }

    /**
     * Maps an exchange code to a listing prefix. It is parsed from JSON once and then shared.
     */
    private static HashMap<String, String> googPrefixMap;

    /**
     * A symbol without an exchange code uses the override exchange, or else a substring match on
     * the exchange name. NYSEARCA and NYSEMKT are tested before NYSE because both contain "NYSE".
     * A symbol with a code uses the property googFromYhoo.<code>, falling back to the JSON table,
     * for example "AX" gives "ASX:", and "" when the code is unknown.
     */
    public String getExchangePrefix() {
       String prefix;
       if( this.getExchangeCode().length() == 0 ) {
          if( getOverrideExchange() != null ) {
             prefix = getOverrideExchange() + ":";
          } else if ( getExchangeName() == null || getExchangeName().length() == 0 ) {
             prefix = "";
          } else if( getExchangeName().indexOf( "NYSEARCA" ) != -1 ) {
             prefix = "NYSEARCA:";
          } else if( getExchangeName().indexOf( "NYSEMKT" ) != -1 ) {
             prefix = "NYSEMKT:";
          } else if( getExchangeName().indexOf( "NYSE" ) != -1 ) {
             prefix = "NYSE:";
          } else if( getExchangeName().indexOf( "NASDAQ" ) != -1 ) {
              prefix = "NASDAQ:";
          } else if( getExchangeName().indexOf( "AMEX" ) != -1 ) {
             prefix = "AMEX:";
          } else {
             prefix = "";
          }
       } else {
         if( googPrefixMap == null ) {
             String json = AppProperties.getString("googPrefixMapJson", "{\"AX\":\"ASX:\", \"AS\":\"AMS:\", \"TO\":\"TSE:\", \"PK\":\"PINK:\", \"OB\":\"OTC:\", \"V\":\"CVE:\", \"CN\":\"CNSX:\", \"BO\":\"BOM:\", \"NS\":\"NSE:\", \"L\":\"LON:\", \"MC\":\"BME:\", \"LS\":\"ELI:\", \"CO\":\"CPH:\", \"BA\":\"BUE:\", \"SA\":\"BVMF:\", \"SS\":\"SHA:\", \"SZ\":\"SHE:\", \"CO\":\"CPH:\", \"PA\":\"EPA:\", \"BE\":\"BER:\", \"BR\":\"EBR:\", \"F\":\"FRA:\", \"DE\":\"ETR:\", \"HK\":\"HKG:\", \"JK\":\"JAK:\", \"MI\":\"BIT:\", \"KS\":\"SEO:\", \"KQ\":\"KDQ:\", \"MX\":\"MXK:\", \"NZ\":\"NZE:\", \"OL\":\"OSL:\", \"SI\":\"SIN:\", \"ST\":\"STO:\", \"SW\":\"SWF:\", \"VX\":\"VTX:\", \"TW\":\"TPE:\", \"VI\":\"WBAG:\", \"TA\":\"TLV:\", \"JP\":\"TYO:\", \"JSE\":\"JSE:\" }");
             googPrefixMap = (HashMap)ValueCodec.parse(json);
          }
          String key = "googFromYhoo." + getExchangeCode();
          String defaultValue = googPrefixMap.get(getExchangeCode());
          defaultValue = defaultValue == null ? "" : defaultValue;
          prefix = AppProperties.getString(key, defaultValue );
          prefix = prefix != null ? prefix : "";
        }

        return prefix;
    }

    /**
     * Spot symbols are quoted as a USD pair built from the display name, for example "XAU" gives
     * "XXAUUSD=X". All other symbols use the raw ticker, and both are URL-encoded.
     */
    public String getEncodedQuoteKey() {
        String key;

        if( this.isSpotQuote())  {
        		key = StringSanitizer.encode(
        			   String.format( "X%sUSD=X", getDisplayName()), "UTF-8");
        } else {
               key = StringSanitizer.encode(getSymbolName(), "UTF-8");
        }
        return key;
    }
    
    public String getEncodedDisplayName() {
    	return StringSanitizer.encode( getDisplayName(), "UTF-8");
    }


    // tinyChartRequestInterval is given in seconds
    private static long tinyChartIntervalMs = -1;
    /**
     * The property is in seconds with a default of 60, converted to milliseconds and cached. A
     * chart never fetched counts as stale.
     */
    public boolean isTinyChartStale() {
	    if( tinyChartIntervalMs < 0 ) {
	      long refresh = NumberUtils.toLong(AppProperties.getString("tinyChartRequestInterval", "60" ));
	      tinyChartIntervalMs = refresh * 1000L;
	    }
	    Date stale = new Date( new Date().getTime() + (-tinyChartIntervalMs ));
	    return tinyChartTime == null ? true : tinyChartTime.before( stale );
    }

    public boolean hasData() {
	   // && binds tighter than ||, so the data is valid with a real exchange name (not empty and
	   // not "N/A"), or with any positive volume or price.
	   boolean valid = getExchangeName() != null && !getExchangeName().equals( "N/A" ) && getExchangeName().length() > 0 || ( getVolume() > 0 || getPrice() > 0);
	   return valid;
   }


    public boolean isIndex() {
    	return getSymbolName().startsWith( "^" );
    }
    /**
     * True for US listings and the Canadian, London and Australian exchange codes.
     */
    public boolean isSpecialExchange() {
    	return this.isUsStock() || this.isCanadian() || this.isLondon() || this.isAustralian();
    }
    /**
     * Forex tickers such as "EURUSD=X" have no dot and so no exchange code, which is why they are
     * excluded here along with indexes.
     */
    public boolean isUsStock() {
    	return getExchangeCode().length() == 0 && !isIndex() && ! isForex();
    }
    public boolean isLondon() {
    	return this.isUsStock() ? false : getExchangeCode().equals( "L");
    }
    public boolean isAustralian() {
    	return getExchangeCode().equals( "AX");
    }
    /**
     * Only the exchange codes "TO", "V" and "CN" count as Canadian.
     */
    public boolean isCanadian() {
       boolean canadian = false;
	   if( !this.isUsStock()) {
	      String exchg = getExchangeCode();
	      if( exchg.equals( "TO" ) || exchg.equals( "V" ) || exchg.equals( "CN") ){
	    	  canadian = true;
	      }
	   }
	   return canadian;
    }

    public boolean isSpotQuote() {
    	return spot;
    }

    /**
     * Normalises two source spellings: "PCX" is stored as "NYSE" and any name starting with
     * "Nasdaq" as "NASDAQ". A null name is passed through as it is.
     */
    public void setExchangeName(String name, Date updateTime) {
        if( name != null ) {
            if( name.equals( "PCX" )) {
               name = "NYSE";
            } else if( name.startsWith("Nasdaq")) {
               name = "NASDAQ";
            }
        }
        exchangeName.update( name, updateTime );
    }

    // only call this for symbol that has been inserted already
    public void saveQuote() {
       // Does nothing without a row id. It stores the quote time in lastUpdated, along with the
       // current company, price, volume, range and website fields.
       if( this.getId() > 0 ) {
          synchronized( StyleProvider.getDbLock() ) {
             StyleProvider.getDb().execute( "UPDATE symbol SET companyname=?, price=?, change=?, volume=?, lastUpdated=?, open=?, high=?, low=?, lastTradeDate=?, exchangeName=?, companyWebsite=?, avgvolume=? WHERE symbolid=?",
                getCompanyName(), new Double( this.getPrice()), new Double( this.getChange()), new Long( this.getVolume() ),
                 DateUtils.toMillis(this.getQuoteTime() ), new Double( this.getOpen()), new Double( this.getHigh()), new Double( this.getLow()),
                 DateUtils.toMillis( this.getLastTradeTime() ), getExchangeName(), getCompanyWebsite(), new Long( getAvgVolume() ),
                 new Integer(this.getId()) );
          }
       }
    }

    /**
     * Resolved once and cached, so later changes to the exchange code do not change it. Indexes
     * prefer their mapped exchange and fall back to the exchange code.
     */
    public MarketHours getQuoteSource() {
       if( quoteSource == null ) {
          if( isIndex() ) {
             String exchange = MarketIndexes.getInstance().getYahooExchange(getSymbolName());
             setQuoteSource( MarketHours.forExchange( exchange == null ? getExchangeCode() : exchange ));
          } else {
             setQuoteSource( MarketHours.forExchange( getExchangeCode() ));
          }
       }
       return quoteSource;
    }

    /**
     * Returns true when no update time is known. Otherwise it returns true when the company,
     * exchange name or any price field is missing, when the volume is zero and expired relative to
     * ten minutes (600000 ms) before the update time, or when any descriptive field has expired
     * while the quote is in a trading window.
     */
    public boolean needsRefetch() {
       boolean needed = true;

	   if( Log.isLoggable( "Symbol", Log.VERBOSE ) ) {
		   // Frame 1 of a new exception's stack is the caller of this method, which is logged to
		   // show who asked.
		   Log.v( "Symbol", new RuntimeException().getStackTrace()[1].toString() + " " + getSymbolName() +
			   " company" + StringUtils.isEmpty(getCompanyName()) + " exchangename" + ( StringUtils.isEmpty(getExchangeName()) && !isIndex() ) + " exch" + exchangeName.isExpired(updateTime)
                + " comp" + companyName.isExpired(updateTime) + " avgvol" + avgVolume.isExpired(updateTime)
                + " open" + open.isExpired(updateTime) + " high" + high.isExpired(updateTime) + " low" + low.isExpired(updateTime)
                + " volum" + volume.isExpired( updateTime));
	   }
	   if( updateTime != null ) {
	      boolean missing =
		      ( exchangeName.isExpired( updateTime )
		      || companyName.isExpired(updateTime)
		      || open.isExpired(updateTime)
		      || high.isExpired(updateTime)
		      || low.isExpired(updateTime)
		      || avgVolume.isExpired( updateTime )
		      || volume.isExpired( updateTime ));

	      boolean important =  (this.updateTime != null
	    		  && missing && isDelayedQuote());

	      // Defaults to true. Setting the property to false keeps a zero volume from forcing a
	      // refetch.
	      boolean volumeImportant = AppProperties.getBoolean("Symbol.considerVolumeImportant", true);

	      needed = ( StringUtils.isEmpty( getCompanyName() )

	    		  || ( StringUtils.isEmpty( getExchangeName())
	            		&& !isIndex() )

	            || volumeImportant && volume.getValue() == 0
	               && volume.isExpired(new Date(this.updateTime.getTime() - 600000))
	               && !isIndex()

	            || price.getValue() == 0
	            || open.getValue() == 0
	            || high.getValue() == 0
	            || low.getValue() == 0)

                || important;

	   }
	   return needed;
    }

	/**
	 * Runs only when a refetch is needed and the update time is known. An expired average volume
	 * or volume is reset to 0, stamped now and given its own unavailable keep period, 3660 seconds
	 * by default.
	 */
	public void clearStaleFields() {
       if( needsRefetch() && getUpdateTime() != null ) {
           if( Log.isLoggable( "STD", Log.VERBOSE ) ) {
               Log.v( "STD", new RuntimeException().getStackTrace()[1].toString() + " " + getSymbolName() +
           	   " company" + StringUtils.isEmpty(getCompanyName()) + " exchangename" + ( StringUtils.isEmpty(getExchangeName()) && !isIndex()) + " exch" + exchangeName.isExpired(updateTime)
                     + " comp" + companyName.isExpired(updateTime) + " avgvol" + avgVolume.isExpired(updateTime)
                     + " open" + open.isExpired(updateTime) + " high" + high.isExpired(updateTime) + " low" + low.isExpired(updateTime)
                     + " volume" + volume.isExpired( updateTime));
           }
           if( avgVolume.isExpired( updateTime )) {
        	   avgVolume.resetOffsets().setSecondsOffset(AppProperties.getInt("symbol.avgVol.unavail.keepSec", 3660 ));
        	   avgVolume.update( new Long(0), new Date());
           }
           if( volume.isExpired( updateTime )) {
        	   volume.resetOffsets().setSecondsOffset(AppProperties.getInt("symbol.vol.unavail.keepSec", 3660 ));
        	   volume.update( new Long(0), new Date());
           }
       }
   }

    public String getOverrideExchange() {
		return overrideExchange;
	}

	public void setOverrideExchange(String overrideExchange) {
		this.overrideExchange = overrideExchange;
	}

    /**
     * Behaves the same as isUsStock, which already excludes indexes.
     */
    public boolean isUnlisted() {
       return !isIndex() && isUsStock();
    }

    public boolean fetchWebsite() {

        boolean found = false;

        if( this.isUnlisted() ) {
           found = true;

           String website = parseWebsite( normalizeUrl(this.getEncodedQuoteKey()));

           if( website != null && website.length() > 0 ) {
          	   Log.d( "STANDARD", String.format( "Web Site:%s ", website));
        	   this.setCompanyWebsite(StringUtils.strip(StringUtils.trim(website), "/"));
        	   int urlSep = this.getCompanyWebsite().indexOf("://");
          	   if( urlSep != -1 ) {
   				   this.setCompanyWebsite(
   						this.getCompanyWebsite().substring(urlSep+"://".length()));
   			   }

   			   // The database write and the companyWebsiteLoaded event happen only for symbols
   			   // with a row id; unsaved symbols keep the website in memory only.
   			   if( getId() > 0 ) {
   			      synchronized( StyleProvider.getDbLock()) {
   			         StyleProvider.getDb().execute(
   			    		 "UPDATE symbol SET companyWebsite=? WHERE symbolid=?", this.getCompanyWebsite(), new Integer( this.getId()));
   			         Map map = new HashMap();
                     map.put("symbol", this );
                     EventBus.getInstance().post("Symbol.companyWebsiteLoaded", null, map);
   			      }
   			   }
           }
        }
        return found;
   }

    /**
     * Passes the encoded quote key to the crumb provider and returns its crumb, which parseWebsite
     * puts into the request URL.
     */
    public static String normalizeUrl(String encodedUrl) {
        return YahooCrumbProvider.fetchCrumb(encodedUrl);
    }
  
	/**
	 * Fills the two %s slots of the URL format with the encoded quote key and the crumb. %% keeps
	 * the literal %2C separators. The website is read from quoteSummary.result[0].assetProfile.
	 * Any missing level throws, which is caught and logged, and an empty string is returned as
	 * null.
	 */
	public String parseWebsite(String encodedCrumb) {
        final String webSiteUrl = String.format(AppProperties.getString("quoteSummaryModulesUrlFormat",
                "https://query1.finance.yahoo.com/v10/finance/quoteSummary/%s?formatted=true&crumb=%s&lang=en-US&region=US&modules=assetProfile%%2CsecFilings%%2CcalendarEvents&corsDomain=finance.yahoo.com"),
                getEncodedQuoteKey(), encodedCrumb);


	    // With maxTries of 1 the loop makes exactly one request; a null response simply ends the
	    // loop.
	    int maxTries = 1;
		String response = null;
		for( int queryCount = 0; queryCount < maxTries; queryCount++ ) {
	       if( queryCount < maxTries ) {
	          response = HttpUtil.fetch(webSiteUrl);
		      if( response == null ) {
	             continue;
	          }
		   }
		   break;
		}
    
		String url = null;
		if( response != null ) {
		  Object parsed = ValueCodec.parse(response);
		  if( parsed instanceof Map ) {
			  Map resp = (Map)parsed;
            try {
                Map summary = (Map) resp.get("quoteSummary");
                List result = (List) summary.get("result");
                Object item = result.get(0);
                Map record = (Map) item;
                Map assetProfile = (Map) record.get("assetProfile");
                url = (String)assetProfile.get("website");
               if( url != null && url.length() == 0 ) {
               	   url = null;
               }
            } catch (Exception ex) {
                Log.e("STD", "Exception finding url", ex);
            }
		  }
		}
		return url;
	}
	
	public boolean hasFavicon() {
		return favicon != null;
	}
	
	/**
	 * Falls back to the shared exchange icon when no favicon has been loaded.
	 */
	public Drawable getFavicon() {
		return favicon == null ? ExchangeIconCache.getInstance().getQuoteIcon(this) : favicon;
	}

	public boolean hasCompanyWebsite() {
		return StringUtils.length(companyWebsite ) > 0;
	}

	/**
	 * Runs only when a website is known. It prefers the cached PNG on disk; otherwise it fetches
	 * the icon from the favicon service and keeps it only on status 200 with bytes whose CRC32
	 * differs from the placeholder checksum. It returns whether a favicon is now held, which may
	 * be one loaded earlier.
	 */
	public boolean loadFavicon() {
		boolean loadAttempted = false;
		if( hasCompanyWebsite() ) {

			String favPath = getFaviconPath();

			if( favPath != null && new File(favPath).exists() ) {
		       try {
		    	 FileInputStream stream = new FileInputStream(favPath);
		    	 BitmapDrawable drawable = new BitmapDrawable(null, stream);
			     stream.close();
			     this.setFavicon(drawable);
		       } catch( Exception e ) {
			       Log.e( "STANDARD", "failed image load", e );
			   }
			} else {
		       try {
	                String url = String.format(
	                        "http://www.google.com/s2/favicons?domain=%s", getCompanyWebsite());
	                HttpGet httpRequest = new HttpGet(url);
	                DefaultHttpClient httpclient = new DefaultHttpClient();
	                HttpResponse response = httpclient.execute( httpRequest);
				    
				    if (response.getStatusLine().getStatusCode() == 200 ) {
				    	byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(response.getEntity().getContent());
				    	// CRC32 over the whole response body gives a cheap fingerprint to compare
				    	// with the configured placeholder value.
				    	Checksum crc32 = new CRC32();

				    	crc32.update( bytes, 0, bytes.length );
                        long checksum = crc32.getValue();

				    	String defChecksum = AppProperties.getString( "favicon.notFoundPlaceholder.checksum", "3074599082");
                        // a matching checksum means the service returned its generic placeholder icon
                        if( !defChecksum.equals( String.valueOf(checksum))) {
				    	   final BitmapDrawable drawable = new BitmapDrawable( null, new ByteArrayInputStream(bytes) );

						   // Writing the PNG on a separate thread keeps disk I/O out of the load
						   // loop; the drawable is set right away.
						   new Thread( new Runnable() {
									@Override
									public void run() {
										saveFavicon( drawable );
									}}).start();

				    	   this.setFavicon( drawable );
				    	}
			        }
			   } catch( Exception e ) {
				   Log.e( "STANDARD", "failed image load", e );
			   }
			}
			// Marked even when the fetch fails, so callers can tell the website was tried.
			this.setWebsiteChecked( true );
			loadAttempted = hasFavicon();
		}
		return loadAttempted;
	}
	
	/**
	 * A null drawable, a missing bitmap or a null path writes nothing. The directory is created
	 * before the first write in each process.
	 */
	public void saveFavicon( BitmapDrawable drawable ) {
	
		if( drawable != null ) {

		   if( !faviconDirCreated ) {
	          File faviconDir = getFaviconDir();
		      faviconDir.mkdirs();
		      faviconDirCreated = true;
		   }

		   String favPath = this.getFaviconPath();
		   try {
  		      Bitmap image = drawable.getBitmap();
		      if( image != null && favPath != null ) {
                 FileOutputStream stream = new FileOutputStream( favPath );
                 image.compress( Bitmap.CompressFormat.PNG, 100, stream );
                 stream.close();
		      }
		   } catch( IOException ex ) {
			  Log.e( "STANDARD", "Error writing image", ex );
		   }
		}
	}

	/**
	 * Builds "<displayName>.png" inside the favicon directory. It returns null when the canonical
	 * path falls outside that directory, for example for a name like "../x", or when resolving the
	 * path fails.
	 */
	public String getFaviconPath() {
		String favPath = String.format( "%s.png", getDisplayName());
		File dir = getFaviconDir();
		try {
			String dirPath = dir.getCanonicalPath() + File.separator;
			if( !new File( dir, favPath ).getCanonicalPath().startsWith( dirPath ) ) {
				return null;
			}
		} catch( IOException ex ) {
			return null;
		}
		return dir + "/" + favPath;
	}

	public void deleteFavicon() {
		String favPath = getFaviconPath();
		if( favPath != null ) {
			new File(favPath).delete();
		}
	}

	/**
	 * Resolves to <app cache dir>/images/symbolfavicons on first call and caches it. It needs an
	 * activity from AppContext and does not create the directory.
	 */
	public static File getFaviconDir() {
		if( faviconDir == null ) {
			File cacheRoot = new File(AppContext.getActivity().getCacheDir(), "images");
		    faviconDir = new File( cacheRoot, "symbolfavicons" );
		}
		return faviconDir;
	}

	/**
	 * Keyed by symbol name, so queueing the same ticker again before the batch runs replaces its
	 * entry and listener.
	 */
	private static HashMap<String,Pair<Symbol,FaviconListener>> pendingFavicons;
	private static Timer faviconTimer;

	public interface FaviconListener {
		public void onFaviconsLoaded();
	}

	/**
	 * Records the symbol under the class lock. Only the first call in a batch starts the 500 ms
	 * one-shot timer, so symbols queued within that delay load together.
	 */
	public static void queueFavicon(final FaviconListener listener, Symbol symbol) {

		synchronized( Symbol.class ) {

			symbol.setWebsiteChecked(true);

			if( pendingFavicons == null ) {
				pendingFavicons = new HashMap<String,Pair<Symbol,FaviconListener>>();
			}
			pendingFavicons.put(symbol.getSymbolName(), new Pair<Symbol,FaviconListener>(symbol, listener));
			if( faviconTimer == null ) {
				Log.i( "StdLog", String.format( "Staring timer to load favicons" ));
				faviconTimer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						loadFaviconsAsync(listener);
					}
				};
				faviconTimer.schedule(task, 500L);
			}
		}
	}

	/**
	 * Starts a named thread so the network work stays off the timer and UI threads. Listeners come
	 * from the pending entries, not from the argument.
	 */
	public static void loadFaviconsAsync( FaviconListener listener ) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				loadPendingFavicons();
			}

		}, "doCheckForFaviconOnThread").start();
	}

	/**
	 * Takes a copy of the queue and clears it, along with the timer, under the lock. Anything
	 * queued after that starts a new batch. Websites and icons are then fetched outside the lock.
	 */
	public static void loadPendingFavicons() {

		final Map<String,Pair<Symbol,FaviconListener>> pending;
		synchronized( Symbol.class ) {
			Log.i( "StdLog", String.format( "Loading favicons" ));
			pending = new HashMap<String,Pair<Symbol,FaviconListener>>();
			if( pendingFavicons != null ) {
				pending.putAll(pendingFavicons);
			}
			pendingFavicons = null;
			faviconTimer = null;
		}

		boolean faviconsLoaded = false;

		for( Object key : pending.keySet()) {
			Symbol s = (Symbol)pending.get(key).first;
			if( !s.hasCompanyWebsite()) {
				s.fetchWebsite();
			}
			faviconsLoaded |= s.loadFavicon();
		}

		// Listeners are called on the UI thread only if at least one favicon loaded. Each entry's
		// listener is called, so a listener shared by several symbols is called once for each of
		// them.
		if( faviconsLoaded ) {
			AppContext.getActivity().runOnUiThread( new Runnable() {
				@Override
				public void run() {
					for( Object key : pending.keySet() ) {
						FaviconListener listener = pending.get(key).second;
						if( listener != null ) {
						   listener.onFaviconsLoaded();
						}
					}
				}});
		}
	}

	@Override
	public String toString() {
	   return String.format( "%s", getSymbolName());
	}

    /**
     * Reads every row ordered by ticker and rebuilds each symbol's quote fields, splits and
     * formatted text. The quote time is set first so it also seeds the update time used by the
     * other fields.
     */
    public static List<Symbol> loadAll() {
    	List<Symbol> symbols = new ArrayList<Symbol>();
    	synchronized( StyleProvider.getDbLock() ) {
        	Date epochDate = DateUtils.fromSeconds( 0.0 );
    		CursorReader reader = StyleProvider.getDb().query(
	   	                "SELECT symbolid, symbol, companyname, price, " +
	   	                "change, volume, avgvolume, open, high, low, " +
	   	                "lastUpdated, lastTradeDate, exchangeName, " +
	   		            "companyWebsite, splitscachetime, splits " +
				        "FROM symbol " +
				        "ORDER BY symbol",
				        new Object[] {});

    		while( reader.next() ) {
    		   int symbolId = reader.getInt("symbolid");
    		   String ticker = reader.getString("symbol");
    		   String companyName = reader.getString("companyname");
    		   Symbol q = new Symbol(symbolId, ticker, companyName );

    		   Date now = new Date();
    		   q.setQuoteTime( reader.getDate("lastUpdated") );
    		   // The update methods ignore zero or negative values, so empty columns leave the
    		   // holders at their initial zero.
    		   q.updatePrice( reader.getDouble("price"), q.getQuoteTime() );
    		   q.setChange( reader.getDouble("change"), q.getQuoteTime());
    		   q.updateVolume( reader.getInt("volume"), q.getQuoteTime());
    		   q.updateAvgVolume( reader.getInt("avgvolume"), q.getQuoteTime());
    		   q.updateOpen( reader.getDouble("open"), q.getQuoteTime());
    		   q.setHigh( reader.getDouble("high"), q.getQuoteTime());
    		   q.setLow( reader.getDouble("low"), q.getQuoteTime());
    		   q.setLastTradeTime( reader.getDate("lastTradeDate"), now );
    		   Date splitsCacheTime = reader.getDate("splitscachetime");
    		   // An epoch time marks a splits cache time that was never written, and it is kept as
    		   // null so isSplitsStale reports stale.
    		   q.setSplitsCacheTime( splitsCacheTime.equals( epochDate ) ? null: splitsCacheTime );
    		   q.setExchangeName( reader.getString("exchangeName"), now  );
    		   q.setCompanyWebsite( reader.getString("companyWebsite"));
    		   q.updateFormattedValues();

    		   String json = reader.getString("splits");
    		   List<Map<String,Object>> splits = json == null ? null : (List<Map<String,Object>>)ValueCodec.parse(json);
    		   if( splits != null ) {
    		      ArrayList<StockSplit> finalSplits = new ArrayList<StockSplit>();
    		      for( Map<String,Object> m : splits ) {
    		          StockSplit split = new StockSplit();
    		          split.fromMap(m);
    				  finalSplits.add(split);
    		      }
       	          SplitHistory history = new SplitHistory();
    	          history.setSplits(finalSplits);
    	          q.setSplits(history);
    		   }

    		   // Rows from the table already have positive ids, so this only marks the symbol as
    		   // inserted and runs no insert.
    		   q.saveNew();

			   symbols.add(q);
    		}
    		reader.close();
    	}
    	return symbols;
   }

	public void setQuotes(ArrayList<Feed> quotes) {
		this.quotes = quotes;
	}

	public String getCompanyWebsite() {
		return companyWebsite;
	}

	public void setCompanyWebsite(String companyWebsite) {
		this.companyWebsite = companyWebsite;
	}


	public Date getSplitsCacheTime() {
		return splitsCacheTime;
	}

	public void setSplitsCacheTime(Date splitsCacheTime) {
		this.splitsCacheTime = splitsCacheTime;
	}

	public double getChange() {
		return this.change.getValue();
	}
	public void setChange(double change, Date updateTime ) {
		this.change.update( change, updateTime);
	}

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * An override exchange takes precedence over the stored name, and it also drives
     * getExchangePrefix and hasData.
     */
    public String getExchangeName() {
       return this.getOverrideExchange() != null ? this.getOverrideExchange() : this.exchangeName.getValue();
    }

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setChartRect(RectF chartRect) {
		this.chartRect = chartRect;
	}

	public long getAvgVolume() {
		return this.avgVolume.getValue();
	}

	/**
	 * Unlike updateAvgVolume, this accepts zero or negative values and clears the holder's
	 * timestamp before updating.
	 */
	public void setAvgVolume(long avgVolume, Date updateTime) {
		this.avgVolume.clearTimestamp().update( avgVolume, updateTime );
	}

	public void updateAvgVolume(long avgVolume, Date updateTime ) {
		if( avgVolume > 0 ) {
			this.avgVolume.update( avgVolume, updateTime );
		}
	}

	public boolean getSpot() {
		return spot;
	}

	public void setSpot(boolean spot) {
		this.spot = spot;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public double getOpen() {
		return this.open.getValue();
	}

	public void updateOpen(double open, Date updateTime) {
		if( open > 0 ) {
			this.open.update( open, updateTime );
		}
	}

	public Date getLastTradeTime() {
		return lastTradeTime.getValue();
    }

	public void setLastTradeTime(Date lastTradeTime, Date updateTime) {
		this.lastTradeTime.update( lastTradeTime, updateTime );
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getChangeText() {
		return changeText;
	}

	public void setChangeText(String changeText) {
		this.changeText = changeText;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public Date getChartTime() {
		return chartTime;
	}

	public void setChartTime(Date chartTime) {
		this.chartTime = chartTime;
	}

	/**
	 * Never returns null: with no splits stored it returns a new empty history, which is not kept.
	 */
	public SplitHistory getSplits() {
		SplitHistory history;
		if( this.splits == null ) {
			history = new SplitHistory();
			history.setSplits( new ArrayList<StockSplit>() );
		} else {
			history = this.splits;
		}
		return history;
	}

	/**
	 * May return null; saveSplits encodes this value directly.
	 */
	public SplitHistory getRawSplits() {
		return this.splits;
	}


	public void setSplits(SplitHistory splits) {
		this.splits = splits;
	}

	public boolean isWebsiteChecked() {
		return websiteChecked;
	}

	public void setWebsiteChecked(boolean websiteChecked) {
		this.websiteChecked = websiteChecked;
	}

	public int getChartIndex() {
		return chartIndex;
	}

	public void setChartIndex(int chartIndex) {
		this.chartIndex = chartIndex;
	}

	public void setQuoteSource(MarketHours quoteSource) {
		this.quoteSource = quoteSource;
	}

	public String getExchangeUrl() {
		return exchangeUrl;
	}

	public void setExchangeUrl(String exchangeUrl) {
		this.exchangeUrl = exchangeUrl;
	}

	public String getSymbolName() {
		return this.ticker;
	}

	public Date getTinyChartTime() {
		return tinyChartTime;
	}

	public void setTinyChartTime(Date tinyChartTime) {
		this.tinyChartTime = tinyChartTime;
	}

	public String getCompanyName() {
		 return this.companyName.getValue();
	}

	/**
	 * The trim is used only for the "N/A" test; the stored name is kept untrimmed.
	 */
	public void setCompanyName(String companyName, Date updateTime) {
		// empty and "N/A" names are ignored
        if( !com.fennevel.util.StringUtils.isEmpty( companyName ) && !companyName.trim().equals( "N/A" ) ) {
		  this.companyName.update(companyName, updateTime);
        }
	}

	public void setExchangeCode(String exchangeCode, Date updateTime) {
		this.exchangeCode.update(exchangeCode, updateTime);
	}
	
	public double getPrice() {
		return this.price.getValue();
	}
	
	/**
	 * Non-positive prices are ignored. A price above the high raises it, for example a high of 10
	 * and a price of 11 gives 11. While low is still 0 no price is below it, so the low only moves
	 * once set elsewhere.
	 */
	public void updatePrice(double price, Date updateTime) {
		if( price > 0 ) {
		   boolean updated = this.price.update( price, updateTime );
		   if( Log.isLoggable( "STD", Log.VERBOSE )) {
		       Log.v( "STD", "Setting " + getSymbolName() + " price from:" + new RuntimeException().getStackTrace()[1].toString() +
                  " success: " + updated );
		   }
		   if( price > this.getHigh() ) {
			   this.setHigh(price, updateTime);
		   }
		   if( price < this.getLow() ) {
			   this.setLow(price, updateTime);
		   }
		}
	}

    public double getChangePercent() {
    	return changePercent;
    }

    public void setChangePercent(double percentChange) {
    	this.changePercent = percentChange;
    }

    public void setFavicon(Drawable favicon) {
    	this.favicon = favicon;
	}

    public Date getQuoteTime() {
    	return quoteTime;
    }

    /**
     * The first non-null quote time also becomes the update time; a later quote time leaves an
     * existing update time unchanged.
     */
    public void setQuoteTime(Date quoteTime) {
    	this.quoteTime = quoteTime;
        if( getUpdateTime() == null && quoteTime != null ) {
    	   this.setUpdateTime(quoteTime);
        }
    }

    public long getVolume() {
    	return volume.getValue();
    }

    /**
     * Zero or negative volumes are ignored; setVolume accepts them.
     */
    public void updateVolume(long volume, Date updateTime) {
        if( volume > 0 ) {
    	   this.volume.update(volume, updateTime);
        }
    }

	/**
	 * Clears the holder's timestamp before updating and accepts any value, including 0.
	 */
	public void setVolume(long volume, Date updateTime ) {
		this.volume.clearTimestamp().update(volume, updateTime);
	}

	public HashMap getBarMap() {
		return barMap;
	}

	public void setBarMap(HashMap barMap) {
		this.barMap = barMap;
	}

	public double getHigh() {
		return this.high.getValue();
	}

	/**
	 * Non-positive highs are ignored, so a zero column never overwrites a known high.
	 */
	public void setHigh(double high, Date updateTime) {
		if( high > 0) {
		   this.high.update(high, updateTime );
		}
	}

	public double getLow() {
		return low.getValue();
	}

	/**
	 * Non-positive lows are ignored in the same way as highs.
	 */
	public void setLow(double low, Date updateTime) {
		if( low > 0 ) {
		   this.low.update( low, updateTime );
		}
	}
}
