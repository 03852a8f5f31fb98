/*
 * Formats label text for a chart offset and column; null means no label.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import com.fennevel.ssgen.commonobjc.domain.ChartModel;

public interface LabelProvider2 {
	public String formatLabel(int offset, int columnIndex, ChartModel cm);

}
