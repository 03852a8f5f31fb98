/*
 * Callback that supplies a double value for each integer position.
 */
package com.fennevel.ssgen.callbacks;

public interface ValueSource {
	
	double valueAt(int pos);

}
