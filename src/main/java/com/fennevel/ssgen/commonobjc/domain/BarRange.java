package com.fennevel.ssgen.commonobjc.domain;

/**
 * Ranges of history a chart can show; the value is the constant's ordinal.
 */
public enum BarRange {
	/**
	 * The numbers passed to the constructor are ignored. getValue gives the ordinal, so
	 * BarRangeIntraday is 0 and BarRangeMonth is 4. Reordering the constants changes the values.
	 */
	BarRangeIntraday(-3),  
	BarRangeIntradayWeek(-2), 
	BarRangeDay(-1), 
	BarRangeWeek(0), 
	BarRangeMonth(1), ; 
	
	private BarRange(int v) {

	}
    public int getValue() {
        return ordinal();
    }

}
