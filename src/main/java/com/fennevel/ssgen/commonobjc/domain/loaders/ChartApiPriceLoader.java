/*
 * Fetches a CSV price series from the Yahoo chart API for one symbol and fills the given
 * PriceSeries in place with PriceBar objects, newest first. load picks a URL and a matching
 * DateParser by range, fetches the text, then hands it line by line to parseRow. parseRow either
 * stores a key:value line in the metadata map or turns a six-field row into a bar. For the
 * intraday-week range, the static aggregateBars folds the parsed bars into 30-minute bars before
 * the list is reversed; V7PriceLoader also calls aggregateBars. The inherited calendar and the
 * metadata map are instance state that each load replaces.
 */
package com.fennevel.ssgen.commonobjc.domain.loaders;

import android.util.Log;

import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.HtmlScanner;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.MarketHours;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads Yahoo chart API price series as CSV, for intraday, daily, weekly and monthly ranges.
 */
public class ChartApiPriceLoader extends BarPeriodGrouper {



    /**
     * Key/value pairs from the non-price lines of the last parsed response. A fresh map replaces
     * it each time a response is parsed, so it is null until the first one.
     */
    private HashMap<String, String> metadata;



    /**
     * Turns the first CSV field into a Date, or returns null when it can't. load picks the
     * implementation by range because daily rows carry yyyyMMdd dates and intraday rows carry
     * epoch seconds.
     */
    private interface DateParser {
        public Date parse(String ds);
    }



    /**
     * Clears the series' bar list and refills that same list. dateToGet is not read; the range
     * alone decides how much history is asked for. Any exception is logged, and the list keeps
     * whatever was added before it.
     */
    public void load(PriceSeries series, Symbol symbol, Date dateToGet, BarRange rangeToGet) {
        ArrayList<PriceBar> outBars = series.getBars();
        outBars.clear();

        try {
            setCalendar( new GregorianCalendar());
            boolean isIntraday = (rangeToGet == BarRange.BarRangeIntraday
                    || rangeToGet == BarRange.BarRangeIntradayWeek);
            // Years of history per range: 2 for days, 5 for weeks, 10 for months, and 2 otherwise.
            // Only the non-intraday URL uses this value.
            int yearsBack = (rangeToGet == BarRange.BarRangeDay)?2:((rangeToGet == BarRange.BarRangeWeek)?5:
                    ((rangeToGet == BarRange.BarRangeMonth)?10:2));

            String url;
            DateParser dateParser;

            if (!isIntraday) {
                int years = CalendarUtil.toCalendar(getCalendar(), new Date()).get(Calendar.YEAR);
                // ys is the first year and yz the span, so for weeks with current calendar year Y
                // the request gets ys = Y - 5 and yz = 5. The yChartHist.url property can replace
                // the pattern.
                url = String.format(
                        AppProperties.getString("yChartHist.url", "http://chartapi.finance.yahoo.com/instrument/1.0/%s/chartdata;type=quote;ys=%s;yz=%s/csv"),
                        symbol.getEncodedQuoteKey(),
                        new Integer(years - yearsBack),
                        new Integer(yearsBack));
                // The format is built once and captured by the parser, so every row of this
                // response shares it.
                final SimpleDateFormat format = new SimpleDateFormat();
                format.setTimeZone(symbol.getQuoteSource().getTimeZone());
                format.applyPattern("yyyyMMdd");
                dateParser = new DateParser() {
                    @Override
                    public Date parse(String ds) {
                        Date date = null;
                        try {
                            date = format.parse(ds);
                            if(date == null) {
                                return date;
                            }
                            // Date-only rows are moved to the market open: with a 9:30 open the
                            // shift is 9*3600 + 30*60 = 34200 seconds after local midnight.
                            date = DateUtils.addSeconds((symbol.getQuoteSource().getOpenHour() * 3600 + symbol.getQuoteSource().getOpenMinute() * 60), date);
                        }
                        catch (ParseException e) {
                            // ignore
                        }
                        return date;
                    }
                };
            }
            else {
                // Both intraday ranges request the same 15 days; the week variant differs only in
                // the 30-minute aggregation applied after parsing.
                int rane = 0;
                if (rangeToGet == BarRange.BarRangeIntraday) {
                    rane = 15;
                }
                else if (rangeToGet == BarRange.BarRangeIntradayWeek) {
                    rane = 15;
                }
                url = String.format(
                        "http://chartapi.finance.yahoo.com/instrument/1.0/%s/chartdata;type=quote;range=%sd/csv",
                        symbol.getEncodedQuoteKey(),
                        new Integer(rane));
                dateParser = new DateParser() {
                    @Override
                    public Date parse(String ds) {
                        // Intraday rows carry a timestamp in seconds since the epoch rather than a
                        // calendar date.
                        return DateUtils.fromSeconds(NumberUtils.toDouble(ds));
                    }
                };
            }

            URL theURL = new URL(url);

            String text = null;
            int retries = 0;
            // The loop makes a single fetch attempt; text stays null if that attempt returns
            // nothing.
            while (retries < 1) {
                retries += 1;
                text = HttpUtil.fetch(theURL);
                if (text != null) {
                    break;
                }
            }

            // A series already marked complete is left untouched, even though the download above
            // has already run.
            if (!series.isComplete()) {
                // An empty body, or one that begins like an HTML or XML document, is handled as a
                // failed download: the series gets its source name and no bars.
                if (text == null || text.length() == 0 ||
                        text.startsWith("<!doctype html public") || text.startsWith("<?")) {
                    series.setSourceName(symbol.getSymbolName());
                } else {
                    HtmlScanner scanner = new HtmlScanner(text);

                    setMetadata(new HashMap<String, String>(10));
                    // Switches the inherited calendar to the quote source's time zone before any
                    // bar is built.
                    getCalendar().setTimeZone(symbol.getQuoteSource().getTimeZone());

                    // Each parseRow call consumes one line; metadata, skipped or unparsable lines
                    // return null and are dropped.
                    while(!scanner.isAtEnd()) {
                        PriceBar pb = parseRow(scanner, symbol, rangeToGet, dateParser, symbol.getQuoteSource());
                        if (pb != null) {
                            outBars.add(pb);
                        }
                    }

                    // aggregate weekly
                    aggregateWeekly(outBars, symbol, rangeToGet);

                    // aggregateBars walks the bars forward in time, so it runs before this
                    // reverse; afterwards the newest bar sits at index 0.
                    Collections.reverse(outBars);

                    if (!isIntraday) {
                        // merge in the latest quote
                        mergeLiveQuote(symbol, rangeToGet, outBars);
                        markMonthBoundaries(series);
                    }
                    else {
                        markIntradayBoundaries(series);
                    }
                }

                // Loaded is set only when at least one bar was parsed, so an empty or rejected
                // response leaves the flag as it was.
                if (outBars.size() > 0) {
                    series.setLoaded(true);
                }
            }
        } catch(Exception ex) {
            Log.e("STD", "Error loading yahoo prices", ex);
        }

    }

    /**
     * Only BarRangeIntradayWeek is folded, into 30-minute bars; every other range leaves the list
     * unchanged.
     */
    public static void aggregateWeekly(ArrayList bars, Symbol theSymbol, BarRange whatToGet) {
        if (whatToGet == BarRange.BarRangeIntradayWeek) {
            aggregateBars(bars, theSymbol, 30);
        }
    }

    /**
     * Folds bars, given in ascending time, into fixed buckets of the given length that restart at
     * the market open each day, then replaces the list's contents. With 30 minutes and a 9:30
     * open, rows at 9:30 and 9:45 fall before 10:00 and merge into one bar dated 9:30. A row at
     * 10:00 is not before 10:00, so it starts a new bar dated 10:00 that ends at 10:30.
     */
    public static void aggregateBars(ArrayList<PriceBar> bars, Symbol symbol, int minutes) {
        ArrayList<PriceBar> outBars = new ArrayList();
        PriceBar currentBar = null;
        Date lastMinuteInDay = null;
        Date lastMinuteInBar = null;

        for(int idx = 0; idx < bars.size(); idx++) {
            PriceBar origBar = bars.get(idx);

            if (currentBar != null
                    && origBar.getDate().before(lastMinuteInBar)) { // bar exists and is in bar's interval
                // add to current bar
                if (origBar.getHigh() > currentBar.getHigh()) {
                    currentBar.setHigh(origBar.getHigh());
                }

                if (origBar.getLow() < currentBar.getLow()) {
                    currentBar.setLow(origBar.getLow());
                }

                currentBar.setClose(origBar.getClose());
                currentBar.setVolume(currentBar.getVolume() + origBar.getVolume());
            } else {
                Date barStart;
                // A new day starts on the first bar or on any bar stamped after the previous day's
                // close time. A bar stamped exactly at the close is not after it, so it stays in
                // the current day.
                if (lastMinuteInDay == null
                        || (origBar.getDate().after(lastMinuteInDay)
                            && !lastMinuteInDay.equals(origBar.getDate()))) {
                    // new trading day: the first bar starts at the market open
                    lastMinuteInDay = symbol.getQuoteSource().atCloseTime(origBar.getDate());
                    barStart = symbol.getQuoteSource().atOpenTime(origBar.getDate());
                    lastMinuteInBar = DateUtils.addSeconds(minutes * 60, barStart);
                }
                else {
                    // same day: the next bar starts where the previous one ended
                    barStart = lastMinuteInBar;
                    // Buckets advance one length at a time: if the rows skip a gap, the new bar
                    // still starts at the previous bucket's end, not at the row's own time.
                    lastMinuteInBar = DateUtils.addSeconds(minutes * 60, lastMinuteInBar);
                }
                // The new bucket takes all of the first row's values but is dated at the bucket
                // start, not at the row's time.
                currentBar = new PriceBar();
                currentBar.setDate(barStart);
                currentBar.setOpen(origBar.getOpen());
                currentBar.setHigh(origBar.getHigh());
                currentBar.setLow(origBar.getLow());
                currentBar.setClose(origBar.getClose());
                currentBar.setVolume(origBar.getVolume());
                outBars.add(currentBar);
            }
        }

        // The caller's list is changed in place, so a reference held by the series stays valid.
        bars.clear();
        bars.addAll(outBars);
    }

    /**
     * Reads one line and returns a bar only for a six-field data row with a parsable date; every
     * other line returns null. Fields run date, close, high, low, open, volume. interval and
     * quoteSource are not read here.
     */
    public PriceBar parseRow(HtmlScanner scanner, Symbol symbol, BarRange interval, DateParser dateParser, MarketHours quoteSource) {
        PriceBar pb = null;

        String line = scanner.readUntil("\n");
        if (line == null) {
            line = "";
        }
        // StringUtils.split drops empty tokens, so a row with an empty field yields fewer than six
        // pieces and takes the metadata path.
        List bits = Arrays.asList(org.apache.commons.lang3.StringUtils.split(line, ","));
        if (bits.size() != 6) {
            // "key:value" metadata line
            List items = Arrays.asList(org.apache.commons.lang3.StringUtils.split(line, ":"));
            // Only lines that split into exactly two non-empty pieces are kept, so a value
            // containing another colon is dropped. A repeated key overwrites the earlier value.
            if (items.size() == 2) {
                String key = (String) items.get(0);
                String val = (String) items.get(1);
                getMetadata().put(key, val);
            }

        }
        else {
            // A six-field line starting with values: is skipped instead of being read as prices.
            if (line.startsWith("values:")) {
                // skip
            }
            else {
                dateParser.parse((String) bits.get(0));
                Date theDate = dateParser.parse((String) bits.get(0));
                double close = NumberUtils.toDouble((String) (bits.get(1)));
                double high = NumberUtils.toDouble((String) (bits.get(2)));
                double low = NumberUtils.toDouble((String) (bits.get(3)));
                double open = NumberUtils.toDouble((String) (bits.get(4)));
                // Volume goes through an int conversion before it is widened to long.
                long volume = NumberUtils.toInt((String) (bits.get(5)));

                if (theDate == null) {
                    // date could not be parsed
                }
                else {
                    // When close is positive, zero fields fall back to it: a row with close 10.5
                    // and zero high, low and open gets 10.5 for all three. With a zero close
                    // nothing is filled in.
                    if (close > 0) {
                        if (high == 0) {
                            high = close;
                        }
                        if (low == 0) {
                            low = close;
                        }
                        if (open == 0) {
                            open = close;
                        }
                    }
                    pb = new PriceBar();
                    pb.setDate(theDate);
                    pb.setOpen(open);
                    pb.setHigh(high);
                    pb.setLow(low);
                    pb.setClose(close);
                    pb.setVolume(volume);
                }
            }
        }

        return pb;
    }

    public HashMap<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(HashMap<String, String> metadata) {
        this.metadata = metadata;
    }

}
