package com.fennevel.ssgen.commonobjc.quotes;

/**
 * Sort settings to apply to model content.
 *
 */
public interface SortSettings {

	/** True if sorting by percent change, and false if by symbol name */
	public boolean usesSecondaryKey();
	
	/** Whether to sort ascening or descending. */
	public SortOrder.SortDirection getSortOrder();
	
}
