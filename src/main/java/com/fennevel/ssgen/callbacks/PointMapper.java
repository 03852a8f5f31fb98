/*
 * Callback that computes the rectangle for an item at an index, from a value rectangle and a
 * legend label.
 */
package com.fennevel.ssgen.callbacks;

import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.cacharts.LegendLabel;

public interface PointMapper {
	
	public RectF2 mapPoint(int index, int lineCount, RectF2 valueRect, Object item, LegendLabel legend);

}
