/*
 * Callback that returns the list of items for a given integer index.
 */
package com.fennevel.ssgen.callbacks;

import java.util.ArrayList;

public interface ItemProvider {
	
	public ArrayList itemsFor(int index);
	
}
