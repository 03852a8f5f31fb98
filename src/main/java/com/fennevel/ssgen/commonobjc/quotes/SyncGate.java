package com.fennevel.ssgen.commonobjc.quotes;

/**
 * Steps through a list, forward and back, and tells whether a next or a previous item exists.
 */
public interface SyncGate {

	public boolean hasPrevious();
	
	public boolean hasNext();
	
	public void next();
	
	public void previous();

	
}
