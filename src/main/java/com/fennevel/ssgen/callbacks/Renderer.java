/*
 * Callback that draws an item at an index onto a Canvas2, given a target rectangle, a second
 * rectangle and the item's legend label.
 */
package com.fennevel.ssgen.callbacks;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.commonobjc.cacharts.LegendLabel;

public interface Renderer {
	
	public void render(Canvas2 c2, RectF2 rect, int index, int lineCount, RectF2 r1, Object item, LegendLabel legend);
	
}
