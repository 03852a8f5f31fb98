/*
 * Builds a daily, weekly or monthly PriceSeries from a Yahoo historical-prices CSV and keeps a
 * per-symbol cache file that counts as fresh for 30 minutes. load reads the cache or downloads the
 * table, and starts a background thread to write a new download to the cache. It then skips the
 * header line and feeds each row to parseCsvRow. parseCsvRow rescales prices by adjClose / close,
 * keeps the factor in the scale field, and compares it with the previous row's factor to adjust
 * the prior bar when a large jump appears. The first row goes to the inherited addOrMergeBar;
 * later rows are appended directly.
 */
package com.fennevel.ssgen.commonobjc.domain.loaders;

import android.util.Log;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CalendarUtil;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.HtmlScanner;
import com.fennevel.ssgen.HttpUtil;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.BarRange;
import com.fennevel.ssgen.commonobjc.domain.MarketHours;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.io.File;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Downloads historical prices as CSV in days, weeks and months.
 */

public class EodCsvPriceLoader extends BarPeriodGrouper {

    /**
     * Parses one CSV row into a bar. Prices are scaled by adjClose / close; the scale is kept
     * between rows, and a jump in it on weekly or monthly data is treated as a split and
     * applied to the previous bar.
     */
    public PriceBar parseCsvRow(HtmlScanner scanner, SimpleDateFormat nf, MarketHours theMarket, PriceSeries priceSeries) {
        PriceBar retVal = null;

        // The date is read up to the first comma; if that read reaches the end of the text there
        // is no further row, and null is returned.
        String sDate = scanner.readUntil(",");
        if (!scanner.isAtEnd()) {
            retVal = new PriceBar();

            // Column order after the date is open, high, low, close, volume and adjusted close.
            scanner.skipUntil(",");
            double open = scanner.readDouble();
            scanner.skipUntil(",");
            double high = scanner.readDouble();
            scanner.skipUntil(",");
            double low = scanner.readDouble();
            scanner.skipUntil(",");
            double close = scanner.readDouble();
            scanner.skipUntil(",");
            long volume = scanner.readLong();
            scanner.skipUntil(",");
            double adjClose = scanner.readDouble();

            // We apply a scaling factor equal to "adjClose / close"

            double scale = adjClose / close;

            // With close 100 and adjClose 50 the scale is 0.5, so open, high and low are halved
            // and the stored close is the adjusted 50.
            open *= scale;
            high *= scale;
            low *= scale;

            // No comparison is made while the series' scale is zero. The change is measured
            // against the loader's own scale from the previous row and is always taken as a ratio
            // of at least 1.
            if (priceSeries.getScale() != 0) {

                double changeInRate;
                // With a previous scale of 1.0 and a current one of 0.5, changeInRate is 1.0 / 0.5
                // = 2.0, above the 1.8 threshold.
                if (scale > getScale()) {
                    changeInRate = scale / getScale();
                }
                else {
                    changeInRate = getScale() / scale;
                }

                // for week and month data > factor of 1.8 in price in one bar is a split
                if (changeInRate > 1.8 && (priceSeries.getRangeType() == BarRange.BarRangeWeek
                        || priceSeries.getRangeType() == BarRange.BarRangeMonth)) {
                    // this is a split!
                    double scale2 = scale / getScale();
                    // scale2 is the raw ratio, 0.5 / 1.0 = 0.5 in that example. The previous bar's
                    // open is multiplied by it, and because 0.5 < 0.6 its high is too; a ratio of
                    // 0.6 or more scales its low instead.
                    PriceBar lastBar = CollectionUtils.lastOf(priceSeries.getBars());

                    lastBar.setOpen(lastBar.getOpen() * scale2);  // split scale off open

                    if (scale2 < 0.6) {
                        lastBar.setHigh(lastBar.getHigh() * scale2);
                    }
                    else {
                        lastBar.setLow(lastBar.getLow() * scale2);
                    }
                }
            }

            // Stored after the comparison, so the next row is measured against this one.
            setScale( scale);

            // offset of the market open time from midnight
            long offset = theMarket.getOpenHour() * 3600 + theMarket.getOpenMinute() * 60;
            // With a null date the bar gets no date; a parse failure is logged and likewise leaves
            // the date unset while the prices are still filled in.
            if (sDate != null) {
                try {
                    Date nsDate = nf.parse(sDate);
                    Date nPosixDate = DateUtils.addSeconds(offset, nsDate);
                    retVal.setDate(nPosixDate);
                } catch (ParseException e) {
                    Log.e("STD", "Error parsing date", e);
                }
            }

            retVal.setOpen(open);
            retVal.setHigh(high);
            retVal.setLow(low);
            // The stored close is the adjusted close, in line with the scaled open, high and low.
            retVal.setClose(adjClose);
            retVal.setVolume(volume);
        }

        return retVal;
    }

    /** Cache file for the given symbol and bar range. */
    public static File cacheFile(Symbol theSymbol, BarRange whatToGet) {

        File retVal;

        {
            // Prefix D, M or Y marks day, week or month, and other ranges get no prefix; symbol id
            // 42 with weeks gives Mcache42 in the app's cache directory.
            String base = "";
            if (BarRange.BarRangeDay == whatToGet) {
                base = "D";
            } else if (BarRange.BarRangeWeek == whatToGet) {
                base = "M";
            } else if (BarRange.BarRangeMonth == whatToGet) {
                base = "Y";
            }

            base = String.format("%scache%d", base, theSymbol.getId());

            retVal = new File(AppContext.getContext().getCacheDir(), base);
        }

        return retVal;
    }

    /** Contents of the cache file, or null if it is missing, older than 30 minutes
     * or unreadable. */
    public String readCache(Symbol theSymbol, BarRange whatToGet) {

        String retVal = null;

        String cacheFile = cacheFile(theSymbol, whatToGet).toString();
        if (cacheFile != null && (new File(cacheFile)).exists()) {
            Date lastModDate = new Date((new File(cacheFile)).lastModified());
            Date thirtyMinBack = DateUtils.addSeconds(-30 * 60);

            // Freshness compares the file's modification time with thirtyMinBack in milliseconds;
            // a failed read is logged and counts as a cache miss.
            if (lastModDate.getTime() > thirtyMinBack.getTime()) {
                // it is within 30 minutes

                try {
                    retVal = HttpUtil.readFile(cacheFile);
                } catch (Exception e) {
                    Log.i("StdLog", String.format("Error occured %s", e));
                }
            }
        }

        return retVal;
    }

    /**
     * Writes the cache file.
     *
     * @param params params[0]: path of the cache file, params[1]: contents to write
     */
    public void writeCacheFile(List<String> params) {
        // Both values travel in one list because the Runnable in load captures it: index 0 is the
        // path, index 1 the text to write.
        String cacheFile = params.get(0);
        String cacheContents = params.get(1);
        HttpUtil.writeFile(cacheContents, new File(cacheFile));
    }

    /**
     * Clears and refills the series' bar list in place. asofDate sets the first day of a download,
     * but a fresh cache file is used regardless of it, since the file name depends only on symbol
     * and range.
     */
    public void load(PriceSeries series, Symbol symbol, Date asofDate, BarRange rangeToGet) {
        ArrayList<PriceBar> outBars = series.getBars();
        outBars.clear();

        try {
            String text = null;

            text = readCache(symbol, rangeToGet);
            // cachedData also decides later whether to rewrite the cache; text that came from the
            // file is not written back.
            boolean cachedData = (text != null);

            setCalendar( new GregorianCalendar());

            if (!cachedData) {
                Calendar startDate = CalendarUtil.toCalendar(getCalendar(), asofDate);
                Calendar endDate = CalendarUtil.toCalendar(getCalendar(), new Date());

                String strParam = null;
                if (rangeToGet == BarRange.BarRangeDay) {
                    strParam = "d";
                } else if (rangeToGet == BarRange.BarRangeWeek) {
                    strParam = "w";
                } else if (rangeToGet == BarRange.BarRangeMonth) {
                    strParam = "m";
                }

                // Calendar fields 2, 5 and 1 are month, day of month and year. The month goes out
                // zero-based as get returns it, because the +1 and -1 cancel. The yHistEodCsv.url
                // property can replace the pattern.
                String url = String.format(AppProperties.getString("yHistEodCsv.url", "http://ichart.finance.yahoo.com/table.csv?s=%s&a=%02d&b=%d&c=%d&d=%02d&e=%d&f=%d&g=%s&ignore=.csv"),
                        symbol.getEncodedQuoteKey(),
                        startDate.get(2) + 1 - 1,
                        startDate.get(5),
                        startDate.get(1),
                        endDate.get(2) + 1 - 1,
                        endDate.get(5),
                        endDate.get(1),
                        strParam);

                URL theURL = new URL(url);

                int retries = 0;
                // Up to three attempts, stopping at the first non-null response.
                while (retries < 3) {
                    retries += 1;
                    text = HttpUtil.fetch(theURL);
                    if (text != null) {
                        break;
                    }
                }
            }

            if (!series.isComplete()) {
                // A missing body, or one that begins like an HTML or XML page, gives no bars; only
                // the source name is set.
                if (text == null ||
                        text.startsWith("<!doctype html public") || text.startsWith("<?")) {
                    series.setSourceName(symbol.getSymbolName());
                } else {
                    if (!cachedData) {
                        String cacheFile = cacheFile(symbol, rangeToGet).toString();
                        if (cacheFile != null) {
                            final List<String> params = Arrays.asList(cacheFile, text);
                            // write the cache file in the background
                            Thread th = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    writeCacheFile(params);
                                }
                            });
                            // The thread is not joined, so parsing goes on while the cache file is
                            // being written.
                            th.start();
                        }
                    }

                    // CSV dates are yyyy-MM-dd read in the quote source's time zone; parseCsvRow
                    // then moves each one to the market open.
                    SimpleDateFormat nf = new SimpleDateFormat();
                    nf.setTimeZone(symbol.getQuoteSource().getTimeZone());
                    nf.applyPattern("yyyy-MM-dd");

                    HtmlScanner scanner = new HtmlScanner(text);

                    // skip the header line
                    scanner.readUntil("\n");
                    if (!scanner.isAtEnd()) {
                        PriceBar pb = parseCsvRow(scanner,
                                nf, symbol.getQuoteSource(), series);
                        if (pb != null) {
                            // Only the first row goes through addOrMergeBar; the bar then read
                            // from index 0 seeds the period tracking for the rows that follow.
                            addOrMergeBar(symbol, pb, rangeToGet, nf, series.getBars());
                            getCalendar().setTimeZone(symbol.getQuoteSource().getTimeZone());
                            PriceBar lastBar = series.getBars().get(0);
                            Calendar lastPeriod = CalendarUtil.toCalendar(getCalendar(), lastBar.getDate());

                            lastPeriod = trackLastPeriod(lastPeriod, series);

                            // Later rows are appended directly. The loop ends at the end of the
                            // text or at the first row for which parseCsvRow returns null.
                            for (;;) {
                                if (scanner.isAtEnd()) {
                                    break;
                                }
                                pb = parseCsvRow(scanner,
                                        nf, symbol.getQuoteSource(), series);
                                if (pb == null) {
                                    break;
                                }
                                outBars.add(pb);
                                lastPeriod = trackLastPeriod(lastPeriod, series);
                            }
                        }
                        else {
                            // If the first row yields no bar, nothing is loaded and only the
                            // source name is set.
                            series.setSourceName(symbol.getSymbolName());
                        }
                    }
                }
                if (outBars.size() > 0) {
                    series.setLoaded(true);
                }
            }
        }
        catch (Exception ex) {
            // Any exception is logged, and the list keeps the bars added before it.
            Log.e("StdLog", String.format("Exception"), ex);
        }

    }

    /**
     * Last adjClose / close factor seen by parseCsvRow. It carries over from one row to the next
     * so a jump between consecutive rows can be detected.
     */
    private double scale;

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
