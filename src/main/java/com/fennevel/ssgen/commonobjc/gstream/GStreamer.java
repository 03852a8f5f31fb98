/*
 * Streams live quotes for a bounded set of symbols over a long-lived HTTP channel and writes each
 * price update into the matching Symbol and the database. updateSymbols picks the symbols and
 * restartStream starts a background thread that runs the handshake in runSession: load a quote
 * page to learn a referer, make two test calls, open a channel that returns a session id, then
 * hold an RPC connection whose chunked body is parsed by processQuote. Subscriptions and pings are
 * posted on separate requests that carry the session id, the next request id and the last seen
 * aid, and each successful post schedules the next ping. The fields sid, offset, aid, requestId,
 * generation and thread are read and written from the session thread, the posting threads and the
 * ping scheduler; generation and the sid and offset captured by a ping let older threads and pings
 * detect that they are outdated. A failure records a time that canRetry uses to refuse restarts
 * for a configurable number of seconds.
 */
package com.fennevel.ssgen.commonobjc.gstream;

import android.util.Log;

import com.fennevel.ssgen.AppInfo;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.StringSanitizer;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.StyleProvider;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.quotes.Logger;
import com.fennevel.ssgen.commonobjc.quotes.PricesUpdatedEvent;
import com.fennevel.ssgen.commonobjc.quotes.QuoteFilter;
import com.fennevel.ssgen.commonobjc.quotes.SymbolBatcher;
import com.fennevel.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as a QuoteFilter through accepts, so callers can ask whether a symbol is currently
 * covered by this stream; getInstance hands out one shared object.
 */
public class GStreamer implements QuoteFilter {

    /**
     * Builds an ordered header map whose entries, values and order can be overridden by
     * configuration keys that start with a prefix; with a null prefix it only collects and returns
     * headers as given.
     */
    private static class RequestHeaders {
        /**
         * Insertion order is the order the headers are sent, unless build applies a configured
         * order.
         */
        private LinkedHashMap<String, String> headers;

        /**
         * Null when built from an existing map, which turns off every configuration lookup in
         * addHeader and build.
         */
        private String prefix;

        public RequestHeaders(String prefix) {
            this.prefix = prefix;
            this.headers = new LinkedHashMap<String, String>();
        }

        /**
         * Copies the given map and leaves prefix null, so build returns this copy unchanged; every
         * request below is handed such a fresh copy rather than the map built for it.
         */
        public RequestHeaders(LinkedHashMap<String, String> headers) {
            this.headers = new LinkedHashMap<String, String>(headers);
        }

        /**
         * With prefix "gStream.quotePage" and header "Accept", property
         * "gStream.quotePage.header.Accept.use" set to false drops the header, and
         * "gStream.quotePage.header.Accept" replaces its value. Adding a name that is already
         * present only replaces the value; the LinkedHashMap keeps the header at its first
         * position. Returns this so calls can be chained.
         */
        public RequestHeaders addHeader(String headerName, String defaultValue) {
            if (prefix != null) {
                final boolean useHeader = AppProperties.getBoolean(String.format("%s.header.%s.use", prefix, headerName), true);
                if (!useHeader) {
                    return this;
                }
                defaultValue = AppProperties.getString(String.format("%s.header.%s", prefix, headerName), defaultValue);
            }
            headers.put(headerName, defaultValue);
            return this;
        }

        /**
         * When "<prefix>.headerOrder" is set, it is parsed as a list of names and a new map is
         * built holding only those names in that order; a listed name that was never added maps to
         * null. Without that property the internal map itself is returned, not a copy.
         */
        public LinkedHashMap<String, String> build() {
            if (prefix != null) {
                final String headerList = AppProperties.getString(String.format("%s.headerOrder", prefix), null);
                if (headerList != null) {
                    LinkedHashMap<String, String> newHeaders = new LinkedHashMap<String, String>();
                    List items = (List) ValueCodec.parse(headerList);
                    for (Object header : items) {
                        newHeaders.put((String) header, headers.get(header));
                    }
                    return newHeaders;
                }
            }
            return headers;
        }
    }

    /**
     * Single thread that runs every delayed ping, shared by all instances.
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final static String ciValueDefault = AppProperties.getString("gStream.ci.value", "0");
    private static GStreamer instance;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static GStreamer getInstance() {
        if (instance == null) {
            instance = new GStreamer();
        }
        return instance;
    }

    /**
     * Opens every HTTP connection this class makes.
     */
    private ConnectionOpener httpClient;

    /**
     * Holds only the quote page connection from fetchQuotePage, so restartStream can disconnect it
     * when it tears a session down.
     */
    private HttpConnection currentResponse;
    /**
     * Built from the quote page and reused by later sessions unless gStream.alwaysReloadReferer is
     * true.
     */
    private String referer;
    /**
     * Session id returned by the channel call; null when no session is open, and pings compare
     * against it to drop themselves after a restart.
     */
    private String sid;
    /**
     * Starts at 0 per session and rises on each symbol-set change while running and on each ping;
     * it is sent as "ofs" and lets a pending ping see that a newer post has happened.
     */
    protected int offset;
    /**
     * A value below zero makes nextRequestId pick a random start; reset sets it to 0, so later
     * sessions count on from 1.
     */
    private long requestId;
    /**
     * Last message number read from the stream; echoed as AID on subscription and ping posts.
     */
    private int aid;

    /**
     * Set when a session thread starts; setFailed copies it into failedTime, so the retry window
     * is measured from the start of the failed session.
     */
    protected Date startTime;
    /**
     * Non-null while a session is considered running; reset clears it, which is what isRunning
     * checks.
     */
    private Thread thread;

    private boolean failed;
    private Date failedTime;

    /**
     * Collects symbols whose update threw in processQuote; entries are only ever added here.
     */
    private HashSet<Symbol> errorSymbols;

    /**
     * Maps each subscribed quote key, such as "NYSE:ABC", back to its Symbol so incoming "s"
     * values can be matched; every access holds this map's monitor.
     */
    private HashMap<String, Symbol> symbolsByKey;
    /**
     * Current subscription set, used to ignore duplicate requests, as stale-check candidates and
     * by accepts; null when no session is set up.
     */
    private Set<Symbol> activeSymbols;
    /**
     * Ordered subscription list; its first entry picks the quote page and every entry is posted as
     * a subscription.
     */
    private List<Symbol> symbols;

    /**
     * Exchange filters handed to SymbolBatcher when choosing which symbols to stream.
     */
    private HashSet<String> includedExchanges;
    private HashSet<String> excludedExchanges;

    /**
     * Incremented each time restartStream tears down a session, so the finally block of an older
     * thread can tell that a newer thread now owns the shared state and skip its reset.
     */
    private long generation;

    /**
     * requestId starts at -1 so the first request id is random.
     */
    public GStreamer() {
        this.httpClient = new HttpConnectionOpener();
        this.errorSymbols = new HashSet<Symbol>();
        this.symbolsByKey = new HashMap<String, Symbol>();
        activeSymbols = null;
        requestId = -1;

        // Both properties are parsed by ValueCodec as lists of strings; the defaults give the sets
        // {"ALL"} and {"INDEX"}.
        includedExchanges = new HashSet<String>((List) ValueCodec.parse(AppProperties.getString("gStreamer.includedExchanges", "[\"ALL\"]")));
        excludedExchanges = new HashSet<String>((List) ValueCodec.parse(AppProperties.getString("gStreamer.excludedExchanges", "[\"INDEX\"]")));
    }

    /**
     * Reads the symbol limit (default 30), takes a snapshot of the active set under the instance
     * lock, lets SymbolBatcher choose the symbols to stream and passes them on both as a set for
     * comparison and as an ordered list.
     */
    public void updateSymbols(List<Symbol> allSymbols, List<Symbol> prioritySymbols) {
        final int maxCount = NumberUtils.toInt(AppProperties.getString("gStream.maxSymbolCount", "30"));

        final Set<Symbol> currentActive;
        synchronized (this) {
            currentActive = activeSymbols;
        }
        final List<Symbol> updateSymbols = SymbolBatcher.selectStreamSymbols(allSymbols, prioritySymbols, currentActive, includedExchanges, excludedExchanges, maxCount);
        HashSet<Symbol> set = new HashSet<Symbol>(updateSymbols);
        restartStream(set, updateSymbols);
    }

    /**
     * Has three outcomes: an equal set is ignored, an empty or null set or a request inside the
     * failure window is silently dropped, and anything else restarts the session or updates the
     * running one.
     */
    public void restartStream(HashSet<Symbol> _activeSymbols, List<Symbol> _symbols) {
        // Set equality ignores order, so the same symbols in a different order do not restart the
        // stream.
        if (this.activeSymbols != null && this.activeSymbols.equals(_activeSymbols)) {
            //ignore duplicate requests
        } else if (_activeSymbols != null && !_activeSymbols.isEmpty() && canRetry()) {
            // The property key is spelled as it stands. With the default true, every new set tears
            // the session down first: generation moves on, the old thread is interrupted, the
            // quote page connection is closed and reset clears thread, so the isRunning check
            // below starts a new thread.
            if (AppProperties.getBoolean("gSteam.startThreadEachSymbolSet", true)) {
                generation++;
                if (thread != null) {
                    thread.interrupt();
                }

                if (currentResponse != null) {
                    currentResponse.disconnect();
                }

                reset();
            }
            activeSymbols = _activeSymbols;
            symbols = _symbols;

            // When the tear-down is turned off and a thread is still set, the session is kept and
            // the new subscriptions are posted with offset raised by one, which also makes any
            // pending ping drop itself.
            if (!isRunning()) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        // Captured when the thread starts so the finally block can compare it with
                        // generation after runSession returns.
                        final long currentGeneration = generation;
                        Logger.verbose("Starting new GStreamer thread");
                        // aid and offset restart at 0 for each session.
                        aid = 0;
                        offset = 0;

                        startTime = new Date();
                        // Cleared so canRetry does not block other requests while this session is
                        // running.
                        failedTime = null;
                        try {
                            // Blocks for the whole session, including the RPC stream, until it
                            // ends, fails or is interrupted.
                            runSession();
                            Logger.info("completed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            //No one else has restarted this thread, so let's reset.
                            if (currentGeneration == generation) {
                                // Clears the session only if no restart happened meanwhile;
                                // otherwise it would wipe the symbols and thread of the newer
                                // session.
                                reset();
                            }
                        }
                    }
                }, "GStreamer");
                thread.start();
            } else {
                offset++;

                postSyncPrefsAsync();
            }
        }
    }

    /**
     * Returns true when nothing has failed; otherwise only after the configured seconds (default
     * 60, key spelled as it stands) have passed since failedTime. A failure recorded at second 0
     * therefore allows retries from second 61 on, since after is strict.
     */
    private boolean canRetry() {
        final Date lastAttempt = failedTime;
        if (lastAttempt == null) {
            return true;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(lastAttempt);
        cal.add(Calendar.SECOND, AppProperties.getInt("gStreamer.failureExirySeconds", 60));

        return new Date().after(cal.getTime());
    }

    /**
     * Runs on its own thread because it is called from sendRpc just before that thread blocks
     * reading the stream, and from restartStream.
     */
    public void postSyncPrefsAsync() {
        new Thread(new Runnable() {
            public void run() {
                postSyncPrefs();
            }
        }, "GStreamerSetSyncPrefs").start();
    }

    /**
     * Only checks whether the field is set, not whether the thread is still alive.
     */
    public boolean isRunning() {
        return thread != null;
    }

    /**
     * Posts the current symbol list as subscriptions for the open session and, on success, starts
     * the ping chain. The list is read once into a local so a concurrent reset cannot null it
     * halfway.
     */
    private void postSyncPrefs() {
        final List<Symbol> currentSymbols = symbols;
        if (currentSymbols != null) {
            final String postSyncPrefsFormat = AppProperties.getString("gStream.postSyncPrefsUrl", "http://www.google.com/finance/qs/channel?VER=8&SID=%s&RID=%s&AID=%s&zx=%s&t=1");
            final String url = String.format(postSyncPrefsFormat, sid, nextRequestId(), Integer.toString(aid), randomToken());

            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("count", "1");
            // The offset is written in binary form, so offset 5 is sent as "101".
            params.put("ofs", Integer.toBinaryString(offset));

            //Individually add symbols
            String symbolPostKeyFormatWithValue = AppProperties.getString("gStream.postSymbolPrefixFormat", "req%s_%s");
            // The map is cleared and refilled while its lock is held, so each lookup in
            // processQuote waits until the whole rebuild is done rather than finding it half
            // filled.
            synchronized (symbolsByKey) {
            symbolsByKey.clear();

            for (Symbol symbol : currentSymbols) {
                String quoteURL = symbol.getEncodedUrl();
                // A non-index symbol with an empty exchange code, and with no exchange name or an
                // encoded URL no longer than its name, is subscribed under four exchange prefixes
                // that all map back to the same Symbol, so whichever key the stream answers with
                // will match. All other symbols use their quote URL as is.
                if (!symbol.isIndex() && (symbol.getExchangeCode().length() == 0 && (symbol.getExchangeName() == null || quoteURL.length() <= symbol.getSymbolName().length()))) {
                    // With the default format "req%s_%s" and prefix "0", symbol "ABC" yields keys
                    // "req0_NYSEARCA:ABC", "req0_NYSE:ABC", "req0_NASDAQ:ABC" and "req0_AMEX:ABC",
                    // each with an empty value.
                    addSymbolParam(params, symbolPostKeyFormatWithValue, String.format("NYSEARCA:%s", quoteURL), symbol, "0");
                    addSymbolParam(params, symbolPostKeyFormatWithValue, String.format("NYSE:%s", quoteURL), symbol, "0");
                    addSymbolParam(params, symbolPostKeyFormatWithValue, String.format("NASDAQ:%s", quoteURL), symbol, "0");
                    addSymbolParam(params, symbolPostKeyFormatWithValue, String.format("AMEX:%s", quoteURL), symbol, "0");
                } else {
                    addSymbolParam(params, symbolPostKeyFormatWithValue, symbol.getQuoteUrl(), symbol, "0");
                }
            }
            }

            if (Logger.isVerbose())
                Logger.verbose("Setting gStream prefs: " + params);

            // Headers without a literal value carry DEFAULT_VALUE_TOKEN; each one can be dropped,
            // changed or reordered through properties starting with
            // "gStream.postNewSyncPreferences".
            final RequestHeaders headers = new RequestHeaders("gStream.postNewSyncPreferences")
                    .addHeader("Host", DEFAULT_VALUE_TOKEN)
                    .addHeader("User-Agent", DEFAULT_VALUE_TOKEN)
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .addHeader("Accept-Language", "en-US,en;q=0.5")
                    .addHeader("Accept-Encoding", "gzip;q=0,deflate;q=0")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // Referer is only added once fetchQuotePage has found one, and it lands between
            // Content-Type and Content-Length in the default order.
            if (referer != null) {
                headers.addHeader("Referer", referer);
            }

            headers.addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                    .addHeader("Cookie", DEFAULT_VALUE_TOKEN)
                    .addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                    .addHeader("Pragma", "no-cache")
                    .addHeader("Cache-Control", "no-cache");

            final LinkedHashMap<String, String> requestHeaders = headers.build();

            // The built map goes through a copying RequestHeaders, so the request gets its own
            // map.
            final HttpConnection response = executeRequestWithParams(toUrl(url), new RequestHeaders(requestHeaders).build(), params);
            final String location = fetchWithHandler(response, new StringResponseHandler());
            // A null body means no connection could be opened; setFailed then clears the session
            // and starts the retry window. Otherwise the first ping is scheduled.
            if (location == null) {
                Logger.error("Failed to update GStream settings settings");
                setFailed(true);
            } else {
                schedulePing();
            }
        }
    }

    /**
     * Captures sid and offset now; when the ping fires after the configured delay (default 60 s)
     * it only sends if neither has changed. Any later subscription post or ping raises offset, so
     * at most the newest scheduled ping actually sends.
     */
    private void schedulePing() {
        final String currentSessionId = sid;
        final int currentOffset = offset;

        final int delay = AppProperties.getInt("gStream.ping.secondsDelay", 60);
        final Runnable ping = new Runnable() {
            public void run() {
                if (currentOffset != offset || currentSessionId == null || !currentSessionId.equals(sid)) {
                    Logger.info("Ping doesn't match current stream");
                } else {
                    // Raised before sending so the request carries the new offset and the ping
                    // scheduled after it captures that value.
                    offset++;
                    sendPing();
                }
            }
        };

        scheduler.schedule(ping, delay, TimeUnit.SECONDS);
    }

    /**
     * Builds the same request as postSyncPrefs, but the body holds only the ping key with an empty
     * value; a successful ping schedules the next, so pings repeat for as long as the session
     * stays open.
     */
    private void sendPing() {
        if (symbols != null) {
            final String postSyncPrefsFormat = AppProperties.getString("gStream.postSyncPrefsUrl", "http://www.google.com/finance/qs/channel?VER=8&SID=%s&RID=%s&AID=%s&zx=%s&t=1");
            final String url = String.format(postSyncPrefsFormat, sid, nextRequestId(), Integer.toString(aid), randomToken());

            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("count", "1");
            params.put("ofs", Integer.toBinaryString(offset));

            final String pingPostKey = AppProperties.getString("gStream.pingPostKey", "req0_#!ping!#");

            params.put(pingPostKey, "");

            final RequestHeaders headers = new RequestHeaders("gStream.postNewSyncPreferences")
                    .addHeader("Host", DEFAULT_VALUE_TOKEN)
                    .addHeader("User-Agent", DEFAULT_VALUE_TOKEN)
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .addHeader("Accept-Language", "en-US,en;q=0.5")
                    .addHeader("Accept-Encoding", "gzip;q=0,deflate;q=0")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            if (referer != null) {
                headers.addHeader("Referer", referer);
            }

            headers.addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                    .addHeader("Cookie", DEFAULT_VALUE_TOKEN)
                    .addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                    .addHeader("Pragma", "no-cache")
                    .addHeader("Cache-Control", "no-cache");

            final LinkedHashMap<String, String> requestHeaders = headers.build();

            final HttpConnection response = executeRequestWithParams(toUrl(url), new RequestHeaders(requestHeaders).build(), params);
            final String location = fetchWithHandler(response, new StringResponseHandler());
            if (location == null) {
                Logger.error("Failed to update GStream settings settings");
                setFailed(true);
            } else {
                schedulePing();
            }
        }
    }

    /**
     * Posts the key made from the format with prefix and quote URL, with an empty value, and
     * records which Symbol that quote URL belongs to; a later call with the same quote URL
     * replaces the earlier Symbol.
     */
    public void addSymbolParam(LinkedHashMap<String, String> params, String symbolPostKeyFormatWithValue, String quoteUrl, Symbol symbol, String prefix) {
        String key = String.format(symbolPostKeyFormatWithValue, prefix, quoteUrl);
        params.put(key, "");
        synchronized (symbolsByKey) {
            symbolsByKey.put(quoteUrl, symbol);
        }
    }

    /**
     * Ends the session's shared state: requestId goes to 0 rather than -1, so the next id is 1,
     * not random. activeSymbols is cleared under the instance lock that updateSymbols and accepts
     * use to read it.
     */
    public void reset() {
        failed = false;
        requestId = 0;

        sid = null;
        thread = null;

        synchronized (this) {
            activeSymbols = null;
        }
        symbols = null;
    }

    /**
     * Runs the handshake in a fixed order, each step needing the one before: quote page for the
     * referer, test init call, second test call that decides ci, channel call for sid, aid and
     * version, then the blocking stream. An interrupt after any network step ends the session
     * without marking it failed; a null response marks it failed.
     */
    public void runSession() {
        StringBuilder quoteURLsCommaSeparated = new StringBuilder();
        final List<Symbol> currentSymbols = symbols;

        if (currentSymbols == null) {
            Logger.info("returning");
            return;
        }
        // With an empty list the configured default symbol is used for the quote page.
        if (currentSymbols.isEmpty()) {
            quoteURLsCommaSeparated.append(AppProperties.getString("gStreamer.defaultSymbol", "NASDAQ:FB"));
        } else {
            quoteURLsCommaSeparated.append(currentSymbols.get(0).getQuoteUrl());
        }

        // By default each session installs a new cookie manager, so it starts without earlier
        // cookies.
        if (AppProperties.getBoolean("gStream.resetCookies", true)) {
            enableCookies();
        }

        long referTime;
        // When a referer is kept from an earlier session, referTime is 0, so the first rate-limit
        // wait sees a long gap and does not sleep.
        if (referer == null || AppProperties.getBoolean("gStream.alwaysReloadReferer", false)) {
            referTime = fetchQuotePage(quoteURLsCommaSeparated);
        } else {
            referTime = 0L;
        }

        LinkedHashMap<String, String> headers0 = new RequestHeaders("gStream.testInit")
                .addHeader("Host", DEFAULT_VALUE_TOKEN)
                .addHeader("User-Agent", DEFAULT_VALUE_TOKEN)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .addHeader("Accept-Language", "en-US,en;q=0.5")
                .addHeader("Accept-Encoding", "gzip;q=0,deflate;q=0")
                .addHeader("Referer", referer)
                .addHeader("Cookie", DEFAULT_VALUE_TOKEN)
                .addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                .build();

        // With gStream.waitIfRequired set, calls are spaced at least 724 ms after the quote page,
        // 256 ms after the init call and 1294 ms after the second call; each wait returns the time
        // it was measured, which is the base for the next.
        long beforeInit = waitForRateLimit(referTime, 724);
        final String testInit = String.format(AppProperties.getString("gStream.testInitUrlFormat", "http://www.google.com/finance/qs/test?VER=8&MODE=init&zx=%s&t=1"), randomToken());
        String t1 = fetchWithHandler(executeRequest(toUrl(testInit), new RequestHeaders(headers0).build()), new StringResponseHandler());
        // Thread.interrupted also clears the flag, so each check only sees an interrupt that
        // arrived since the previous one.
        if (Thread.interrupted()) {
            Logger.info("returning");
            return;
        } else if (t1 == null) {
            setFailed(true);
            return;
        }

        long afterInit = waitForRateLimit(beforeInit, 256);
        final String testSecondCallUrl = AppProperties.getString("gStream.testSecondCallUrlFormat", "http://www.google.com/finance/qs/test?VER=8&TYPE=xmlhttp&zx=%s&t=1");
        final String otherToken = randomToken();
        final String secondUrl = String.format(testSecondCallUrl, otherToken);
        String secondResponse = fetchWithHandler(executeRequest(toUrl(secondUrl), new RequestHeaders(headers0).build()), new StringResponseHandler());
        if (Thread.interrupted()) {
            Logger.info("returning");
            return;
        } else if (secondResponse == null) {
            setFailed(true);
            return;
        }
        // ci is sent as CI in the RPC URL. When the marker property is empty, the contains check
        // on the second response decides it; with the default marker "11111", which is not empty,
        // the configured default "0" is used.
        String ci;
        final String defaultCiValue = AppProperties.getString("gStream.defaultCiValue", "0");
        final String ciValueZeroMarker = AppProperties.getString("gStream.ciValueZeroMarker", "11111");
        if (org.apache.commons.lang3.StringUtils.isEmpty(ciValueZeroMarker)) {
            ci = secondResponse.contains(ciValueZeroMarker) ? "0" : "1";
        } else {
            ci = defaultCiValue;
        }

        final LinkedHashMap<String, String> headers = new RequestHeaders("gStream.parseSidHeaders")
                .addHeader("Host", DEFAULT_VALUE_TOKEN)
                .addHeader("User-Agent", DEFAULT_VALUE_TOKEN)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .addHeader("Accept-Language", "en-US,en;q=0.5")
                .addHeader("Accept-Encoding", "gzip;q=0,deflate;q=0")
                .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .addHeader("Referer", referer)
                .addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                .addHeader("Cookie", DEFAULT_VALUE_TOKEN)
                .addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                .addHeader("Pragma", "no-cache")
                .addHeader("Cache-Control", "no-cache")
                .build();

        waitForRateLimit(afterInit, 1294);
        String arrayResult = null;
        String verValue = null;
        try {
            // Expects a reply shaped like [[aid, [x, sid, y, ver, ...]]]; for
            // [[0,["c","S1","",8]]] this gives arrayResult "0", sid "S1" and verValue "8". A null
            // reply or any other shape throws, is logged, and leaves sid null.
            org.json.simple.JSONArray resultArray = startChannel(new RequestHeaders(headers).build());
            org.json.simple.JSONArray resultMap = (org.json.simple.JSONArray) resultArray.get(0);
            org.json.simple.JSONArray data = (org.json.simple.JSONArray) resultMap.get(1);

            arrayResult = (resultMap.get(0)).toString();
            sid = (data.get(1)).toString();
            verValue = (data.get(3)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Thread.interrupted()) {
            Logger.info("returning");
        } else if (sid == null) {
            failed = true;
        } else {
            final String missingAidVal = AppProperties.getString("gStream.missingAidVal", "0");
            final String missingVerVal = AppProperties.getString("gStream.missingVerVal", "8");
            // Missing aid or version fall back to configured values (defaults "0" and "8").
            startStream(referer, sid, arrayResult == null ? missingAidVal : arrayResult, verValue == null ? missingVerVal : verValue, ci);
        }
    }

    /**
     * Requests the quote page for the given symbol and returns the time taken before the request,
     * which runSession uses to space the next call. The referer is the text from the configured
     * start marker up to the end marker, put into gStream.referrerUrlFormat; if either marker is
     * missing the old referer stays. Returns 0 after marking failure when the page cannot be
     * fetched.
     */
    public long fetchQuotePage(StringBuilder quoteURLsCommaSeparated) {
        LinkedHashMap<String, String> headers = new RequestHeaders("gStream.quotePage")
                .addHeader("Host", DEFAULT_VALUE_TOKEN)
                .addHeader("User-Agent", DEFAULT_VALUE_TOKEN)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .addHeader("Accept-Language", "en-US,en;q=0.5")
                .addHeader("Accept-Encoding", "gzip;q=0,deflate;q=0")
                .addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                .build();


        final String quotePage = AppProperties.getString("gStream.quotePageUrlFormat", "http://www.google.com/finance?q=%s");
        final long referTime = System.currentTimeMillis();
        final String referUrl = String.format(quotePage, StringSanitizer.encode(quoteURLsCommaSeparated.toString(), "UTF-8"));
        // Stored in the field so restartStream can disconnect it.
        currentResponse = executeRequest(toUrl(referUrl), new RequestHeaders(headers).build());
        String rawQuotePageHtml = fetchWithHandler(currentResponse, new StringResponseHandler());
        if (rawQuotePageHtml == null) {
            setFailed(true);
            return 0L;
        }
        int referrerJsIndex = rawQuotePageHtml.indexOf(AppProperties.getString("gStream.referrerJsStartUrl", "/finance/_/js"));
        if (referrerJsIndex > -1) {
            int referrerJsEndIndex = rawQuotePageHtml.indexOf(AppProperties.getString("gStream.referrerJsEndUrl", "\" class"), referrerJsIndex);
            if (referrerJsEndIndex > -1) {
                referer = String.format(AppProperties.getString("gStream.referrerUrlFormat", "http://www.google.com/%s"), rawQuotePageHtml.substring(referrerJsIndex, referrerJsEndIndex));
            }
        }

        // Only runs when gStream.parseGfJson is true; it cuts out the JSON between the configured
        // start and end markers and reads entries 11 and 13 of its "i" array.
        if (AppProperties.getBoolean("gStream.parseGfJson", false)) {
            final String refJsStart = AppProperties.getString("gStream.refJsStartJson", "var googlefinance = ");
            int googlefinanceJsonStart = rawQuotePageHtml.indexOf(refJsStart);
            final String refJsEnd = AppProperties.getString("gStream.refJsEndJson", "; GF_domReady = 1;</script></body></html>");
            int googlefinanceJsonEnd = rawQuotePageHtml.indexOf(refJsEnd, googlefinanceJsonStart);
            final String googlefinanceJson = rawQuotePageHtml.substring(googlefinanceJsonStart + refJsStart.length(), googlefinanceJsonEnd);
            final org.json.simple.JSONObject googlefinanceMap = (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(googlefinanceJson);
            final org.json.simple.JSONArray primaryElement = (org.json.simple.JSONArray) googlefinanceMap.get("i");
            final String high52 = (String) primaryElement.get(11);
            final String low52 = (String) primaryElement.get(13);
        }
        return referTime;
    }

    /**
     * Installs a new CookieManager as the process-wide default, dropping cookies kept by the
     * previous one; any error while doing so is ignored.
     */
    public void enableCookies() {
        try {
            if (Class.forName("java.net.CookieManager") != null) {
                CookieHandler manager = new CookieManager();
                CookieHandler.setDefault(manager);
            }
        } catch (Throwable ignored) {
            // cookie handling is optional; failures are ignored
        }
    }

    /**
     * A failure stores the session start time as failedTime and clears the session, so canRetry
     * refuses restarts for the configured window counted from that start.
     */
    private void setFailed(boolean failed) {
        this.failed = failed;
        if (this.failed) {
            failedTime = startTime;
            reset();
        }
    }

    /**
     * Builds the headers for the stream request and hands them to sendRpc, which blocks until the
     * stream ends.
     */
    public void startStream(String referer, String sid, String arrayResult, String verValue, String ci) {
        LinkedHashMap<String, String> headers1 = new RequestHeaders("gStream.startStream")
                .addHeader("Host", DEFAULT_VALUE_TOKEN)
                .addHeader("User-Agent", DEFAULT_VALUE_TOKEN)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .addHeader("Accept-Language", "en-US,en;q=0.5")
                .addHeader("Accept-Encoding", "gzip;q=0,deflate;q=0")
                .addHeader("Referer", referer)
                .addHeader("Cookie", DEFAULT_VALUE_TOKEN)
                .addHeader("Content-Length", DEFAULT_VALUE_TOKEN)
                .build();

        sendRpc(sid, arrayResult, verValue, ci, new RequestHeaders(headers1).build());
    }

    /**
     * Returns the time before any sleep. Example: lastTime 1000, now 1200 and expectedDelay 724
     * give a delay of 524 ms, a sleep of 524 ms and a return of 1200. Nothing sleeps when the
     * property is off or the gap is already long enough.
     */
    public long waitForRateLimit(long lastTime, long expectedDelay) {
        final long now = System.currentTimeMillis();
        if (AppProperties.getBoolean("gStream.waitIfRequired", false)) {
            final long delay = expectedDelay - (now - lastTime);
            if (delay > 0) {
                sleepMillis(delay);
            }
        }
        return now;
    }

    /**
     * Catching InterruptedException leaves the thread's interrupt status clear, so an interrupt
     * that arrives during this sleep is not seen by the later Thread.interrupted checks in
     * runSession.
     */
    public void sleepMillis(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the subscription post on another thread first, because this thread then blocks
     * reading the stream until it ends or fails. The URL carries version, sid, ci, aid and a fresh
     * token, in that order; the outcome is only logged.
     */
    private void sendRpc(String sid, String arrayResult, String verValue, String ci, LinkedHashMap<String, String> headers) {
        String rpcurl = String.format(AppProperties.getString("gStream.rpcUrl", "http://www.google.com/finance/qs/channel?VER=%s&RID=rpc&SID=%s&CI=%s&AID=%s&TYPE=xmlhttp&zx=%s&t=1"), verValue, sid, ci, arrayResult, randomToken());

        String result = null;
        Exception responseException = null;

        postSyncPrefsAsync();
        try {
            result = fetchWithHandler(executeRequest(toUrl(rpcurl), headers), new ResponseHandler<String>() {
                public String handle(HttpConnection connection) {
                    return readChunkedResponse(connection);
                }
            });
        } catch (Exception e) {
            responseException = e;
            e.printStackTrace();
        }
        Logger.verbose("gSreamer result: " + result + " " + responseException);
    }

    /**
     * Reads frames made of a decimal length line followed by that many characters and passes each
     * full frame to processQuote. A frame of 3000 characters is read as at most 1024 first, then
     * in further reads of up to 1024 until 3000 have been collected, since read may return fewer.
     * End of input mid-frame returns "DONE" without processing that frame; a non-numeric length
     * line or an I/O error logs the error stream and returns null.
     */
    public String readChunkedResponse(HttpConnection connection) {
        InputStream responseStream = null;
        String result = null;
        try {
            responseStream = connection.openStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
            String line;
            int count;

            char[] buffer = new char[1024];

            // each chunk is a length line followed by that many characters
            while ((line = bufferedReader.readLine()) != null) {
                final int chunkCount = Integer.parseInt(line);
                count = Math.min(chunkCount, buffer.length);
                int bytesRead = bufferedReader.read(buffer, 0, count);
                if (bytesRead == -1) {
                    result = "DONE";
                    break;
                }
                StringBuilder responseLine = new StringBuilder();
                responseLine.append(new String(buffer, 0, bytesRead));
                int bytesInChunk = chunkCount - bytesRead;
                while (bytesInChunk > 0) {
                    count = Math.min(bytesInChunk, buffer.length);

                    bytesRead = bufferedReader.read(buffer, 0, count);
                    if (bytesRead == -1) {
                        result = "DONE";
                        return result;
                    }

                    final String line2 = new String(buffer, 0, bytesRead);
                    responseLine.append(line2);
                    bytesInChunk -= bytesRead;
                }

                processQuote(responseLine.toString());
            }
            result = "DONE";
        } catch (Exception e) {
            e.printStackTrace();

            try {
                InputStream errorStream = connection.openErrorStream();
                if (errorStream != null) {
                    Logger.error("GStream Error Response: " + readStream(errorStream));
                } else {
                    Logger.error("GStream Error Response: null");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } finally {
            closeQuietly(responseStream);
        }
        return result;
    }

    /**
     * Applies one stream message inside a single database transaction, holding the shared database
     * lock. Symbols that got a changed price are removed from the candidate copy of the active
     * set; the rest are checked for staleness. The transaction is marked successful only when
     * nothing threw, and endTransaction always runs.
     */
    private void processQuote(String buffer) {
        final HashSet<Symbol> updateCandidates = new HashSet<Symbol>(activeSymbols);
        boolean changesMade = false;
        final Date quoteDate = new Date();

        SimpleDateFormat quoteFormat = new SimpleDateFormat();
        quoteFormat.applyPattern("yyyy MMM d");
        // Today's date in "yyyy MMM d" form is prefixed to time-only strings so the lenient full
        // pattern below can parse them.
        final String todaysDate = quoteFormat.format(quoteDate);

        /* support date formats like: May 31, 04:00PM EDT */
        quoteFormat.applyPattern(AppProperties.getString("gLatestQuote.lastTradeformat", "yyyy MMM d, h:mma zzz"));
        quoteFormat.setLenient(true);

        synchronized (StyleProvider.getDbLock()) {
            try {
                DatabaseManager.getInstance().getDatabase().beginTransaction();

                final Object parsed = org.json.simple.JSONValue.parse(buffer);
                if (Logger.isVerbose()) {
                    Logger.verbose("Loaded quote: " + buffer);
                }

                if (parsed instanceof org.json.simple.JSONArray) {
                    final org.json.simple.JSONArray msgList = (org.json.simple.JSONArray) parsed;
                    for (final Object arrayElement : msgList) {
                        if (arrayElement instanceof org.json.simple.JSONArray) {
                            final org.json.simple.JSONArray msg = (org.json.simple.JSONArray) arrayElement;
                            // Each message is expected as [aid, [quote objects]]; a numeric first
                            // element updates aid, which later posts echo back.
                            if (msg.size() > 1 && msg.get(0) instanceof Number) {
                                final Integer theAid = ((Number) msg.get(0)).intValue();
                                aid = theAid;
                            }
                            if (msg.size() > 1 && msg.get(1) instanceof org.json.simple.JSONArray) {
                                final org.json.simple.JSONArray symbolList = (org.json.simple.JSONArray) msg.get(1);

                                for (final Object symbolListElement : symbolList) {
                                    if (symbolListElement instanceof org.json.simple.JSONObject) {
                                        final org.json.simple.JSONObject symbolDict = (org.json.simple.JSONObject) symbolListElement;
                                        // The "s" value is the subscribed key, such as "NYSE:ABC";
                                        // keys not found in symbolsByKey are skipped.
                                        final Object symbolKeyObject = symbolDict.get("s");
                                        if (symbolKeyObject != null) {
                                            Symbol sym = null;
                                            try {
                                                if (Logger.isVerbose()) {
                                                    Logger.verbose("Symbol Dict: " + symbolDict.toString());
                                                }

                                                final String symbolKey = symbolKeyObject.toString();
                                                synchronized (symbolsByKey) {
                                                    sym = symbolsByKey.get(symbolKey);
                                                }
                                                if (sym != null) {
                                                    boolean symbolUpdatedQuote = updateSymbolFromJson(todaysDate, quoteFormat, symbolDict, symbolKey, sym);
                                                    if (symbolUpdatedQuote) {
                                                        updateCandidates.remove(sym);
                                                    }
                                                    changesMade = changesMade || symbolUpdatedQuote;
                                                }
                                            } catch (Exception e) {
                                                // A failing symbol is recorded and the loop goes on
                                                // with the other quotes in the message.
                                                e.printStackTrace();
                                                if (sym != null) {
                                                    errorSymbols.add(sym);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Active symbols without a changed price in this message; those stale by the
                // configured seconds (default 5) get setChangePercent with their own price and are
                // reformatted.
                for (Symbol symbol : updateCandidates) {
                    if (symbol.isStale(AppProperties.getInt("gStream.fewSecondsAgo", 5))) {
                        symbol.setChangePercent(symbol.getPrice());
                        symbol.updateFormattedValues();
                        changesMade = true;
                    }
                }

                if (changesMade) {
                    EventBus.getInstance().post("PricesUpdateNotification", PricesUpdatedEvent.class, null);
                }

                DatabaseManager.getInstance().getDatabase().setTransactionSuccessful();
            } finally {
                DatabaseManager.getInstance().getDatabase().endTransaction();
            }
        }
    }

    /**
     * Copies one quote object onto the Symbol and saves it, returning true only when the price
     * changed from an earlier positive price. It also fixes the exchange of a US stock from the
     * key prefix, which is how the four-exchange subscription resolves to the exchange that
     * answered.
     */
    public boolean updateSymbolFromJson(String todaysDate, SimpleDateFormat quoteFormat,
                                        org.json.simple.JSONObject symbolDict, String symbolKey, Symbol sym) {

        final Date quoteTime = new Date();
        if (StringUtils.isEmpty(sym.getExchangeName()) || !symbolKey.startsWith(sym.getExchangeName())) {
            if (sym.isUsStock() && !sym.isIndex()) {
                int splitPoint = symbolKey.indexOf(":");
                if (splitPoint > -1) {
                    // For key "NASDAQ:ABC" the exchange becomes "NASDAQ"; a key without ':'
                    // changes nothing.
                    final String exchangeName = symbolKey.substring(0, splitPoint);
                    sym.setOverrideExchange(exchangeName);
                    sym.setExchangeName(exchangeName, quoteTime);
                }
            }
        }

        final double symPrice = sym.getPrice();
        final String lastPriceJson = AppProperties.getString("gStream.jsonKey.lastPrice", "l");
        final Object lastPriceObject = symbolDict.get(lastPriceJson);
        // Thousands separators are removed, so "1,234.50" becomes "1234.50" before parsing.
        final String lastPriceString = org.apache.commons.lang3.StringUtils.replace((String) lastPriceObject, ",", "");

        final double val = NumberUtils.toDouble(lastPriceString);

        // Needs a known previous price above 0, so the first quote for a symbol priced 0 does not
        // count as a change.
        final boolean valuesChanged = val != symPrice && sym.getPrice() > 0;
        // setChangePercent receives the previous price, or the new price when there was none.
        sym.setChangePercent(symPrice == 0 ? val : symPrice);

        sym.updatePrice(val, quoteTime);
        if (val > sym.getHigh()) {
            sym.setHigh(val, quoteTime);
        }
        if (val < sym.getLow()) {
            sym.setLow(val, quoteTime);
        }

        final String changeJson = AppProperties.getString("gStream.jsonKey.change", "c");
        final Object changeObject = symbolDict.get(changeJson);
        final String changeString = org.apache.commons.lang3.StringUtils.replace((String) changeObject, ",", "");
        final double change = NumberUtils.toDouble(changeString);

        final double changedValue = change;
        sym.setChange(changedValue, quoteTime);

        // Open is derived as price minus change: price 101.5 with change 1.5 gives 100.0, stored
        // only when it differs.
        final double open = sym.getPrice() - sym.getChange();
        if (open != sym.getOpen()) {
            sym.updateOpen(open, quoteTime);
        }

        final String volumeJson = AppProperties.getString("gStream.jsonKey.volume", "vo");
        final Object volumeObject = symbolDict.get(volumeJson);
        final Long newValue = Symbol.parseVolume((String) volumeObject).longValue();
        sym.updateVolume(newValue, quoteTime);

        boolean tryFormattedDate = false;

        if (AppProperties.getBoolean("gStream.useUnixTimeLastTradeDate", true)) {
            final String lastTradeTimeJson = AppProperties.getString("gStream.jsonKey.lastTradeUnixTime", "t");
            final Object updateTime = symbolDict.get(lastTradeTimeJson);
            if (updateTime != null) {
                try {
                    // The field holds seconds, so "60" becomes 60000 ms; a value that fails to
                    // parse turns on the formatted fallback below.
                    final long millis = 1000 * Long.parseLong(updateTime.toString());
                    Date newTime = new Date(millis);
                    sym.setLastTradeTime(newTime, quoteTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    tryFormattedDate = true;
                }
            }
        }

        try {
            // The formatted time is used when the property says so; when it is unset, only if the
            // Unix time failed to parse. The formatter takes the time zone of the symbol's quote
            // source.
            if (AppProperties.getBoolean("gStream.useFormattedLastTradeDate", tryFormattedDate)) {
                quoteFormat.setTimeZone(sym.getQuoteSource().getTimeZone());

                final String lastTradeFormattedJson = AppProperties.getString("gStream.jsonKey.lastTradeFormatted", "ltt");
                final Object formattedTimeObject = symbolDict.get(lastTradeFormattedJson);

                String startTimeString = org.apache.commons.lang3.StringUtils.trim((String) formattedTimeObject);
                // "4:00PM EDT" becomes "4:00PM GMT-04:00" so the zone pattern can parse it, and is
                // then read as "<today>, 4:00PM GMT-04:00".
                if (startTimeString.endsWith("EDT")) {
                    startTimeString = startTimeString.substring(0, startTimeString.length() - 3) + "GMT-04:00";
                }
                if (startTimeString != null && startTimeString.trim().length() > 0) {
                    try {
                        final String dateString = String.format("%s, %s", todaysDate, startTimeString);
                        final Date startTime = quoteFormat.parse(dateString);
                        sym.setLastTradeTime(startTime, quoteTime);
                    } catch (Exception e) {
                        Log.e("STANDARD", "Couldn't Parse Last Trade for symbol: " + sym.getSymbolName(), e);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Update and quote times move only on a real price change, but the quote is saved either
        // way.
        if (valuesChanged) {
            final Date updateTime = new Date();
            sym.setUpdateTime(updateTime);
            sym.setQuoteTime(updateTime);
        } else {
            Logger.verbose("gStreamer didn't update prices");
        }

        sym.saveQuote();
        if (valuesChanged) {
            sym.updateFormattedValues();
        }
        return valuesChanged;
    }

    /**
     * Posts the channel start with the configured count (default "0") and returns the parsed JSON
     * array, or null when no connection was made. The body starts with the payload length:
     * "52\n[[0,[...]]]" means the 52 characters from the first '[' are parsed.
     */
    public org.json.simple.JSONArray startChannel(LinkedHashMap<String, String> headers) {
        headers = new LinkedHashMap<String, String>(headers);
        final String channelFormat = AppProperties.getString("gStream.startChannelUrlFormat", "http://www.google.com/finance/qs/channel?VER=8&RID=%s&CVER=1&zx=%s&t=1");
        final String channelCallUrl = String.format(channelFormat, new Long(nextRequestId()).toString(), randomToken());
        LinkedHashMap<String, String> post = new LinkedHashMap<String, String>();

        post.put("count", AppProperties.getString("gStream.channelStart.countPostVal", "0"));
        String content = fetchWithHandler(executeRequestWithParams(toUrl(channelCallUrl), headers, post), new StringResponseHandler());
        if (content == null) {
            return null;
        }

        // the response starts with the length of the JSON payload that follows
        int openBracket = content.indexOf("[");
        int valueLength = Integer.parseInt(content.substring(0, openBracket).trim());
        String json = content.substring(openBracket, openBracket + valueLength);
        return (org.json.simple.JSONArray) org.json.simple.JSONValue.parse(json);
    }

    /**
     * The first call after construction picks a random start in [0, 100000); later calls add 1,
     * and after reset the next id is 1.
     */
    public long nextRequestId() {
        if (requestId < 0) {
            requestId = (long) (100000 * Math.random());
        } else {
            requestId++;
        }
        return requestId;
    }

    public String randomToken() {
        return buildToken(Math.random(), Math.random(), new Date().getTime());
    }

    /**
     * Joins two base-36 numbers: a random value below 2^31, and the absolute value of another
     * random value XORed with the low 32 bits of the time. For r0 = 0.5 the first part is
     * 1073741824, written "hra0hs".
     */
    public String buildToken(double r0, double r1, long time) {
        return Integer.toString((int) Math.floor(0x80000000L * r0), 36) + Long.toString(Math.abs(((int) Math.floor(0x80000000L * r1) ^ (int) time)), 36);
    }

    /**
     * A null connection gives a null result, which is how a failed open reaches the callers'
     * failure checks.
     */
    private <T> T fetchWithHandler(HttpConnection response, ResponseHandler<T> handler) {
        return response == null ? null : handler.handle(response);
    }

    /**
     * Passes no body parameters.
     */
    private HttpConnection executeRequest(URL url, LinkedHashMap<String, String> headers) {
        return executeRequestWithParams(url, headers, null);
    }

    /**
     * A malformed URL is logged and gives null.
     */
    private URL toUrl(String url) {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private final static String DEFAULT_VALUE_TOKEN = "{{default}}";

    /**
     * Any RuntimeException from opening the connection or setting parameters is logged and turned
     * into null, which callers treat as failure.
     */
    private HttpConnection executeRequestWithParams(URL url, LinkedHashMap<String, String> headers, LinkedHashMap<String, String> params) {
        HttpConnection result = null;

        try {
            result = httpClient.open(url, headers, AppInfo.getUserAgent());
            result.setParams(params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Appends "\n" after every line, including the last, then closes the reader quietly.
     */
    public String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer result = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
            result.append("\n");
        }
        final String resultString = result.toString();
        org.apache.commons.io.IOUtils.closeQuietly(reader);
        return resultString;
    }

    /**
     * Ignores null and logs any error from close.
     */
    public static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only symbols with a non-zero price are accepted, and none while the failure window is open.
     * While a session runs, a delayed-quote symbol is accepted only when it is in the active set;
     * otherwise the decision goes to QuoteFilter.REJECT_ALL.
     */
    @Override
    public boolean accepts(Symbol symbol) {
        boolean updates = false;
        if (symbol.getPrice() != 0 && canRetry()) {
            final Set<Symbol> currentSymbols;
            synchronized (GStreamer.this) {
                currentSymbols = activeSymbols;
            }

            if (currentSymbols != null && isRunning() && symbol.isDelayedQuote()) {
                updates = currentSymbols != null ? currentSymbols.contains(symbol) : false;
            } else {
                updates = QuoteFilter.REJECT_ALL.accepts(symbol);
            }
        }
        return updates;
    }
}
