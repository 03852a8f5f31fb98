/*
 * Adds a small cross-shaped mark, made of four rectangles, to the canvas path at each point. start
 * begins the path and finish adds nothing.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.Point;
import com.fennevel.ssgen.RectF2;
import com.fennevel.ssgen.cell.DpUtil;

public class CrossMarker implements Renderer {

	final static float tickSize = DpUtil.dpToPx(1);
	final static float tickOffset = DpUtil.dpToPx(2);
	final static float tickLength = DpUtil.dpToPx(3);

	@Override
	public void start(Point point, Canvas2 c) {
		c.beginPath();
	}

	/**
	 * Two bars tickLength wide sit tickSize above and below the point's row, and two tickSize
	 * squares sit on the row at x - tickOffset and at x. At 1, 2 and 3 px, the squares leave a
	 * one-pixel gap at x - 1.
	 */
	@Override
	public void addPoint(Point point, Canvas2 c) {
		c.addRect(new RectF2(point.getX() - tickOffset, point.getY() - tickSize, tickLength,
				tickSize));
		c.addRect(new RectF2(point.getX() - tickOffset, point.getY() + tickSize, tickLength,
				tickSize));

		c.addRect(new RectF2(point.getX() - tickOffset, point.getY(), tickSize, tickSize));
		c.addRect(new RectF2(point.getX(), point.getY(), tickSize, tickSize));
	}

	@Override
	public void finish(Canvas2 c) {
	}
}
