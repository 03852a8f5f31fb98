/*
 * Loads a PriceSeries for any of the five bar ranges from the Yahoo v7 chart JSON endpoint. load
 * chooses an interval parameter and a look-back window per range, and buildPeriodQuery turns the
 * window into epoch-second period parameters. It then fetches and parses the JSON and reads
 * parallel open, high, low, close, volume and timestamp arrays from the first result. Intraday
 * points outside the session can be filtered out, and gaps in the arrays are filled from the
 * previous close. For the intraday-week range, ChartApiPriceLoader.aggregateBars folds the bars
 * into 30-minute bars, and the result is reversed and appended to the series' list, newest first.
 */
package com.fennevel.ssgen.commonobjc.domain.loaders;

import android.util.Log;

import com.fennevel.DetailPaneChecker;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.Node;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class V7PriceLoader extends BarPeriodGrouper {

    /**
     * dateToGet is not read; each range fixes its window relative to the current time. Errors are
     * logged, and the series keeps whatever was appended before them.
     */
    public void load(PriceSeries series, Symbol symbol, Date dateToGet, BarRange rangeToGet)
    {
        try {
            // Unlike the other loaders, the calendar comes from the quote source rather than a new
            // GregorianCalendar.
            setCalendar(symbol.getQuoteSource().getCalendar());

            Date theEndDate = new Date();
            Date theBeginDate = new Date();

            String sParam = "";
            String eParam = "";
            String dParam = "";
            // Windows per range are intraday 21 days of 5-minute points, day 4 years of daily
            // bars, week 20 years of weekly bars and month 40 years of monthly bars. A property
            // can replace each interval string.
            if (rangeToGet == BarRange.BarRangeIntraday) {
                sParam = AppProperties.getString("YahooFinanceV7PriceBarsLoader.5mParam", "interval=5m");
                GregorianCalendar cal = new GregorianCalendar(symbol.getQuoteSource().getTimeZone());
                cal.add(Calendar.DAY_OF_YEAR, -21);
                theBeginDate = cal.getTime();

                dParam = buildPeriodQuery(theBeginDate, theEndDate);
            } else if (rangeToGet == BarRange.BarRangeIntradayWeek) {
                sParam = AppProperties.getString("YahooFinanceV7PriceBarsLoader.5mParam", "interval=5m");
                GregorianCalendar cal = new GregorianCalendar(symbol.getQuoteSource().getTimeZone());
                // The window is 7 days times a week count: by default 6 weeks (42 days) when the
                // detail pane is shown, otherwise a fixed 3 weeks (21 days). Points are fetched at
                // 5 minutes and folded to 30 minutes later.
                int daysBack = 7 * (DetailPaneChecker.isDetailPaneShown(AppContext.getContext()) ?
                        AppProperties.getInt("YahooFinanceV7PriceBarsLoader.30minChartWeeksOfData.tablet", 6) :
                        3);
                cal.add(Calendar.DAY_OF_YEAR, -daysBack);
                theBeginDate = cal.getTime();

                dParam = buildPeriodQuery(theBeginDate, theEndDate);
            } else if (rangeToGet == BarRange.BarRangeDay) {
                sParam = AppProperties.getString("YahooFinanceV7PriceBarsLoader.1dParam", "interval=1d");

                GregorianCalendar cal = new GregorianCalendar(symbol.getQuoteSource().getTimeZone());
                cal.add(Calendar.YEAR, -4);
                theBeginDate = cal.getTime();

                dParam = buildPeriodQuery(theBeginDate, theEndDate);
            } else if (rangeToGet == BarRange.BarRangeWeek) {
                sParam = AppProperties.getString("YahooFinanceV7PriceBarsLoader.1wkParam", "interval=1wk");

                GregorianCalendar cal = new GregorianCalendar(symbol.getQuoteSource().getTimeZone());
                cal.add(Calendar.YEAR, -40/2);
                theBeginDate = cal.getTime();

                dParam = buildPeriodQuery(theBeginDate, theEndDate);
            } else if (rangeToGet == BarRange.BarRangeMonth) {
                sParam = AppProperties.getString("YahooFinanceV7PriceBarsLoader.1moParam", "interval=1mo");

                GregorianCalendar cal = new GregorianCalendar(symbol.getQuoteSource().getTimeZone());
                cal.add(Calendar.YEAR, -40);
                theBeginDate = cal.getTime();

                dParam = buildPeriodQuery(theBeginDate, theEndDate);
            }

            boolean isIntraday = (rangeToGet == BarRange.BarRangeIntraday || rangeToGet == BarRange.BarRangeIntradayWeek);

            // The doubled %% survives format as a literal %7C between the event names. eParam is
            // empty, so dParam directly follows the question mark.
            String url = String.format(AppProperties.getString("YahooFinanceV7PriceBarsLoader.urlPattern",
                    "https://query2.finance.yahoo.com/v7/finance/chart/%s?%s%s&%s&indicators=quote&includeTimestamps=true&includePrePost=true&events=div%%7Csplit%%7Cearn&corsDomain=finance.yahoo.com"),
                            symbol.getEncodedQuoteKey(), eParam, dParam, sParam);

            // A series that is already complete triggers no request.
            if (!series.isComplete()) {
                URL theURL = new URL(url);

                String text = null;
                int retries = 0;
                // One attempt only. If it returns null and the series has become complete
                // meanwhile, load returns without parsing.
                while (retries < 1) {
                    retries += 1;
                    text = HttpUtil.fetch(theURL);
                    if (text == null) {
                        if (series.isComplete()) {
                            return;
                        }
                        continue;
                    }
                    break;
                }

                // The JSON is read under chart.result[0]: prices from indicators.quote[0],
                // timestamps from the timestamp array next to it.
                Object dic = ValueCodec.parse(text);
                if (dic != null) {
                    Node rootNode = new Node(dic);
                    Node priceItem = rootNode.child("chart").child("result").item(0).
                            child("indicators").child("quote").item(0);

                    List opens = priceItem.child("open").asList();
                    List highs = priceItem.child("high").asList();
                    List lows = priceItem.child("low").asList();
                    List closes = priceItem.child("close").asList();
                    List volumes = priceItem.child("volume").asList();
                    List timestamps = rootNode.
                            child("chart").child("result").item(0).
                            child("timestamp").asList();

                    // The arrays are parallel: index i of each describes the point at
                    // timestamps[i].
                    int size = timestamps.size();
                    // don't want to bother with bars that don't have all of these...
                    if (size > 0 && opens.size() == size &&
                            highs.size() == size &&
                            lows.size() == size &&
                            closes.size() == size &&
                            volumes.size() == size)
                    {
                        ArrayList<PriceBar> barsFromPulledUrl = new ArrayList<>();
                        Number lastClose = null;
                        // Session filtering stays on unless the property turns it off.
                        boolean onlyTradingHours = AppProperties.getBoolean(
                                "YahooFinanceV7PriceBarsLoader.onlyTradingHours", true);
                        DateUtils.fromSeconds(NumberUtils.toInt((Number) (CollectionUtils.lastOf(timestamps))));
                        for (int idx = 0; idx < size; idx++) {
                            // Timestamps are whole seconds since the epoch, converted through an
                            // int.
                            Date pulledDate = DateUtils.fromSeconds(NumberUtils.toInt((Number) (timestamps.get(idx))));

                            Date atOpenTime = symbol.getQuoteSource().atOpenTime(pulledDate);
                            Date atCloseTime = symbol.getQuoteSource().atCloseTime(pulledDate);

                            if (onlyTradingHours) {
                                // Non-intraday bars always pass. An intraday point passes only
                                // when the session open is at or before it and the close at or
                                // after it, so with a 9:30-16:00 session a 16:05 point is skipped.
                                if (!isIntraday ||
                                        (pulledDate.after(atOpenTime) || pulledDate.equals(atOpenTime)) &&
                                        (DateUtils.earlier(pulledDate, atCloseTime) == pulledDate ||
                                                pulledDate.equals(atCloseTime))) {
                                    // daily bars, or an intraday bar within the trading session
                                }
                                else {
                                    continue;
                                }
                            }

                            PriceBar newPriceBar = new PriceBar();
                            newPriceBar.setDate(pulledDate);
                            // Any entry that isn't a Number is replaced by the previous bar's
                            // close, and a missing volume by 0.
                            Number openDataPoint = (Number) ((opens.get(idx) instanceof Number) ? opens.get(idx) : lastClose);
                            Number highDataPoint = (Number) ((highs.get(idx) instanceof Number) ? highs.get(idx) : lastClose);
                            Number lowDataPoint = (Number) ((lows.get(idx) instanceof Number) ? lows.get(idx) : lastClose);
                            Number closeDataPoint = (Number) ((closes.get(idx) instanceof Number) ? closes.get(idx) : lastClose);
                            Number volDataPoint = (Number) ((volumes.get(idx) instanceof Number) ? volumes.get(idx) : 0);

                            newPriceBar.setOpen(NumberUtils.toDouble(openDataPoint));
                            newPriceBar.setHigh(NumberUtils.toDouble(highDataPoint));
                            newPriceBar.setLow(NumberUtils.toDouble(lowDataPoint));
                            newPriceBar.setClose(NumberUtils.toDouble(closeDataPoint));
                            newPriceBar.setVolume(volDataPoint.longValue());

                            // lastClose holds the close used for this bar, which may itself be
                            // carried over, so a run of gaps repeats the same price.
                            lastClose = closeDataPoint;

                            barsFromPulledUrl.add(newPriceBar);

                        }

                        // If every point was filtered out, nothing is added and the loaded flag is
                        // left alone.
                        if (barsFromPulledUrl.size() > 0) {
                            ArrayList<PriceBar> outBars2 = series.getBars();
                            // Aggregation runs before the reverse because aggregateBars expects
                            // ascending times.
                            if (rangeToGet == BarRange.BarRangeIntradayWeek) {
                                // aggregate weekly
                                ChartApiPriceLoader.aggregateBars(barsFromPulledUrl, symbol, 30);
                            }
                            Collections.reverse(barsFromPulledUrl);
                            // addAll appends after any bars already in the series' list; this
                            // method does not clear the list first.
                            outBars2.addAll(barsFromPulledUrl);
                            if (isIntraday) {
                                markIntradayBoundaries(series);
                            }
                            else {
                                mergeLiveQuote(symbol, rangeToGet, outBars2);
                                markMonthBoundaries(series);
                            }
                            series.setLoaded(true);
                        }
                    }
                }
            }

        }
        catch (Exception e) {
            Log.i("StdLog", String.format( "%s %s", e, e.getStackTrace()));
        }
    }

    /**
     * Formats the window as period2 (end) and period1 (start) in epoch seconds cast to int; an end
     * 86400 seconds after the start gives period2 = period1 + 86400.
     */
    public String buildPeriodQuery(Date theBeginDate, Date theEndDate) {
        int endSecs;
        int startSecs;
        endSecs = (int) DateUtils.toSeconds(theEndDate);
        startSecs = (int) DateUtils.toSeconds(theBeginDate);

        return String.format("period2=%s&period1=%s", endSecs, startSecs);
    }
}
