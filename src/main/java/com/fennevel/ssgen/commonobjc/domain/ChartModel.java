package com.fennevel.ssgen.commonobjc.domain;

import java.util.List;

/**
 * Model of a price chart for a symbol.
 */
public interface ChartModel {
     void removeListener(ChartListener ts);
    public void addListener(ChartListener l);
    public void setDisplayMode(int displayMode);
    List getItems();
    PriceSeries getSeries();
    void setSeries(PriceSeries series);
    void setAttribute(int key, Object value);

    void setRange(Feed series, int start, int length);
    void setRangeIndex(int i);
    String getLabel(int i);
    SymbolSelection getDisplayModel();
    
    NewsSectionList getSettings();
    void setSettings(NewsSectionList settings);
    Symbol getQuote();
    BarRange getBarRange();
    void clear();
    int getCount();
    ChartIndex getDataModel();
}
