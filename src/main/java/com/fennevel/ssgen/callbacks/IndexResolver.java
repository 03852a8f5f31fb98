/*
 * Callback that maps a float coordinate on a LineChart to an integer index.
 */
package com.fennevel.ssgen.callbacks;

import com.fennevel.ssgen.commonobjc.cacharts.LineChart;

public interface IndexResolver {
	
	public int resolve(LineChart chart, float coordinate);
	
}
