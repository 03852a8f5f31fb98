/*
 * Indexed access to double values, with size2 giving their count.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

public interface NumericSeries {
	public double getValue(int ordinal);
	public int size2();
}
