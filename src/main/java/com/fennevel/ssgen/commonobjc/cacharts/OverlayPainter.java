/*
 * Callback that draws an overlay at a given point on a Canvas2.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;

public interface OverlayPainter {
	public void drawOverlay(Point p, Canvas2 gc);
}
