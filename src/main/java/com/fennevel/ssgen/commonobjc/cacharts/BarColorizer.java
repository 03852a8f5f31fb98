/*
 * Picks a drawing color for each point of a line chart. drawPoint compares the close of the bar at
 * that index in the attached price series with the line's value there, and sets the down color
 * when the close is below the line and the up color otherwise. Both colors are built on first use
 * and cached in static fields that all instances share.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import android.content.Context;

import com.fennevel.ssgen.Canvas2;
import com.fennevel.ssgen.commonobjc.domain.PriceBar;
import com.fennevel.ssgen.commonobjc.domain.PriceSeries;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

public class BarColorizer extends LineChart {

	private PriceSeries bars;
	private static Integer upColor;
	private static Integer downColor;

	public BarColorizer(Context context) {
		super(context);
	}

	/**
	 * Builds the color on the first call only; later calls return the cached value, and downColor
	 * works the same way.
	 */
	public static int upColor() {

		if (upColor == null)
			upColor = ColorUtils.toArgb(0.0, 0.8, 0.0, 1.0);
		return upColor;
	}

	public static int downColor() {

		if (downColor == null)
			downColor = ColorUtils.toArgb(0.8, 0.0, 0.0, 1.0);
		return downColor;
	}

	/**
	 * With no series attached the canvas color stays as it was. A close equal to the line value
	 * counts as up. The series must have a bar at every index this method is asked to draw.
	 */
	@Override
	public void drawPoint(Canvas2 c, int point) {
		if (getBars() != null) {
			PriceBar bar = getBars().getBar(point);
			double line = getSp().getValue(point);
			if (bar.getClose() < line)
				c.setColor(downColor());
			else
				c.setColor(upColor());
		}
	}

	public PriceSeries getBars() {
		return bars;
	}

	public void setBars(PriceSeries bars) {
		this.bars = bars;
	}
}
