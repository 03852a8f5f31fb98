/*
 * Callback that supplies a single integer count when asked.
 */
package com.fennevel.ssgen.callbacks;

public interface CountSource {
	
	public int count();

}
