/*
 * Chart state shared with ChartListener objects added and removed through this interface:
 * selection, crosshair index, price series, news sections, requested symbol, quote and bar range.
 * notifyDataLoaded reports a slice of a feed given by start offset and length.
 */
package com.fennevel.ssgen.commonobjc.domain;

import java.util.List;

/**
 * Model of a price chart for a symbol.
 */
public interface ChartModel {
     void removeListener(ChartListener ts);
    public void addListener(ChartListener l);
    public void select(int value);
    List getItems();
    PriceSeries getSeries();
    void setSeries(PriceSeries series);
    void moveCrosshair(int index, Object sender);

    void notifyDataLoaded(Feed series, int start, int length);
    void moveCrosshairNear(int value);
    String getLabel(int i);
    SymbolSelection getRequest();
    
    NewsSectionList getNewsSections();
    void setNewsSections(NewsSectionList newsSections);
    Symbol getQuote();
    BarRange getBarRange();
    void restartLoading();
    int getCrosshairIndex();
    ChartIndex getChartIndex();
}
