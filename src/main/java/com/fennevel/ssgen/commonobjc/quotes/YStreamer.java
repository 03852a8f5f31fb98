/*
 * Keeps one long-lived HTTP stream that pushes quote updates for a bounded set of symbols, and
 * acts as a quote filter for the symbols it streams. tryStart sets the running flag and launches a
 * thread that reads the response in chunks. From the accumulated text it extracts each complete
 * script-wrapped JSON payload and applies that payload's per-symbol fields to Symbols from
 * SymbolRepository. A stream failure sets a retry-after time that blocks tryStart. updateSymbols
 * only clears the flag; the next tryStart replaces streamThread, which makes the old reader exit.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import android.util.Log;

import com.fennevel.ssgen.AppInfo;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class YStreamer implements QuoteFilter {
	
	// default stream field keys
	public String lastPriceKey="l84";
	/**
	 * These codes, with lastPriceKey, are keys read from each symbol's JSON dictionary; the six
	 * used in the default URL's k= list are read when buildUrl runs.
	 */
	public String changeKey = "c63";
	public String tradeTimeKey = "t53";
	public String bidKey = "p43";
	public String askKey = "t54";
	public String yearLowKey = "l86";
	public String dayRangeKey = "c85";
	public String openKey = "c64";
	public String previousCloseKey = "c86";
	public String marketCapKey = "p44";
	public String volumeKey = "v53";
	public String nameKey = "v00";
	public String dayLowKey = "g00";
	public String dayHighKey ="h00";
	public String yearHighKey = "l10";
	public String exchangeKey = "a00";
	public String sharesKey = "b00";
	public String epsKey = "j10";
	public String peKey = "a50";
	public String dividendKey = "b60";
	public String dividendYieldKey = "b30";
	public String sectorKey = "o50";
	public String priceChangeKey = "z03";
	public String percentChangeKey = "z04";
	public String tradeVolumeKey = "b20";
	public String averageVolumeKey = "o40";
	public String ytdChangeKey = "z05";
	public String fiftyDayAverageKey = "z07";
	public String twoHundredDayAverageKey = "h01";
	public String bookValueKey = "g01";
	public String priceToBookKey = "h02";
	public String ebitdaKey = "g11";
	public String revenueKey = "t10";
	public String floatSharesKey = "t50";
	public String shortRatioKey = "t51";
	public String lastTradeTimeKey = "l90";
	public String lastTradeDateKey = "l91";
	public String exchangeTimeKey = "c10";
	public String sharesOutstandingKey = "c81";
	public String pegKey = "c60";
	public String timeZoneKey="z02";
	public String currencyKey="z08";
	public String spareKey="p20";
	public String bidSizeKey = "c82";
	public String askSizeKey = "p40";
	public String tickerKey = "p41";
	public String statusKey = "z09";
	
	/**
	 * subscribedQuotes (a set, for change detection and accepts) and quoteList (ordered, for the
	 * URL) are replaced together under this object's lock in updateSymbols.
	 */
	private HashSet<Symbol> subscribedQuotes = new HashSet<Symbol>();
	private List<Symbol> quoteList = new ArrayList<Symbol>();
	private Thread streamThread;
	/**
	 * Set to now plus yStream.retryWaitTimeSeconds (30 by default) after a failure; until then
	 * isBackingOff is true and tryStart refuses.
	 */
	private Date retryAfter;
	
	private boolean running;
	
	private HashSet<String> includedExchanges;
	private HashSet<String> excludedExchanges;
	

	private void startStreamer(){
		Log.v("STD", "startStreamer");
		
		streamThread = new Thread(new Runnable(){
			@Override
			public void run() {
				readStream();
			}});
		streamThread.start();
	}
	
	public void readStream(){
		if (!running) return;
		if (quoteList == null || quoteList.size()<=0) return;
		
		
		char[] buf = new char[1024];
		HttpURLConnection conn;
		try{
	    	URL quoteUrl = buildUrl();
	    	if (Log.isLoggable("STD", Log.VERBOSE)) {
	    		Log.v("STD", "yStreamer connecting... " + quoteUrl);
	    	}
	        conn = (HttpURLConnection) ProxyHelper.openConnection(quoteUrl);
	        try{
	        	conn.setRequestProperty("User-Agent", AppInfo.getUserAgent());
	        } catch (Exception e){
	        	e.printStackTrace();
	        }

	    	conn.setReadTimeout(NumberUtils.toInt(AppProperties.getString("yStreamer.setReadTimeout", "50000")));
	    	conn.setConnectTimeout(NumberUtils.toInt(AppProperties.getString("yStreamer.setConnectTimeout", "50000")));
	    	InputStream in = conn.getInputStream();
	    	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
    		// Holds text received but not yet consumed by parseChunk, so a payload split across
    		// reads waits here until its end tag arrives.
    		String unhandledText = "";
	    	while (bufferedReader != null){
	    		// A newer startStreamer call replaces streamThread, so the older thread sees the
	    		// mismatch, disconnects and ends without touching running.
	    		if (Thread.currentThread()!=streamThread){
	    			//we should exit!
	    			
	            	conn.disconnect();
	    	    	bufferedReader.close();
	    	    	bufferedReader=null;
	    	    	break;
	    		}
	    		
    			int charsRead = bufferedReader.read(buf);
    			if (charsRead==-1) {
    				// end of stream
	            	conn.disconnect();
	    	    	bufferedReader.close();
	    	    	bufferedReader=null;
	    	    	// When the data ends, running is cleared so a later tryStart can reconnect; no
	    	    	// back-off is set in this case.
	    	    	setRunning(false);
	    			
	    			break;
    			}
    			String newChunk = new String(buf, 0, charsRead);
	        	if (Log.isLoggable("STD", Log.VERBOSE)) {
	        		Log.v("STD", "yStreamer quotestream: " + newChunk);
		        	if (unhandledText.length()>0) Log.v("STD", "UnhandledText: "+unhandledText);
	        	}
    			unhandledText = unhandledText+newChunk;
    			
    			unhandledText=this.parseChunk(unhandledText) ;
    			
    			Thread.sleep(100);
	    	}
	    	return;
	    } catch (Exception e) {
        	// Any exception while connecting, reading or parsing, including an interrupt during
        	// the sleep, sets the back-off and clears running.
        	Calendar cal = Calendar.getInstance();
		  	cal.setTime(new Date());
		  	cal.add(Calendar.SECOND, Integer.parseInt(AppProperties.getString("yStream.retryWaitTimeSeconds", "30")));
		  	retryAfter = cal.getTime();
        	e.printStackTrace();
			setRunning(false);

	    }
	}
	
	/**
	 * Extracts each complete payload between the configured start and end tags, resuming after the
	 * last one handled, and returns only the text after the last handled payload. Example: for
	 * "<start>{..}<end><start>{" the first payload is applied and "<start>{" is returned. If no
	 * complete payload is found, the input is returned unchanged.
	 */
	private String parseChunk(String unhandledText  ){
		Logger.verbose(unhandledText);
		int handledIndex=0;
		while (true){
			String startTag = AppProperties.getString("ystreamJsonStartTag", "<script>try{parent.yfs_u1f(");
			int start = unhandledText.indexOf(startTag, handledIndex);
			if (start>-1){
				String endTag = AppProperties.getString("ystreamJsonEndTag", ");}catch(e){}</script>");
				int end = unhandledText.indexOf(endTag, start);
				if (end>-1){
					String jsonString = unhandledText.substring(start+ startTag.length(), end);
					handledIndex=end+endTag.length();
					boolean quotesUpdated = false;
					{
						Object parsed = ValueCodec.parse(jsonString);
						// Only a top-level JSON object is used; entries whose key is not a string
						// or whose value is not an object are skipped. The event is posted once
						// per payload, when at least one symbol was applied.
						if (parsed instanceof Map){
							// the object maps symbol keys, each to a JSON dictionary of values for that symbol 
							
							for (Object key:((Map) parsed).keySet().toArray()){
								Object value = ((Map) parsed).get(key);
								if (key instanceof String && value instanceof Map){
									this.updateQuote((Map<String, String>)value,(String) key);
									quotesUpdated = true;
								}
							}
						}
						if (quotesUpdated) EventBus.getInstance().post("PricesUpdateNotification", PricesUpdatedEvent.class, null);
					}
				} else {
					Log.v("STD", "Couldn't find endIndex of stream tag");
					return unhandledText.substring(handledIndex);
				}
			} else {
				Logger.verbose("Couldn't find start of stream tag");
				return unhandledText.substring(handledIndex);
			}
		}
		
	}
	
	/**
	 * Symbols missing from SymbolRepository are ignored. A present price updates the price and
	 * marks the quote changed. Change, volume (commas stripped, so "1,234" becomes 1234), day high
	 * and day low are each applied only when their field is present.
	 */
	private void updateQuote(Map<String,String> data, String symbolName){
		
		if (Log.isLoggable("STD", Log.VERBOSE)) {
			Log.v("STD", symbolName+" "+data);
		}

		
		Symbol sym = SymbolRepository.getInstance().getSymbolByName(symbolName);
		Date now = new Date();
		if (sym!=null){
			boolean wsChanged = false;
			
			String lastPricePerc=data.get(this.lastPriceKey);
			double oldPrice = sym.getPrice();
			if (lastPricePerc!=null) {
				double lastPrice = NumberUtils.toDouble(lastPricePerc);
				sym.updatePrice(lastPrice, now);
				wsChanged=true;
				double changePercent = 0.0;
				if (oldPrice!=0) changePercent = oldPrice;
				else changePercent = lastPrice;
				
				sym.setChangePercent(changePercent);
			}

			String changePoints = data.get(this.changeKey);
			if (changePoints!=null) sym.setChange(NumberUtils.toDouble(changePoints), now);
			
			String volume = data.get(this.volumeKey);
			if (volume!=null) sym.updateVolume(NumberUtils.toLong(StringUtils.removeAll(volume, ",")), now);
			


			String maxDayPrice = data.get(this.dayHighKey);
			if (maxDayPrice!=null) sym.setHigh(NumberUtils.toDouble(maxDayPrice), now);
			
			String minDayPrice = data.get(this.dayLowKey);
			if (minDayPrice!=null) sym.setLow(NumberUtils.toDouble(minDayPrice), now);
			
			if (wsChanged){
				// only when a new price arrived: widen the day range to include it
				if (maxDayPrice==null){
					if (sym.getPrice()>sym.getHigh()) sym.setHigh(sym.getPrice(), now);
				}
				if (minDayPrice==null){
					if (sym.getPrice()<sym.getLow()) sym.setLow(sym.getPrice(), now);
				}
			}
			// With no open yet, the open is derived as price minus change: price 10.5 and change
			// 0.5 give 10.0.
			if (sym.getOpen()<=0.0){
				if (sym.getPrice()>0.0){
					sym.updateOpen(sym.getPrice()-sym.getChange(), now);
				}
			}
			
			String lastTradeTime = data.get("lt");
			if (lastTradeTime!=null)
				Log.v("STD", "yStreamer lastTradeTime != null");
			
			// Timestamps are set only when both price and open are positive. The quote is saved
			// either way, and formatted values refresh only after a price update.
			if (sym.getPrice()>0 && sym.getOpen()>0){
				Date now2 = new Date();
				sym.setUpdateTime(now2);
				sym.setQuoteTime(now2);
				sym.setLastTradeTime(now2, now);
			
			} else Log.v("STD", "yStreamer didn't update prices");

			sym.saveQuote();
			if (wsChanged) sym.updateFormattedValues();

			
		}

	}

	/**
	 * Joins the symbols with commas, as names or encoded quote keys depending on a boolean
	 * property. It fills the file pattern's two %s slots with that list and the current time in
	 * milliseconds. A malformed URL yields null.
	 */
	private URL buildUrl(){
		Symbol[] symbols =quoteList.toArray(new Symbol[]{});

		StringBuffer buf = new StringBuffer();
		for (int x=0;x<symbols.length;x++){
			if (x!=0) buf.append(",");
			if (AppProperties.getBoolean("yQuoteStream.url.file.urlEncodeSymbolParam", false)) 
				buf.append(symbols[x].getEncodedQuoteKey());
			else buf.append(symbols[x].getSymbolName());
		}
		

		String protocol = AppProperties.getString("yQuoteStream.protocol", "http");
		String host = AppProperties.getString("yQuoteStream.host.pattern", "streamerapi.finance.yahoo.com");
		String file = AppProperties.getString("yQuoteStream.file.pattern", 
				"/streamer/1.0?s=%s&k="+lastPriceKey+","+changeKey+","+volumeKey+","+dayHighKey+","+dayLowKey+","+tradeTimeKey+"&r=0&callback=parent.yfs_u1f&mktmcb=parent.yfs_mktmcb&gencallback=parent.yfs_gencb&region=US&lang=en-US&localize=0&mu=1&ts=%s&dp=1");
		URL quoteUrl;
		try {
			file = String.format(file, buf.toString(), Long.toString((new Date()).getTime()) );
			
			quoteUrl = new URL(protocol,host,file);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			quoteUrl=null;
		}
		return quoteUrl;
	}
	
	// singleton
	private static YStreamer instance = new YStreamer();
	public static YStreamer getInstance() {
		return instance;
	}

	public boolean isRunning(){ return running; }
	
	public void setRunning(boolean newValue){ 
		running = newValue;
	}

	/**
	 * Refuses while running or backing off. Otherwise it clears the back-off and sets running
	 * before launching a new stream thread.
	 */
	public boolean tryStart() {
		if (running || isBackingOff()) return false;
		retryAfter=null;
		setRunning(true);
		startStreamer();
		return true;
	}

	public boolean isBackingOff() {
		return retryAfter!=null && retryAfter.after(new Date());
	}
	
	
   // update the subscribed quotes list and stop the stream when it changed
	public void updateSymbols(List<Symbol> quotes, List<Symbol> currentQuotes) {
		// The limit comes from yStream.maxSymbolCount, 20 by default, and is passed to
		// SymbolBatcher with the exchange filters and the current subscription.
		int maxSymbols = NumberUtils.toInt(AppProperties.getString("yStream.maxSymbolCount","20"));
		List<Symbol> newQuoteList = SymbolBatcher.selectStreamSymbols(quotes, currentQuotes, subscribedQuotes, includedExchanges, excludedExchanges, maxSymbols);
		HashSet<Symbol> newSymbols = new HashSet<Symbol>(newQuoteList);
		// Set equality ignores order, so a reordering of the same symbols neither replaces
		// quoteList nor clears running.
		if (!subscribedQuotes.equals(newSymbols)) {
			if (Log.isLoggable("STD", Log.VERBOSE)) {
				Log.v("STD", "yStreamer symbols changed");
				Log.v("STD", "old: "+subscribedQuotes);
				Log.v("STD", "new: "+newSymbols);
			}
			
			synchronized (this) {
				subscribedQuotes = newSymbols;
				quoteList = newQuoteList;
			}
			
			setRunning(false);
		}
	};
	

	/**
	 * Accepts only a symbol with a non-zero price while running and not backing off. A
	 * delayed-quote symbol is then accepted if subscribed; any other symbol is passed to
	 * REJECT_ALL.
	 */
	@Override
	public boolean accepts(Symbol symbol) {
		return (symbol.getPrice()!=0 && isRunning() && !isBackingOff() && 
				((subscribedQuotes!=null && isRunning() && symbol.isDelayedQuote() && (subscribedQuotes != null)) ? subscribedQuotes.contains(symbol) : REJECT_ALL.accepts(symbol)));
	}
	
	/**
	 * The included and excluded exchange sets are parsed from JSON-array properties, defaulting to
	 * ["US"] and an empty list.
	 */
	public YStreamer() {
		includedExchanges = new HashSet<String>((List<String>)ValueCodec.parse(AppProperties.getString("yStreamer.includedExchanges", "[\"US\"]")));
		excludedExchanges = new HashSet<String>((List<String>)ValueCodec.parse(AppProperties.getString("yStreamer.excludedExchanges", "[]")));
	}

}
