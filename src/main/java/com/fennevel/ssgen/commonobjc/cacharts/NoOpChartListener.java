/*
 * Gives the reset, pause, resume, quote, data-loading, crosshair and selection callbacks empty
 * bodies. A listener built on it therefore ignores any of these events that its subclass does not
 * override.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.commonobjc.domain.ChartListener;
import com.fennevel.ssgen.commonobjc.domain.ChartModel;
import com.fennevel.ssgen.commonobjc.domain.Feed;
import com.fennevel.ssgen.commonobjc.domain.Symbol;

// A no-op impl of ChartListener, subclass to implement only the methods you want.
public class NoOpChartListener implements ChartListener {
	
	public void onReset() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onQuoteRefreshed(Symbol s, ChartModel qd) {
	}

	public void onQuoteLoaded(Symbol s, ChartModel qd) {
	}

	public void onDataLoaded(Feed feed, Symbol symbol, int loadType,
			int loadedCount) {
	}

	public void onLoadStarted() {
	}

	public void onCrosshairMoved(int prop, Object value) {
	}

	public void onSelectionChanged(int selectedIndex, int index) {
	}

}
