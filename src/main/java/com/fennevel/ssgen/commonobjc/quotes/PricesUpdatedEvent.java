/*
 * Drives periodic quote refreshes. A Timer ticks every Symbol.getQuoteRefreshIntervalMs(), and
 * each accepted tick hops to the UI thread to build the symbol list. A background thread then
 * hands that list to the stream services and sorts it by quote. The timer field marks the single
 * live ticker: stopTimer only clears it, and an outdated ticker cancels itself on its next tick in
 * updateAllPrices. Nothing is refreshed until the watchlist and symbol provider are set, and each
 * finished update posts PricesUpdateNotification on the EventBus.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.util.Log;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.Capabilities;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.gstream.GStreamer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PricesUpdatedEvent  {


    /**
     * Incremented by each scheduleRefresh to give that ticker an id for the log.
     */
    public static int updateCount = 0;

    private static long refreshInterval = -1L;

    /**
     * Orders [symbol, quote time] pairs oldest first; a null time counts as 0, so it sorts before
     * any real time.
     */
    private Comparator<Object[]> dateComparator = new Comparator<Object[]>() {
        @Override
        public int compare(Object[] o1, Object[] o2) {
            return compareDates(o1, o2);
        }
        public int compareDates(Object[] o1, Object[] o2) {
            Date d1 = (Date) o1[1];
            Date d2 = (Date) o2[1];
            //sort null first
            Long l1 = 0L;
            if (d1 != null) {
                l1 = d1.getTime();
            }
            Long l2 = 0L;
            if (d2 != null) {
                l2 = d2.getTime();
            }
            if (l1 < l2) {
                return -1;
            }
            if (l1 > l2) {
                return 1;
            }
            return 0;
        }
    };

    private boolean enabled;
    private Timer timer;
    protected Date lastUpdated;
    private ItemLookup symbolProvider;
    private ItemProvider watchlist;
    /**
     * True while updatePrices runs, so a refresh arriving meanwhile skips its own sort.
     */
    private boolean updating;
    private OrFilter streamRegistry = new OrFilter();
    private Symbol prioritySymbol;


    public PricesUpdatedEvent() {

        setTimer(null);
        setEnabled(true);


    }

    /**
     * Clears the current timer, then on a new thread schedules a fresh ticker unless a timer was
     * set again in the meantime.
     */
    public void start2()  {
        stopTimer();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (getTimer() != null) {
                        return;
                    }
                }
                scheduleRefresh();
            }
        }, "SymbolListQuoteFetcherSymbolProviderThread");
        t.start();
    }

    public void scheduleRefresh() {
        final int id = updateCount++;
        final Timer ticker = new Timer();
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skips the tick when an update ran less than one interval minus 100 ms ago. With
                // a 5000 ms interval, a run 4950 ms ago proceeds and one 4000 ms ago is skipped.
                // lastUpdated is shared by every ticker of this instance.
                if (lastUpdated != null && !lastUpdated.before(new Date(System.currentTimeMillis() - Symbol.getQuoteRefreshIntervalMs() + 100))) {
                    return;
                }
                lastUpdated = new Date();
                updateAllPrices(ticker, id);
            }
        }, 100, Symbol.getQuoteRefreshIntervalMs());
        setTimer(ticker);
    }

    public void updateAllPrices(Timer timer, int updateCount) {
        Log.i("STD", "updateAllPrices:" + updateCount);
        // A ticker replaced by stopTimer or a newer scheduleRefresh cancels itself here. A
        // disabled instance keeps ticking but does no work.
        if (timer != getTimer()) {
            timer.cancel();
            return;
        }

        if (!isEnabled()) {
            return;
        }

        postUpdateOnUiThread();
    }

    public void postUpdateOnUiThread() {
       AppContext.get().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshStreams();
            }
        });
    }


    /**
     * Builds the list in order: watched symbols without duplicates; then provider names that
     * resolve in SymbolRepository and are not watched, oldest quote first; then the spot symbol
     * when Capabilities reports support.
     */
    public void refreshStreams() {
        if (watchlist == null || symbolProvider == null) {
            return;
        }
        Set<Symbol> symbolSet = new HashSet<Symbol>(10);
        final ArrayList<Symbol> symbols = new ArrayList<Symbol>(10);
        final List<Symbol> watched = watchlist.getWatchedSymbols();
        for (Symbol s : watched) {
            if (!symbols.contains(s)) {
                symbols.add(s);
                symbolSet.add(s);
            }
        }

        if (prioritySymbol != null) {
            if (symbolSet.contains(prioritySymbol)) {
                watched.add(0, prioritySymbol);
                symbols.add(prioritySymbol);
                symbolSet.add(prioritySymbol);
            }
        }

        final List<String> symbolsToShow = symbolProvider.getSymbolNames();
        final ArrayList<Symbol> recentSymbols = new ArrayList<Symbol>(10);
        for (String symName : symbolsToShow) {
            Symbol recentSymbol = SymbolRepository.getInstance().getSymbolByName(symName);
            if (recentSymbol != null) {
                if (!watched.contains(recentSymbol)) {
                    recentSymbols.add(recentSymbol);
                }
            }

        }
        final List<Symbol> recent = watchlist.getRecentSymbols();

        // add recent symbols (sorted by quote time: oldest first, missing times first)
        final ArrayList<Object[]> rr = new ArrayList<Object[]>();
        for (Symbol s : recentSymbols) {
            rr.add(new Object[]{s, s.getQuoteTime()});
        }

        Collections.sort(rr, dateComparator);

        for (Object[] obj : rr) {
            Symbol s = (Symbol) obj[0];
            if (!symbols.contains(s)) {
                symbols.add(s);
                symbolSet.add(s);
            }
        }

        if (Capabilities.getInstance().isSupported()) {
            final String spotSymbol = AppProperties.getString("badge.spot.symbol", "SPOT:AU");
            symbols.add(SymbolRepository.getInstance().getSymbolByName(spotSymbol));
        }

        // Start the streams on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // GStreamer runs unless gStreamEnabled is false, and YStreamer only when
                // yStreamEnabled is true. Each receives watched and recent and is stored in
                // streamRegistry, GStreamer as second and YStreamer as first.
                if (AppProperties.getBoolean("gStreamEnabled", true)) {
                    GStreamer gs = GStreamer.getInstance();
                    gs.updateSymbols(watched, recent);
                    streamRegistry.setSecond(gs);
                }

                if (AppProperties.getBoolean("yStreamEnabled", false)) {
                    com.fennevel.ssgen.commonobjc.quotes.YStreamer ys = com.fennevel.ssgen.commonobjc.quotes.YStreamer.getInstance();
                    ys.updateSymbols(watched, recent);
                    com.fennevel.ssgen.commonobjc.quotes.YStreamer.getInstance().tryStart();
                    streamRegistry.setFirst(ys);
                }

                // The lock on this instance serialises the sorts that do run.
                if (!updating) {
                    synchronized (PricesUpdatedEvent.this) {
                        updatePrices(symbols);
                    }
                }
            }
        }).start();
    }


    /**
     * Runs at minimum thread priority; updating is reset in finally, also on the disabled early
     * return.
     */
    public void updatePrices(ArrayList<Symbol> symbols) {
        try {
            updating = true;
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            if (!isEnabled()) {
                return;
            }
            Symbol.sortByQuote(symbols, streamRegistry);

            EventBus.getInstance().post("PricesUpdateNotification", PricesUpdatedEvent.class, null);
        } finally {
            updating = false;
        }
    }

    public void setSymbolProvider(ItemLookup symbolProvider) {
        this.symbolProvider = symbolProvider;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public void setWatchlist(ItemProvider watchlist) {
        this.watchlist = watchlist;
    }

    /**
     * Only drops the reference; the old Timer keeps running until updateAllPrices finds it is no
     * longer current.
     */
    public void stopTimer() {
        if (getTimer() != null) {
            setTimer(null);
        }
    }

    /**
     *  Sets a symbol that is moved to the front of the watched symbols
     *  when it is already among them.
     */
    public void setPrioritySymbol(Symbol symbol) {
         prioritySymbol = symbol;
    }
}
