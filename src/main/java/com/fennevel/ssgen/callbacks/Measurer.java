/*
 * Callback that returns a float measure for a position on a LineChart.
 */
package com.fennevel.ssgen.callbacks;

import com.fennevel.ssgen.commonobjc.cacharts.LineChart;

public interface Measurer {
	
	public float measure(int pos, LineChart chart);

}
