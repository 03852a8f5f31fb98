/*
 * Callback that receives a BaseChartLayer to act on.
 */
package com.fennevel.ssgen;

public interface Handler2 {
	
	public void handle(BaseChartLayer layer);

}
