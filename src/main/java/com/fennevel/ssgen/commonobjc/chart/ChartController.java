package com.fennevel.ssgen.commonobjc.chart;

import android.util.Log;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.ChartIndex;
import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.NewsSectionList;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolSelection;
import com.fennevel.ssgen.commonobjc.utils.CalendarProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Chart model that holds the selected symbol, its price series and its news sections. It builds a
 * ChartIndex from them on a background thread and passes every state change on to the listeners.
 */
public class ChartController implements ChartModel {

    //region Properties
    private ArrayList<ChartListener> listeners;

    /**
     * The selection whose symbol is charted.
     */
    private SymbolSelection request;

    /**
     * News sections loaded for the selected symbol.
     */
    private NewsSectionList series;

    /**
     * The price series being displayed.
     */
    private PriceSeries priceHistory;

    /**
     * Range of bars to fetch and display.
     */
    private BarRange barRange;

    /**
     * Index built from the price series, news sections and symbol.
     */
    private ChartIndex chartData;

    // Date formatters for the axis labels

    private SimpleDateFormat hourFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat fullDateFormat;
    private int crosshairIndex;
    private int selectedIndex;
    private boolean ready;

    private boolean initialized;

    //endregion

    public ChartController() {

        setInitialized(true);

        // A fixed US English locale keeps month names and digits in the axis labels the same on
        // every device locale.
        Locale locale = new Locale("en", "US");

        setHourFormat(new SimpleDateFormat("", locale));
        getHourFormat().applyPattern("h");

        setFullDateFormat(new SimpleDateFormat("", locale));
        getFullDateFormat().applyPattern("d MMM ddd");

        setDayFormat(new SimpleDateFormat("", locale));
        getDayFormat().applyPattern("d");

        setMonthFormat(new SimpleDateFormat("", locale));
        getMonthFormat().applyPattern("MMM");

        setYearFormat(new SimpleDateFormat("", locale));
        getYearFormat().applyPattern("yyyy");

        // The stored number is used as an index into BarRange.values(), so it must lie within
        // 0..values().length-1. A stored value outside that range throws here.
        String rangeValue = AppProperties.getString("chartController.barRange", String.format("%d", BarRange.BarRangeDay.getValue()));
        setBarRange(BarRange.values()[NumberUtils.toInt(rangeValue)]);

    }

    /**
     * Set the range of data to fetch and display and store it in the properties.
     *
     * @param value the range
     */
    public void setBarRange(BarRange value) {
        // Every call persists the range, including the constructor's call, which writes back the
        // value it just read.
        AppProperties.storeProperty("chartController.barRange", String.format("%d", value.getValue()));
        barRange = value;
    }


    /**
     * Sets the range without storing it in the properties.
     *
     * @param value the range
     */
    public void setBarRangeSilently(BarRange value) {
        barRange = value;
    }

    //region ChartModel implementation

    /**
     * Removes the given listener.
     *
     * @param value the listener to remove
     */
    @Override
    public void removeListener(ChartListener value) {
        // If no listener was ever added there is nothing to remove.
        if (listeners != null)
            listeners.remove(value);
    }

    /**
     * Adds the given listener and resets the crosshair index.
     *
     * @param value the listener to add
     */
    @Override
    public void addListener(ChartListener value) {
        // The list is created lazily under the same lock that copyListeners() takes, so a snapshot
        // never sees a half-built list.
        synchronized (this) {
            if (listeners == null) {
                setListeners(new ArrayList<ChartListener>(10));
            }
            listeners.add(value);
        }
        // The crosshair index becomes -2 here, which is distinct from the -1 that refresh() sets.
        setCrosshairIndex(-2);
    }

    /**
     * Notifies the view that something has changed, time to refresh and redraw everything
     */
    public void refresh() {
        setCrosshairIndex(-1);
        setSelectedIndex(-1);
        // Callbacks iterate over a snapshot, so a listener may add or remove listeners during a
        // callback without a ConcurrentModificationException.
        for (ChartListener x : copyListeners())
            x.onReset();
        for (ChartListener x : copyListeners())
            x.onPause();
    }

    /**
     * Moves the crosshair to the data index nearest to the given value.
     *
     * @param value the value to look up in the chart index
     */
    @Override
    public void moveCrosshairNear(int value) {
        // Returns early when there are no news sections, no sections, or no built index. After
        // loadRequest() the index is null, so a call from startFetch() always lands here.
        if (getNewsSections() == null || getNewsSections().getSectionCount() == 0 || getChartIndex() == null) {
            return;
        }
        int index = getChartIndex().findNearestIndex(value);
        moveCrosshair(index, this);
    }

    /**
     * Sets the crosshair index and updates the selection, notifying the listeners of changes.
     */
    @Override
    public void moveCrosshair(int value, Object sender) {
        int index = value;
        // A negative value first resets the selection through select(0). The negative
        // index is still passed to getValueAt below.
        if (value < 0) {
            select(0);
        }

        // Unlike moveCrosshairNear(), this assumes the news sections are non-null.
        if (getNewsSections().getSectionCount() == 0 || getChartIndex() == null) {
            return;
        }

        int nearestValue = getChartIndex().getValueAt(index);
        if (index != getCrosshairIndex()) {
            setCrosshairIndex(index);
            for (ChartListener x : copyListeners()) {
                x.onCrosshairMoved(index, sender);
            }
        }

        // The selection only changes when the value at the index differs from the currently
        // selected index.
        if (nearestValue != getSelectedIndex()) {
            changeSelection(nearestValue, index);
        }
    }

    @Override
    public void select(int value) {
        if (getChartIndex() != null)
            changeSelection(value, getChartIndex().findNearestIndex(value));
    }

    /**
     * Notifies the view that something has changed, time to redraw a bar as selected or deselected.
     * <p/>
     * Does not take care of crosshair/momentary feedback events, this function notifies  a selection change that persists when the tap leaves the screen
     *
     * @param oldIndex the index to select
     * @param newIndex the index passed along to the listeners
     */
    public void changeSelection(int oldIndex, int newIndex) {
        // Selecting the index that is already selected is ignored, so listeners see onSelectionChanged
        // only on a real change.
        if (oldIndex != getSelectedIndex()) {
            setSelectedIndex(oldIndex);
            for (ChartListener x : copyListeners()) {
                x.onSelectionChanged(oldIndex, newIndex);
            }
        }
    }

    /**
     * Returns a synchronized snapshot of the listeners, or an empty list if none were added.
     */
    synchronized protected List<ChartListener> copyListeners() {
        return new ArrayList<>(getListeners());
    }

    /**
     * Passes loaded feed data for the given range to the listeners.
     */
    @Override
    public void notifyDataLoaded(Feed series, int start, int length) {
        // Null entries in the listener list are skipped here, but only here.
        for (ChartListener x : copyListeners())
            if (x != null)
                x.onDataLoaded(series, getQuote(), start, length);
    }


    /**
     * Starts loading and notifies the listeners.
     */
    @Override
    public void restartLoading() {
        startLoading();
        for (ChartListener x : copyListeners())
            x.onLoadStarted();
    }

    /**
     * Builds the chart index on a background thread when the data is ready, or refreshes the listeners when the index already exists.
     *
     * @return true if a build was started
     */
    public boolean startLoading() {
        // All four conditions must hold. ready is set by onHistoryFetched(), and both the price
        // series and the news sections must report loaded. A null price series throws here.
        boolean isReady = getReady() && getSeries().isLoaded() && getNewsSections() != null && getNewsSections().isLoaded();
        if (isReady) {
            synchronized (this) {
                // A build starts only while no index exists; otherwise the listeners are refreshed
                // at once. The index stays null until applyLoadedData() stores it, so calls made
                // before then each start another thread.
                if (getChartIndex() == null) {
                    // This captures the current objects, so the thread builds from one consistent
                    // set even if loadRequest() replaces the fields meanwhile.
                    final List args = Arrays.asList(priceHistory, series, getQuote());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            applyLoadedData(args);
                        }
                    }).start();
                    return true;
                }
                refresh();
            }
        }
        return false;
    }

    /**
     * Builds the chart index from the given price series, news sections and symbol and refreshes the listeners if these are still current.
     *
     * @param args the price series, the news sections and the symbol
     */
    public void applyLoadedData(List args) {
        // This runs on the background thread. The lock is held for the whole build, so
        // startLoading() blocks until the build finishes.
        synchronized (this) {
            ChartIndex chartData = new ChartIndex();
            PriceSeries series = (PriceSeries) args.get(0);
            NewsSectionList newsSeries = (NewsSectionList) args.get(1);
            Symbol symbol = (Symbol) args.get(2);
            chartData.buildIndex(series, newsSeries, symbol);
            // These are identity checks: if a newer request replaced the symbol, series or news
            // sections during the build, no refresh happens and the stale index is not stored.
            if (symbol == getQuote() && series == this.getSeries() && newsSeries == getNewsSections()) {
                setChartData(chartData);
                AppContext.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            } else
                Log.i("StdLog", String.format("blah"));
        }
    }

    /**
     * Resets the chart state and loads the given selection.
     *
     * @param request the selection to load
     */
    public void loadRequest(SymbolSelection request) {
        // initialized is set to true in the constructor, so news loading runs unless
        // setInitialized(false) was called.
        boolean readyBeforeLoading = initialized;

        if (getNewsSections() != null)
            getNewsSections().setEmpty(false);

        if (getSeries() != null)
            getSeries().setLoaded(false);

        // Clearing ready and the index makes startLoading() wait for the new history and then
        // rebuild.
        setReady(false);
        setChartData((ChartIndex) null);
        setNewsSections(new NewsSectionList());

        if (readyBeforeLoading) {
            getNewsSections().setProgressListener(this);
            getNewsSections().load(request.getSelectedSymbol());
        }
        startFetch(request);
    }

    public void notifyDisplayChanged(Symbol value)
    {
        for (ChartListener x : copyListeners())
            x.onQuoteRefreshed(value, this);
    }

    public void startFetch(final SymbolSelection value) {
        setRequest(value);
        for (ChartListener x : copyListeners())
            x.onQuoteLoaded(value.getSelectedSymbol(), this);

        if (value != null)
            EventBus.getInstance().post("willLoadSymbol", null, CollectionUtils.reverseMapOf(value, "symbol"));

        // -1 asks for the nearest index to -1, but the index was just cleared, so this returns
        // without effect after loadRequest().
        moveCrosshairNear(-1);

        // The old series is marked complete before the fetched series replaces it.
        if (getSeries() != null)
            priceHistory.markComplete();

        // A fresh object makes the identity check in applyLoadedData() fail for any build started
        // on the old series.
        final PriceSeries history = new PriceSeries();

        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchHistory(history);
            }
        }).start();
    }

    public void fetchHistory(final PriceSeries history) {

        try {
            // The lookback is three times a base span: 3 years for most ranges, 15 for weekly and
            // 60 for monthly. For example, weekly gives 31536000 * 5 * 3 = 473,040,000 seconds.
            long delta = 31536000L; // seconds per year
            if (getBarRange() == BarRange.BarRangeWeek)
                delta = 31536000L * 5;
            else if (getBarRange() == BarRange.BarRangeMonth)
                delta = 31536000L * 20;
            delta *= 3;
            Date earlyDate = DateUtils.addSeconds(-delta, new Date());
            history.loadPrices(getQuote(), earlyDate, getBarRange());

            // Listener callbacks run on the UI thread.
            AppContext.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onHistoryFetched(history);
                }
            });
        } catch (Exception e) {
            // A failure is only logged, so onHistoryFetched() is never called and ready stays
            // false.
            Log.e("StdLog", String.format("%s", e), e);
        }
    }

    /**
     * Runs the history-fetched handling again with the current price series.
     */
    public void reloadPriceHistory() {
        onHistoryFetched(getSeries());
    }

    /**
     * Callers run this on the UI thread, where listeners receive onResume.
     */
    public void onHistoryFetched(PriceSeries history) {
        setSeries(history);
        setReady(true);
        startLoading();
        for (ChartListener x : copyListeners())
            x.onResume();
    }

    /**
     * Returns whether news sections are set.
     */
    public boolean hasSeries() {
        return getNewsSections() != null;
    }

    /**
     * Clears the news sections.
     */
    public void clearSeries() {
        setNewsSections((NewsSectionList) null);
    }

    /**
     * Determines an appropriate label to display under the bars of the chart
     *
     * @param index the index of the axis marker
     * @return a formatted date based on the bar range, or an empty string
     */
    @Override
    public String getLabel(int index) {
        // Each item is used as a bar index; a negative value means there is no bar and gives an
        // empty label.
        int idx = NumberUtils.toInt((Number) getItems().get(index));
        if (idx < 0)
            return "";
        PriceBar bar = getSeries().getBar(idx);
        SimpleDateFormat formatter = null;
        if (BarRange.BarRangeIntraday == getBarRange())
            formatter = getDayFormat();
        else if (BarRange.BarRangeIntradayWeek == getBarRange())
            formatter = getDayFormat();
        else if (BarRange.BarRangeDay == getBarRange())
            formatter = getMonthFormat();
        else if (BarRange.BarRangeWeek == getBarRange()) {
            // bars in the first month of the year are labelled with the year
            if (CalendarUtil.toCalendar(CalendarProvider.getCalendar(), bar.getDate()).get(2) + 1 == 1) {
                // Field 2 is the zero-based month, so +1 == 1 selects January; those bars show the
                // year instead of the month.
                getYearFormat().setTimeZone(getQuote().getQuoteSource().getTimeZone());
                return getYearFormat().format(bar.getDate());
            }
            formatter = getMonthFormat();
        } else if (BarRange.BarRangeMonth == getBarRange()) {
            formatter = getYearFormat();
        }
        // Every BarRange handled above must set formatter before this line is reached.
        formatter.setTimeZone(getQuote().getQuoteSource().getTimeZone());
        String result = formatter.format(bar.getDate());
        return result != null ? result : "";
    }

    @Override
    public List getItems() {
        // This picks the list whose entries getLabel() reads as bar indices for the current range.
        if (getSeries() != null) {
            if (BarRange.BarRangeIntraday == getBarRange())
                return getSeries().getVolumes();
            if (BarRange.BarRangeIntradayWeek == getBarRange())
                return getSeries().getVolumes();
            if (BarRange.BarRangeDay == getBarRange())
                return getSeries().getOpens();
            if (BarRange.BarRangeWeek == getBarRange())
                return getSeries().getLows();
            if (BarRange.BarRangeMonth == getBarRange())
                return getSeries().getCloses();
        }

        // With no price series, no labels are produced.
        return Collections.emptyList();
    }
    //endregion

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public SimpleDateFormat getHourFormat() {
        return hourFormat;
    }

    public void setHourFormat(SimpleDateFormat hourFormat) {
        this.hourFormat = hourFormat;
    }

    public SimpleDateFormat getMonthFormat() {
        return monthFormat;
    }

    public void setMonthFormat(SimpleDateFormat monthFormat) {
        this.monthFormat = monthFormat;
    }

    @Override
    public int getCrosshairIndex() {
        return crosshairIndex;
    }

    public void setCrosshairIndex(int crosshairIndex) {
        this.crosshairIndex = crosshairIndex;
    }

    public SimpleDateFormat getYearFormat() {
        return yearFormat;
    }

    public void setYearFormat(SimpleDateFormat yearFormat) {
        this.yearFormat = yearFormat;
    }

    public SimpleDateFormat getFullDateFormat() {
        return fullDateFormat;
    }

    public void setFullDateFormat(SimpleDateFormat fullDateFormat) {
        this.fullDateFormat = fullDateFormat;
    }

    @Override
    public SymbolSelection getRequest() {
        return request;
    }

    public void setRequest(SymbolSelection request) {
        this.request = request;
    }

    private List<ChartListener> getListeners() {
        return listeners != null ? listeners : Collections.<ChartListener>emptyList();
    }

    public void setListeners(ArrayList<ChartListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public NewsSectionList getNewsSections() {
        return series;
    }

    @Override
    public void setNewsSections(NewsSectionList value) {
        this.series = value;
    }

    @Override
    public Symbol getQuote() {
        // Returns null when there is no request.
        return getRequest() != null ? getRequest().getSelectedSymbol() : null;
    }

    @Override
    public PriceSeries getSeries() {
        return priceHistory;
    }

    @Override
    public void setSeries(PriceSeries priceHistory) {
        this.priceHistory = priceHistory;
    }

    @Override
    public BarRange getBarRange() {
        return barRange;
    }

    @Override
    public ChartIndex getChartIndex() {
        return chartData;
    }

    public void setChartData(ChartIndex chartData) {
        this.chartData = chartData;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;

    }

    public boolean getInitialized() {
        return initialized;
    }

    public SimpleDateFormat getDayFormat() {
        return dayFormat;
    }

    public void setDayFormat(SimpleDateFormat dayFormat) {
        this.dayFormat = dayFormat;
    }
}
