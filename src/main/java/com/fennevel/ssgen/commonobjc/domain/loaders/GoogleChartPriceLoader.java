/*
 * Downloads bars for a symbol from a Google Finance getprices URL, parses the reply's header and
 * compact rows into PriceBar objects, and reshapes them by range before boundary marking.
 * fetchPrices builds the URL, reads the key=value header lines, then calls parseLine for each
 * remaining line. parseLine keeps the latest absolute timestamp in startDate and uses the header's
 * interval to turn offset rows into dates, so rows must be parsed in order. Intraday ranges get
 * flat filler bars and hour and day marking; other ranges optionally fold weekly bars into months,
 * then take in the live quote and get month boundaries marked.
 */
package com.fennevel.ssgen.commonobjc.domain.loaders;

import android.util.Log;

import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.HtmlScanner;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.StringSanitizer;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.MarketHours;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GoogleChartPriceLoader extends BarPeriodGrouper {

    /**
     * Time of the latest row starting with 'a'; offset rows are counted from it.
     */
    private Date startDate;

    /**
     * Seconds per offset step, read from the INTERVAL header.
     */
    private int interval;

    /**
     * Set from TIMEZONE_OFFSET lines by parseLine; the filler in fetchPrices reads its own local
     * value from the MARKET_CLOSE_MINUTE header instead.
     */
    private int marketCloseMinute;

    public void fetchPrices(PriceSeries series, Symbol symbol, Date startDate, BarRange range) {
        ArrayList<PriceBar> bars = series.getBars();
        bars.clear();
        try {
            // A fresh calendar for each fetch; its time zone is set to the quote source's before
            // any rows are parsed.
            this.setCalendar(new GregorianCalendar());
            String interval = "";
            String period = "";
            // Bar sizes in seconds: 86400 is one day, 604800 one week, 300 five minutes and 1800
            // thirty minutes. Week and month both request weekly rows, because months are built
            // from weeks later. Any other range leaves both strings empty.
            if (range == BarRange.BarRangeDay) {
                interval = "86400";
                period = "5Y";
            } else if (range == BarRange.BarRangeWeek || range == BarRange.BarRangeMonth) {
                interval = "604800";
                period = "40Y";
            } else if (range == BarRange.BarRangeIntraday) {
                interval = "300";
                period = "10d";
            } else if (range == BarRange.BarRangeIntradayWeek) {
                interval = "1800";
                period = "30d";
            }

            SimpleDateFormat sdf2 = new SimpleDateFormat();
            sdf2.setTimeZone(symbol.getQuoteSource().getTimeZone());
            sdf2.applyPattern("MMM+d,+yyyy");

            // The gChartHist.url property can replace this pattern; its placeholders take the
            // symbol, the exchange query, the interval, the period and a timestamp, in that order.
            String urlFormat = AppProperties.getString("gChartHist.url",
                    "http://www.google.com/finance/getprices?q=%s%s&i=%s&p=%s&f=d,c,v,o,h,l&df=cpct&auto=1&ts=%s");

            String symbolAndExchange = "";
            String extraQuery = "";
            // A quote URL of the form exchange:symbol is split on ':', so a non-US symbol is sent
            // in q and its exchange in an &x= parameter; a quote URL without ':' falls back to the
            // display name.
            List split = Arrays.asList(org.apache.commons.lang3.StringUtils.split(symbol.getQuoteUrl(), ":"));

            if (symbol.isUsStock()) {
                symbolAndExchange = symbol.getDisplayName();
            } else {
                if (split.size() > 1) {
                    symbolAndExchange = StringSanitizer.encode((String) split.get(1), "UTF-8");
                    String exchange = (String) split.get(0);
                    exchange = StringSanitizer.encode(exchange, "UTF-8");
                    extraQuery = String.format("&x=%s", exchange);
                } else {
                    symbolAndExchange = symbol.getDisplayName();
                }
            }
            int time = (int) new Date().getTime();

            String urlString = String.format(urlFormat, symbolAndExchange, extraQuery, interval, period, new Integer(
                    time));
            URL url = new URL(urlString);
            String htmlPage = null;
            // Load the data; at most one attempt is made.
            for (int i = 0; i < 1 && htmlPage == null; i++) {
                htmlPage = HttpUtil.fetch(url);
            }
            // A series already marked complete is left untouched after the download.
            if (series.isComplete()) {
                return;
            }

            // An empty reply, or one that starts like an HTML or XML document, is treated as
            // having no data.
            if (htmlPage != null && htmlPage.length() != 0 && !htmlPage.startsWith("<!doctype html public")
                    && !htmlPage.startsWith("<?")) {
                // read the data
                SimpleDateFormat sdf = new SimpleDateFormat();
                sdf.setTimeZone(symbol.getQuoteSource().getTimeZone());

                sdf.applyPattern("d-MM-yy");

                HtmlScanner scanner = new HtmlScanner(htmlPage);

                String currentLine = null;
                int lastPosition = 0;

                // header lines (key=value) up to the first TIMEZONE_OFFSET line
                HashMap params = new HashMap(10);
                // Each line that is not a TIMEZONE_OFFSET line records its end position. On the
                // first TIMEZONE_OFFSET line the scanner seeks back to that line's start, so
                // parseLine reads it too. If no such line exists, every line is consumed here and
                // no bars are parsed.
                while (!scanner.isAtEnd()) {
                    currentLine = scanner.readUntil("\n");
                    if (!currentLine.startsWith("TIMEZONE_OFFSET")) {
                        lastPosition = scanner.position();
                    } else {
                        scanner.seek(lastPosition);
                        break;
                    }
                    List split2 = Arrays.asList(org.apache.commons.lang3.StringUtils.split(currentLine, "="));
                    // Only lines that split on '=' into exactly two parts become parameters, such
                    // as INTERVAL=300.
                    if (split2.size() == 2) {
                        params.put(split2.get(0), split2.get(1));
                    }
                }
                // From here on, dates are read in the quote source's time zone.
                this.getCalendar().setTimeZone(symbol.getQuoteSource().getTimeZone());
                PriceBar bar = null;
                String marketCloseMinuteStr = (String) params.get("MARKET_CLOSE_MINUTE");
                // Minutes after midnight at which the filler below stops; a missing header gives
                // 0, which turns filling off.
                int marketCloseMinute = marketCloseMinuteStr != null ? NumberUtils.toInt(marketCloseMinuteStr)
                        : 0;
                String timeZoneOffsetStr = (String) params.get("INTERVAL");
                // Sets the step parseLine multiplies offsets by; a missing or empty value gives 0,
                // which puts every offset row at the last absolute timestamp.
                setInterval(timeZoneOffsetStr != null && timeZoneOffsetStr.length() > 0 ? NumberUtils
                        .toInt(timeZoneOffsetStr) : 0);
                // parseLine returns null for TIMEZONE_OFFSET lines and blank lines, and those are
                // skipped.
                while (!scanner.isAtEnd()) {
                    bar = this.parseLine(scanner, symbol, range);
                    if (bar != null) {
                        bars.add(bar);
                    }
                }
                boolean addFiller = range == BarRange.BarRangeIntraday || range == BarRange.BarRangeIntradayWeek;
                if (addFiller) {
                    // fill gaps before market close with flat bars
                    ArrayList<PriceBar> tempBars = new ArrayList<PriceBar>();
                    PriceBar last = null;
                    // The filler steps by the range's own interval string from above, not by the
                    // INTERVAL header.
                    int interval_i = NumberUtils.toInt(interval);

                    Iterator<PriceBar> iter = bars.iterator();
                    while (iter.hasNext()) {
                        PriceBar current = iter.next();
                        // Between each pair of bars, steps forward from the earlier bar's time and
                        // inserts flat bars at its close, with zero volume, while each step is
                        // before market close and before the next real bar. With 300-second steps
                        // from 10:00 to a bar at 10:15 and close minute 960, bars are added at
                        // 10:05 and 10:10.
                        if (last != null) {
                            Date lastDate = last.getDate();
                            lastDate = new Date(lastDate.getTime() + interval_i * 1000L);
                            Calendar lastCalendar = CalendarUtil.toCalendar(getCalendar(), lastDate);
                            boolean beforeClose = lastCalendar.get(Calendar.HOUR_OF_DAY)
                                    * 60 + lastCalendar.get(Calendar.MINUTE) < marketCloseMinute;

                            while (beforeClose && lastDate.before(current.getDate())
                                    && !lastDate.equals(current.getDate())) {
                                PriceBar newBar = new PriceBar();
                                newBar.setDate(lastDate);
                                newBar.setOpen(last.getClose());
                                newBar.setHigh(last.getClose());
                                newBar.setLow(last.getClose());
                                newBar.setClose(last.getClose());
                                newBar.setVolume(0L);
                                lastDate = new Date(lastDate.getTime() + interval_i * 1000L);

                                lastCalendar = CalendarUtil.toCalendar(this.getCalendar(), lastDate);
                                beforeClose = lastCalendar.get(Calendar.HOUR_OF_DAY)
                                        * 60 + lastCalendar.get(Calendar.MINUTE) < marketCloseMinute;
                                tempBars.add(newBar);
                            }
                        }
                        tempBars.add(current);
                        last = current;
                    }
                    // The filled list replaces the contents of the list from series.getBars() and
                    // is then reversed to newest first before marking.
                    bars.clear();
                    bars.addAll(tempBars);
                    Collections.reverse(bars);
                }
                if (addFiller) {
                    markIntradayBoundaries(series);
                } else {
                    // For the month range, consecutive weekly bars with the same month number fold
                    // into the first bar of the run. That bar takes the later date and close, sums
                    // the volume and widens high and low, and the later bar is dropped.
                    if (range == BarRange.BarRangeMonth) {
                        bar = null;
                        PriceBar previousBar = null;
                        Calendar previousCal = null;
                        ArrayList<PriceBar> newBars = new ArrayList<PriceBar>();
                        Iterator<PriceBar> iter = bars.iterator();

                        while (iter.hasNext()) {
                            previousBar = bar;
                            bar = (PriceBar) iter.next();
                            Calendar currentCal = CalendarUtil.toCalendar(this.getCalendar(), bar.getDate());
                            if (previousCal != null
                                    && ((currentCal.get(Calendar.MONTH) + 1) == (previousCal.get(Calendar.MONTH) + 1))) {
                                previousBar.setDate(bar.getDate());
                                previousBar.setClose(bar.getClose());
                                previousBar.setVolume(previousBar.getVolume() + bar.getVolume());
                                if (previousBar.getHigh() < bar.getHigh()) {
                                    previousBar.setHigh(bar.getHigh());
                                }
                                if (previousBar.getLow() > bar.getLow()) {
                                    previousBar.setLow(bar.getLow());
                                }
                                // the bar is assigned the previous month, now
                                // nicely merged
                                bar = previousBar;
                            } else {
                                newBars.add(bar);
                            }
                            previousCal = currentCal;
                        }
                        bars.clear();
                        bars.addAll(newBars);
                    }
                    // Reversed to newest first, so mergeLiveQuote treats index 0 as the latest day
                    // before month, quarter and year boundaries are marked.
                    Collections.reverse(bars);
                    mergeLiveQuote(symbol, range, bars);
                    markMonthBoundaries(series);
                }
            } else {
                // no histData
                series.setSourceName(symbol.getSymbolName());
            }
            if (bars.size() > 0) {
                series.setLoaded(true);
            }

        } catch (Exception pe) {
            Log.e("STD", "Error loding google chart prices", pe);
        }
    }

    /**
     * Reads one line and turns it into a bar, or returns null for a TIMEZONE_OFFSET line (which
     * sets marketCloseMinute) or a blank line. A line starting with 'a' holds an absolute time and
     * resets startDate; any other line's first field counts intervals after that start.
     */
    public PriceBar parseLine(HtmlScanner scanner, Symbol symbol, BarRange range) {
        String currentLine = scanner.readUntil("\n");
        PriceBar bar = null;
        if (!currentLine.startsWith("TIMEZONE_OFFSET")) {
            bar = new PriceBar();
        } else {
            List split = Arrays.asList(org.apache.commons.lang3.StringUtils.split(currentLine, "="));
            setMarketCloseMinute(split.size() == 2 ? NumberUtils.toInt((String) split.get(1)) : 0);
            return null;
        }
        if (org.apache.commons.lang3.StringUtils.isEmpty(currentLine)) {
            return null;
        }
        List split = Arrays.asList(org.apache.commons.lang3.StringUtils.split(currentLine, ","));
        Date date = null;
        if (currentLine.startsWith("a")) {
            // absolute timestamp, later lines are offsets in intervals from it
            int secondsSince1970 = NumberUtils.toInt(((String) split.get(0)).substring(1));

            MarketHours quoteSource = symbol.getQuoteSource();
            long closeTimeOffsetInSeconds = quoteSource.getCloseHour() * 3600 + 
            		quoteSource.getCloseMinute() * 60;
            
            long openTimeOffsetInSeconds = quoteSource.getOpenHour() * 3600 + 
            		quoteSource.getOpenMinute() * 60;
            // For daily rows the time is moved back by the session length: open 9:30 and close
            // 16:00 give 57600 - 34200 = 23400 seconds. Ranges whose value is at least
            // BarRangeWeek's move back a further 5 days (432000 seconds), and intraday rows are
            // not moved.
            long offset = closeTimeOffsetInSeconds - openTimeOffsetInSeconds;
            if (range.getValue() >= BarRange.BarRangeWeek.getValue()) {
                offset += 5 * 86400L;
            } else if (range == BarRange.BarRangeIntraday || range == BarRange.BarRangeIntradayWeek) {
                offset = 0L;
            }
            date = DateUtils.fromSeconds(secondsSince1970 - offset);
            setStartDate(date);
        } else {
            split = Arrays.asList(org.apache.commons.lang3.StringUtils.split(currentLine, ","));
            // With INTERVAL 300, an offset of 12 gives a bar 3600 seconds after startDate.
            int offset = NumberUtils.toInt((String) split.get(0));
            offset *= this.getInterval();
            date = DateUtils.addSeconds(offset, getStartDate());
        }

        // The columns after the date are read by position as close, high, low, open and volume.
        double close = NumberUtils.toDouble((String) (split.get(1)));
        double high = NumberUtils.toDouble((String) (split.get(2)));
        double low = NumberUtils.toDouble((String) (split.get(3)));
        double open = NumberUtils.toDouble((String) (split.get(4)));
        long volume = NumberUtils.toInt((String) (split.get(5)));
        // A positive close fills any zero high, low or open, so the row "5,10.2,0,0,0,100" becomes
        // a flat 10.2 bar with volume 100.
        if (close > 0) {
            high = high == 0 ? close : high;
            low = low == 0 ? close : low;
            open = open == 0 ? close : open;
        }
        bar.setDate(date);
        bar.setOpen(open);
        bar.setHigh(high);
        bar.setLow(low);
        bar.setClose(close);
        bar.setVolume(volume);

        return bar;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setMarketCloseMinute(int marketCloseMinute) {
        this.marketCloseMinute = marketCloseMinute;
    }

}
