package com.fennevel.ssgen.commonobjc.domain;

/**
 * Callbacks from chart loading and from lifecycle events.
 */
public interface ChartListener {
	void onSizeChanged(int a, int b);
    void onValueChanged(int row, Object item);
	void onQuoteLoaded(Symbol quote, ChartModel chartModel);
	void onDataLoaded(Feed loader, Symbol rangeSym, int lastMonths, int forwardMonths);
	void onLoadStarted();
	void onQuoteRefreshed(Symbol compressorIndexSymbol, ChartModel cache);
    void onResume();
    void onPause();
	void onReset();
}
