/*
 * Anything that can be asked to refresh itself, with no arguments.
 */
package com.fennevel.ssgen.callbacks;

public interface Refreshable {
	
	public void refresh();
}
