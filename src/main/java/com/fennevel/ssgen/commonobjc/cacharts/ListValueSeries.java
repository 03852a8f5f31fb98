/*
 * Adapts a caller-supplied List of Numbers to NumericSeries; setValues must be called first, since
 * the getters read the list without null checks.
 */
package com.fennevel.ssgen.commonobjc.cacharts;

import java.util.List;

public class ListValueSeries implements NumericSeries {
	private List<Number> values;
	
	public double getValue(int ordinal) {
		return ((Number)getValues().get(ordinal)).doubleValue();
	}

	public int size2() {
		return getValues().size();
	}

	public List<Number> getValues() {
		return values;
	}

	public void setValues(List<Number> values) {
		this.values = values;
	}

}
