/*
 * Callback contract for chart events: selection and crosshair changes, quote and data loading,
 * quote refresh, and resume, pause and reset.
 */
package com.fennevel.ssgen.commonobjc.domain;

public interface ChartListener {
	void onSelectionChanged(int selectedIndex, int index);
    void onCrosshairMoved(int index, Object sender);
	void onQuoteLoaded(Symbol quote, ChartModel chartModel);
	void onDataLoaded(Feed series, Symbol symbol, int start, int length);
	void onLoadStarted();
	void onQuoteRefreshed(Symbol symbol, ChartModel chartModel);
    void onResume();
    void onPause();
	void onReset();
}
