/*
 * Mutable holder that pairs a symbol with an index, a count and a list of news feed entries; it
 * does no work beyond storing them.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.ArrayList;

public class ChartRangeInfo {

	private int index;
	private Symbol quote;
	private ArrayList<FeedNewsEntry> layers;
	private int count;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Symbol getQuote() {
		return quote;
	}

	public void setQuote(Symbol quote) {
		this.quote = quote;
	}

	public void setLayers(ArrayList<FeedNewsEntry> layers) {
		this.layers=layers;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int id) {
		this.count = id;
	}


}
