/*
 * Fetches key statistics for one symbol as CSV and turns each row into four lists of KeyValuePair
 * rows for a view. loadQuote first posts a UI-thread task that empties the lists and calls
 * onComplete. It then starts a background thread that runs fetchQuote, which downloads and parses
 * the CSV and hands each usable row to parseQuote on the UI thread. parseQuote maps columns into a
 * StockQuote and builds new lists. It then posts another UI task that swaps them in and calls
 * onComplete on the Callback again.
 */
package com.fennevel.ssgen.commonobjc.domain;

import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CsvParser;
import com.fennevel.ssgen.HttpUtil;

import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and formats quote information into summary, dividend, range and ratio items.
 */
public class QuoteLoader {

	/**
	 * Replaced whole by the setters, never mutated in place, so a view holding an old list keeps
	 * its old rows.
	 */
	ArrayList summaryItems=new ArrayList();
	ArrayList dividendItems=new ArrayList();
	ArrayList rangeItems=new ArrayList();
	ArrayList ratioItems=new ArrayList();
	
	/**
	 * Must be set before loadQuote, since every posted task calls onComplete on it.
	 */
	Callback view;

	public QuoteLoader() {
		super();
	}
	
	public void loadQuote(final Symbol quote) {
	    // Clearing goes through runOnUiThread so the view only ever sees list changes on that
	    // thread.
	    AppContext.getInstance().runOnUiThread(new Runnable() {
	        public void run() {
	            setDividendItems(new ArrayList());
	            setSummaryItems(new ArrayList());
	            setRatioItems(new ArrayList());
	            setRangeItems(new ArrayList());
	            getView().onComplete();
	        }
	    });
	    // The network call runs off the calling thread so loadQuote returns at once.
	    Thread t=new Thread(new Runnable() {
	        public void run() {
	            fetchQuote(quote);
	        }
	    });
	    t.start();

	}

	/**
	 * Does nothing when yStatsCsv.enabled is false. Any failure, including a malformed configured
	 * URL or a failed parse, is caught and logged, and then the lists stay as they were cleared.
	 */
	public void fetchQuote(final Symbol quote) {

		try {
			if (AppProperties.getBoolean("yStatsCsv.enabled", true)) {

				URL quoteUrlUrl = new URL(String.format(AppProperties
						.getString("yStatsCsv.url",
								"http://finance.yahoo.com/d/quotes.csv?s=%s&e=.csv&f=xe1eb4j4e7e8e9jj5j6kk4k5g3j1p5p6rr5r6r7s7t8dyqr1"),
								quote.getEncodedQuoteKey()));

				String quoteCsv = HttpUtil.fetch(quoteUrlUrl);
				if (quoteCsv != null) {
					List<List<String>> rows = CsvParser.parse(quoteCsv);
					for (final List<String> row : rows) {
						// Rows with two or fewer columns are ignored. Each remaining row schedules
						// its own parseQuote, so a multi-row reply updates the view once per row.
						if (row.size() > 2) {
						    AppContext.getInstance().runOnUiThread(new Runnable(){
						        public void run(){
						            parseQuote(row, quote);    
						        }
						    });	
							
						}
					}

				}
			}
		} catch (Exception ex) {
			Log.i("StdLog", String.format("%s", ex));
		}

	}

	/**
	 * Rows with fewer than 28 columns fill nothing, not even the name, and the lists are still
	 * built with null values. Column 1 is not read.
	 */
	public void parseQuote(List<String> row, Symbol quote ) {

		StockQuote sq = new StockQuote();

		if (row.size() >= 28) {

			sq.setName(quote.getCompanyName());
			sq.setExchange(valueAt(row, 0));
			sq.setEps(valueAt(row, 2));
			sq.setBookValue(valueAt(row, 3));
			sq.setEbitda(valueAt(row, 4));
			sq.setEpsEstCurrentYear(valueAt(row, 5));
			sq.setEpsEstNextYear(valueAt(row, 6));
			sq.setEpsEstNextQuarter(valueAt(row, 7));
			sq.setLow52Week(valueAt(row, 8));
			sq.setChange52WeekLow(valueAt(row, 9));
			sq.setChangePercent52WeekLow(valueAt(row, 10));
			sq.setHigh52Week(valueAt(row, 11));
			sq.setChange52WeekHigh(valueAt(row, 12));
			sq.setChangePercent52WeekHigh(valueAt(row, 13));
			
			sq.setSharesOutstanding(valueAt(row, 14));
			sq.setMarketCap(valueAt(row, 15));
			sq.setPriceToSales(valueAt(row, 16));
			sq.setTradeDate(valueAt(row, 17));
			sq.setPriceToEarnings(valueAt(row, 18));
			sq.setPegRatio(valueAt(row, 19));
			sq.setPreviousClose(valueAt(row, 20));
			sq.setOpenPrice(valueAt(row, 21));
			sq.setShortRatio(valueAt(row, 22));
			sq.setDaysRange(valueAt(row, 23));
			
			sq.setDividendPerShare(valueAt(row, 24));
			String dy=valueAt(row,  25);
			if (dy!=null) {
			    // The yield gets a percent sign appended, e.g. 2.5 becomes 2.5%. A missing yield
			    // stays null.
			    dy=String.format("%s%%" , dy);
			}
			sq.setDividendYield(dy);
			sq.setExDividendDate(valueAt(row, 26));
			sq.setDividendPayDate(valueAt(row, 27));
		}

		// Fresh lists are built locally and assigned only in the posted task, so the fields are
		// written only on the UI thread.
		final ArrayList summary = new ArrayList();
		final ArrayList dividends = new ArrayList();
		final ArrayList ranges = new ArrayList();
		final ArrayList ratios = new ArrayList();
		
		summary.add(new KeyValuePair("Name", sq.getName()  ));
		summary.add(new KeyValuePair("Exchange", sq.getExchange()  ));
		summary.add(new KeyValuePair("Market Cap", sq.getMarketCap()  ));

		dividends.add(new KeyValuePair("Dividend/Share",sq.getDividendPerShare()  ));
		dividends.add(new KeyValuePair("Dividend Yield", sq.getDividendYield()  ));
		dividends.add(new KeyValuePair("Ex Dividend Date", sq.getExDividendDate()  ));
		dividends.add(new KeyValuePair("Dividend Pay Date", sq.getDividendPayDate()  ));

		// Low and high share one row separated by two spaces. A null side prints as the text null.
		ranges.add(new KeyValuePair("52wk Range", String.format("%s  %s",sq.getLow52Week(), sq.getHigh52Week()) ));
		ranges.add(new KeyValuePair("Chg 52wk", String.format("%s  %s",sq.getChange52WeekLow(), sq.getChange52WeekHigh()) ));
		ranges.add(new KeyValuePair("%Chg 52wk",  String.format("%s  %s",sq.getChangePercent52WeekLow()	, sq.getChangePercent52WeekHigh())  ));

		ratios.add(new KeyValuePair("P/E", sq.getPriceToEarnings()  ));
		ratios.add(new KeyValuePair("Price/Sales", sq.getPriceToSales()  ));
		ratios.add(new KeyValuePair("PEG", sq.getPegRatio() ));
		ratios.add(new KeyValuePair("Book Value/Share", sq.getBookValue() ));
		ratios.add(new KeyValuePair("Earnings/Share", sq.getEps() ));
		ratios.add(new KeyValuePair("EPS Est Cur. Yr.", sq.getEpsEstCurrentYear() ));
		ratios.add(new KeyValuePair("EPS Est Next Yr.", sq.getEpsEstNextYear() ));
		ratios.add(new KeyValuePair("EPS Est Next Qtr.", sq.getEpsEstNextQuarter() ));
		ratios.add(new KeyValuePair("EBITDA", sq.getEbitda() ));
		ratios.add(new KeyValuePair("Short Ratio", sq.getShortRatio() ));
		

	    AppContext.getInstance().runOnUiThread(new Runnable(){
	        public void run(){
        		setSummaryItems(summary);
        		setRangeItems(ranges);
        		setDividendItems(dividends);
        		setRatioItems(ratios);
        		getView().onComplete();
	        }});
		
	}

	/**
	 * Returns null for an index outside the row instead of throwing.
	 */
	private String valueAt(List<String> row, int i) {

		return (i < row.size() && i >= 0) ? row.get(i) : null;
	}


	public ArrayList getSummaryItems() {
		return summaryItems;
	}
	
	public void setSummaryItems(ArrayList _summaryItems) {
		this.summaryItems = _summaryItems;
	}
	
	public ArrayList getDividendItems() {
		return dividendItems;
	}
	
	public void setDividendItems(ArrayList _dividendItems) {
		dividendItems = _dividendItems;
	}
	public ArrayList getRangeItems() {
		return rangeItems;
	}
	
	public void setRangeItems(ArrayList _rangeItems) {
		this.rangeItems = _rangeItems;
	}

    public Callback getView() {
        return view;
    }

    public void setView(Callback view) {
        this.view = view;
    }

    public ArrayList getRatioItems() {
        return ratioItems;
    }

    public void setRatioItems(ArrayList ratioItems) {
        this.ratioItems = ratioItems;
    }
	
	
}
