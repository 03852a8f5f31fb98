/*
 * Callback that builds a TimeChart from a given OverlayDefinition.
 */
package com.fennevel.ssgen.callbacks;

import com.fennevel.ssgen.commonobjc.cacharts.TimeChart;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaydef.OverlayDefinition;

public interface ChartFactory {

	public TimeChart createChart(OverlayDefinition def);
}
