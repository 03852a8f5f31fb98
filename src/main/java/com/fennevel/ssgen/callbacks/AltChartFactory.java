/*
 * Subtype of ChartFactory that declares no methods of its own.
 */
package com.fennevel.ssgen.callbacks;

public interface AltChartFactory extends ChartFactory {
	
}
