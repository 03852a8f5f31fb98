/*
 * Maps bar indices to pixel positions on a grid anchored at a right edge and growing leftward. The
 * width of each cell is chosen once from the screen density.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.cell.DpUtil;

public class ChartScale {

	private static float scale = 0;

	public static float getScale() {
		return scale;
	}

	static {
		// dpToPx(1) gives the density factor: above 2.75 the cell is 13px wide, above 1.75 it is
		// 7px, otherwise 4px.
		float denity = DpUtil.dpToPx(1);
		if(denity > 2.75){
			scale = 13;
		} else if(denity > 1.75f) {
			scale = 7;
		} else {
			scale = 4;
		}
	}
	
	public static float labelCenter(float originX, float scale, int index) {
		return gridPosition(originX, scale, index) + scale / 2;
	}

	/**
	 * Index 0 is the cell just left of originX: with originX 700 and scale 7, it starts at 693 and
	 * labelCenter gives 696.5.
	 */
	public static float gridPosition(float originX, float scale, int index) {
		return originX - scale * (index + 1);
	}

	public static int countSteps(float leftEdge, float rightEdge,
			float scale) {
		return (int) ((rightEdge - leftEdge) / scale);
	}

	/**
	 * Counts both ends, so width 200 and spacing 50 give 5.
	 */
	public static int tickCount(float width, float spacing) {
		return (int) (width / spacing) + 1;
	}

	public static float defaultSpacing() {
		return 50.0f;
	}

}
