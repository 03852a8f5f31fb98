/*
 * Supplies axis labels by ordinal: count, text and position for a width.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

public interface LabelProvider {
	public int getLabelCount();
	public String getLabelText(int ordinal);
	public float getLabelValue(int ordinal, float width);
}
