/*
 * ChartLoader calls onChartLoaded on it only when wantsChart accepts the symbol.
 */
package com.fennevel.ssgen.commonobjc.quotes;

import com.fennevel.ssgen.commonobjc.domain.Symbol;

public interface ChartListener {
    void onChartLoaded(Symbol s);
    boolean wantsChart(Symbol s);
    void onBatchComplete();

}
