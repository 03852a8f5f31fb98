/*
 * Callback that measures a position on a LineChart, given a baseline fraction.
 */
package com.fennevel.ssgen.callbacks;

import com.fennevel.ssgen.commonobjc.cacharts.LineChart;

public interface DefaultMeasurer {
	
	public float measure(int pos, LineChart chart, float baseLineFrac);

}
