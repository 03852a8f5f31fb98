/*
 * Collects tiny intraday chart requests per symbol and waits 500 ms so that requests arriving
 * together share one batch, then loads the images on background threads. queueTinyChart fills two
 * maps keyed by symbol name and arms a Timer. The timer's thread runs loadQueuedCharts, which
 * takes and clears those maps under the instance lock and passes groups of up to ten symbols to
 * loadGoogleCharts. Symbols not fetched as a combined image go to startYahooDownload, one thread
 * per symbol. Each icon is stored on the Symbol under that symbol's lock, and its ChartListener
 * gets onChartLoaded if wantsChart accepts it.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.fennevel.ssgen.DateUtils;
import com.fennevel.ssgen.DrawableSizes;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.NumberUtils;
import android.util.Size;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

 public class ChartLoader {

    public static String chartsUpdatedNotification = "ChartsUpdatedNotification";
    /**
     * Read once from tinyIntradayChart.refresh and shared by all instances; -1 means not yet read.
     * It is passed to DateUtils.addSeconds, so it counts seconds: with the default 15, a chart
     * younger than 15 s is current.
     */
    private static long refreshMillis = -1;

    /**
     * Symbols waiting for the next batch, keyed by symbol name; null once loadQueuedCharts has
     * claimed a batch.
     */
    private HashMap<String, Symbol> pendingCharts;

    private HashMap<String, ChartListener> callbacks;
    /**
     * Non-null while a batch waits to run; loadQueuedCharts uses its presence to claim the batch.
     */
    private Timer timer;

    /**
     * When the current timer was armed; a value later than now, after the clock was set back,
     * forces a new timer.
     */
    private Date lastRequest;

    private ChartListener chartListener;

    /**
     * Skips the symbol when charts are disabled, when its icon is within the refresh window, or
     * when a download failed within failedLoadingTinyChart.timeout seconds. The first call with no
     * timer arms one, and calls within the next 500 ms only add entries. A repeat request for the
     * same symbol name replaces its symbol and listener.
     */
    public void queueTinyChart(Symbol s, ChartListener callback) {
        if (!AppProperties.getBoolean("tinyIntradayChart.enabled", true)) {
            return;
        }

        if (refreshMillis < 0) {
            refreshMillis = NumberUtils.toLong(AppProperties.getString("tinyIntradayChart.refresh", "15")) ;
        }


        Date refreshDate = DateUtils.addSeconds(-refreshMillis);
        // With 15 s, an icon stamped 10 s ago returns here and one stamped 20 s ago is queued.
        if (s.getIcon() != null && s.getTinyChartTime() != null && s.getTinyChartTime().getTime() > refreshDate.getTime()) {
            return;
        }

        synchronized (this) {
            // chartTime marks a failed download, as set by downloadYahooChartTask. With the
            // default 600 s, a failure 5 minutes ago skips the symbol; an older failure clears the
            // mark so the symbol is retried.
            if (s.getChartTime() != null) {
                int timeOut = AppProperties.getInt("failedLoadingTinyChart.timeout", 600) ; //10mi
                if (s.getChartTime().after(DateUtils.addSeconds(-timeOut))) {
                    Log.i("StdLog", String.format("Failed loading tiny chart less than 10 min ago"));
                    return;
                }
                else {
                    s.setChartTime(null);
                }
            }
            Date now = new Date();
            boolean expired = (lastRequest == null || now.before(lastRequest));
            if (timer == null ||  expired  ) {
                Timer t = new Timer();
                setTimer(t);
                lastRequest = new Date();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleImageLoad();
                    }
                }, 500);
                if (getCallbacks() == null) {
                    setCallbacks(new HashMap<String, ChartListener>(10));
                }
                if (getPendingCharts() == null) {
                    setPendingCharts(new HashMap<String, Symbol>(10));
                }
            }
            getCallbacks().put(s.getSymbolName(), callback);
            getPendingCharts().put(s.getSymbolName(), s);
        }
    }

    /**
     * Moves loadQueuedCharts onto its own thread so the Timer thread returns at once.
     */
    public void scheduleImageLoad() {
        if (!AppProperties.getBoolean("tinyIntradayChart.enabled", true)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                loadQueuedCharts();
            }
        }, "requestImagesOnThread").start();
    }

    /**
     * Under the lock it cancels the timer and swaps both maps for null, so a later queueTinyChart
     * starts a fresh batch while this one runs outside the lock. A null timer means another call
     * already claimed the batch.
     */
    public void loadQueuedCharts() {
        HashMap<String, ChartListener> callbacks;
        HashMap<String, Symbol> pendingCharts;
        synchronized (this) {
            Timer timer = getTimer();
            if (timer == null) {
                return;
            }
            timer.cancel();
            setTimer(null);
            callbacks = new HashMap<String, ChartListener>(getCallbacks());
            pendingCharts = new HashMap<String, Symbol>(getPendingCharts());

            setPendingCharts(null);
            setCallbacks(null);
        }
        // With 23 pending symbols, two groups of 10 are sent inside the loop and the remaining 3
        // after it.
        int maxBatchCount = 10;
        ArrayList<Symbol> items = new ArrayList<Symbol>(maxBatchCount);
        Set<String> keys = pendingCharts.keySet();
        for (String key : keys) {
            items.add(pendingCharts.get(key));
            if (items.size() >= maxBatchCount) {
                loadGoogleCharts(items, callbacks);
                items.clear();
            }
        }
        if (items.size() > 0) {
            loadGoogleCharts(items, callbacks);
        }
        // items still holds only the final partial group, which is empty when the count is a
        // multiple of ten. Only those symbols reach loadYahooCharts.
        loadYahooCharts(items, callbacks);
        if (items.size() > 0 && chartListener != null) {
            EventBus.getInstance().post(chartsUpdatedNotification, ChartLoader.class);
            chartListener.onBatchComplete();
        }
    }

    /**
     * Starts a download for each symbol whose icon is missing or older than the refresh window.
     * Returns false only when yTinyIntradayChart.enabled is off, otherwise true without waiting
     * for the downloads.
     */
    public boolean loadYahooCharts(List<Symbol> batch, Map<String, ChartListener> callbacks) {
        if (!AppProperties.getBoolean("yTinyIntradayChart.enabled", true)) {
            return false;
        }
        if (refreshMillis < 0) {
            refreshMillis = NumberUtils.toLong(AppProperties.getString("tinyIntradayChart.refresh", "15")) ;
        }
        Date refreshDate = DateUtils.addSeconds(-refreshMillis);

        for (Symbol s : batch) {
            if (s.getIcon() == null || s.getTinyChartTime() == null || s.getTinyChartTime().getTime() <= refreshDate.getTime()) {
                startYahooDownload(s, callbacks);
            }
        }
        return true;
    }

    /**
     * Spot quotes are skipped. When TinyIntradayChartImageLoader.useGoog is on, symbols on a
     * special exchange are fetched as one combined image; all others get their own Yahoo download.
     * Returns false only when gTinyIntradayChart.enabled is off, so true does not mean a chart
     * loaded.
     */
    public boolean loadGoogleCharts(List<Symbol> batch, Map<String, ChartListener> callbacks) {
        if (!AppProperties.getBoolean("gTinyIntradayChart.enabled", true)) {
            return false;
        }
        ArrayList<Symbol> pendingItems = new ArrayList<Symbol>(10);
        for (Symbol s : batch) {
            if ( !s.isSpotQuote() ) {
                if ( AppProperties.getBoolean("TinyIntradayChartImageLoader.useGoog", false) && s.isSpecialExchange() ) {
                    pendingItems.add(s);
                }
                else {
                    startYahooDownload(s, callbacks);
                }
            }
        }
        // The encoded URLs are joined with commas into the template's %s, so one request covers
        // every pending symbol.
        StringBuilder symbols = new StringBuilder(10);
        if (pendingItems.size() > 0) {
            for (Symbol s : pendingItems) {
                if (symbols.length() > 0) {
                    symbols.append(",");
                }
                symbols.append(s.getEncodedUrl());
            }
            URL url = null;
            try {
                url = new URL(String.format(AppProperties.getString("gTinyIntradayChart.url", "http://www.google.com/finance/chart?cht=s&q=%s&p=1d"), symbols));
            } catch (MalformedURLException e) {
                Log.e("STD", "Malformed url", e);
            }
            // When no bitmap comes back, the pending symbols get no icon and no listener call.
            Bitmap image = RemoteImageLoader.loadBitmap(url);
            if (image != null) {
                Bitmap finalImage = image;
                int index = 0;
                // Each symbol owns a 15-pixel row: 3 symbols need a 45-pixel image, which gives
                // batchCount 15 and rows at y 0, 15 and 30.
                int expectedHeight = 15;
                int imageHeight = image.getHeight();
                int imageWidth = image.getWidth();
                // one row of the image per symbol
                int batchCount = imageHeight / pendingItems.size();

                // A 40-pixel image for 3 symbols gives 13 per row and is rejected. Several symbols
                // are then retried one at a time through this method, and a lone symbol falls back
                // to Yahoo.
                if (finalImage == null || imageWidth < 2 || imageHeight < 2 || batchCount != expectedHeight) {
                    if (pendingItems.size() > 1) {
                        for (Symbol s : pendingItems ) {
                            loadGoogleCharts( Collections.singletonList(s), callbacks);
                        }
                    }
                    else if (pendingItems.size() == 1) {
                        startYahooDownload(pendingItems.get(0), callbacks);
                    }
                } else {
                    Date date = new Date();
                    for (Symbol s : pendingItems ) {
                        synchronized (s) {
                            // A lone symbol keeps the whole image; otherwise the row at y =
                            // index*15 is cut out.
                            if (pendingItems.size() == 1) {
                                s.setIcon(new BitmapDrawable(null, finalImage));
                            } else {
                                Bitmap part = Bitmap.createBitmap(finalImage, 0, index*expectedHeight, image.getWidth(), expectedHeight);
                                s.setIcon(new BitmapDrawable(null, part));
                                index++;
                            }

                            s.setTinyChartTime(date);
                        }

                        ChartListener callback = callbacks.get(s.getSymbolName());
                        if (callback.wantsChart(s)) {
                            callback.onChartLoaded(s);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Unpacks the symbol and callbacks from startYahooDownload. On failure it stamps chartTime, so
     * queueTinyChart holds that symbol back for the failure timeout.
     */
    public void downloadYahooChartTask(List params) {
        final Symbol s = (Symbol)params.get(0);
        Map callbacks = (Map)params.get(1);
        boolean result = downloadYahooChart(s, callbacks);
        if (!result) {
            s.setChartTime(new Date());
        }
    }


    public void startYahooDownload(final Symbol s, final Map callbacks) {
        final List list = Arrays.asList(s, callbacks);
        Thread t = new Thread ( new Runnable() {
            @Override
            public void run() {
                downloadYahooChartTask(list);
            }
        }, "downloadYFImageFor-" + (s != null?s.getSymbolName():""));
        t.start();
    }


    /**
     * Spot quotes use the futures symbol, others the encoded quote key. Returns false when Yahoo
     * charts are disabled, no image came back, or the image is under 2x2 pixels. On success it
     * stores a 50x15 icon, an empty chart rect and the load time.
     */
    public boolean downloadYahooChart(Symbol s, Map<String, ChartListener> callbacks) {
        if (!AppProperties.getBoolean("yTinyIntradayChart.enabled", true)) {
            return false;
        }
        String symbols = "";
        if ( s.isSpotQuote() ) {
            symbols = s.getFuturesSymbol();
        }
        else {
            symbols = s.getEncodedQuoteKey();
        }

        URL url = null;
        try {
            String ss = AppProperties.getString("yTinyIntradayChart.url", "http://ichart.finance.yahoo.com/h?s=%s&lang=en-US&region=US");
            String usString = String.format(ss, symbols);
            url = new URL(usString);
        } catch (MalformedURLException e) {
            Log.e("STD", "Malformed url", e);
        }

        BitmapDrawable image = RemoteImageLoader.loadDrawable(url);
        if (image != null) {
            Size size = DrawableSizes.sizeOf(image);
            if (size.getWidth() < 2 || size.getHeight() < 2) {
                return false;
            }
            Date date = new Date();
            Bitmap bitmap = scaleBitmap(image.getBitmap(), 50, 15);
            BitmapDrawable scaledImage = new BitmapDrawable(null, bitmap);

            synchronized (s) {
                s.setIcon(scaledImage);
                s.setChartRect(new RectF());
                s.setTinyChartTime(date);
            }

            ChartListener callback = callbacks.get(s.getSymbolName());
            if (callback.wantsChart(s)) {
                callback.onChartLoaded(s);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stretches each axis independently to fill the target. The source is drawn centred on the
     * pivot and scaled around it: a 200x60 source for 50x15 is drawn at (-75, -22.5), and scaling
     * by 0.25 around (25, 7.5) maps x -75..125 to 0..50 and y -22.5..37.5 to 0..15.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scaleX = (float)width/source.getWidth() ;
        float scaleY = (float)height/source.getHeight();

        // scale around the center of the target bitmap
        float pivotX = width/2f;
        float pivotY = height/2f;
        Matrix m = new Matrix();
        m.setScale(scaleX, scaleY, pivotX, pivotY);

        Canvas canvas = new Canvas(dst);
        canvas.setMatrix(m);
        canvas.drawBitmap(source, pivotX-source.getWidth()/2, pivotY - source.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));
        return dst;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public HashMap<String, Symbol> getPendingCharts() {
        return pendingCharts;
    }

    public void setPendingCharts(HashMap<String, Symbol> pendingCharts) {
        this.pendingCharts = pendingCharts;
    }

    public HashMap<String, ChartListener> getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(HashMap<String, ChartListener> callbacks) {
        this.callbacks = callbacks;
    }

}
